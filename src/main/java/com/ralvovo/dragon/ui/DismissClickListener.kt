/*
 * Shared stateless listener that dismisses the clicked dialog, whichever button was pressed.
 */
package com.ralvovo.dragon.ui

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
