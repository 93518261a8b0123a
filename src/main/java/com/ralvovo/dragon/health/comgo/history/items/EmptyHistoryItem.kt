/*
 * Marks the empty-state row, whose view type is the empty layout.
 */
package com.ralvovo.dragon.health.comgo.history.items

import com.ralvovo.wwalarmdragon.R

class EmptyHistoryItem : HistoryItem {
    override fun getLayoutId() = R.layout.comgo_history_item_empty
}
