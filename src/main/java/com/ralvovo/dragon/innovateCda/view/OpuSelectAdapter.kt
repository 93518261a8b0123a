/*
 * Shows devices as radio buttons labeled with their firmware and keeps at most one selected.
 * setOptions replaces the list. A click gives the listener the device address, moves the selection
 * to the clicked row and redraws every row. The row position reaches the click handler through the
 * radio button's tag, set on bind.
 */
package com.ralvovo.dragon.innovateCda.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton

import androidx.recyclerview.widget.RecyclerView

import com.ralvovo.model.Device
import com.ralvovo.wwalarmdragon.R

import util.log.Logger

class OpuSelectAdapter(
        val listener: OnOpuSelectListener)
    : RecyclerView.Adapter<OpuSelectAdapter.OpuViewHolder>() {
    /**
     * Pairs each device with a selected flag; binding reads these flags, so they, not the button
     * state, decide what shows as checked.
     */
    private val opuSelectList = ArrayList<OpuSelectOption>()

    interface OnOpuSelectListener {
        fun onOpuSelected(opuId: String)
    }

    override fun onBindViewHolder(viewHolder: OpuViewHolder, position: Int) {
        viewHolder.radioButton.tag = position
        val radio = viewHolder.radioButton
        val option = opuSelectList[position]
        radio.text = option.opuInfo.firmware
        radio.isChecked = option.isSelect
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OpuViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.inno_cda_select_opu_item, parent, false)
        val holder = OpuViewHolder(view)

        holder.radioButton.setOnClickListener {
            val position = holder.radioButton.tag as Int
            Logger.log(opuSelectList[position].opuInfo.firmware + " onClick")

            // The listener is called before the flags change, so it fires even when the clicked
            // row was already selected.
            val opuId = opuSelectList[position].opuInfo.address
            listener.onOpuSelected(opuId)

            // With three rows, a click at position 2 leaves the flags false, false, true.
            for((index, radio) in opuSelectList.withIndex()) {
                radio.isSelect = index == position
            }
            notifyDataSetChanged()
        }
        return holder
    }

    override fun getItemCount(): Int {
        return opuSelectList.size
    }

    fun setOptions(infoList: List<Device>?, includeFirst: Boolean = false) {
        // A null list leaves the current options unchanged, while an empty list clears them.
        infoList?.let {
            opuSelectList.clear()
            // Only the first option can start out selected
            var select = includeFirst
            // With includeFirst true only index 0 starts selected; otherwise no row does.
            for(info in infoList) {
                opuSelectList.add(OpuSelectOption(info, select))
                select = false
            }
            notifyDataSetChanged()
        }
    }

    private data class OpuSelectOption(val opuInfo: Device, var isSelect: Boolean)

    class OpuViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView) {

        val radioButton: RadioButton = itemView.findViewById(R.id.radioButton)
    }
}
