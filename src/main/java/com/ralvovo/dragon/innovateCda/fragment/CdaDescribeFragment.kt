/*
 * Builds the description screen for one setup step from a CdaDescribeSetting passed in the
 * fragment arguments. newInstance stores the setting under a Bundle key, and onCreateView reads it
 * back into describeSetting. onCreateView then picks one of four inflate methods by displayType.
 * Each inflate method fills its layout from resource ids on the setting, and most go through
 * setTextOrHide, so a zero id hides a view but keeps its space. The Wi-Fi layout instead builds
 * numbered HTML step texts through toSpanned.
 */
package com.ralvovo.dragon.innovateCda.fragment

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.innovateCda.model.CdaDescribeSetting
import com.ralvovo.dragon.innovateCda.model.CdaTargetLocation
import com.ralvovo.dragon.innovateCda.model.DeviceSetupSettings
import com.ralvovo.dragon.innovateCda.view.CdaDescribeGroupRecyclerAdapter
import com.ralvovo.wwalarmdragon.R

/**
 * Shows the description of a setup step; the layout depends on [CdaDescribeSetting.displayType].
 */
class CdaDescribeFragment : Fragment() {

    /**
     * Assigned in onCreateView before any inflate method runs. Every inflate method reads it, so
     * calling one earlier would throw an uninitialized-property exception.
     */
    private lateinit var describeSetting: CdaDescribeSetting

