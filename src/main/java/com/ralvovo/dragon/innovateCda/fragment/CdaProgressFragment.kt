/*
 * Shows the progress screen of the CDA flow. It observes a shared view model's progress LiveData
 * and turns each percentage into an image level and a percent label. On every resume it checks
 * coarse location permission before letting the view model continue. If permission is missing, it
 * asks the host activity through PermissionResultListener, and it asks only once until the
 * permission is found granted. An optional "STATE" argument picks the first caption shown before
 * any progress arrives.
 */
package com.ralvovo.dragon.innovateCda.fragment

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ralvovo.dragon.innovateCda.state.CdaState
import com.ralvovo.dragon.innovateCda.view.ModelUpdateListener
import com.ralvovo.dragon.innovateCda.view.PermissionResultListener
import com.ralvovo.dragon.innovateCda.view.ViewEvent
import com.ralvovo.model.PermissionHelper
import com.ralvovo.wwalarmdragon.R
import java.util.Locale

class CdaProgressFragment : CdaBaseFragment(), ModelUpdateListener {

    override val stateId = CdaState.StateId.STATE_CDA_PROGRESS

    private lateinit var progressTextValue: TextView
    private lateinit var progressImageView: ImageView
    private val permissions: Array<String> = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
    private var progressLevel = 0
    /**
     * Stops the permission prompt from being raised again on each resume while the permission
     * stays missing.
     */
    private var permissionRequested = false

    /**
     * The !! throws if the LiveData ever emits null.
     */
    private val progressObserver: Observer<Int> = Observer { v -> updateProgress(v!!) }

    companion object {
        fun newInstance(state: Int = 0): CdaProgressFragment {
            val frag = CdaProgressFragment()
            // A state of 0 adds no arguments, so onViewCreated reads 0 and leaves the caption as
            // laid out.
            if (state != 0) {
                frag.arguments = Bundle().apply { putInt("STATE", state) }
            }
            return frag
        }
    }

    private fun updateProgress(v: Int) {
        // Maps the percentage onto the progress image's level range
        val level: Int = (v * 0.17).toInt()
        // The image is redrawn only when the truncated level changes. For example, 50 gives 8.5,
        // truncated to 8, and 52 gives 8.84, also 8, so the second call skips setImageLevel; 100
        // gives 17.
        if (level != progressLevel) {
            progressLevel = level
            progressImageView.setImageLevel(progressLevel)
        }
        progressTextValue.text = String.format(Locale.getDefault(), getString(R.string.percentage), v)
    }

    override fun onResume() {
        super.onResume()
        // Once the permission is held, the flag is cleared so that a later loss of permission
        // prompts again.
        if (PermissionHelper.getInstance().hasPermissions(activity, permissions)) {
            permissionRequested = false
            viewModel.handleAction()
        } else if (!permissionRequested) {
            permissionRequested = true
            (context as PermissionResultListener?)?.onPermissionsResult(
                permissions, context!!.getString(R.string.need_permission_location_get_wifi_ap)
            )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.inno_cda_cda_progress_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setActionBarVisible(false)
        progressTextValue = view.findViewById<TextView>(R.id.cda_progress_text_value)
        progressImageView = view.findViewById<ImageView>(R.id.cda_progress_bar)
        // Observing with viewLifecycleOwner detaches the observer when the view is destroyed. This
        // must come after the lateinit views are bound, because updateProgress uses them.
        viewModel.progressLiveData.observe(viewLifecycleOwner, progressObserver)
        // The argument is compared against StateId ordinals. The first progress update replaces
        // this caption with the percentage text.
        val action: Int = arguments?.getInt("STATE", 0) ?: 0
        when (action) {
            CdaState.StateId.STATE_ZWAVE_INCLUDE.ordinal -> {
                progressTextValue.text = this.getString(R.string.inno_cda_title_including)
            }
            CdaState.StateId.STATE_ZWAVE_EXCLUDE.ordinal -> {
                progressTextValue.text = this.getString(R.string.inno_cda_title_initializing)
            }
            else -> {
            }
        }
    }

    /**
     * COMPLETED forces the display to 100%, which is image level 17.
     */
    override fun onModelChanged(status: ViewEvent) {
        if (status == ViewEvent.COMPLETED) {
            updateProgress(100)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
