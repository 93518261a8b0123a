/*
 * Carries one ECG record as a string for the detail adapter's chart row.
 */
package com.ralvovo.dragon.health.comgo.history.items

import com.ralvovo.wwalarmdragon.R

class HistoryDetailEcgItem(
    val ecgString: String
) : HistoryItem {
    override fun getLayoutId() = R.layout.comgo_history_detail_item_egc
}
