/*
 * Common type for every row; its layout id doubles as the adapter view type.
 */
package com.ralvovo.dragon.health.comgo.history.items

import androidx.annotation.LayoutRes

interface HistoryItem {
    @LayoutRes
    fun getLayoutId(): Int
}
