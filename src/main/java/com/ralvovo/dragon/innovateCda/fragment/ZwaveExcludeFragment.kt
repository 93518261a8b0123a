/*
 * Shows the Z-Wave exclude step of the setup flow. It uses the same layout as the include step and
 * fills in only the title, the image and the instructions. DeviceSetupSettings writes the
 * instructions for the activation product's device model into the description, which scrolls when
 * it is long.
 */
package com.ralvovo.dragon.innovateCda.fragment

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ralvovo.dragon.innovateCda.model.DeviceSetupSettings
import com.ralvovo.dragon.innovateCda.state.CdaState.StateId
import com.ralvovo.wwalarmdragon.R

internal class ZwaveExcludeFragment : CdaBaseFragment() {
    companion object {
        /**
         * Takes no arguments, since everything shown comes from the shared view model.
         */
        fun newInstance(): ZwaveExcludeFragment {
            return ZwaveExcludeFragment()
        }
    }

    override val stateId: StateId = StateId.STATE_ZWAVE_EXCLUDE

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.inno_cda_zwave_operation_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val title: TextView = view.findViewById(R.id.text_title)
        val img: ImageView = view.findViewById(R.id.img_cda)
        val desc: TextView = view.findViewById(R.id.text_description)
        title.text = getString(R.string.inno_cda_title_init_device)
        img.setImageResource(R.drawable.inno_cda_zwave_initialization_p4)
        // Lets long instructions scroll inside the fixed-size TextView.
        desc.movementMethod = ScrollingMovementMethod.getInstance()
        // The wording depends on the device model, so it must be read from the view model only
        // after the view exists.
        DeviceSetupSettings.setExclusionText(desc, viewModel.activationProduct.deviceModel)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
