/*
 * Holds one detail row's display values; every field has a default, and unit and value may be
 * null.
 */
package com.ralvovo.dragon.health.comgo.history.items

import androidx.annotation.DrawableRes

data class HistoryDetailDataViewItem(
    var displayName: String = "",
    var unit: String? = "",
    @DrawableRes
    var imgIcon: Int = 0,
    @DrawableRes
    var imgLight: Int = 0,
    var value: String? = ""
)
