/*
 * Runs the camera scan step. Once camera permission is held, it decodes QR and Data Matrix codes
 * continuously and, 300 ms after a new code appears, passes its text with InputMode.SCAN to the
 * view model. A 20-second timer started on resume asks for manual serial entry instead. onResume
 * and onPause pair startScanning and stopScanning, and both timers share one main-thread handler,
 * so pausing cancels both. Without permission, the host is asked only once until permission is
 * granted.
 */
package com.ralvovo.dragon.innovateCda.fragment

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CompoundBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.ralvovo.dragon.innovateCda.state.CdaState
import com.ralvovo.dragon.innovateCda.view.PermissionResultListener
import com.ralvovo.model.PermissionHelper
import com.ralvovo.wwalarmdragon.R

class ScanQrCodeFragment : CdaBaseFragment() {
    private var barcodeView: CompoundBarcodeView? = null
    private var scannedPreview: ImageView? = null
    private lateinit var permExplainContent: String
    private lateinit var permissionChecker: PermissionResultListener

    /**
     * Set after the first request so repeated onResume calls while permission is missing don't ask
     * again; cleared once permission is held.
     */
    private var permissionRequested = false
    private var scannedText = ""
    /**
     * Delayed handoff of the latest scan, kept so a newer code or a pause can cancel it before it
     * runs.
     */
    private var pendingHandoff: Runnable? = null
    private val permissions = arrayOf(Manifest.permission.CAMERA)

    // If nothing is scanned in time, switch to manual serial number entry
    private val timeoutHandler: Handler = object : Handler(Looper.getMainLooper()) {
        // Runs on the main looper; only MSG_TIMOUT_TYPING is acted on, and other message codes are
        // ignored.
        override fun handleMessage(msg: Message?) {
            msg?.let {
                when (it.what) {
                    MSG_TIMOUT_TYPING -> {
                        viewModel.handleAction(CdaState.Action.EVENT_ENTER_SN)
                    }
                }
            }
        }
    }

    private val state = CdaState.StateId.STATE_START_SCAN_QR_CODE

    override val stateId: CdaState.StateId get() {
        return state
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.inno_cda_start_scan_qr_code_fragment, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        barcodeView = view.findViewById(R.id.barcode_scanner)
        scannedPreview = view.findViewById(R.id.scanned_preview)
        permExplainContent = getString(R.string.need_permission_camera)

        val formats: Collection<BarcodeFormat> = listOf(
            BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX
        )
        barcodeView!!.barcodeView.decoderFactory = DefaultDecoderFactory(formats)
        barcodeView!!.decodeContinuous(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult) {
                // The decoder reports the same code again while it stays in view; comparing with
                // scannedText drops those repeats, so only a changed code restarts the handoff.
                if (result.text == null || result.text == scannedText) {
                    return
                }
                scannedText = result.text
                barcodeView!!.setStatusText(scannedText)
                scannedPreview!!.visibility = View.VISIBLE
                scannedPreview!!.setImageBitmap(result.getBitmapWithResultPoints(Color.GREEN))
                // Debounce: if a different code arrives within 300 ms, the earlier handoff is
                // dropped and only the latest reaches the view model.
                pendingHandoff?.let { timeoutHandler.removeCallbacks(it) }
                pendingHandoff = object : Runnable {
                    override fun run() {
                        // scannedText is read when the runnable fires, not when it is built, so it
                        // carries the latest accepted code.
                        viewModel.handleArguments(Bundle().apply {
                            putString("ARGUMENT_1", scannedText)
                            putSerializable("ARGUMENT_2", CdaState.InputMode.SCAN)
                        })
                    }
                }
                timeoutHandler.postDelayed(pendingHandoff!!, 300)
            }

            override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // permissionChecker is set only when the host implements PermissionResultListener, and
        // startScanning's request branch reads it, so the host must implement it.
        if (context is PermissionResultListener) {
            permissionChecker = context
        }
    }

    override fun onResume() {
        super.onResume()
        startScanning()
    }

    override fun onPause() {
        super.onPause()
        stopScanning()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun startScanning() {
        if (PermissionHelper.getInstance().hasPermissions(activity, permissions)) {
            permissionRequested = false
            // Clearing scannedText lets the same code be accepted again after a pause and resume.
            scannedText = ""
            barcodeView?.setStatusText(scannedText)
            barcodeView?.resume()
            // Each resume with permission arms a 20000 ms timer; stopScanning removes it, so a
            // pause before 20 s prevents the switch to serial entry.
            timeoutHandler.sendEmptyMessageDelayed(MSG_TIMOUT_TYPING, DELAY_TIMEOUT_TYPING)
        } else {
            if (!permissionRequested) {
                permissionRequested = true
                permissionChecker.onPermissionsResult(permissions, permExplainContent)
            }
        }
    }

    private fun stopScanning() {
        timeoutHandler.removeMessages(MSG_TIMOUT_TYPING)
        pendingHandoff?.let { timeoutHandler.removeCallbacks(it) }
        barcodeView?.pause()
        scannedPreview?.visibility = View.GONE
    }

    companion object {
        private const val MSG_TIMOUT_TYPING = 1000
        private const val DELAY_TIMEOUT_TYPING = 20000L
        fun newInstance(): ScanQrCodeFragment {
            return ScanQrCodeFragment()
        }
    }
}
