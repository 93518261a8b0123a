/*
 * Builds the ordered pages of a guided device-adding flow and answers the resource lookups that
 * flow needs, keyed by DeviceModel and DeviceType. getSettingFragments takes a page list from
 * getSettingsList. That list is either a fixed one held here or one that buildSettingsForDevice
 * assembles from the per-model lookups. Each entry is then kept or dropped by its SettingType,
 * isUnderOPU and the target location, and wrapped in a CdaDescribeFragment. The lists live as long
 * as the object, and each call writes the current target location into the entries it walks. The
 * other functions map error codes, Z-Wave flags, reset links, lock brands and icons to resources,
 * with 0 meaning none.
 */
package com.ralvovo.dragon.innovateCda.model

import android.content.Context
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ralvovo.dragon.AppBuildType
import com.ralvovo.dragon.innovateCda.fragment.CdaDescribeFragment
import com.ralvovo.dragon.innovateCda.view.CdaDescribeGroupRecyclerAdapter
import com.ralvovo.utils.DomainConfig
import com.ralvovo.wwalarmdragon.R
import util.log.Logger

/**
 * Singleton whose lists are built once, in declaration order, when the object is first touched.
 * Every call hands back those same instances, so a change made to one entry, such as the
 * targetLocationType written by getSettingFragments, is seen by every later caller.
 */
object DeviceSetupSettings {
    /**
     * Page kind. getSettingFragments is the only reader here, and each constant picks a different
     * keep-or-drop rule there. A new constant that isn't named in that when falls into its else
     * branch and is always shown.
     */
    enum class SettingType {
        /**
         * Product introduction page. getSettingFragments sends it through its else branch, so it
         * is kept in every placement. Every camera list, the IoT lists, nonDefinedSettings and
         * every list from buildSettingsForDevice start with one; the OPU lists have none.
         */
        DEVICE,
        /**
         * Kept only when the entry's target location is VIRTUAL and the device is either not under
         * an OPU or is a Wi-Fi model going to a virtual target. All resource arguments of these
         * entries are 0; only the boolean argument varies.
         */
        WIFI_SETUP,
        /**
         * No stored list holds an entry of this type. buildShowDeviceSetting creates one on
         * demand, and getSettingFragments adds it directly, just before the
         * NORMAL_BEFORE_CHECK_OPU_SHOW_DEVICE step it belongs to.
         */
        OPU_SHOW_DEVICE,
        /**
         * Like DEVICE, this falls into the else branch and is shown in every placement. It is used
         * for the power-up page that buildSettingsForDevice adds and for the last page of
         * care24Settings and sIotSettings.
         */
        NORMAL,
        /**
         * Shown when the device is not under an OPU, or when it is a Wi-Fi model headed to a
         * VIRTUAL target. The test is the exact negation of the NORMAL_UNDER_OPU test, so of any
         * two pages with these types exactly one side is shown.
         */
        NORMAL_AS_OPU,
        /**
         * Shown only when isUnderOPU is true and the Wi-Fi-to-virtual case does not apply.
         */
        NORMAL_UNDER_OPU,
        /**
         * Shown only for a product whose deviceType is OPU and whose package lists at least one
         * camera or sensor. In that case a generated OPU_SHOW_DEVICE page comes first; otherwise
         * the step is dropped with nothing in its place.
         */
        NORMAL_BEFORE_CHECK_OPU_SHOW_DEVICE,
    }

