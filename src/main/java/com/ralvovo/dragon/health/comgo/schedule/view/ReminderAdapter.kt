/*
 * Shows each reminder row from a ScheduleProvider, reading the row count straight from getItems on
 * each call. Each row shows only the provider's value text with an empty title. A click on any row
 * calls the provider's onItemClick, whatever its position.
 */
package com.ralvovo.dragon.health.comgo.schedule.view

import android.app.Activity
import android.view.ViewGroup
import com.ralvovo.model.ScheduleAdapter
import com.ralvovo.model.ScheduleProvider

class ReminderAdapter(private val activity: Activity, private val model: ScheduleProvider) : ScheduleAdapter(
    activity, model
) {
    
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val valueTextView = holder.valueView
        
        valueTextView.text = model.getValue(position)
        
        holder.parentView.setOnClickListener { model.onItemClick(activity) }
    }
    
    override fun getItemCount(): Int {
        return model.getItems().size
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = super.onCreateViewHolder(parent, viewType)
        view.titleView.text = ""
        return view
    }
}
