/*
 * Shows the terms and conditions in a full-screen, frameless platform DialogFragment whose back
 * key does nothing, so only the close button dismisses it. bindViews loads the WebView from the
 * placeholder URL in AppBuildType.SignUpConfig when one is set. Otherwise it loads the raw terms
 * resource, decoded as UTF-8 HTML.
 */
package com.ralvovo.dragon.ui

import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import com.ralvovo.dragon.AppBuildType
import com.ralvovo.wwalarmdragon.R
import java.io.IOException

class TermsConditionsDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style set here is what the theme property returns when onCreateDialog builds the
        // Dialog.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog? {
        return object : Dialog(activity, theme) {
            /**
             * The empty override swallows back presses, so the dialog cannot be left without the
             * close button.
             */
            override fun onBackPressed() {
                // do nothing.
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val contentView = inflater.inflate(R.layout.fragment_terms_conditions, container, false)
        bindViews(contentView)
        return contentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun bindViews(view: View) {
        val closeButton = view.findViewById<Button>(R.id.close_button)
        closeButton.setOnClickListener { dismiss() }

        val contentsWebView = view.findViewById<WebView>(R.id.contents_web_view)
        val urlString = AppBuildType.SignUpConfig.getPlaceholderUrl()
        if (urlString != null) {
            contentsWebView.loadUrl(urlString)
        } else {
            // If reading the resource throws, this stays empty and loadData still runs with it.
            var mString = ""

            try {
                val stream = resources.openRawResource(R.raw.terms)
                val bytes = ByteArray(stream.available())
                stream.read(bytes)
                mString = String(bytes, Charsets.UTF_8)
                stream.close()

            } catch (e: IOException) {
                e.printStackTrace()
            }

            contentsWebView.loadData(mString, "text/html; charset=utf-8", "UTF-8")
        }
    }

    companion object {

        fun newInstance(): TermsConditionsDialogFragment {
            return TermsConditionsDialogFragment()
        }
    }
}
