/*
 * Wraps one measurement row so the history adapter inflates the data layout.
 */
package com.ralvovo.dragon.health.comgo.history.items

import com.ralvovo.wwalarmdragon.R

class HistoryDataItem(
    val history: HistoryDataViewItem
) : HistoryItem {
    override fun getLayoutId() = R.layout.comgo_history_item_data

}
