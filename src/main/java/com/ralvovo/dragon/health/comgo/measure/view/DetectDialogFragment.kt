/*
 * Shows a frameless dialog with a transparent background that holds an optional image and an
 * optional text, both given as resource ids through newInstance. The ids travel in the fragment
 * arguments, so they survive recreation, and onCreateView reads them back to fill the inflated
 * layout. onCreate picks the style before the dialog exists, and onCreateDialog builds a Dialog
 * with that theme that ignores the back key.
 */
package com.ralvovo.dragon.health.comgo.measure.view

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ralvovo.wwalarmdragon.R

class DetectDialogFragment : DialogFragment() {

    companion object DetectDialogFactory {
        /**
         * Stores the ids under the keys "1" and "2". Pass 0 to leave a part out, because
         * onCreateView treats any id that is not above 0 as absent.
         */
        fun newInstance(resImageId: Int, resDescriptionId: Int): DetectDialogFragment {
            val args = Bundle()
            args.putInt("1", resImageId)
            args.putInt("2", resDescriptionId)
            val fragment = DetectDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_comgo_measure_detect_2, container, false)

        var resImageId = arguments?.getInt("1", 0) ?: 0
        var resDescriptionId = arguments?.getInt("2", 0) ?: 0

        // Only a positive id makes the view visible and fills it; with 0 the view keeps whatever
        // visibility the layout gives it.
        if (resImageId > 0) {
            val image = view.findViewById<ImageView>(R.id.image)
            image.visibility = View.VISIBLE
            image.setImageResource(resImageId)
        }

        if (resDescriptionId > 0) {
            val description = view.findViewById<TextView>(R.id.description)
            description.visibility = View.VISIBLE
            description.text = getString(resDescriptionId)
        }

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run here, before onCreateDialog, because the dialog reads this style through
        // theme when it is built.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog : Dialog = object : Dialog(context!!, theme) {
            override fun onBackPressed() {
                // Back presses are ignored
            }

            override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                // Transparent window background
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }

        return dialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
