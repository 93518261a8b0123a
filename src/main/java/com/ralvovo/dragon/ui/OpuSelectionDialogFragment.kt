/*
 * Shows a dialog for picking one device from a list that newInstance stores in the companion, so
 * newInstance must run before the dialog is created. When that list is null or empty, the dialog
 * shows a no-device message and a single OK button that only dismisses. Otherwise a RecyclerView
 * backed by OpuSelectAdapter reports each pick into selectedOpu. Subscribe then opens a URL built
 * by UrlUtils from that device, and Later simply dismisses.
 */
package com.ralvovo.dragon.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.OGApplication
import com.ralvovo.dragon.innovateCda.view.OpuSelectAdapter
import com.ralvovo.model.Device
import com.ralvovo.utils.UrlUtils
import com.ralvovo.wwalarmdragon.R

class OpuSelectionDialogFragment : androidx.fragment.app.DialogFragment() {
    /**
     * Null until a row is picked; the positive button then falls back to the first device.
     */
    private var selectedOpu: Device? = null

    override fun onDestroy() {
        super.onDestroy()
        // Drops the companion-held list unless the activity is being recreated.
        if (activity?.isChangingConfigurations != true) {
            opus = null
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = getActivity() ?: throw IllegalStateException("Activity cannot be null")
        // Evaluated once when the dialog is built, and the visible views, button labels and click
        // behaviour all follow from it, so later changes to the list are not reflected.
        val noOpus = opus == null || opus!!.isEmpty()
        val innerContext = ContextThemeWrapper(activity, android.R.style.Theme_DeviceDefault_Light_Dialog)
        val builder = AlertDialog.Builder(innerContext)
        val cv = LayoutInflater.from(activity).inflate(R.layout.opu_selection_dialog_fragment_layout, null)

        val recyclerView = cv.findViewById<RecyclerView>(R.id.recyclerview)
        if (noOpus) {
            recyclerView.visibility = View.GONE
            cv.findViewById<TextView>(R.id.no_opu_textView).visibility = View.VISIBLE
            cv.findViewById<TextView>(R.id.sub_title_text_view).visibility = View.GONE

        } else {
            recyclerView.layoutManager = LinearLayoutManager(activity)
            recyclerView.setHasFixedSize(true)

            val adapter = OpuSelectAdapter(object : OpuSelectAdapter.OnOpuSelectListener {
                override fun onOpuSelected(opuId: String) {
                    // Matches on address; if no device has that address, selectedOpu becomes null
                    // and the first entry is used instead.
                    selectedOpu = opus?.find { it.address == opuId }
                }
            })
            adapter.setOptions(opus, true)
            recyclerView.adapter = adapter
        }

        builder.setTitle(R.string.professional_monitoring)
                .setView(cv)
                .setPositiveButton(if (noOpus) android.R.string.ok else R.string.subscribe, DialogInterface.OnClickListener { dialog, _ ->
                    if (noOpus) {
                        dialog.dismiss()

                    } else {
                        if (selectedOpu == null) {
                            // noOpus is false in this branch, so the list has at least one entry
                            // and index 0 exists.
                            selectedOpu = opus?.get(0)
                        }

                        if (null != selectedOpu) {
                            util.log.Logger.log("Go to WebStore with OPU: ${selectedOpu?.firmware}")

                            // Open the WebStore page for the selected OPU
                            val urlAddress: String = UrlUtils.buildRequestUrl(requireContext(), selectedOpu!!.address, OGApplication.getInstance().sessionManager.sessionToken, 30)
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlAddress))
                            startActivityForResult(intent, 1000)
                        }

                        // Runs whether or not a device was found, so the dialog always closes.
                        dialog.dismiss()
                    }
                })

        if (!noOpus) {
            // Only offered when there are devices to subscribe with; the empty state keeps just
            // the OK button.
            builder.setNegativeButton(R.string.later, DismissClickListener)
        }

        return builder.create()
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }

    companion object {
        /**
         * Lives in the companion, so it outlives any single fragment and is shared by every
         * instance. newInstance overwrites it, and onDestroy clears it unless the activity is
         * changing configuration.
         */
        private var opus: List<Device>? = null

        fun newInstance(received: List<Device>?): OpuSelectionDialogFragment {
            // The list is not put into the fragment arguments. When the process is recreated, this
            // field starts as null and the dialog shows the empty state.
            opus = received
            return OpuSelectionDialogFragment()
        }
    }
}
