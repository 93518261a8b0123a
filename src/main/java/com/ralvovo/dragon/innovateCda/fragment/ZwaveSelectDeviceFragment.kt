/*
 * Lets the user pick a Z-Wave device model from a three-column grid built from the view model's
 * device list. A progress bar shows until the first non-null list arrives. Each list that arrives
 * replaces the adapter. Tapping a model sends ZWAVE_DEVICE_SELECTED to the view model, with the
 * model's name in a bundle under the ZWAVE_DEVICE_NAME key, so the next state can read which
 * device was chosen.
 */
package com.ralvovo.dragon.innovateCda.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.innovateCda.model.DeviceModel
import com.ralvovo.dragon.innovateCda.state.CdaState.Action
import com.ralvovo.dragon.innovateCda.state.CdaState.StateId
import com.ralvovo.dragon.innovateCda.state.CdaState.ZwaveNameKey
import com.ralvovo.dragon.innovateCda.view.ZwaveDeviceAdapter
import com.ralvovo.wwalarmdragon.R

internal class ZwaveSelectDeviceFragment : CdaBaseFragment() {
    companion object {
        fun newInstance(): ZwaveSelectDeviceFragment {
            return ZwaveSelectDeviceFragment()
        }
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    override val stateId: StateId = StateId.STATE_SELECT_ZWAVE_DEVICE

    /**
     * Shows exactly one of the two views: the spinner while loading, the grid once data is there.
     */
    private fun showContent(show: Boolean) {
        if (show) {
            progressBar.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        } else {
            progressBar.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.inno_cda_zwave_select_device_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar = view.findViewById(R.id.progressBar)
        recyclerView = view.findViewById(R.id.zwave_device_select_recycler_view)
        // Starts in the loading state until the observer below gets a list.
        showContent(false)
        // Three columns per row.
        recyclerView.layoutManager = GridLayoutManager(context, 3)
        recyclerView.setHasFixedSize(true)
        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed and start again
        // with a new view. Each emission builds a fresh adapter instead of updating the old one.
        viewModel.deviceList.observe(viewLifecycleOwner, Observer {
            // A null list is skipped, and the spinner keeps showing.
            it ?: return@Observer
            val adapter = ZwaveDeviceAdapter(it, object : ZwaveDeviceAdapter.OnZwaveDeviceListener {
                override fun onDeviceClick(deviceModel: DeviceModel) {
                    val bundle = Bundle()
                    // The key is the enum constant's name, and the value is the tapped model's
                    // name.
                    bundle.putString(ZwaveNameKey.ZWAVE_DEVICE_NAME.name, deviceModel.name)
                    viewModel.handleAction(Action.ZWAVE_DEVICE_SELECTED, bundle)

                }
            })
            recyclerView.adapter = adapter
            // Reveals the grid only after the adapter is attached.
            showContent(true)

        })
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
