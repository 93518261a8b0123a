/*
 * A section header row whose index picks one of two background colors.
 */
package com.ralvovo.dragon.health.comgo.history.items

import com.ralvovo.wwalarmdragon.R

class HistoryHeaderItem(val header: String,
                        val index :Int) : HistoryItem {
    override fun getLayoutId() = R.layout.comgo_history_item_header

    companion object {
        /**
         * Order matters here: even header indexes get the dark color, odd ones the light.
         */
        val colors = arrayListOf(R.color.comgo_item_label_dark_color, R.color.comgo_item_label_light_color)
    }

}
