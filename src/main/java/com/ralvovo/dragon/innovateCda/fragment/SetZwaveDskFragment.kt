/*
 * Collects a Z-Wave DSK typed by the user and reports it to the view model: OK sends the text
 * under SET_DSK_KEY, and Cancel sends no arguments.
 */
package com.ralvovo.dragon.innovateCda.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.ralvovo.dragon.DragonUiHelper
import com.ralvovo.dragon.innovateCda.state.CdaState
import com.ralvovo.wwalarmdragon.R

class SetZwaveDskFragment : CdaBaseFragment() {
    private val state = CdaState.StateId.STATE_ZWAVE_SET_DSK
    /**
     * Kept as a field so the OK listener reads the text at click time; valid only after
     * onViewCreated.
     */
    private lateinit var dskEditText: EditText

    override val stateId: CdaState.StateId get() {
        return state
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.inno_cda_set_zwave_dsk_fragment, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dskEditText = view.findViewById(R.id.dsk_edit_text)
        val okButton: Button = view.findViewById(R.id.ok_button)
        val cancelButton: Button = view.findViewById(R.id.cancel_button)
        okButton.setOnClickListener {
            DragonUiHelper.hideKeyboard(activity)
            // The text is passed exactly as typed, with no trimming or format check here, so an
            // empty field sends an empty string.
            val dsk = dskEditText.text.toString()
            viewModel.handleArguments(Bundle().apply {
                putString("SET_DSK_KEY", dsk)
            })
        }
        cancelButton.setOnClickListener {
            DragonUiHelper.hideKeyboard(activity)
            // Cancel differs from OK only in passing no bundle; both buttons hide the keyboard
            // first.
            viewModel.handleArguments()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
