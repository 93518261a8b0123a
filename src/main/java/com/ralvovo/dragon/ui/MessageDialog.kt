package com.ralvovo.dragon.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ralvovo.wwalarmdragon.R

/**
 * Title, message, icon and positive listener are only stored by the setters and applied to the
 * views in onCreate. Setters called after the dialog has first been shown do not change what is
 * displayed.
 */
class MessageDialog(context: Context) : Dialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar) {

    private var title: String? = null
    private var message: String? = null
    private var icon: Drawable? = null
    private var positiveListener: View.OnClickListener? = null

    /**
     * @param icon The icon drawable.
     */
    fun setIcon(icon: Drawable?) {
        this.icon = icon
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_dialog_layout)

        // A null field leaves the layout's own default for that view in place.
        if (icon != null) {
            val iconView = findViewById<ImageView>(R.id.dialog_icon)
            iconView.setImageDrawable(icon)
        }

        if (title != null) {
            val titleView = findViewById<TextView>(R.id.dialog_title)
            titleView.text = title
        }

        if (message != null) {
            val messageView = findViewById<TextView>(R.id.dialog_message)
            messageView.text = message
        }

        val positiveButton = findViewById<Button>(R.id.dialog_positive_button)
        // A supplied listener replaces the default dismiss, so that listener must close the dialog
        // itself if it should close.
        if (positiveListener != null) {
            positiveButton.setOnClickListener(positiveListener)

        } else {
            positiveButton.setOnClickListener { dismiss() }
        }
        val window = window
        // A transparent window background lets the layout draw its own background instead of the
        // theme's.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    }

    override fun setTitle(titleId: Int) {
        try {
            title = context.getString(titleId)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Sets the title to display.

     * @param title The text to display in the title section of the dialog
     */
    override fun setTitle(title: CharSequence?) {
        try {
            // A null title stays null, as in setMessage, and leaves the
            // title view untouched.
            this.title = title?.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Sets the message to display.

     * @param message The text to display in the message section of the dialog
     */
    fun setMessage(message: CharSequence?) {
        try {
            this.message = message?.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Set the listener to be invoked when the positive button of the dialog
     * is pressed.

     * @param listener The [View.OnClickListener] to use.
     */
    fun setPositiveListener(listener: View.OnClickListener?) {
        this.positiveListener = listener
    }

    companion object {
        fun show(context: Context, title: String?, message: String?, icon: Drawable?, listener: View.OnClickListener?) {
            val msgDialog = MessageDialog(context)
            msgDialog.setTitle(title)
            msgDialog.setMessage(message)
            msgDialog.setIcon(icon)
            msgDialog.setPositiveListener(listener)
            // Neither back nor an outside touch closes the dialog, so the positive button is the
            // only exit.
            msgDialog.setCancelable(false)
            msgDialog.setCanceledOnTouchOutside(false)

            msgDialog.show()
        }
    }
}
