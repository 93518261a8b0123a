/*
 * Holds one measurement's preformatted display values; the text and image fields are resource ids
 * that the adapter resolves when binding.
 */
package com.ralvovo.dragon.health.comgo.history.items

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class HistoryDataViewItem(
    val measureId: String,
    @StringRes val healthLightText: Int,
    @DrawableRes val imgHealthLight: Int,
    val displayTime: String,
    val bmpValue: String,
    val sysValue: String,
    val diaValue: String
)
