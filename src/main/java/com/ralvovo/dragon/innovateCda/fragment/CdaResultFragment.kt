/*
 * Shows the outcome of the CDA flow held in the view model's cdaResult. Code 200 counts as
 * success; any other code switches to a failure layout. The failure layout shows an error message
 * and, when the view model deems the product and code eligible, a link that opens a web page on
 * resetting the device. On success, "done" passes control back to the view model. On failure, "try
 * again" re-enters QR scan or serial-number entry according to the input mode, and "done" closes
 * the activity. Each resume also calls the view model's handleAction.
 */
package com.ralvovo.dragon.innovateCda.fragment

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.ralvovo.dragon.OGWebViewActivity
import com.ralvovo.dragon.innovateCda.model.CdaResult
import com.ralvovo.dragon.innovateCda.model.DeviceSetupSettings
import com.ralvovo.dragon.innovateCda.state.CdaState
import com.ralvovo.wwalarmdragon.R

class CdaResultFragment : CdaBaseFragment() {

    override val stateId = CdaState.StateId.STATE_CDA_RESULT
    /**
     * Assigned in onViewCreated before showResult reads it.
     */
    private lateinit var cdaResult: CdaResult

    private lateinit var logoImageView: ImageView
    private lateinit var mainTitleTextView: TextView
    private lateinit var subTitleTextView: TextView
    private lateinit var noteTextView: TextView
    private lateinit var groupFailButtons: Group

    private lateinit var successDoneButton: Button
    private lateinit var failedDoneButton: Button
    private lateinit var failedTryAgainButton: Button

    companion object {

        fun newInstance(): CdaResultFragment {
            return CdaResultFragment()
        }
    }

    /**
     * Must run only after every view field is bound in onViewCreated.
     */
    private fun showResult(success: Boolean) {
        val product = viewModel.activationProduct

        if (!success) {
            successDoneButton.visibility = View.GONE
            groupFailButtons.visibility = View.VISIBLE
            logoImageView.setImageResource(R.drawable.inno_cda_fail)
            mainTitleTextView.visibility = View.GONE
            // A positive codeMessage is used directly as the string resource. Otherwise the
            // message is looked up from the product and result code.
            val codeRes = if (cdaResult.codeMessage > 0) cdaResult.codeMessage else DeviceSetupSettings.getAddErrorRes(
                product, cdaResult.code
            )
            subTitleTextView.text = activity!!.getString(codeRes)
            if (viewModel.isEligible(product, cdaResult.code)) {
                // The URL is resolved once here and captured by the click listener below.
                val url: String = viewModel.describeDevice(product.deviceModel)
                // The underline and blue font markup make the plain note look like a link once
                // Html.fromHtml parses it.
                val cssText: String = "<u><font color=#0000EE>" + this.getString(R.string.how_to_reset_my_device) + "</font></u>"
                noteTextView.visibility = View.VISIBLE
                noteTextView.isClickable = true
                // API 24 and above use the flags overload; older versions fall back to the
                // deprecated single-argument form.
                noteTextView.text = if (Build.VERSION.SDK_INT >= 24) {
                    Html.fromHtml(cssText, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    run {
                        @Suppress("DEPRECATION")
                        Html.fromHtml(cssText)
                    }
                }
                noteTextView.setOnClickListener {
                    val intent = Intent(activity, OGWebViewActivity::class.java)
                    intent.putExtra("title", this.getString(R.string.how_to_reset_my_device))
                    intent.putExtra("url", url)
                    this.startActivity(intent)
                }
            }
        } else {
            // The success text is codeMessage, when it is nonzero, followed by an optional include
            // note after a blank line. With codeMessage 0 and a note present, the text starts with
            // the two newlines.
            val sbString =
                StringBuilder(if (cdaResult.codeMessage != 0) context!!.getString(cdaResult.codeMessage) else "")
            val includeNoteRes = DeviceSetupSettings.getIncludeNoteRes(product)
            if (includeNoteRes > 0) {
                sbString.append("\n\n").append(context!!.getString(includeNoteRes))
            }
            subTitleTextView.text = sbString
        }
        // This runs for both outcomes, although the success button is hidden on failure.
        val nextButtonRes = DeviceSetupSettings.getNextButtonTextRes(product)
        if (nextButtonRes > 0) {
            successDoneButton.text = this.getString(nextButtonRes)
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.handleAction()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.inno_cda_cda_result_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setActionBarVisible(false)

        // A snapshot taken at view creation; later changes to viewModel.cdaResult appear only when
        // the view is recreated.
        cdaResult = viewModel.cdaResult

        successDoneButton = view.findViewById<Button>(R.id.success_done).also {
            it.setOnClickListener {
                // Success hands control back to the view model rather than closing the screen.
                viewModel.handleArguments()
            }
        }

        failedTryAgainButton = view.findViewById(R.id.try_again)
        failedDoneButton = view.findViewById<Button>(R.id.failed_done).also {
            it.setOnClickListener {
                activity!!.finish()
            }
        }
        groupFailButtons = view.findViewById(R.id.group_fail_buttons)

        logoImageView = view.findViewById(R.id.cda_result_mark_imageview)
        mainTitleTextView = view.findViewById(R.id.completed_textview)
        subTitleTextView = view.findViewById(R.id.sub_title_textview1)
        noteTextView = view.findViewById(R.id.note_textview)

        // For any input mode other than SCAN or ENTER, the button does nothing.
        failedTryAgainButton.setOnClickListener {
            when (viewModel.inputMode) {
                CdaState.InputMode.SCAN -> {
                    viewModel.handleAction(CdaState.Action.EVENT_SCAN_QR_CODE)
                }
                CdaState.InputMode.ENTER -> {
                    viewModel.handleAction(CdaState.Action.EVENT_ENTER_SN)
                }
                else -> {

                }
            }
        }
        failedDoneButton.setBackgroundResource(R.drawable.inno_cda_dark_button)
        // Only an exact code of 200 is treated as success.
        showResult(cdaResult.code == 200)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
