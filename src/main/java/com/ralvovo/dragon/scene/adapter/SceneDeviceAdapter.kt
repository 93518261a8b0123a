/*
 * Lists scene devices under group headers. Each device row lets the user tick the device, pick one
 * action option with radio buttons and, for dual switches, choose which switch the scene drives.
 * The list is the caller's own list of SceneDeviceViewData, shared by reference through
 * setPeekDevices and peekDevices, and every edit writes straight into those objects. Each such
 * edit also sets the public editMode flag. The row type comes from each item's SceneItemViewType:
 * HEADER rows show a device-type title, and all other rows show a device.
 */
package com.ralvovo.dragon.scene.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.dragon.scene.model.SceneDeviceType
import com.ralvovo.dragon.scene.model.SceneDeviceViewData
import com.ralvovo.dragon.scene.model.SceneItemViewType
import com.ralvovo.dragon.scene.model.SceneOption
import com.ralvovo.wwalarmdragon.R
import util.log.Logger

class SceneDeviceAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var sceneDeviceList = ArrayList<SceneDeviceViewData>()
    /**
     * Starts false and is only ever set to true in this class, by a checkbox, radio or
     * switch-button tap; nothing here resets it.
     */
    var editMode = false
    /**
     * Returns the live backing list, not a copy, so a caller reading it after edits sees the
     * updated selections, options and switch indexes.
     */
    val peekDevices: List<SceneDeviceViewData>
        get() {
            return sceneDeviceList
        }

    /**
     * Keeps the given list itself rather than copying it, so the adapter and the caller work on
     * the same objects.
     */
    fun setPeekDevices(sceneDeviceViewList: ArrayList<SceneDeviceViewData>) {
        sceneDeviceList = sceneDeviceViewList
        notifyDataSetChanged()
    }

    /**
     * The ordinal becomes the view type, which onCreateViewHolder compares against HEADER.ordinal.
     */
    override fun getItemViewType(position: Int): Int {
        return sceneDeviceList[position].sceneItemViewType.ordinal
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == SceneItemViewType.HEADER.ordinal) GroupViewHolder.Factory.create(parent)
        else DeviceViewHolder.Factory.create(parent)
    }

    override fun getItemCount(): Int {
        return sceneDeviceList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val deviceData = sceneDeviceList[position]
        if (holder is DeviceViewHolder) {
            val buttonSelect = holder.selectButton
            // Only dual switches show the select button. Its label reflects the current index, and
            // a tap opens the switch menu for this position.
            if (deviceData.sceneGroupType == SceneDeviceType.SWITCH_DUAL) {
                buttonSelect.visibility = View.VISIBLE
                buttonSelect.text = getSwitchLabel(deviceData.index)
                buttonSelect.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        editMode = true
                        openMenu(this@SceneDeviceAdapter, view, position)
                    }
                })
            } else {
                buttonSelect.visibility = View.GONE
            }
            val rGroup = holder.radioGroup
            // Shuttle options are laid out in a column; options for all other types are laid out
            // in a row.
            rGroup.orientation = if (deviceData.sceneGroupType === SceneDeviceType.OPU_SHUTTLE) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            // A recycled row may still hold buttons from another device, so the group is emptied
            // before this device's options are added.
            rGroup.removeAllViews()
            for ((index, s) in getActionOptions(deviceData.sceneGroupType).withIndex()) {
                val radioButton = RadioButton(context)
                radioButton.text = s
                radioButton.textSize = 14f
                // The button id is the option's index in the string array. That index is treated
                // as a SceneOption ordinal both here, to pre-check the stored option, and in
                // RadioClickListener, to store a new one. Example: tapping the button at index 1
                // stores SceneOption.values()[1].
                radioButton.id = index
                radioButton.setTextColor(ContextCompat.getColor(context, R.color.black))
                radioButton.setOnClickListener(RadioClickListener(radioButton, s, index, this, deviceData))
                if (index == deviceData.option.ordinal) {
                    radioButton.isChecked = true
                }
                rGroup.addView(radioButton)
            }
            // Toggles isSelected on the shared item directly, without rebinding the row.
            val checkBox = holder.checkBox
            checkBox.isChecked = deviceData.isSelected
            checkBox.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    editMode = true
                    deviceData.isSelected = !deviceData.isSelected
                    Logger.log(deviceData.toString())
                }
            })
            holder.deviceImage.setImageResource(deviceData.imageRes)
            holder.deviceName.text = deviceData.title
        } else if (holder is GroupViewHolder) {
            val group = holder.groupName
            // Both switch kinds share one header title, and so do both garage door kinds.
            val sceneDeviceName =
                when (deviceData.sceneGroupType) {
                    SceneDeviceType.OPU_SHUTTLE -> {
                        context.getString(R.string.opu)
                    }
                    SceneDeviceType.CAMERA -> {
                        context.getString(R.string.ipcam)
                    }
                    SceneDeviceType.SWITCH_SINGLE, SceneDeviceType.SWITCH_DUAL -> {
                        context.getString(R.string.switch_title)
                    }
                    SceneDeviceType.GARAGE_DOOR, SceneDeviceType.GARAGE_DOOR_FAMILY -> {
                        context.getString(R.string.garage_door_opener)
                    }
                    SceneDeviceType.DOOR_LOCK -> {
                        context.getString(R.string.inno_cda_device_name_smartcode_900_pl2s_be469nx_cen_619_zm1701_us_yrd220)
                    }
                    SceneDeviceType.ROLLER -> {
                        context.getString(R.string.inno_cda_device_name_pan08)
                    }
                    SceneDeviceType.HUE_LAMP -> {
                        context.getString(R.string.hue_lamp)
                    }
                    SceneDeviceType.UNKNOWN -> {
                        context.getString(R.string.unknown)
                    }
                }
            group.text = sceneDeviceName
        }
    }

    /**
     * Maps the stored index string to a label. "-1" means both switches, and any value other than
     * "1", "2" or "-1" falls back to the switch 1 label.
     */
    private fun getSwitchLabel(index: String): String {
        return when (index) {
            "1" -> context.getString(R.string.switch_1)
            "2" -> context.getString(R.string.switch_2)
            "-1" -> context.getString(R.string.both)
            else -> context.getString(R.string.switch_1)
        }
    }

    /**
     * Plain garage doors and unknown devices get an empty array, so their rows show a radio group
     * with no buttons.
     */
    private fun getActionOptions(type: SceneDeviceType): Array<String> {
        return when (type) {
            SceneDeviceType.OPU_SHUTTLE -> context.resources.getStringArray(R.array.scene_action_option_arm_stay_disarm)
            SceneDeviceType.CAMERA, SceneDeviceType.SWITCH_SINGLE, SceneDeviceType.SWITCH_DUAL -> context.resources.getStringArray(
                R.array.scene_action_option_on_off)
            SceneDeviceType.GARAGE_DOOR_FAMILY -> context.resources.getStringArray(R.array.scene_action_option_open_stop_close)
            SceneDeviceType.DOOR_LOCK -> context.resources.getStringArray(R.array.scene_action_option_lock_unlock)
            SceneDeviceType.ROLLER -> context.resources.getStringArray(R.array.scene_action_option_open_close)
            SceneDeviceType.GARAGE_DOOR -> arrayOf()
            SceneDeviceType.HUE_LAMP -> context.resources.getStringArray(
                R.array.scene_action_option_on_off)
            SceneDeviceType.UNKNOWN -> arrayOf()
        }
    }

    class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkBox: CheckBox
        val selectButton: Button
        val radioGroup: RadioGroup
        val deviceImage: ImageView
        val deviceName: TextView

        companion object Factory {
            fun create(parent: ViewGroup): DeviceViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.scene_recycler_device_item, parent, false)
                return DeviceViewHolder(view)
            }
        }

        init {
            checkBox = itemView.findViewById(R.id.checkBoxDevice)
            selectButton = itemView.findViewById(R.id.buttonSelect)
            radioGroup = itemView.findViewById(R.id.radioGroup)
            deviceImage = itemView.findViewById(R.id.imageDevice)
            deviceName = itemView.findViewById(R.id.textDeviceName)
        }
    }

    class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val groupName: TextView

        companion object Factory {
            fun create(parent: ViewGroup): GroupViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.scene_recycler_group_item, parent, false)
                return GroupViewHolder(view)
            }
        }

        init {
            groupName = itemView.findViewById(R.id.groupName)
        }
    }

    /**
     * Marks the tapped button as checked and writes the SceneOption whose ordinal equals the
     * button's id into the shared item.
     */
    private class RadioClickListener(private val radioButton: RadioButton, option: String, type: Int, private val adapter: SceneDeviceAdapter, private val deviceData: SceneDeviceViewData) : View.OnClickListener {
        override fun onClick(view: View) {
            adapter.editMode = true
            radioButton.isChecked = true
            deviceData.option = SceneOption.values()[radioButton.id]
        }

    }

    /**
     * The three menu items set the index to "1", "2" or "-1"; any other item, or a null one,
     * leaves the index as it is.
     */
    private fun showPopupMenu(view: View, position: Int) {
        val popupMenu = PopupMenu(context, view)
        val inflater = popupMenu.menuInflater
        inflater.inflate(R.menu.scene_index_menu, popupMenu.menu)
        popupMenu.show()
        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
                if (menuItem != null) {
                    when (menuItem.itemId) {
                        R.id.scene_index_switch_1 -> {
                            peekDevices[position].index = "1"
                        }
                        R.id.scene_index_switch_2 -> {
                            peekDevices[position].index = "2"
                        }
                        R.id.scene_index_switch_both -> {
                            peekDevices[position].index = "-1"
                        }
                    }
                }
                // Rebinds the row so the select button picks up the new label from getSwitchLabel.
                notifyItemChanged(position) //refresh
                return true
            }
        })
    }

    companion object {
        /**
         * Gives the click listener created in onBindViewHolder a way to reach the private
         * showPopupMenu.
         */
        fun openMenu(adapter: SceneDeviceAdapter, view: View, position: Int) {
            adapter.showPopupMenu(view, position)
        }
    }
}
