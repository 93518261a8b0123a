/*
 * Wraps one detail data row so the detail adapter inflates its data layout.
 */
package com.ralvovo.dragon.health.comgo.history.items

import com.ralvovo.wwalarmdragon.R

class HistoryDetailItem(
    val historyDetail: HistoryDetailDataViewItem
) : HistoryItem {
    override fun getLayoutId() = R.layout.comgo_history_detail_item_data
}
