/*
 * Collects a device serial number typed by hand and passes it to the view model once it passes
 * three checks in turn. The checks are not empty, Validator.isAlphanumeric, and
 * DragonUiHelper.validateDisplayName. The scan-again button instead returns the flow to QR
 * scanning through EVENT_SCAN_QR_CODE. The typed value travels in a Bundle with the ENTER input
 * mode, sent 300 ms after the click.
 */
package com.ralvovo.dragon.innovateCda.fragment

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.dragon.innovateCda.state.CdaState
import com.ralvovo.utils.Validator
import com.ralvovo.wwalarmdragon.R

class ManualSnFragment : CdaBaseFragment() {

    /**
     * The fixed state this screen reports through stateId, so the base fragment can match the
     * screen to STATE_MANUAL_ENTER_SN.
     */
    private val state = CdaState.StateId.STATE_MANUAL_ENTER_SN

    companion object Factory {
        fun newInstance(): ManualSnFragment {
            return ManualSnFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.inno_cda_manual_enter_sn_fragment, container, false)
    }

    override val stateId: CdaState.StateId get() {
        return state
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        val scanAgainButton = v.findViewById<Button>(R.id.button_scan_again)
        val enterSnButton = v.findViewById<Button>(R.id.layout_common_cda_next)
        val editTextSn = v.findViewById<EditText>(R.id.edit_text_sn)

        // Sends no arguments, only the action, so any text typed so far is not kept.
        scanAgainButton.setOnClickListener {
            viewModel.handleAction(CdaState.Action.EVENT_SCAN_QR_CODE)
        }

        enterSnButton.setOnClickListener {
            val text = editTextSn.text.toString()

            // The checks run in order and stop at the first failure. An empty field shows only
            // no_empty_field, and a text that Validator.isAlphanumeric rejects shows only
            // invalid_sn. Only when validateDisplayName returns true is anything sent; on false
            // this listener shows nothing itself.
            if (text.isEmpty()) {
                Toast.makeText(context, R.string.no_empty_field,
                        Toast.LENGTH_SHORT).show()
            } else if (!Validator.isAlphanumeric(text)) {
                Toast.makeText(context, R.string.invalid_sn,
                        Toast.LENGTH_SHORT).show()
            } else if (DragonUiHelper.validateDisplayName(context, getString(R.string.inno_cda_title_enter_sn_number), text)) {

                // The no-argument Handler posts to the looper of the click thread. The text
                // checked at the time of the click is what gets sent when the delay ends.
                Handler().postDelayed({
                    // The keys are positional: ARGUMENT_1 holds the serial text and ARGUMENT_2 the
                    // InputMode. Whatever reads this Bundle must use the same keys and types.
                    val arguments = Bundle()
                    arguments.putString("ARGUMENT_1", text)
                    arguments.putSerializable("ARGUMENT_2", CdaState.InputMode.ENTER)
                    viewModel.handleArguments(arguments)
                }, 300)
            }
        }

        // Set in code, after the layout is inflated, so it overrides any background given in the
        // layout.
        enterSnButton.setBackgroundResource(R.drawable.inno_cda_dark_button)
    }

}
