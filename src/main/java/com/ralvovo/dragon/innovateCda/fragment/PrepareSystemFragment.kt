/*
 * Shows a fixed, non-interactive screen for the prepare-system step: the layout is inflated, then
 * title, image and description are filled from resources in onViewCreated.
 */
package com.ralvovo.dragon.innovateCda.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ralvovo.dragon.innovateCda.state.CdaState
import com.ralvovo.wwalarmdragon.R

class PrepareSystemFragment : CdaBaseFragment() {
    /**
     * Constant state returned through stateId, which ties this screen to STATE_PREPARE_SYSTEM.
     */
    private val state = CdaState.StateId.STATE_PREPARE_SYSTEM

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.inno_cda_prepare_system_fragment, container, false)
    }

    override val stateId: CdaState.StateId get() {
        return state
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val textTitle = view.findViewById<TextView>(R.id.text_title)
        val imgCda = view.findViewById<ImageView>(R.id.img_cda)
        val textDescription = view.findViewById<TextView>(R.id.text_description)
        // Title, image and description are set in code rather than in the layout, so changing this
        // step's content means editing these three calls.
        textTitle.setText(getString(R.string.inno_cda_title_prepare_system))
        imgCda.setImageResource(R.drawable.inno_cda_unpack)
        textDescription.setText(getString(R.string.inno_cda_describe_unpack))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object {
        fun newInstance(): PrepareSystemFragment {
            return PrepareSystemFragment()
        }
    }
}
