/*
 * Shows the find-QR-code step. The title, picture and description are filled in code from fixed
 * resources rather than from arguments. Its single button sends ZWAVE_CDA to the view model, which
 * decides the next step. It keeps no state of its own beyond the fixed state ID that the base
 * fragment reads through stateId.
 */
package com.ralvovo.dragon.innovateCda.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ralvovo.dragon.innovateCda.state.CdaState
import com.ralvovo.wwalarmdragon.R

class QrCodeFragment : CdaBaseFragment() {

    /**
     * The fixed state returned by stateId, tying this screen to STATE_FIND_QR_CODE.
     */
    private val state = CdaState.StateId.STATE_FIND_QR_CODE

    companion object Factory {
        fun newInstance(): QrCodeFragment {
            return QrCodeFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.inno_cda_find_qr_code_fragment, container, false)
    }

    override val stateId: CdaState.StateId get() {
        return state
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        val titleTextView = v.findViewById<TextView>(R.id.text_title)
        val pictureImage = v.findViewById<ImageView>(R.id.img_cda)
        val descriptionTextView = v.findViewById<TextView>(R.id.text_description)
        // Despite the variable name, this is the view with ID add_zwave_button, and its only job
        // here is to send ZWAVE_CDA.
        val uhOhButton = v.findViewById<Button>(R.id.add_zwave_button)

        // The texts and image are set after inflation, so they replace whatever the layout
        // declares for these views.
        titleTextView.text = getString(R.string.inno_cda_title_find_qr_code)
        pictureImage.setImageResource(R.drawable.inno_cda_qr_code)
        descriptionTextView.text = getString(R.string.inno_cda_describe_qr_code)
        uhOhButton.setBackgroundResource(R.drawable.inno_cda_dark_button)
        uhOhButton.setOnClickListener {
            viewModel.handleAction(CdaState.Action.ZWAVE_CDA)
        }
    }

}