    /**
     * Codes isKnownErrorCode accepts for DeviceType.OPU. 501 also sits in ipcErrorCodes, so it
     * counts as known for both families.
     */
    private val opuErrorCodes = setOf(308, 410, 413, 501)
    /**
     * Codes accepted for the two Wi-Fi camera device types that isKnownErrorCode groups together.
     */
    private val ipcErrorCodes = setOf(306, 412, 501)
    /**
     * Codes accepted for the three sensor device types. Membership is the only check made on these
     * sets; no ordering or range is implied.
     */
    private val sensorErrorCodes = setOf(7313, 7314, 7315, 7316, 7317, 7319, 7445, 6411, 6313)
    /**
     * Drawable IDs in display order. getGuideImages returns this very list, not a copy.
     */
    private val guideImages = arrayListOf(
            R.drawable.inno_cda_guide1,
            R.drawable.inno_cda_guide2,
            R.drawable.inno_cda_guide3,
            R.drawable.inno_cda_guide4,
            R.drawable.inno_cda_guide5,
            R.drawable.inno_cda_guide6)
    /**
     * Shared setup page. It sits second in every camera list, in nonDefinedSettings and in every
     * list buildSettingsForDevice builds. Being NORMAL_UNDER_OPU, it appears only under an OPU. It
     * is declared ahead of the lists that hold it because object properties initialize in
     * declaration order.
     */
    private val setupSetting = CdaDescribeSetting(SettingType.NORMAL_UNDER_OPU,
            null, R.string.setup, R.drawable.inno_cda_qsg_b1,
            R.string.inno_cda_description_setup, 0, 0, false, null, null)
    /**
     * Shared counterpart of setupSetting. As NORMAL_AS_OPU it is shown exactly when setupSetting
     * is not, so a list holding both yields one of the two. buildSettingsForDevice leaves it out
     * for PSC03.
     */
    private val prepareSystemSetting = CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
            null, R.string.inno_cda_title_prepare_system, R.drawable.inno_cda_qsg_all_virtualopuspot,
            R.string.inno_cda_description_prepare_system, 0, 0, false, null, null)

    //opu
    private val opu1Settings = arrayListOf(
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_setup1_hub_opu1,
                    R.string.inno_cda_describe_hub_opu1,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_setup2_power_up_opu1,
                    R.string.inno_cda_describe_power_up_opu,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_BEFORE_CHECK_OPU_SHOW_DEVICE,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_setup4_power_up,
                    R.string.inno_cda_describe_power_up,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_setup5_boot_up_opu1,
                    R.string.inno_cda_describe_boot_up_opu1,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_setup6_placed_opu1,
                    R.string.inno_cda_describe_placed_opu,
                    0, 0, false, null, null))
    /**
     * Same five-step shape as the list above, with OPU2 images and hub text. The third step is the
     * NORMAL_BEFORE_CHECK_OPU_SHOW_DEVICE entry, so that is where the package-contents page gets
     * inserted.
     */
    private val opu2Settings = arrayListOf(
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_setup1_hub_opu2,
                    R.string.inno_cda_describe_hub_opu2,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_setup2_power_up_opu2,
                    R.string.inno_cda_describe_power_up_opu,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_BEFORE_CHECK_OPU_SHOW_DEVICE,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_setup4_power_up,
                    R.string.inno_cda_describe_power_up,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_setup5_boot_up_opu2,
                    R.string.inno_cda_describe_boot_up_opu2,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_setup6_placed_opu2,
                    R.string.inno_cda_describe_placed_opu,
                    0, 0, false, null, null))
    /**
     * Four steps rather than five, with no hub step first. The package-contents check is therefore
     * the second step here, and a matching package yields five fragments instead of six.
     */
    private val opu3Settings = arrayListOf(
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_setup2_power_up_opu3,
                    R.string.inno_cda_describe_power_up_opu,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_BEFORE_CHECK_OPU_SHOW_DEVICE,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_setup4_power_up,
                    R.string.inno_cda_describe_power_up,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_setup5_boot_up_opu3,
                    R.string.inno_cda_describe_boot_up_opu3,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_setup6_placed_opu3,
                    R.string.inno_cda_describe_placed_opu,
                    0, 0, false, null, null))
    /**
     * Same five-step shape, with its own images. The hub page reuses the hub text of opu2Settings.
     */
    private val opu4Settings = arrayListOf(
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_qsg_opu4_1,
                    R.string.inno_cda_describe_hub_opu2,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_qsg_opu4_2,
                    R.string.inno_cda_describe_power_up_opu,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_BEFORE_CHECK_OPU_SHOW_DEVICE,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_setup4_power_up,
                    R.string.inno_cda_describe_power_up,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_qsg_opu4_5,
                    R.string.inno_cda_describe_boot_up_opu4,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_qsg_opu4_6,
                    R.string.inno_cda_describe_placed_opu,
                    0, 0, false, null, null))
    /**
     * Same five-step shape. It also reuses the opu2Settings hub text, but pairs it with the
     * generic hub image.
     */
    private val opu5Settings = arrayListOf(
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_qsg_setup1_hub,
                    R.string.inno_cda_describe_hub_opu2,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_setup2_power_up_opu5,
                    R.string.inno_cda_describe_power_up_opu,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_BEFORE_CHECK_OPU_SHOW_DEVICE,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_setup4_power_up,
                    R.string.inno_cda_describe_power_up,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_setup5_boot_up_opu5,
                    R.string.inno_cda_describe_boot_up_opu5,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_setup6_placed_opu5_6,
                    R.string.inno_cda_describe_placed_opu,
                    0, 0, false, null, null))

    //ipc
    private val ipc1200Settings = arrayListOf(
            CdaDescribeSetting(SettingType.DEVICE,
                    null,
                    R.string.inno_cda_device_name_ipc1200,
                    R.drawable.inno_cda_product_wificam,
                    R.string.inno_cda_device_introduce_ipc1200,
                    R.string.inno_cda_note_24ghz_only,
                    R.string.inno_cda_device_model_name_ipc1200, false, null, null),
            setupSetting,
            CdaDescribeSetting(SettingType.NORMAL_UNDER_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_qsg_wificam_b2,
                    R.string.inno_cda_description_power_on_your_camera,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_UNDER_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_qsg_wificam_b3,
                    R.string.inno_cda_device_setup_and_power_up_ipc1200,
                    0, 0, false, null, null),
            prepareSystemSetting,
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_get_ready,
                    R.drawable.inno_cda_qsg_wificam_1,
                    R.string.inno_cda_get_ready_ipc1200,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.WIFI_SETUP, null, 0, 0, 0, 0, 0, false, null, null))
    /**
     * Seven entries: the device page, the shared setup page, one power-on step with a note in its
     * sixth argument, the shared prepare-system page, a second prepare-system page, a get-ready
     * page and Wi-Fi setup with its flag false. Under an OPU with a non-virtual target, only the
     * first three are shown.
     */
    private val ipc2203Settings = arrayListOf(
            CdaDescribeSetting(SettingType.DEVICE,
                    null,
                    R.string.inno_cda_device_name_ipc2203,
                    R.drawable.inno_cda_product_oudoorcam,
                    R.string.inno_cda_device_introduce_ipc2203,
                    R.string.inno_cda_note_24ghz_only,
                    R.string.inno_cda_device_model_name_ipc2203, false, null, null),
            setupSetting,
            CdaDescribeSetting(SettingType.NORMAL_UNDER_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_qsg_oudoorcam_b2,
                    R.string.inno_cda_description_power_on_your_camera,
                    R.string.inno_cda_note_insert_sd_card_note,
                    0, false, null, null),
            prepareSystemSetting,
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_prepare_system,
                    R.drawable.inno_cda_qsg_outdoorcam_1,
                    R.string.inno_cda_note_insert_sd_card,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_get_ready,
                    R.drawable.inno_cda_qsg_outdoorcam_2,
                    R.string.inno_cda_get_ready_ipc2203,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.WIFI_SETUP, null, 0, 0, 0, 0, 0, false, null, null))
    /**
     * Same shape as ipc1200Settings: two under-OPU steps, prepare-system and get-ready pages for
     * the standalone path, then Wi-Fi setup with its flag false.
     */
    private val ipc1208Settings = arrayListOf(
            CdaDescribeSetting(SettingType.DEVICE,
                    null,
                    R.string.inno_cda_device_name_ipc1208,
                    R.drawable.inno_cda_product_ipcam,
                    R.string.inno_cda_device_introduce_ipc1208,
                    R.string.inno_cda_note_24ghz_only,
                    R.string.inno_cda_device_model_name_ipc1208, false, null, null),
            setupSetting,
            CdaDescribeSetting(SettingType.NORMAL_UNDER_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_qsg_ipcam_b2,
                    R.string.inno_cda_description_power_on_your_camera,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_UNDER_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_qsg_ipcam_b3,
                    R.string.inno_cda_device_setup_and_power_up_ipc1208,
                    0, 0, false, null, null),
            prepareSystemSetting,
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_get_ready,
                    R.drawable.inno_cda_qsg_ipcam_1,
                    R.string.inno_cda_get_ready_ipc1208,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.WIFI_SETUP, null, 0, 0, 0, 0, 0, false, null, null))
    /**
     * Eight entries: both under-OPU steps, then the shared prepare page followed by two
     * NORMAL_AS_OPU pages. The Wi-Fi setup entry, like the one in ipc2202Settings, has its boolean
     * argument set to true.
     */
    private val ipc2201Settings = arrayListOf(
            CdaDescribeSetting(SettingType.DEVICE,
                    null,
                    R.string.inno_cda_device_name_ipc2201,
                    R.drawable.inno_cda_product_twist,
                    R.string.inno_cda_device_introduce_ipc2201,
                    R.string.inno_cda_note_24ghz_only,
                    R.string.inno_cda_device_model_name_ipc2201, false, null, null),
            setupSetting,
            CdaDescribeSetting(SettingType.NORMAL_UNDER_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_qsg_twist_b2,
                    R.string.inno_cda_description_power_on_your_camera,
                    R.string.inno_cda_note_insert_sd_card_note,
                    0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_UNDER_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_qsg_twist_b3,
                    R.string.inno_cda_device_setup_and_power_up_ipc2201,
                    0, 0, false, null, null),
            prepareSystemSetting,
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_prepare_system,
                    R.drawable.inno_cda_qsg_twist_1,
                    R.string.inno_cda_note_insert_sd_card,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_get_ready,
                    R.drawable.inno_cda_qsg_twist_2,
                    R.string.inno_cda_get_ready_ipc2201,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.WIFI_SETUP, null, 0, 0, 0, 0, 0, true, null, null))
    /**
     * Follows ipc2201Settings entry by entry with its own images and texts, including the note on
     * the power-on step and the true flag on Wi-Fi setup.
     */
    private val ipc2202Settings = arrayListOf(
            CdaDescribeSetting(SettingType.DEVICE,
                    null,
                    R.string.inno_cda_device_name_ipc2202,
                    R.drawable.inno_cda_product_minicube,
                    R.string.inno_cda_device_introduce_ipc2202,
                    R.string.inno_cda_note_24ghz_only,
                    R.string.inno_cda_device_model_name_ipc2202, false, null, null),
            setupSetting,
            CdaDescribeSetting(SettingType.NORMAL_UNDER_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_qsg_minicube_b2,
                    R.string.inno_cda_description_power_on_your_camera,
                    R.string.inno_cda_note_insert_sd_card_note,
                    0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_UNDER_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_qsg_minicube_b3,
                    R.string.inno_cda_device_setup_and_power_up_ipc2202,
                    0, 0, false, null, null),
            prepareSystemSetting,
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_prepare_system,
                    R.drawable.inno_cda_qsg_minicube_1,
                    R.string.inno_cda_note_insert_sd_card,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_get_ready,
                    R.drawable.inno_cda_qsg_minicube_2,
                    R.string.inno_cda_get_ready_ipc2202,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.WIFI_SETUP, null, 0, 0, 0, 0, 0, true, null, null))
    /**
     * Four entries, with no NORMAL_AS_OPU or WIFI_SETUP entry among them. A device that is not
     * under an OPU therefore gets only the device page from this list.
     */
    private val ipc1205Settings = arrayListOf(
            CdaDescribeSetting(SettingType.DEVICE,
                    null,
                    R.string.inno_cda_device_name_ipc1205,
                    R.drawable.inno_cda_product_pantiltipcam,
                    R.string.inno_cda_device_introduce_ipc1205,
                    R.string.inno_cda_note_24ghz_only,
                    R.string.inno_cda_device_model_name_ipc1205, false, null, null),
            setupSetting,
            CdaDescribeSetting(SettingType.NORMAL_UNDER_OPU, null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_qsg_pantiltipcam_2b,
                    R.string.inno_cda_description_power_on_your_camera,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_UNDER_OPU, null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_qsg_pantiltipcam_3b,
                    R.string.inno_cda_device_setup_and_power_up_ipc1205,
                    0, 0, false, null, null))
    /**
     * Same four-entry shape as ipc1205Settings. Its device page puts a model-specific SD-card note
     * in the sixth argument, where the other camera lists share one note resource.
     */
    private val ipc3202Settings = arrayListOf(
            CdaDescribeSetting(SettingType.DEVICE,
                    null,
                    R.string.inno_cda_device_name_ipc3202,
                    R.drawable.inno_cda_product_ipc3202,
                    R.string.inno_cda_device_introduce_ipc3202,
                    R.string.inno_cda_note_insert_sd_card_note_ipc3202,
                    R.string.inno_cda_device_model_name_ipc3202, false, null, null),
            setupSetting,
            CdaDescribeSetting(SettingType.NORMAL_UNDER_OPU, null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_qsg_ipc3202_2b,
                    R.string.inno_cda_description_power_on_your_camera,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_UNDER_OPU, null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_qsg_ipc3202_3b,
                    R.string.inno_cda_device_setup_and_power_up_ipc3202,
                    0, 0, false, null, null))

    //iot
    private val iotLinkSettings = arrayListOf(
            CdaDescribeSetting(SettingType.DEVICE,
                    null,
                    R.string.inno_cda_device_name_iot_link,
                    R.drawable.inno_cda_iotlink_p1,
                    R.string.inno_cda_device_introduce_iot_link,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.setup,
                    R.drawable.inno_cda_iotlink_p2,
                    R.string.inno_cda_setup_iot_link,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_BEFORE_CHECK_OPU_SHOW_DEVICE,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_setup4_power_up,
                    R.string.inno_cda_device_setup_and_power_up_iot_link,
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL_AS_OPU,
                    null,
                    R.string.inno_cda_title_get_ready,
                    R.drawable.inno_cda_allapp,
                    R.string.inno_cda_get_ready_iot_link,
                    0, 0, false, null, null))
    /**
     * Two pages, DEVICE and NORMAL, and both are always shown, so the result depends on neither
     * isUnderOPU nor the target. The introduction comes from getIntroduceTextRes, called while the
     * object initializes.
     */
    private val care24Settings = arrayListOf(
            CdaDescribeSetting(SettingType.DEVICE,
                    null,
                    R.string.inno_cda_device_name_care24,
                    R.drawable.inno_cda_care24_p1,
                    getIntroduceTextRes(DeviceModel.CARE24),
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL,
                    null,
                    R.string.inno_cda_title_get_ready,
                    R.drawable.inno_cda_allapp,
                    R.string.inno_cda_get_ready_care24_s_iot,
                    0, 0, false, null, null))
    /**
     * Same two-page shape as care24Settings, sharing its get-ready text.
     */
    private val sIotSettings = arrayListOf(
            CdaDescribeSetting(SettingType.DEVICE,
                    null,
                    R.string.inno_cda_device_name_s_iot,
                    R.drawable.inno_cda_siot_p1,
                    getIntroduceTextRes(DeviceModel.SCAMERA),
                    0, 0, false, null, null),
            CdaDescribeSetting(SettingType.NORMAL,
                    null,
                    R.string.inno_cda_title_get_ready,
                    R.drawable.inno_cda_allapp,
                    R.string.inno_cda_get_ready_care24_s_iot,
                    0, 0, false, null, null))

    /**
     * Fallback for models that getSettingsList does not match and that are not typed ZWAVE_DEVICE.
     * The title is 0. getModelNameRes(ERROR, ERROR) reaches its else branch, and because
     * DeviceType.ERROR isn't ZWAVE_DEVICE, that also gives 0. Not under an OPU, only the device
     * page remains, since the other two entries are NORMAL_UNDER_OPU.
     */
    private val nonDefinedSettings = arrayListOf(
            CdaDescribeSetting(SettingType.DEVICE,
                    null,
                    0,
                    R.drawable.inno_cda_product_nondefindeddevice,
                    R.string.inno_cda_device_introduce_non_defined,
                    0,
                    getModelNameRes(DeviceType.ERROR, DeviceModel.ERROR),
                    false, null, null),
            setupSetting,
            CdaDescribeSetting(SettingType.NORMAL_UNDER_OPU,
                    null,
                    R.string.inno_cda_title_setup_and_power_up,
                    R.drawable.inno_cda_setup4_power_up,
                    R.string.inno_cda_device_setup_and_power_non_defined,
                    0, 0, false, null, null))

    /**
     * True only when EXCLUDE_ZWAVE is "1" and INCLUDE_ZWAVE is not, so when both flags are "1"
     * inclusion wins. An absent key reads as null and gives false. A stored value of a non-String
     * type makes the as String? cast throw ClassCastException.
     */
    private fun isExcludeZwave(device: ActivationProduct): Boolean =
            (device.additionalInfo["EXCLUDE_ZWAVE"] as String?) == "1" && !isIncludeZwave(device)

    /**
     * Same cast rule as isExcludeZwave. Any value other than the exact string "1", including null,
     * counts as not including.
     */
    private fun isIncludeZwave(device: ActivationProduct): Boolean =
            (device.additionalInfo["INCLUDE_ZWAVE"] as String?) == "1"

    /**
     * Supplies a button label only for a Z-Wave device being excluded. Every other case returns 0,
     * which is never a valid Android resource ID.
     */
    fun getNextButtonTextRes(device: ActivationProduct): Int =
            if (device.deviceType == DeviceType.ZWAVE_DEVICE && isExcludeZwave(device))
                R.string.next
            else
                0

    /**
     * Only DeviceType is consulted, not the model. Any type outside the three groups has no known
     * codes, so every code returns false for it.
     */
    fun isKnownErrorCode(deviceType: DeviceType, errorCode: Int): Boolean =
            when (deviceType) {
                // Example: an OPU reporting 413 is known, while an OPU reporting 306 is not,
                // because 306 sits only in the camera set.
                DeviceType.OPU -> opuErrorCodes.contains(errorCode)
                DeviceType.WIFI_IPCAM,
                DeviceType.WIFI_REPEATER_OPU_ONLY_IPCAM -> ipcErrorCodes.contains(errorCode)
                // Three sensor types share one code set, so a code listed for one of them counts
                // as known for all three.
                DeviceType.SMART_SENSOR,
                DeviceType.WIFI_SENSOR_MIV,
                DeviceType.WIFI_SENSOR_3RD -> sensorErrorCodes.contains(errorCode)
                else -> false
            }

    /**
     * Switches on the code first and on the device second. 400 and every unlisted code give the
     * same text, so an unexpected code never yields 0.
     */
    fun getAddErrorRes(device: ActivationProduct, errorCode: Int): Int =
            when (errorCode) {
                400 -> R.string.cda_code_400
                // For 404 on a Z-Wave device, INCLUDE_ZWAVE "1" selects the inclusion-failure text
                // and anything else the exclusion one; with both flags absent, the exclusion text
                // is returned. A 404 on any other device type gives the generic add failure.
                404 -> if (device.deviceType == DeviceType.ZWAVE_DEVICE)
                    if (isIncludeZwave(device))
                        R.string.include_zwave_sensor_fail
                    else
                        R.string.exclude_zwave_sensor_fail
                else
                    R.string.add_device_fail
                // Unlike 400 and 404, this code's text does not depend on the device at all.
                500 -> R.string.add_hue_error_500
                else -> R.string.cda_code_400
            }

    /**
     * Return the include note resource id for a PL2S that is being included, otherwise 0.
     */
    fun getIncludeNoteRes(device: ActivationProduct): Int =
            if (device.deviceModel == DeviceModel.PL2S && isIncludeZwave(device))
                /**
                 * Both checks must hold. A PL2S being excluded, or any other model being included,
                 * gets 0.
                 */
                R.string.inno_cda_describe_include_note_pl2s
            else
                0

    /**
     * Returns the field itself, so a caller that edits the list changes what every later caller
     * receives.
     */
    fun getGuideImages(): ArrayList<Int> = guideImages

    /**
     * Get setting list depending on target OPU(location type), whether isUnderOPU and the device that will be added.
     */
    fun getSettingFragments(isUnderOPU: Boolean,
                            targetLocationType: CdaTargetLocation.LocationType,
                            activationProduct: ActivationProduct): ArrayList<Fragment> {
        // Logs the four values that decide which pages survive the filter below.
        Logger.log("isUnderOPU = $isUnderOPU, targetLocationType = $targetLocationType," +
                " activationProduct.deviceType = ${activationProduct.deviceType}," +
                " activationProduct.deviceModel= ${activationProduct.deviceModel}")
        // Output order follows the chosen list, with the generated show-device page inserted just
        // before its step. A dropped entry adds nothing, so the result can be shorter than
        // settingList and can even hold a single page.
        val fragmentList = ArrayList<Fragment>()
        val deviceType = activationProduct.deviceType
        // For stored lists this is the shared instance. For addon and Z-Wave models it is a list
        // built afresh for this call.
        val settingList = getSettingsList(targetLocationType, activationProduct.deviceType, activationProduct.deviceModel)
        // Example: IPC1200 with isUnderOPU true and a SOLID target keeps the device page,
        // setupSetting and both power-up steps. It drops the two NORMAL_AS_OPU pages and
        // WIFI_SETUP, giving four fragments. With isUnderOPU false and a VIRTUAL target, it keeps
        // the device, prepare-system, get-ready and Wi-Fi setup pages, also four.
        for (setting in settingList) {
            // Writes into the stored entry itself. Shared entries such as setupSetting keep the
            // value from the most recent call, and the WIFI_SETUP test below reads the value just
            // written.
            setting.targetLocationType = targetLocationType
            when (setting.displayType) {
                SettingType.WIFI_SETUP -> {
                    // The VIRTUAL check comes first, so any other target gets no Wi-Fi page, even
                    // when the device is not under an OPU.
                    if (setting.targetLocationType == CdaTargetLocation.LocationType.VIRTUAL
                            && (!isUnderOPU || isVirtualWifiDevice(targetLocationType, activationProduct.deviceModel)))
                        fragmentList.add(CdaDescribeFragment.Factory.newInstance(setting))
                }

                SettingType.NORMAL_AS_OPU -> {
                    // isVirtualWifiDevice overrides isUnderOPU: a Wi-Fi model headed to a VIRTUAL
                    // target is treated as standalone even when an OPU is present.
                    if (!isUnderOPU || isVirtualWifiDevice(targetLocationType, activationProduct.deviceModel))
                        fragmentList.add(CdaDescribeFragment.Factory.newInstance(setting))
                }
                SettingType.NORMAL_UNDER_OPU -> {
                    // Exact negation of the NORMAL_AS_OPU condition, which keeps a setup/prepare
                    // pair mutually exclusive.
                    if (isUnderOPU && !isVirtualWifiDevice(targetLocationType, activationProduct.deviceModel))
                        fragmentList.add(CdaDescribeFragment.Factory.newInstance(setting))
                }
                // Example: OPU1120 with isUnderOPU false and a package of two cameras and no
                // sensors keeps the hub and power-up steps, then the show-device page and this
                // step, then boot-up and placed, for six fragments. With both package lists empty,
                // it gives four.
                SettingType.NORMAL_BEFORE_CHECK_OPU_SHOW_DEVICE -> {
                    // Tests the product's type, not the page's. For any product not typed OPU,
                    // such as one that reaches the iotLinkSettings check step, the step disappears
                    // entirely.
                    if (deviceType == DeviceType.OPU) {
                        var showDeviceGroup = true
                        // size <= 0 only means empty. One non-empty list is enough to keep the
                        // step; the group page then carries just that list.
                        if (activationProduct.packageInfo.ipcamList.size <= 0 && activationProduct.packageInfo.sensorList.size <= 0) {
                            showDeviceGroup = false
                        }
                        if (showDeviceGroup) {
                            // The show-device page goes in first so the package contents appear
                            // right before the step. It is rebuilt on each call from the product's
                            // current packageInfo.
                            fragmentList.add(CdaDescribeFragment.Factory.newInstance(buildShowDeviceSetting(activationProduct)))
                            fragmentList.add(CdaDescribeFragment.Factory.newInstance(setting))
                        }
                    }
                }
                //Don't display "OPU_SHOW_DEVICE"
                SettingType.OPU_SHOW_DEVICE -> {}
                else -> fragmentList.add(CdaDescribeFragment.Factory.newInstance(setting))
            }
        }
        return fragmentList
    }

    /**
     * Needs both a model that DeviceCapabilities.isWifiDevice accepts and a VIRTUAL target; either
     * one alone gives false.
     */
    private fun isVirtualWifiDevice(targetLocationType: CdaTargetLocation.LocationType,
                                    deviceModel: DeviceModel): Boolean =
            DeviceCapabilities.isWifiDevice(deviceModel) && targetLocationType == CdaTargetLocation.LocationType.VIRTUAL

    /**
     * The model decides first. deviceType matters only in the else branch and inside
     * buildSettingsForDevice. Listed fixed models return their stored list, while addon and Z-Wave
     * models get a new list on each call.
     */
    private fun getSettingsList(targetLocationType: CdaTargetLocation.LocationType,
                                deviceType: DeviceType,
                                deviceModel: DeviceModel): ArrayList<CdaDescribeSetting> =
            when (deviceModel) {
                // The order of these branches carries no meaning, because each model appears only
                // once in this when.
                DeviceModel.OPU1120 -> opu1Settings
                DeviceModel.OPU2120 -> opu2Settings
                DeviceModel.OPU4120 -> opu4Settings
                DeviceModel.OPU3120 -> opu3Settings
                DeviceModel.OPU5120 -> opu5Settings
                DeviceModel.IPC1200 -> ipc1200Settings
                DeviceModel.IPC2203 -> ipc2203Settings
                DeviceModel.IPC1208 -> ipc1208Settings
                DeviceModel.IPC2201 -> ipc2201Settings
                DeviceModel.IPC2202 -> ipc2202Settings
                DeviceModel.IPC1205 -> ipc1205Settings
                DeviceModel.IPC3202 -> ipc3202Settings
                DeviceModel.IOT365 -> iotLinkSettings
                DeviceModel.CARE24 -> care24Settings
                DeviceModel.SCAMERA -> sIotSettings
                //Addon devices
                DeviceModel.WIFI_GARAGE_OPENER,
                DeviceModel.WIFI_GARAGE_OPENER_ESP,
                DeviceModel.WIFI_PILL_DISPENSER,
                DeviceModel.PSC03,
                DeviceModel.PSC05,
                DeviceModel.WIFI_SONIC_HEAT,
                DeviceModel.WIFI_WATERLEAK,
                DeviceModel.WIFI_WATERLEAK_ESP,
                DeviceModel.CONTACT_433,
                DeviceModel.PIR_433,
                DeviceModel.SIREN_433,
                DeviceModel.REMOTE_433,
                DeviceModel.PANIC_433,
                DeviceModel.IPIR_433,
                DeviceModel.FALL_433,
                DeviceModel.WATERLEAK_433,
                DeviceModel.GARAGE_TILT_433,
                DeviceModel.REPEATER_433,
                DeviceModel.SONIC_HEAT_433,
                DeviceModel.ACTIVITY_433,
                DeviceModel.TRACKING_433,
                DeviceModel.PILLBOX_433,
                DeviceModel.WIFI_BRIDGE,
                DeviceModel.KEYPAD_433,
                DeviceModel.OUTDOOR_SIREN_433,
                DeviceModel.WIFI_REPEATER,
                DeviceModel.WIFI_SWITCH,
                DeviceModel.WIFI_SWITCH_2201_ESP,
                DeviceModel.WIFI_SWITCH_2202_ESP,
                DeviceModel.WIFI_PIR,
                DeviceModel.WIFI_PIR_CC3200,
                DeviceModel.WIFI_CONTACT,
                DeviceModel.WIFI_CONTACT_CC3200,
                DeviceModel.WIFI_TRIO,
                DeviceModel.WIFI_REMOTE,
                DeviceModel.WIFI_PANIC,
                DeviceModel.WIFI_PANIC_CC3200,
                DeviceModel.WIFI_PANIC_NBIOT,
                DeviceModel.WIFI_SIREN,
                DeviceModel.WIFI_SIREN_CC3200,
                DeviceModel.ZW056,
                DeviceModel.SMARTCODE_900,
                DeviceModel.PSM08,
                DeviceModel.PSP05,
                DeviceModel.PSE02,
                DeviceModel.PST02,
                DeviceModel.PAT02,
                DeviceModel.PAN15_1,
                DeviceModel.PAD02,
                DeviceModel.PAN08,
                DeviceModel.PAN05,
                DeviceModel.PAN04,
                DeviceModel.PL2S,
                DeviceModel.BE469NX_CEN_619,
                DeviceModel.ZM1701_US,
                DeviceModel.ZL7201_US,
                DeviceModel.ZL7433_US,
                DeviceModel.ZL7101_US,
                DeviceModel.YRD220,
                //Z-Wave Devices
                DeviceModel.ZWAVE_CONTACT,
                DeviceModel.ZWAVE_PIR,
                DeviceModel.ZWAVE_QUAD,
                DeviceModel.ZWAVE_TEMP_HUMID,
                DeviceModel.ZWAVE_DIMMER,
                DeviceModel.ZWAVE_SWITCH,
                DeviceModel.ZWAVE_LOCK,
                DeviceModel.ZWAVE_SIREN ->
                    buildSettingsForDevice(targetLocationType, deviceType, deviceModel)
                else -> if (deviceType == DeviceType.ZWAVE_DEVICE)
                    // An unlisted model still gets a built list when typed ZWAVE_DEVICE. The
                    // per-model lookups then fall to their defaults, for example the generic
                    // Z-Wave power-up text.
                    buildSettingsForDevice(targetLocationType, deviceType, deviceModel)
                else nonDefinedSettings
            }

    /**
     * Assembles up to five pages: device, shared setup, shared prepare-system, a NORMAL power-up
     * page and Wi-Fi setup, skipping some by model. PSC03 yields device, setup and power-up, three
     * pages. A non-Z-Wave-typed PANIC_433 yields device, setup, prepare and Wi-Fi setup. A
     * ZWAVE_DEVICE-typed model yields device, setup, prepare and power-up.
     */
    private fun buildSettingsForDevice(targetLocationType: CdaTargetLocation.LocationType, deviceType: DeviceType, deviceModel: DeviceModel): ArrayList<CdaDescribeSetting> {
        val settings = ArrayList<CdaDescribeSetting>()

        // setup device
        val deviceName = getDeviceNameRes(deviceType, deviceModel)
        // For Z-Wave models without an entry in getIntroduceTextRes, this falls back to the
        // non-defined introduction.
        val introduction = getIntroduceTextRes(deviceModel)
        val modelName = getModelNameRes(deviceType, deviceModel)
        // Passes false, so a model that getProductImageRes does not list, such as the generic
        // ZWAVE_* models, gets the non-defined product image rather than the addon one.
        val productImage = getProductImageRes(false, deviceModel)
        // The sixth argument, the note, is always 0 for built device pages.
        val deviceSetting = CdaDescribeSetting(SettingType.DEVICE,
                null, deviceName, productImage, introduction, 0, modelName, false, null, null)
        settings.add(deviceSetting)

        // Adds the shared instance, so the targetLocationType written later lands on the object
        // used by every list.
        settings.add(setupSetting)

        // prepare system
        if (deviceModel != DeviceModel.PSC03) {
            // Only PSC03 skips this page. Since setup and prepare are alternatives, a PSC03 that
            // is not under an OPU shows neither.
            settings.add(prepareSystemSetting)
        }

        // setup and power up
        if (deviceModel != DeviceModel.PANIC_433 && deviceModel != DeviceModel.REMOTE_433) {
            // PANIC_433 and REMOTE_433 get no power-up page. For every other model this page is
            // NORMAL, so it shows in every placement.
            val setupImage = getSetupImageRes(deviceModel)
            // The target location changes the text only for the garage-opener and water-leak
            // models; see getPowerUpTextRes.
            val powerUpText = getPowerUpTextRes(targetLocationType, deviceType, deviceModel)
            val powerUpSetting = CdaDescribeSetting(SettingType.NORMAL,
                    null, R.string.inno_cda_title_setup_and_power_up, setupImage,
                    powerUpText, 0, 0, false, null, null)
            settings.add(powerUpSetting)
        }

        // wifi setup
        if (deviceModel != DeviceModel.PSC03 && !isZwaveDevice(deviceType)) {
            // The flag stored in the Wi-Fi setup entry comes from DeviceCapabilities.isEligible.
            // Whether the page is shown at all is still decided by getSettingFragments, which
            // needs a VIRTUAL target.
            val isVirtual = DeviceCapabilities.isEligible(deviceType, deviceModel)
            settings.add(CdaDescribeSetting(SettingType.WIFI_SETUP, null, 0, 0, 0, 0, 0, isVirtual, null, null))
        }

        // A fresh list on each call, but its setup and prepare entries are the shared objects.
        return settings
    }

    private fun isZwaveDevice(deviceType: DeviceType) = DeviceType.ZWAVE_DEVICE == deviceType

    /**
     * isUnderOPU affects only unlisted models: they get the addon image when true and the
     * non-defined image when false. Several models share one image, for example both garage-opener
     * variants. Models not listed here, such as IPC3202 or the ZWAVE_* types, take the else
     * branch.
     */
    fun getProductImageRes(isUnderOPU: Boolean, deviceModel: DeviceModel): Int =
            when (deviceModel) {
                DeviceModel.OPU1120 -> R.drawable.inno_cda_product_opu1
                DeviceModel.OPU2120 -> R.drawable.inno_cda_product_opu2
                DeviceModel.OPU3120 -> R.drawable.inno_cda_product_opu3
                DeviceModel.OPU4120 -> R.drawable.inno_cda_product_opu4
                DeviceModel.OPU5120 -> R.drawable.inno_cda_product_opu5
                DeviceModel.IPC1200 -> R.drawable.inno_cda_product_wificam
                DeviceModel.IPC2203 -> R.drawable.inno_cda_product_oudoorcam
                DeviceModel.IPC1208 -> R.drawable.inno_cda_product_ipcam
                DeviceModel.IPC2201 -> R.drawable.inno_cda_product_twist
                DeviceModel.IPC2202 -> R.drawable.inno_cda_product_minicube
                DeviceModel.WIFI_GARAGE_OPENER,
                DeviceModel.WIFI_GARAGE_OPENER_ESP -> R.drawable.inno_cda_product_garagedoor
                DeviceModel.WIFI_PILL_DISPENSER -> R.drawable.inno_cda_product_dispensor
                DeviceModel.IPC1205 -> R.drawable.inno_cda_product_pantiltipcam
                DeviceModel.CONTACT_433 -> R.drawable.inno_cda_product_doorwindow_sensor
                DeviceModel.PIR_433,
                DeviceModel.IPIR_433 -> R.drawable.inno_cda_product_motionsensor
                DeviceModel.SIREN_433 -> R.drawable.inno_cda_product_externalsiren
                DeviceModel.REMOTE_433 -> R.drawable.inno_cda_product_remotekeychain
                DeviceModel.PANIC_433 -> R.drawable.inno_cda_product_panicbutton
                DeviceModel.FALL_433 -> R.drawable.inno_cda_product_falldetector
                DeviceModel.WATERLEAK_433 -> R.drawable.inno_cda_product_waterleaksensor
                DeviceModel.GARAGE_TILT_433 -> R.drawable.inno_cda_product_garagedooroperationsensor
                DeviceModel.REPEATER_433 -> R.drawable.inno_cda_product_rf433rangeextender
                DeviceModel.SONIC_HEAT_433,
                DeviceModel.WIFI_SONIC_HEAT -> R.drawable.inno_cda_product_firealarmsensor
                DeviceModel.ACTIVITY_433,
                DeviceModel.TRACKING_433,
                DeviceModel.PILLBOX_433 -> R.drawable.inno_cda_product_trackingsensor
                DeviceModel.WIFI_BRIDGE -> R.drawable.inno_cda_brd1230_p1
                DeviceModel.KEYPAD_433 -> R.drawable.inno_cda_kyp1300_p1
                DeviceModel.OUTDOOR_SIREN_433 -> R.drawable.inno_cda_outdoorsiren_p1
                DeviceModel.WIFI_REPEATER -> R.drawable.inno_cda_product_wifirangeextender
                DeviceModel.WIFI_SWITCH,
                DeviceModel.WIFI_SWITCH_2201_ESP,
                DeviceModel.WIFI_SWITCH_2202_ESP -> R.drawable.inno_cda_product_smartplug
                DeviceModel.WIFI_PIR,
                DeviceModel.WIFI_PIR_CC3200 -> R.drawable.inno_cda_product_wifimotionsensor
                DeviceModel.WIFI_CONTACT,
                DeviceModel.WIFI_CONTACT_CC3200 -> R.drawable.inno_cda_product_wifi_doorwindow_sensor
                DeviceModel.WIFI_TRIO -> R.drawable.inno_cda_product_triosensor
                DeviceModel.WIFI_REMOTE -> R.drawable.inno_cda_product_wifiremotekeyfob
                DeviceModel.WIFI_PANIC,
                DeviceModel.WIFI_PANIC_CC3200,
                DeviceModel.WIFI_PANIC_NBIOT -> R.drawable.inno_cda_product_wifipanicbutton
                DeviceModel.WIFI_WATERLEAK,
                DeviceModel.WIFI_WATERLEAK_ESP -> R.drawable.inno_cda_product_wifiwaterleaksensor
                DeviceModel.WIFI_SIREN,
                DeviceModel.WIFI_SIREN_CC3200 -> R.drawable.inno_cda_product_wifisiren
                DeviceModel.PSC03 -> R.drawable.inno_cda_product_z_wavebridge_psc03
                DeviceModel.PSC05 -> R.drawable.inno_cda_product_zwavebridge_psc05
                DeviceModel.PSM08 -> R.drawable.inno_cda_psm08_p3
                DeviceModel.PSP05 -> R.drawable.inno_cda_psp05_p3
                DeviceModel.PSE02 -> R.drawable.inno_cda_pse02_p3
                DeviceModel.PST02 -> R.drawable.inno_cda_pst02_p3
                DeviceModel.PAT02 -> R.drawable.inno_cda_pat02_p3
                DeviceModel.PAN15_1 -> R.drawable.inno_cda_pan151_p3
                DeviceModel.PAD02 -> R.drawable.inno_cda_pad02_p3
                DeviceModel.PAN08 -> R.drawable.inno_cda_pan08_p3
                DeviceModel.PAN05 -> R.drawable.inno_cda_pan05_p3
                DeviceModel.PAN04 -> R.drawable.inno_cda_pan04_p3
                DeviceModel.PL2S -> R.drawable.inno_cda_pl2s_p3
                DeviceModel.ZW056 -> R.drawable.inno_cda_zw056_p3
                DeviceModel.SMARTCODE_900 -> R.drawable.inno_cda_smartcode900_p3
                DeviceModel.BE469NX_CEN_619 -> R.drawable.inno_cda_be469nx_p3
                DeviceModel.ZM1701_US -> R.drawable.inno_cda_zm7101us_p3
                DeviceModel.ZL7201_US -> R.drawable.inno_cda_zl7101us_zl7201us_p3
                DeviceModel.ZL7101_US -> R.drawable.inno_cda_zl7101us_zl7201us_p3
                DeviceModel.ZL7433_US -> R.drawable.inno_cda_zl7433us_p3
                DeviceModel.YRD220 -> R.drawable.inno_cda_yrd220_p3
                DeviceModel.CARE24 -> R.drawable.inno_cda_care24_p1
                DeviceModel.IOT365 -> R.drawable.inno_cda_iotlink_p1
                DeviceModel.SCAMERA -> R.drawable.inno_cda_siot_p1
                else ->  {
                    // buildSettingsForDevice and buildShowDeviceSetting both pass false, so in
                    // this object only outside callers can reach the addon image.
                    if (isUnderOPU) R.drawable.inno_cda_addondevice_p3 else R.drawable.inno_cda_product_nondefindeddevice
                }
            }

    /**
     * Builds a new OPU_SHOW_DEVICE page on each call, with the product image and model name of the
     * OPU itself, and text and note set to 0. It adds one DeviceGroupModel per non-empty package
     * list, cameras first and sensors second, and null for an empty one. getSettingFragments calls
     * it only when at least one group is non-null.
     */
    private fun buildShowDeviceSetting(activationProduct: ActivationProduct): CdaDescribeSetting {
        return CdaDescribeSetting(SettingType.OPU_SHOW_DEVICE,
                null,
                R.string.inno_cda_title_your_system,
                getProductImageRes(false, activationProduct.deviceModel),
                0, 0,
                getModelNameRes(activationProduct.deviceType, activationProduct.deviceModel),
                false,
                if (activationProduct.packageInfo.ipcamList.size > 0) {CdaDescribeGroupRecyclerAdapter.DeviceGroupModel(R.string.ip_camera, activationProduct.packageInfo.ipcamList)} else null,
                if (activationProduct.packageInfo.sensorList.size > 0) {CdaDescribeGroupRecyclerAdapter.DeviceGroupModel(R.string.sensor, activationProduct.packageInfo.sensorList)} else null)
    }

    /**
     * For the five OPU models this returns the model-name strings, so their name and model name
     * match. An unlisted model gives 0 when typed ZWAVE_DEVICE and the non-defined name otherwise.
     */
    fun getDeviceNameRes(deviceType: DeviceType, deviceModel: DeviceModel): Int =
            when (deviceModel) {
                DeviceModel.OPU1120 -> R.string.inno_cda_device_model_name_opu1120
                DeviceModel.OPU2120 -> R.string.inno_cda_device_model_name_opu2120
                DeviceModel.OPU3120 -> R.string.inno_cda_device_model_name_opu3120
                DeviceModel.OPU4120 -> R.string.inno_cda_device_model_name_opu4120
                DeviceModel.OPU5120 -> R.string.inno_cda_device_model_name_opu5120
                DeviceModel.IPC1200 -> R.string.inno_cda_device_name_ipc1200
                DeviceModel.IPC1205 -> R.string.inno_cda_device_name_ipc1205
                DeviceModel.IPC1208 -> R.string.inno_cda_device_name_ipc1208
                DeviceModel.IPC2201 -> R.string.inno_cda_device_name_ipc2201
                DeviceModel.IPC2202 -> R.string.inno_cda_device_name_ipc2202
                DeviceModel.IPC2203 -> R.string.inno_cda_device_name_ipc2203
                DeviceModel.WIFI_GARAGE_OPENER,
                DeviceModel.WIFI_GARAGE_OPENER_ESP ->  R.string.inno_cda_device_name_wgo2001
                DeviceModel.WIFI_PILL_DISPENSER -> R.string.inno_cda_device_name_wmd1201
                DeviceModel.PSC03,
                DeviceModel.PSC05 -> R.string.inno_cda_device_name_psc03_psc05
                DeviceModel.CONTACT_433 -> R.string.inno_cda_device_name_dwm1301
                DeviceModel.PIR_433 -> R.string.inno_cda_device_name_pir1301
                DeviceModel.SIREN_433 -> R.string.inno_cda_device_name_srn1300
                DeviceModel.REMOTE_433 -> R.string.inno_cda_device_name_rmc1301
                DeviceModel.PANIC_433 -> R.string.inno_cda_device_name_pnb1301
                DeviceModel.IPIR_433 -> R.string.inno_cda_device_name_iap1301
                DeviceModel.FALL_433 -> R.string.inno_cda_device_name_fds1300
                DeviceModel.WATERLEAK_433 -> R.string.inno_cda_device_name_wls1300
                DeviceModel.GARAGE_TILT_433 -> R.string.inno_cda_device_name_gds1300
                DeviceModel.REPEATER_433 -> R.string.inno_cda_device_name_rfr1330
                DeviceModel.SONIC_HEAT_433,
                DeviceModel.WIFI_SONIC_HEAT -> R.string.inno_cda_device_name_snh1300_wsh1200
                DeviceModel.ACTIVITY_433 -> R.string.inno_cda_device_name_ads1301
                DeviceModel.TRACKING_433 -> R.string.inno_cda_device_name_ads1303
                DeviceModel.PILLBOX_433 ->  R.string.inno_cda_device_name_ads1302
                DeviceModel.WIFI_BRIDGE -> R.string.inno_cda_device_name_brd1230
                DeviceModel.KEYPAD_433 -> R.string.inno_cda_device_name_kyp1300
                DeviceModel.OUTDOOR_SIREN_433 -> R.string.inno_cda_device_name_osr1300
                DeviceModel.WIFI_REPEATER -> R.string.inno_cda_device_name_wrp1220
                DeviceModel.WIFI_SWITCH,
                DeviceModel.WIFI_SWITCH_2201_ESP,
                DeviceModel.WIFI_SWITCH_2202_ESP -> R.string.inno_cda_device_name_wps1200_wps2201_wps2202
                DeviceModel.WIFI_PIR,
                DeviceModel.WIFI_PIR_CC3200 -> R.string.inno_cda_device_name_wmt1200
                DeviceModel.WIFI_CONTACT,
                DeviceModel.WIFI_CONTACT_CC3200 -> R.string.inno_cda_device_name_wct1200
                DeviceModel.WIFI_TRIO -> R.string.inno_cda_device_name_wts3100
                DeviceModel.WIFI_REMOTE -> R.string.inno_cda_device_name_wrm1200
                DeviceModel.WIFI_PANIC,
                DeviceModel.WIFI_PANIC_CC3200,
                DeviceModel.WIFI_PANIC_NBIOT -> R.string.inno_cda_device_name_wpn1200
                DeviceModel.WIFI_WATERLEAK,
                DeviceModel.WIFI_WATERLEAK_ESP -> R.string.inno_cda_device_name_wwl1200
                DeviceModel.WIFI_SIREN,
                DeviceModel.WIFI_SIREN_CC3200 -> R.string.inno_cda_device_name_wsr1201
                DeviceModel.ZW056 -> R.string.inno_cda_device_name_zw056
                DeviceModel.PSM08 -> R.string.inno_cda_device_name_psm08
                DeviceModel.PSP05 -> R.string.inno_cda_device_name_psp05
                DeviceModel.PSE02 -> R.string.inno_cda_device_name_pse02
                DeviceModel.PST02 -> R.string.inno_cda_device_name_pst02
                DeviceModel.PAT02 -> R.string.inno_cda_device_name_pat02
                DeviceModel.PAN08 -> R.string.inno_cda_device_name_pan08
                // Several models share one combined name string here, while getModelNameRes gives
                // each of them its own string.
                DeviceModel.PAN15_1,
                DeviceModel.PAN05,
                DeviceModel.PAN04,
                DeviceModel.ZL7201_US -> R.string.inno_cda_device_name_pan15_1_pan05_pan04_zl7201_us
                DeviceModel.SMARTCODE_900,
                DeviceModel.PL2S,
                DeviceModel.BE469NX_CEN_619,
                DeviceModel.YRD220,
                DeviceModel.ZM1701_US -> R.string.inno_cda_device_name_smartcode_900_pl2s_be469nx_cen_619_zm1701_us_yrd220
                DeviceModel.PAD02,
                DeviceModel.ZL7433_US,
                DeviceModel.ZL7101_US -> R.string.inno_cda_device_name_pad02_zl7433_us_zl7101_us
                DeviceModel.IOT365 -> R.string.inno_cda_device_name_iot_link
                DeviceModel.CARE24 -> R.string.inno_cda_device_name_care24
                DeviceModel.SCAMERA -> R.string.inno_cda_device_name_s_iot
                else -> if (isZwaveDevice(deviceType)) 0 else R.string.inno_cda_device_name_non_defined
            }

    /**
     * Splits names that getDeviceNameRes shares; for example, PSC03 and PSC05 get separate strings
     * here. IOT365 returns its device-name string. An unlisted model gives the non-defined text
     * when typed ZWAVE_DEVICE and 0 otherwise, so nonDefinedSettings gets 0.
     */
    fun getModelNameRes(deviceType: DeviceType, deviceModel: DeviceModel): Int =
            when (deviceModel) {
                DeviceModel.OPU1120 -> R.string.inno_cda_device_model_name_opu1120
                DeviceModel.OPU2120 -> R.string.inno_cda_device_model_name_opu2120
                DeviceModel.OPU3120 -> R.string.inno_cda_device_model_name_opu3120
                DeviceModel.OPU4120 -> R.string.inno_cda_device_model_name_opu4120
                DeviceModel.OPU5120-> R.string.inno_cda_device_model_name_opu5120
                DeviceModel.IPC1200 -> R.string.inno_cda_device_model_name_ipc1200
                DeviceModel.IPC1203 -> R.string.inno_cda_device_model_name_ipc1203
                DeviceModel.IPC1205 -> R.string.inno_cda_device_model_name_ipc1205
                DeviceModel.IPC1208 -> R.string.inno_cda_device_model_name_ipc1208
                DeviceModel.IPC2201 -> R.string.inno_cda_device_model_name_ipc2201
                DeviceModel.IPC2202 -> R.string.inno_cda_device_model_name_ipc2202
                DeviceModel.IPC2203 -> R.string.inno_cda_device_model_name_ipc2203
                DeviceModel.WIFI_GARAGE_OPENER,
                DeviceModel.WIFI_GARAGE_OPENER_ESP -> R.string.inno_cda_device_model_name_wgo2001
                DeviceModel.WIFI_PILL_DISPENSER -> R.string.inno_cda_device_model_name_wmd1201
                DeviceModel.PSC03 -> R.string.inno_cda_device_model_name_psc03
                DeviceModel.PSC05 -> R.string.inno_cda_device_model_name_psc05
                DeviceModel.CONTACT_433 -> R.string.inno_cda_device_model_name_dwm1301
                DeviceModel.PIR_433 -> R.string.inno_cda_device_model_name_pir1301
                DeviceModel.SIREN_433 -> R.string.inno_cda_device_model_name_srn1300
                DeviceModel.REMOTE_433 -> R.string.inno_cda_device_model_name_rmc1301
                DeviceModel.PANIC_433 -> R.string.inno_cda_device_model_name_pnb1301
                DeviceModel.IPIR_433 -> R.string.inno_cda_device_model_name_iap1301
                DeviceModel.FALL_433 -> R.string.inno_cda_device_model_name_fds1300
                DeviceModel.WATERLEAK_433 -> R.string.inno_cda_device_model_name_wls1300
                DeviceModel.GARAGE_TILT_433 -> R.string.inno_cda_device_model_name_gds1300
                DeviceModel.REPEATER_433 -> R.string.inno_cda_device_model_name_rfr1330
                DeviceModel.SONIC_HEAT_433 -> R.string.inno_cda_device_model_name_snh1300
                DeviceModel.WIFI_SONIC_HEAT -> R.string.inno_cda_device_model_name_wsh1200
                DeviceModel.ACTIVITY_433 -> R.string.inno_cda_device_model_name_ads1301
                DeviceModel.TRACKING_433 -> R.string.inno_cda_device_model_name_ads1303
                DeviceModel.PILLBOX_433 ->  R.string.inno_cda_device_model_name_ads1302
                DeviceModel.WIFI_BRIDGE -> R.string.inno_cda_device_model_name_brd1230
                DeviceModel.KEYPAD_433 -> R.string.inno_cda_device_model_name_kyp1300
                DeviceModel.OUTDOOR_SIREN_433 -> R.string.inno_cda_device_model_name_osr1300
                DeviceModel.WIFI_REPEATER -> R.string.inno_cda_device_model_name_wrp1220
                DeviceModel.WIFI_SWITCH -> R.string.inno_cda_device_model_name_wps1200
                DeviceModel.WIFI_SWITCH_2201_ESP -> R.string.inno_cda_device_model_name_wps2201
                DeviceModel.WIFI_SWITCH_2202_ESP -> R.string.inno_cda_device_model_name_wps2202
                DeviceModel.WIFI_PIR,
                DeviceModel.WIFI_PIR_CC3200 -> R.string.inno_cda_device_model_name_wmt1200
                DeviceModel.WIFI_CONTACT,
                DeviceModel.WIFI_CONTACT_CC3200 -> R.string.inno_cda_device_model_name_wct1200
                DeviceModel.WIFI_TRIO -> R.string.inno_cda_device_model_name_wts3100
                DeviceModel.WIFI_REMOTE -> R.string.inno_cda_device_model_name_wrm1200
                DeviceModel.WIFI_PANIC,
                DeviceModel.WIFI_PANIC_CC3200,
                DeviceModel.WIFI_PANIC_NBIOT -> R.string.inno_cda_device_model_name_wpn1200
                DeviceModel.WIFI_WATERLEAK,
                DeviceModel.WIFI_WATERLEAK_ESP -> R.string.inno_cda_device_model_name_wwl1200
                DeviceModel.WIFI_SIREN,
                DeviceModel.WIFI_SIREN_CC3200 -> R.string.inno_cda_device_model_name_wsr1201
                DeviceModel.ZW056 -> R.string.inno_cda_device_model_name_zw056
                DeviceModel.SMARTCODE_900 -> R.string.inno_cda_device_model_name_smartcode_900
                DeviceModel.PSM08 -> R.string.inno_cda_device_model_name_psm08
                DeviceModel.PSP05 -> R.string.inno_cda_device_model_name_psp05
                DeviceModel.PSE02 -> R.string.inno_cda_device_model_name_pse02
                DeviceModel.PST02 -> R.string.inno_cda_device_model_name_pst02
                DeviceModel.PAT02 -> R.string.inno_cda_device_model_name_pat02
                DeviceModel.PAN15_1 -> R.string.inno_cda_device_model_name_pan15_1
                DeviceModel.PAD02 -> R.string.inno_cda_device_model_name_pad02
                DeviceModel.PAN08 -> R.string.inno_cda_device_model_name_pan08
                DeviceModel.PAN05 -> R.string.inno_cda_device_model_name_pan05
                DeviceModel.PAN04 -> R.string.inno_cda_device_model_name_pan04
                DeviceModel.PL2S -> R.string.inno_cda_device_model_name_pl2s
                DeviceModel.BE469NX_CEN_619 -> R.string.inno_cda_device_model_name_be469nx_cen_619
                DeviceModel.ZM1701_US -> R.string.inno_cda_device_model_name_zm1701_us
                DeviceModel.ZL7201_US -> R.string.inno_cda_device_model_name_zl7201_us
                DeviceModel.ZL7433_US -> R.string.inno_cda_device_model_name_zl7433_us
                DeviceModel.ZL7101_US -> R.string.inno_cda_device_model_name_zl7101_us
                DeviceModel.YRD220 -> R.string.inno_cda_device_model_name_yrd220
                DeviceModel.IOT365 -> R.string.inno_cda_device_name_iot_link
                else -> if (isZwaveDevice(deviceType)) R.string.inno_cda_device_name_non_defined else 0
            }

    /**
     * Only the garage-opener and water-leak models look at the target. SOLID gets the shared long
     * text, and any other target gets the model's own virtual text; for example,
     * WIFI_WATERLEAK_ESP with a VIRTUAL target gets the virtual water-leak text. An unlisted model
     * gets the generic Z-Wave text when typed ZWAVE_DEVICE and the non-defined text otherwise.
     */
    private fun getPowerUpTextRes(targetLocationType: CdaTargetLocation.LocationType,
                                  deviceType: DeviceType, deviceModel: DeviceModel): Int =
            when (deviceModel) {
                DeviceModel.WIFI_GARAGE_OPENER,
                DeviceModel.WIFI_GARAGE_OPENER_ESP -> if (targetLocationType == CdaTargetLocation.LocationType.SOLID)
                    R.string.inno_cda_device_setup_and_power_up_rfr1330_wsr1201_wwl1200_wpn1200_wrm1200_wrp1220_wgo2001_psc05
                else R.string.inno_cda_device_setup_and_power_up_virtual_wgo2001
                // This model reuses a get-ready string as its power-up text.
                DeviceModel.WIFI_PILL_DISPENSER -> R.string.inno_cda_get_ready_wmd1201
                DeviceModel.PSC03 -> R.string.inno_cda_device_setup_and_power_up_psc03
                DeviceModel.PSC05 -> R.string.inno_cda_device_setup_and_power_up_rfr1330_wsr1201_wwl1200_wpn1200_wrm1200_wrp1220_wgo2001_psc05
                DeviceModel.CONTACT_433 -> R.string.inno_cda_device_setup_and_power_up_dwm1301
                DeviceModel.SIREN_433 -> R.string.inno_cda_device_setup_and_power_up_srn1300
                DeviceModel.PIR_433,
                DeviceModel.IPIR_433 -> R.string.inno_cda_device_setup_and_power_up_pir1301_iap1301
                DeviceModel.FALL_433 -> R.string.inno_cda_device_setup_and_power_up_fds1300
                DeviceModel.WATERLEAK_433 -> R.string.inno_cda_device_setup_and_power_up_wls1300
                DeviceModel.GARAGE_TILT_433 -> R.string.inno_cda_device_setup_and_power_up_gds1300
                DeviceModel.SONIC_HEAT_433 ,
                DeviceModel.WIFI_SONIC_HEAT -> R.string.inno_cda_device_setup_and_power_up_snh1300_wsh1200
                DeviceModel.ACTIVITY_433,
                DeviceModel.TRACKING_433,
                DeviceModel.PILLBOX_433 -> R.string.inno_cda_device_setup_and_power_up_ads1301_ads1302_ads1303
                DeviceModel.WIFI_BRIDGE,
                DeviceModel.OUTDOOR_SIREN_433 -> R.string.inno_cda_device_setup_and_power_up_osr1300_brd1230
                DeviceModel.KEYPAD_433 -> R.string.inno_cda_device_setup_and_power_up_kyp1300
                DeviceModel.WIFI_SWITCH -> R.string.inno_cda_device_setup_and_power_up_wps1200
                DeviceModel.WIFI_SWITCH_2201_ESP,
                DeviceModel.WIFI_SWITCH_2202_ESP -> R.string.inno_cda_device_setup_and_power_up_wps2201_wps2202
                DeviceModel.WIFI_WATERLEAK,
                DeviceModel.WIFI_WATERLEAK_ESP -> if (targetLocationType == CdaTargetLocation.LocationType.SOLID)
                    R.string.inno_cda_device_setup_and_power_up_rfr1330_wsr1201_wwl1200_wpn1200_wrm1200_wrp1220_wgo2001_psc05
                else R.string.inno_cda_device_setup_and_power_up_virtual_wwl1200
                DeviceModel.WIFI_PIR,
                DeviceModel.WIFI_PIR_CC3200,
                DeviceModel.WIFI_CONTACT,
                DeviceModel.WIFI_CONTACT_CC3200,
                DeviceModel.WIFI_TRIO -> R.string.inno_cda_device_setup_and_power_up_wct1200_wmt1200_wts3100
                // These models, the SOLID garage opener and water-leak cases, and PSC05 all share
                // one text resource.
                DeviceModel.WIFI_REPEATER,
                DeviceModel.REPEATER_433,
                DeviceModel.WIFI_REMOTE,
                DeviceModel.WIFI_PANIC,
                DeviceModel.WIFI_PANIC_CC3200,
                DeviceModel.WIFI_PANIC_NBIOT,
                DeviceModel.WIFI_SIREN,
                DeviceModel.WIFI_SIREN_CC3200 -> R.string.inno_cda_device_setup_and_power_up_rfr1330_wsr1201_wwl1200_wpn1200_wrm1200_wrp1220_wgo2001_psc05
                DeviceModel.PSM08,
                DeviceModel.PST02,
                DeviceModel.PSP05,
                DeviceModel.PAT02 -> R.string.inno_cda_device_setup_and_power_up_psm08_psp05_pst02_pat02
                DeviceModel.ZW056,
                DeviceModel.PSE02,
                DeviceModel.PAN15_1,
                DeviceModel.PAD02,
                DeviceModel.PAN08,
                DeviceModel.PAN05,
                DeviceModel.PAN04 -> R.string.inno_cda_device_setup_and_power_up_zw056_pse02_pan15_1_pad02_pan08_pan05_pan04
                DeviceModel.PL2S,
                DeviceModel.BE469NX_CEN_619,
                DeviceModel.SMARTCODE_900,
                DeviceModel.YRD220,
                DeviceModel.ZM1701_US -> R.string.inno_cda_device_setup_and_power_up_pl2s_smartcode_900_be469nx_cen_619__zm1701_us_yrd220
                DeviceModel.ZL7201_US,
                DeviceModel.ZL7433_US,
                DeviceModel.ZL7101_US -> R.string.inno_cda_device_setup_and_power_up_zl7201_us_zl7433_us_zl7101_us
                else -> if (isZwaveDevice(deviceType))
                    R.string.inno_cda_device_setup_and_power_up_z_wave_normal
                else
                    R.string.inno_cda_device_setup_and_power_non_defined
            }

    /**
     * The default is the same generic power-up image the OPU lists use for their check step. The
     * Z-Wave lock, sensor and ZWAVE_* models routed through buildSettingsForDevice have no entry
     * here, so all of them get it.
     */
    private fun getSetupImageRes(deviceModel: DeviceModel): Int =
            when (deviceModel) {
                DeviceModel.WIFI_PILL_DISPENSER -> R.drawable.inno_cda_qsg_dispensor_1
                DeviceModel.CONTACT_433 -> R.drawable.inno_cda_qsg_doorwindow_sensor_b2
                DeviceModel.PIR_433,
                DeviceModel.IPIR_433 -> R.drawable.inno_cda_qsg_motionsensor_b2
                DeviceModel.SIREN_433 -> R.drawable.inno_cda_qsg_externalsiren_b2
                DeviceModel.FALL_433 -> R.drawable.inno_cda_qsg_falldetector_b2
                DeviceModel.WATERLEAK_433 -> R.drawable.inno_cda_qsg_waterleaksensor_b2
                DeviceModel.GARAGE_TILT_433 -> R.drawable.inno_cda_qsg_garagedooroperationsensor_b2
                DeviceModel.REPEATER_433 -> R.drawable.inno_cda_qsg_rf433rangeextender_b2
                DeviceModel.SONIC_HEAT_433,
                DeviceModel.WIFI_SONIC_HEAT -> R.drawable.inno_cda_qsg_firealarmsensor_b2
                DeviceModel.ACTIVITY_433,
                DeviceModel.TRACKING_433,
                DeviceModel.PILLBOX_433 -> R.drawable.inno_cda_qsg_trackingsensor_b2
                DeviceModel.WIFI_BRIDGE -> R.drawable.inno_cda_brd1230_p2
                DeviceModel.KEYPAD_433 -> R.drawable.inno_cda_kyp1300_p2
                DeviceModel.OUTDOOR_SIREN_433 -> R.drawable.inno_cda_outdoorsiren_p2
                DeviceModel.WIFI_REPEATER -> R.drawable.inno_cda_qsg_wifirangeextender_b2
                DeviceModel.WIFI_SWITCH,
                DeviceModel.WIFI_SWITCH_2201_ESP,
                DeviceModel.WIFI_SWITCH_2202_ESP -> R.drawable.inno_cda_qsg_smartplug_b2
                DeviceModel.WIFI_PIR,
                DeviceModel.WIFI_PIR_CC3200,
                DeviceModel.WIFI_CONTACT,
                DeviceModel.WIFI_CONTACT_CC3200,
                DeviceModel.WIFI_TRIO -> R.drawable.inno_cda_qsg_wifisensor_b2
                DeviceModel.WIFI_REMOTE -> R.drawable.inno_cda_qsg_wifiremotekeyfob_b2
                DeviceModel.WIFI_PANIC,
                DeviceModel.WIFI_PANIC_CC3200,
                DeviceModel.WIFI_PANIC_NBIOT -> R.drawable.inno_cda_qsg_wifipanicbutton_b2
                DeviceModel.WIFI_WATERLEAK,
                DeviceModel.WIFI_WATERLEAK_ESP -> R.drawable.inno_cda_qsg_wifiwaterleaksensor_b2
                DeviceModel.WIFI_SIREN,
                DeviceModel.WIFI_SIREN_CC3200 -> R.drawable.inno_cda_qsg_wifisiren
                DeviceModel.PSC03 -> R.drawable.inno_cda_qsg_zwavebridge_1
                DeviceModel.PSC05 -> R.drawable.inno_cda_qsg_zwavebridge_psc05_b2
                DeviceModel.WIFI_GARAGE_OPENER,
                DeviceModel.WIFI_GARAGE_OPENER_ESP -> R.drawable.inno_cda_qsg_garagedoor_b2
                else -> R.drawable.inno_cda_setup4_power_up
            }

    /**
     * Also runs during object initialization, for care24Settings and sIotSettings. An unlisted
     * model gets the non-defined introduction, the same text nonDefinedSettings shows.
     */
    private fun getIntroduceTextRes(deviceModel: DeviceModel): Int =
            when (deviceModel) {
                DeviceModel.PSC03,
                DeviceModel.PSC05 -> R.string.inno_cda_device_introduce_psc03_psc05
                DeviceModel.WIFI_GARAGE_OPENER,
                DeviceModel.WIFI_GARAGE_OPENER_ESP -> R.string.inno_cda_device_introduce_wgo2001
                DeviceModel.WIFI_PILL_DISPENSER -> R.string.inno_cda_device_introduce_wmd1201
                DeviceModel.IPC1205 -> R.string.inno_cda_device_introduce_ipc1205
                DeviceModel.CONTACT_433 -> R.string.inno_cda_device_introduce_dwm1301
                DeviceModel.PIR_433 -> R.string.inno_cda_device_introduce_pir1301
                DeviceModel.SIREN_433 -> R.string.inno_cda_device_introduce_srn1300
                DeviceModel.REMOTE_433 -> R.string.inno_cda_device_introduce_rmc1301
                DeviceModel.PANIC_433 -> R.string.inno_cda_device_introduce_pnb1301
                DeviceModel.IPIR_433 -> R.string.inno_cda_device_introduce_iap1301
                DeviceModel.FALL_433 -> R.string.inno_cda_device_introduce_fds1300
                DeviceModel.WATERLEAK_433 -> R.string.inno_cda_device_introduce_wls1300
                DeviceModel.GARAGE_TILT_433 -> R.string.inno_cda_device_introduce_gds1300
                DeviceModel.REPEATER_433 -> R.string.inno_cda_device_introduce_rfr1330
                DeviceModel.SONIC_HEAT_433,
                DeviceModel.WIFI_SONIC_HEAT -> R.string.inno_cda_device_introduce_snh1300_wsh1200
                DeviceModel.ACTIVITY_433 -> R.string.inno_cda_device_introduce_ads1301
                DeviceModel.TRACKING_433 -> R.string.inno_cda_device_introduce_ads1303
                DeviceModel.PILLBOX_433 -> R.string.inno_cda_device_introduce_ads1302
                DeviceModel.WIFI_BRIDGE -> R.string.inno_cda_device_introduce_brd1230
                DeviceModel.KEYPAD_433 -> R.string.inno_cda_device_introduce_kyp1300
                DeviceModel.OUTDOOR_SIREN_433 -> R.string.inno_cda_device_introduce_osr1300
                DeviceModel.WIFI_REPEATER -> R.string.inno_cda_device_introduce_wrp1220
                DeviceModel.WIFI_SWITCH,
                DeviceModel.WIFI_SWITCH_2201_ESP,
                DeviceModel.WIFI_SWITCH_2202_ESP -> R.string.inno_cda_device_introduce_wps1200
                DeviceModel.WIFI_PIR,
                DeviceModel.WIFI_PIR_CC3200 -> R.string.inno_cda_device_introduce_wmt1200
                DeviceModel.WIFI_CONTACT,
                DeviceModel.WIFI_CONTACT_CC3200 -> R.string.inno_cda_device_introduce_wct1200
                DeviceModel.WIFI_TRIO -> R.string.inno_cda_device_introduce_wts3100
                DeviceModel.WIFI_REMOTE -> R.string.inno_cda_device_introduce_wrm1200
                DeviceModel.WIFI_PANIC,
                DeviceModel.WIFI_PANIC_CC3200,
                DeviceModel.WIFI_PANIC_NBIOT -> R.string.inno_cda_device_introduce_wpn1200
                DeviceModel.WIFI_WATERLEAK,
                DeviceModel.WIFI_WATERLEAK_ESP -> R.string.inno_cda_device_introduce_wwl1200
                DeviceModel.WIFI_SIREN,
                DeviceModel.WIFI_SIREN_CC3200 -> R.string.inno_cda_device_introduce_wsr1201
                DeviceModel.ZW056 -> R.string.inno_cda_device_introduce_zw056
                DeviceModel.SMARTCODE_900,
                DeviceModel.BE469NX_CEN_619,
                DeviceModel.YRD220 -> R.string.inno_cda_device_introduce_smartcode_900_be469nx_cen_619_yrd220
                DeviceModel.PSM08 -> R.string.inno_cda_device_introduce_psm08
                DeviceModel.PSP05 -> R.string.inno_cda_device_introduce_psp05
                DeviceModel.PSE02 -> R.string.inno_cda_device_introduce_pse02
                DeviceModel.PST02 -> R.string.inno_cda_device_introduce_pst02
                DeviceModel.PAT02 -> R.string.inno_cda_device_introduce_pat02
                DeviceModel.PAN15_1,
                DeviceModel.PAN05,
                DeviceModel.PAN04,
                DeviceModel.ZL7201_US -> R.string.inno_cda_device_introduce_pan15_1_pan05_pan04_zl7201_us
                DeviceModel.PAD02 -> R.string.inno_cda_device_introduce_pad02
                DeviceModel.PAN08 -> R.string.inno_cda_device_introduce_pan08
                DeviceModel.PL2S -> R.string.inno_cda_device_introduce_pl2s
                DeviceModel.ZM1701_US -> R.string.inno_cda_device_introduce_zm1701_us
                DeviceModel.ZL7433_US,
                DeviceModel.ZL7101_US -> R.string.inno_cda_device_introduce_zl7433_us_zl7101_us
                DeviceModel.CARE24 -> R.string.inno_cda_device_introduce_care24
                DeviceModel.SCAMERA -> R.string.inno_cda_device_introduce_s_iot
                else -> R.string.inno_cda_device_introduce_non_defined
            }

    /**
     * Passes the enum constant's name exactly as written, so renaming a DeviceModel constant
     * changes the argument that DomainConfig.getResetUrl receives.
     */
    fun getResetFaqLink(deviceModel: DeviceModel): String = DomainConfig.getResetUrl(deviceModel.name)

    /**
     * Allow-list for showing the reset link, covering 31 models. Variants such as
     * WIFI_CONTACT_CC3200, WIFI_PIR_CC3200 or the non-ESP WIFI_GARAGE_OPENER are not in it and
     * return false.
     */
    fun enableResetFaqLink(deviceModel: DeviceModel): Boolean = when (deviceModel) {
        DeviceModel.CARE24,
        DeviceModel.IOT365,
        DeviceModel.SCAMERA,
        DeviceModel.IPC1200,
        DeviceModel.IPC1203,
        DeviceModel.IPC1205,
        DeviceModel.IPC1208,
        DeviceModel.IPC2201,
        DeviceModel.IPC2202,
        DeviceModel.IPC2203,
        DeviceModel.IPC2205,
        DeviceModel.OPU1120,
        DeviceModel.OPU2120,
        DeviceModel.OPU3120,
        DeviceModel.OPU4120,
        DeviceModel.OPU5120,
        DeviceModel.PSC03,
        DeviceModel.PSC05,
        DeviceModel.WIFI_CONTACT,
        DeviceModel.WIFI_PANIC,
        DeviceModel.WIFI_PILL_DISPENSER,
        DeviceModel.WIFI_PIR,
        DeviceModel.WIFI_SIREN,
        DeviceModel.WIFI_BRIDGE,
        DeviceModel.WIFI_REMOTE,
        DeviceModel.WIFI_SONIC_HEAT,
        DeviceModel.WIFI_SWITCH,
        DeviceModel.WIFI_SWITCH_2201_ESP,
        DeviceModel.WIFI_SWITCH_2202_ESP,
        DeviceModel.WIFI_TRIO,
        DeviceModel.WIFI_GARAGE_OPENER_ESP -> true
        else -> false
    }

    /**
     * Returns a new list on each call. Each pair couples a LockBrand constant with the drawable
     * shown for it.
     */
    fun getBrandList(): List<Pair<LockBrand, Int>> {
        // values().size sets only the initial capacity; the list can end up one entry shorter than
        // that.
        val brandList = ArrayList<Pair<LockBrand, Int>>(LockBrand.values().size)
        // Only two build types add the first brand entry, each with its own drawable. Any other
        // build type gets seven entries instead of eight.
        if (AppBuildType.type == AppBuildType.WWALARM) {
            brandList.add(Pair(LockBrand.HOME8, R.drawable.inno_cda_brandlist_01wwalarm))
        } else if (AppBuildType.type == AppBuildType.MIOTTA) {
            brandList.add(Pair(LockBrand.HOME8, R.drawable.inno_cda_brandlist_02miotta))
        }
        // Appended after the optional first entry, in exactly this order, whatever the build type.
        brandList.addAll(listOf(
                Pair(LockBrand.AEOTEC, R.drawable.inno_cda_brandlist_03aeotec),
                Pair(LockBrand.KWIKSET, R.drawable.inno_cda_brandlist_04kwikset),
                Pair(LockBrand.PHILIO, R.drawable.inno_cda_brandlist_09philio),
                Pair(LockBrand.SCHLAGE, R.drawable.inno_cda_brandlist_05schlage),
                Pair(LockBrand.VISION, R.drawable.inno_cda_brandlist_06vision),
                Pair(LockBrand.YALE, R.drawable.inno_cda_brandlist_07yale),
                Pair(LockBrand.OTHER, R.drawable.inno_cda_brandlist_08other)
        ))
        return brandList
    }

    /**
     * Assigns the text directly on the view, so the call must run on the thread that owns the
     * view. Nineteen models have their own text; every other model, including the generic ZWAVE_*
     * types, gets the shared fallback.
     */
    fun setInclusionText(view: TextView, device: DeviceModel) {
        view.text = view.context.getString(
                when (device) {
                    DeviceModel.PSM08 -> R.string.inno_cda_zwave_inclusion_psm08
                    DeviceModel.PSP05 -> R.string.inno_cda_zwave_inclusion_psp05
                    DeviceModel.PSE02 -> R.string.inno_cda_zwave_inclusion_pse02
                    DeviceModel.PST02-> R.string.inno_cda_zwave_inclusion_pst02
                    DeviceModel.PAT02-> R.string.inno_cda_zwave_inclusion_pat02
                    DeviceModel.PAN15_1 -> R.string.inno_cda_zwave_inclusion_pan15_1
                    DeviceModel.PAD02 -> R.string.inno_cda_zwave_inclusion_pad02
                    DeviceModel.PAN08 -> R.string.inno_cda_zwave_inclusion_pan08
                    DeviceModel.PAN05 -> R.string.inno_cda_zwave_inclusion_pan05
                    DeviceModel.PAN04 -> R.string.inno_cda_zwave_inclusion_pan04
                    DeviceModel.PL2S -> R.string.inno_cda_zwave_inclusion_pl2s
                    DeviceModel.ZW056 -> R.string.inno_cda_zwave_inclusion_zw056
                    DeviceModel.SMARTCODE_900 -> R.string.inno_cda_zwave_inclusion_smartcode900
                    DeviceModel.BE469NX_CEN_619 -> R.string.inno_cda_zwave_inclusion_be469nx_cen_619
                    DeviceModel.ZM1701_US -> R.string.inno_cda_zwave_inclusion_zm1701us
                    DeviceModel.ZL7201_US -> R.string.inno_cda_zwave_inclusion_zl7201us
                    DeviceModel.ZL7433_US -> R.string.inno_cda_zwave_inclusion_zl7433us
                    DeviceModel.ZL7101_US -> R.string.inno_cda_zwave_inclusion_zl7101us
                    DeviceModel.YRD220 -> R.string.inno_cda_zwave_inclusion_yrd220
                    else -> R.string.inno_cda_zwave_inclusion_other
                }
        )
    }

    /**
     * Covers the same nineteen models as setInclusionText, each paired with its exclusion string,
     * and uses the same kind of fallback for all others.
     */
    fun setExclusionText(view: TextView, device: DeviceModel) {
        view.text = view.context.getString(
                when (device) {
                    DeviceModel.PSM08 -> R.string.inno_cda_zwave_exclusion_psm08
                    DeviceModel.PSP05 -> R.string.inno_cda_zwave_exclusion_psp05
                    DeviceModel.PSE02 -> R.string.inno_cda_zwave_exclusion_pse02
                    DeviceModel.PST02-> R.string.inno_cda_zwave_exclusion_pst02
                    DeviceModel.PAT02-> R.string.inno_cda_zwave_exclusion_pat02
                    DeviceModel.PAN15_1 -> R.string.inno_cda_zwave_exclusion_pan15_1
                    DeviceModel.PAD02 -> R.string.inno_cda_zwave_exclusion_pad02
                    DeviceModel.PAN08 -> R.string.inno_cda_zwave_exclusion_pan08
                    DeviceModel.PAN05 -> R.string.inno_cda_zwave_exclusion_pan05
                    DeviceModel.PAN04 -> R.string.inno_cda_zwave_exclusion_pan04
                    DeviceModel.PL2S -> R.string.inno_cda_zwave_exclusion_pl2s
                    DeviceModel.ZW056 -> R.string.inno_cda_zwave_exclusion_zw056
                    DeviceModel.SMARTCODE_900 -> R.string.inno_cda_zwave_exclusion_smartcode900
                    DeviceModel.BE469NX_CEN_619 -> R.string.inno_cda_zwave_exclusion_be469nx_cen_619
                    DeviceModel.ZM1701_US -> R.string.inno_cda_zwave_exclusion_zm1701us
                    DeviceModel.ZL7201_US -> R.string.inno_cda_zwave_exclusion_zl7201us
                    DeviceModel.ZL7433_US -> R.string.inno_cda_zwave_exclusion_zl7433us
                    DeviceModel.ZL7101_US -> R.string.inno_cda_zwave_exclusion_zl7101us
                    DeviceModel.YRD220 -> R.string.inno_cda_zwave_exclusion_yrd220
                    else -> R.string.inno_cda_zwave_exclusion_other
                }
        )
    }

    /**
     * Only UNDEFINED is localized. Every other model is shown as its raw enum constant name.
     */
    fun getModelDisplayName(context: Context, model: DeviceModel): String {
        return when (model) {
            DeviceModel.UNDEFINED -> context.getString(R.string.other)
            else -> model.name
        }
    }

    /**
     * Looks up an icon by model alone, with no device type. Families share icons across radio
     * types; for example, PSM08 shares with ZWAVE_CONTACT and PAD02 with ZWAVE_DIMMER. OPU5120 has
     * no entry, so unlike the other four OPUs it gets the general sensor icon.
     */
    fun getOfflineImageRes(model: DeviceModel): Int =
            when (model) {
                DeviceModel.OPU1120 -> R.drawable.inno_cda_product_opu1
                DeviceModel.OPU2120 -> R.drawable.inno_cda_product_opu2
                DeviceModel.OPU3120 -> R.drawable.inno_cda_product_opu3
                DeviceModel.OPU4120 -> R.drawable.inno_cda_product_opu4
                //Camera
                DeviceModel.IPC1200,
                DeviceModel.IPC1203,
                DeviceModel.IPC1205,
                DeviceModel.IPC1208,
                DeviceModel.IPC2201,
                DeviceModel.IPC2202,
                DeviceModel.IPC2203,
                DeviceModel.SCAMERA -> R.drawable.device_camera_offline
                //Sensor
                DeviceModel.CONTACT_433 -> R.drawable.device_contact_sensor_offline
                DeviceModel.WIFI_CONTACT, DeviceModel.WIFI_CONTACT_CC3200 -> R.drawable.device_wifi_contact_sensor_offline
                DeviceModel.PSM08, DeviceModel.ZWAVE_CONTACT -> R.drawable.device_zwave_contact_sensor_offline
                DeviceModel.REMOTE_433 -> R.drawable.device_remote_control_offline
                DeviceModel.WIFI_REMOTE -> R.drawable.device_wifi_remote_offline
                DeviceModel.PANIC_433 -> R.drawable.device_panic_offline
                DeviceModel.WIFI_PANIC, DeviceModel.WIFI_PANIC_CC3200, DeviceModel.WIFI_PANIC_NBIOT -> R.drawable.device_wifi_panic_offline
                DeviceModel.GARAGE_TILT_433 -> R.drawable.device_garagetilt_offline
                DeviceModel.WIFI_GARAGE_OPENER, DeviceModel.WIFI_GARAGE_OPENER_ESP, DeviceModel.WIFI_BRIDGE -> R.drawable.device_wifi_garage_door_opener_offline
                DeviceModel.REPEATER_433 -> R.drawable.device_repeater_offline
                DeviceModel.WIFI_REPEATER -> R.drawable.device_wifirepeater_offline
                DeviceModel.ZWAVE_QUAD, DeviceModel.PST02 -> R.drawable.device_quad_offline
                DeviceModel.ZWAVE_DIMMER, DeviceModel.PAD02 -> R.drawable.device_dimmer_offline
                DeviceModel.PSC03 -> R.drawable.device_psc03_offline
                DeviceModel.PSC05 -> R.drawable.device_psc05_offline
                DeviceModel.COMGO -> R.drawable.device_comgo_offline
                DeviceModel.CARE24 -> R.drawable.device_care24_offline
                DeviceModel.FALL_433 -> R.drawable.device_fall_detector_offline
                DeviceModel.SONIC_HEAT_433,
                DeviceModel.WIFI_SONIC_HEAT -> R.drawable.device_sonic_heat_offline
                DeviceModel.WATERLEAK_433,
                DeviceModel.WIFI_WATERLEAK,
                DeviceModel.WIFI_WATERLEAK_ESP -> R.drawable.device_waterleak_sensor_offline
                DeviceModel.IPIR_433 -> R.drawable.device_inactivity_offline
                DeviceModel.PIR_433 -> R.drawable.device_motion_offline
                DeviceModel.WIFI_PIR, DeviceModel.WIFI_PIR_CC3200 -> R.drawable.device_wifi_motion_offline
                DeviceModel.ZWAVE_PIR -> R.drawable.device_zwave_pir_offline
                DeviceModel.IPC_PIR -> R.drawable.device_camera_pir_offline
                DeviceModel.SIREN_433, DeviceModel.ZWAVE_SIREN -> R.drawable.device_siren_battery_offline
                DeviceModel.WIFI_SIREN, DeviceModel.WIFI_SIREN_CC3200, DeviceModel.PSE02 -> R.drawable.device_wifi_siren_offline
                DeviceModel.OUTDOOR_SIREN_433 -> R.drawable.device_outdoor_siren_sensor
                DeviceModel.ACTIVITY_433, DeviceModel.TRACKING_433, DeviceModel.PILLBOX_433 -> R.drawable.device_activity_sensor_offline
                DeviceModel.WIFI_PILL_DISPENSER -> R.drawable.device_pill_dispenser_offline
                DeviceModel.WIFI_TRIO -> R.drawable.device_wifi_trio_offline
                DeviceModel.ZWAVE_SWITCH, DeviceModel.WIFI_SWITCH, DeviceModel.WIFI_SWITCH_2201_ESP, DeviceModel.WIFI_SWITCH_2202_ESP,
                DeviceModel.PAN15_1 -> R.drawable.device_smart_plug_offline
                DeviceModel.PL2S, DeviceModel.SMARTCODE_900, DeviceModel.BE469NX_CEN_619, DeviceModel.ZM1701_US, DeviceModel.YRD220,
                DeviceModel.ZWAVE_LOCK -> R.drawable.device_door_lock_offline
                // These two models map to an icon that no other model in this lookup uses.
                DeviceModel.SMOKE_433,
                DeviceModel.HEAT_SMOKE_433 -> R.drawable.device_wifi_sonic_heat_offline
                DeviceModel.ZWAVE_TEMP_HUMID,
                DeviceModel.PAT02 -> R.drawable.device_zwave_trio_offline
                DeviceModel.PAN08 -> R.drawable.device_zwave_roller_offline
                DeviceModel.ZW056 -> R.drawable.device_door_bell_offline
                DeviceModel.KEYPAD_433 -> R.drawable.device_keypad_sensor_offline
                //Default icon
                else -> R.drawable.device_general_sensor_offline
            }
}