    companion object Factory {
        fun newInstance(describeSetting: CdaDescribeSetting): CdaDescribeFragment {
            val instance = CdaDescribeFragment()
            val args = Bundle()
            // The key must match the one read in onCreateView. Passing the setting through
            // arguments lets a recreated fragment get it back.
            args.putParcelable("EXTRA_DESCRIPTION_SETTING", describeSetting)
            instance.arguments = args
            return instance
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The !! throws if the fragment was created without newInstance or its arguments lack the
        // setting.
        describeSetting = arguments?.getParcelable<CdaDescribeSetting>("EXTRA_DESCRIPTION_SETTING")!!
        // The when has no else branch, so as an expression it only compiles while it covers every
        // SettingType value. A new value needs a branch here.
        return when (describeSetting.displayType) {
            // These four variants all share the normal layout and differ only outside this
            // fragment.
            DeviceSetupSettings.SettingType.NORMAL,
            DeviceSetupSettings.SettingType.NORMAL_AS_OPU,
            DeviceSetupSettings.SettingType.NORMAL_BEFORE_CHECK_OPU_SHOW_DEVICE,
            DeviceSetupSettings.SettingType.NORMAL_UNDER_OPU -> inflateNormalView(inflater, container)
            DeviceSetupSettings.SettingType.WIFI_SETUP -> inflateWifiSetupView(inflater, container)
            DeviceSetupSettings.SettingType.DEVICE -> inflateDeviceView(inflater, container)
            DeviceSetupSettings.SettingType.OPU_SHOW_DEVICE -> inflateOpuShowDeviceView(inflater, container)
        }
    }

    private fun inflateNormalView(inflater: LayoutInflater, container: ViewGroup?): View? {
        val root = inflater.inflate(R.layout.inno_cda_describe_normal_view, container, false)
        val textTitle = root.findViewById<TextView>(R.id.text_title)
        setTextOrHide(textTitle, describeSetting.titleId)
        val imgCda = root.findViewById<ImageView>(R.id.img_cda).apply {
            setImageResource(describeSetting.imageId)
        }
        val textDescription = root.findViewById<TextView>(R.id.text_description).apply {
            // Lets a long description scroll inside its own TextView instead of being cut off.
            movementMethod = ScrollingMovementMethod.getInstance()
        }
        setTextOrHide(textDescription, describeSetting.descriptionId)
        val textNote = root.findViewById<TextView>(R.id.text_note)
        setTextOrHide(textNote, describeSetting.noteId)

        return root
    }

    private fun inflateDeviceView(inflater: LayoutInflater, container: ViewGroup?): View? {
        val root = inflater.inflate(R.layout.inno_cda_describe_device_view, container, false)
        val textTitle = root.findViewById<TextView>(R.id.text_title)
        setTextOrHide(textTitle, describeSetting.titleId)
        val imgCda = root.findViewById<ImageView>(R.id.img_cda).apply {
            setImageResource(describeSetting.imageId)
        }
        val textDescription = root.findViewById<TextView>(R.id.text_description)
        setTextOrHide(textDescription, describeSetting.descriptionId)
        val textModelName = root.findViewById<TextView>(R.id.text_model_name)
        setTextOrHide(textModelName, describeSetting.modelNameId)
        // The note is filled only for virtual target locations. Otherwise text_note keeps whatever
        // the layout itself defines.
        if (describeSetting.targetLocationType == CdaTargetLocation.LocationType.VIRTUAL) {
            val textNote = root.findViewById<TextView>(R.id.text_note)
            setTextOrHide(textNote, describeSetting.noteId)
        }

        return root
    }

    private fun inflateOpuShowDeviceView(inflater: LayoutInflater, container: ViewGroup?): View? {
        val root = inflater.inflate(R.layout.inno_cda_device_item_view, container, false)
        val textTitle = root.findViewById<TextView>(R.id.text_title)
        // Calls getString directly instead of setTextOrHide, so titleId must be a real string
        // resource here; zero does not hide the title.
        textTitle.text = getString(describeSetting.titleId)
        val recyclerView = root.findViewById<RecyclerView>(R.id.recycler_device)
        // Groups go in a fixed order, IP camera first and sensor second. A null group is skipped,
        // so the list holds zero, one or two entries.
        val deviceList = ArrayList<CdaDescribeGroupRecyclerAdapter.DeviceGroupModel>()
        describeSetting.groupIpCam?.let {
            deviceList.add(it)
        }
        describeSetting.groupSensor?.let {
            deviceList.add(it)
        }
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = CdaDescribeGroupRecyclerAdapter(context, deviceList)
        val layoutDeviceItem = root.findViewById<View>(R.id.layout_device_item)
        val imgDevice = layoutDeviceItem.findViewById<ImageView>(R.id.img_device)
        imgDevice.setImageResource(describeSetting.imageId)
        val textName = layoutDeviceItem.findViewById<TextView>(R.id.text_device_name)
        setTextOrHide(textName, describeSetting.modelNameId)
        // getDimension already returns pixels scaled for the screen, so the size is applied with
        // COMPLEX_UNIT_PX to avoid scaling it a second time.
        textName.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.inno_cda_description_opu_text_size))
        return root
    }

    private fun inflateWifiSetupView(inflater: LayoutInflater, container: ViewGroup?): View? {
        // Each step format string takes the step number first and then this colour, so the HTML
        // can colour part of the step text.
        val htmlFontColor = getString(R.string.inno_cda_html_font_color)

        val root = inflater.inflate(R.layout.inno_cda_describe_wifi_setup_view, container, false)
        // Without RJ45 there are three steps (MiFi, Wi-Fi, password) plus a note, each with an
        // image. With RJ45 the MiFi step is dropped and the rest move up. For example, "1." then
        // uses the Wi-Fi text and the wifisteup2 image.
        if (describeSetting.isNoRJ45) {
            val text1th = root.findViewById<TextView>(R.id.text_1th).apply {
                text = toSpanned(String.format(getString(R.string.inno_cda_wifi_setup_select_mifi), "1.", htmlFontColor))
            }
            val text2th = root.findViewById<TextView>(R.id.text_2th).apply {
                text = toSpanned(String.format(getString(R.string.inno_cda_wifi_setup_select_wifi), "2.", htmlFontColor))
            }
            val text3th = root.findViewById<TextView>(R.id.text_3th).apply {
                text = toSpanned(String.format(getString(R.string.inno_cda_wifi_setup_enter_password), "3.", htmlFontColor))
            }
            val textNote = root.findViewById<TextView>(R.id.text_note).apply {
                text = getString(R.string.inno_cda_wifi_setup_note)
            }
            val image1th = root.findViewById<ImageView>(R.id.image_1th).apply {
                setImageResource(R.drawable.inno_cda_qsg_all_wifisteup1)
            }
            val image2th = root.findViewById<ImageView>(R.id.image_2th).apply {
                setImageResource(R.drawable.inno_cda_qsg_all_wifisteup2)
            }
            val image3th = root.findViewById<ImageView>(R.id.image_3th).apply {
                setImageResource(R.drawable.inno_cda_qsg_all_wifisteup3)
            }
        } else {
            val text1th = root.findViewById<TextView>(R.id.text_1th).apply {
                text = toSpanned(String.format(getString(R.string.inno_cda_wifi_setup_select_wifi), "1.", htmlFontColor))
            }
            val text2th = root.findViewById<TextView>(R.id.text_2th).apply {
                text = toSpanned(String.format(getString(R.string.inno_cda_wifi_setup_enter_password), "2.", htmlFontColor))
            }

            // GONE rather than INVISIBLE, so the unused third row and the note take no space in
            // the two-step layout.
            val text3th = root.findViewById<TextView>(R.id.text_3th).apply {
                visibility = View.GONE
            }
            val textNote = root.findViewById<TextView>(R.id.text_note).apply {
                visibility = View.GONE
            }
            val image1th = root.findViewById<ImageView>(R.id.image_1th).apply {
                setImageResource(R.drawable.inno_cda_qsg_all_wifisteup2)
            }
            val image2th = root.findViewById<ImageView>(R.id.image_2th).apply {
                setImageResource(R.drawable.inno_cda_qsg_all_wifisteup3)
            }
            val image3th = root.findViewById<ImageView>(R.id.image_3th).apply {
                visibility = View.GONE
            }
        }

        return root
    }

    /**
     * On API 24 and up it passes FROM_HTML_MODE_LEGACY, which keeps the parsing of the deprecated
     * one-argument call used on older versions.
     */
    private fun toSpanned(text: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(text)
        }
    }

    /**
     * A resource id of 0 means "nothing to show". INVISIBLE keeps the view's space, so the other
     * views do not shift. For example, noteId 0 hides text_note but keeps its height.
     */
    private fun setTextOrHide(view: TextView, resId: Int) {
        if (resId != 0) {
            view.visibility = View.VISIBLE
            view.text = getString(resId)
        } else {
            view.visibility = View.INVISIBLE
        }
    }
}
