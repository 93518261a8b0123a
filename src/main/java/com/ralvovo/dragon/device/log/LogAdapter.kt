/*
 * Shows each string item from the paged list as a formatted date-time, one TextView per row. Each
 * item is a millisecond time held as a string and is handed to DateUtils.formatMillisDateTime when
 * a row binds. DIFF_CALLBACK is what PagedListAdapter uses to compare items when a new list is
 * submitted.
 */
package com.ralvovo.dragon.device.log

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.utils.DateUtils
import com.ralvovo.wwalarmdragon.R

class LogAdapter : PagedListAdapter<String, LogAdapter.ViewHolder>(DIFF_CALLBACK) {


    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        // Placeholders are enabled in the activity's config, so getItem returns null for positions
        // that have not loaded yet, and that value is passed on as it is.
        val data = getItem(i)
        val timeMillis = data
        viewHolder.time.text = DateUtils.formatMillisDateTime(timeMillis)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val item = LayoutInflater.from(parent.context)
            .inflate(R.layout.last_updated_log_item_paged, parent, false)
        return ViewHolder(item)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The TextView is looked up once per holder and reused on every bind.
         */
        val time: TextView = itemView.findViewById<TextView>(R.id.log_time)!!

    }

    companion object {
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<String> =
            object : DiffUtil.ItemCallback<String>() {
                // areItemsTheSame returns true for every pair, while areContentsTheSame compares the two strings by value.
                override fun areItemsTheSame(oldItem: String, newItem: String): Boolean {
                    return true
                }

                override fun areContentsTheSame(oldItem: String, newItem: String): Boolean {
                    return oldItem == newItem
                }
            }
    }
}
