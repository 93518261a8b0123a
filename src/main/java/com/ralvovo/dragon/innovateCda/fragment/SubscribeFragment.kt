/*
 * Shows the subscription offer step of the setup flow and opens the web store when the view model
 * asks for it. The service plan code from the arguments decides the texts and the link type.
 * onViewCreated resolves the OPU id from the activation product. A subscribe tap sends
 * EVENT_SUBSCRIBE to the view model, and a later OPEN_WEB_STORE event from onModelChanged opens a
 * browser URL built from that OPU id, the session token and the link type.
 */
package com.ralvovo.dragon.innovateCda.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.control.DeviceManager as C4miDeviceManager
import com.ralvovo.dragon.OGApplication
import com.ralvovo.dragon.innovateCda.model.DeviceModel
import com.ralvovo.dragon.innovateCda.model.DeviceType
import com.ralvovo.dragon.innovateCda.state.CdaState.Action
import com.ralvovo.dragon.innovateCda.state.CdaState.StateId
import com.ralvovo.dragon.innovateCda.view.ModelUpdateListener
import com.ralvovo.dragon.innovateCda.view.ViewEvent
import com.ralvovo.model.SubscriptionInfo.Region
import com.ralvovo.utils.UrlUtils
import com.ralvovo.wwalarmdragon.R

internal class SubscribeFragment : CdaBaseFragment(), ModelUpdateListener {
    /**
     * Keeps repeated OPEN_WEB_STORE events from opening the store more than once; each subscribe
     * tap clears it.
     */
    private var webStoreOpened: Boolean = false
    /**
     * Set in onCreateView from the "SERVICE_PLAN" argument, or an empty string when there is none,
     * before onViewCreated reads it.
     */
    private lateinit var servicePlanCode: String
    /**
     * Every branch of the device-type switch in onViewCreated assigns it, so onModelChanged
     * depends on onViewCreated having run first.
     */
    private lateinit var opuId: String
    /**
     * Passed unchanged to UrlUtils.buildRequestUrl; it stays 1 unless the plan code matches the
     * branch below.
     */
    private var linkType = 1
    override val stateId: StateId = StateId.STATE_SUBSCRIBE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        servicePlanCode = arguments?.getString("SERVICE_PLAN") ?: ""
        return inflater.inflate(R.layout.inno_cda_state_subscribe_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val subscribeButton: Button = view.findViewById(R.id.subscribe_button)
        subscribeButton.setOnClickListener {
            // Clears the guard so the OPEN_WEB_STORE event that this action may lead to can open
            // the store again.
            webStoreOpened = false
            viewModel.handleAction(Action.EVENT_SUBSCRIBE)
        }
        val nextButton = view.findViewById<Button>(R.id.layout_common_cda_next)
        nextButton.setBackgroundResource(R.drawable.inno_cda_dark_button)
        val premiumDetail: TextView = view.findViewById(R.id.premium_detail_textview)
        premiumDetail.movementMethod = ScrollingMovementMethod()
        // A substring test, so the region name may appear anywhere in the plan code; the empty
        // default never matches.
        if (servicePlanCode.contains(Region.US11.name)) {
            view.findViewById<ImageView>(R.id.cda_result_mark_imageview).setImageResource(R.drawable.inno_cda_pro_monitoring)
            view.findViewById<TextView>(R.id.premium_textview).text = getString(R.string.inno_cda_title_fill_pro_monitoring)
            premiumDetail.text = getString(R.string.inno_cda_fill_pro_monitoring_service_desc)
            subscribeButton.text = getString(R.string.continue_str)
            nextButton.text = getString(R.string.later)
            // Web store link type for the pro monitoring plan
            linkType = 31
        }
        // Resolve the OPU the product belongs to, falling back to the first known OPU
        viewModel.activationProduct.apply {
            // Each lookup falls back to the address of the first filtered OPU, and then to an
            // empty string if there is no such OPU or its address is null.
            when (deviceType) {
                // An OPU product is itself the OPU, so its own id is used.
                DeviceType.OPU -> opuId = deviceId
                DeviceType.WIFI_REPEATER_OPU_ONLY_IPCAM, DeviceType.WIFI_IPCAM -> {
                    // A repeater takes the OPU from its sensor record's extraInfo, while other IP
                    // cameras use the opuId of their camera record.
                    if (deviceModel == DeviceModel.WIFI_REPEATER) {
                        opuId = C4miDeviceManager.getInstance().findSensor(deviceId)?.extraInfo
                                ?: C4miDeviceManager.getInstance().filteredOpus?.firstOrNull()?.address ?: ""
                    } else
                        opuId = C4miDeviceManager.getInstance().findIpcamByUid(deviceId)?.opuId
                                ?: C4miDeviceManager.getInstance().filteredOpus?.firstOrNull()?.address ?: ""
                }
                else -> {
                    // Every other device type is looked up as a sensor, and its extraInfo is taken
                    // as the OPU id.
                    opuId = C4miDeviceManager.getInstance().findSensor(deviceId)?.extraInfo
                            ?: C4miDeviceManager.getInstance().filteredOpus?.firstOrNull()?.address ?: ""
                }
            }
        }
    }

    override fun onModelChanged(status: ViewEvent) {
        // Acts on the first OPEN_WEB_STORE event after a subscribe tap and ignores every other
        // event.
        if (status == ViewEvent.OPEN_WEB_STORE && !webStoreOpened) {
            webStoreOpened = true
            try {
                val webStoreToken = OGApplication.getInstance().sessionManager.sessionToken
                // If the fragment is detached, context!! or activity!! throws, and so can a bad
                // URL. The catch below only logs, and the flag stays set until the next tap.
                val uri = Uri.parse(UrlUtils.buildRequestUrl(context!!, opuId, webStoreToken, linkType))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                activity!!.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Stores the plan under the same "SERVICE_PLAN" key that onCreateView reads back.
         */
        fun newInstance(servicePlan: String): SubscribeFragment {
            val arg = Bundle()
            arg.putString("SERVICE_PLAN", servicePlan)
            val f = SubscribeFragment()
            f.arguments = arg
            return f
        }
    }
}
