/*
 * Lists Wi-Fi scan results by SSID and reports the tapped result to the listener. setScanResults
 * replaces the whole list and redraws it. Each row's click handler is made once per view holder
 * and finds its result through the position stored in the SSID view's tag at bind time.
 */
package com.ralvovo.dragon.innovateCda.view

import android.net.wifi.ScanResult
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvovo.wwalarmdragon.R

class WifiApListAdapter(private val listener: OnApSelectedListener): RecyclerView.Adapter<WifiApListAdapter.ApViewHolder>() {
    private var apList: ArrayList<ScanResult> = arrayListOf()

    private fun setItemBackground(view: View) {
        // Picks the getDrawable overload by API level; from Lollipop on it passes a null theme.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.background = view.resources.getDrawable(R.drawable.bg_selector_background, null)
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            view.background = view.resources.getDrawable(R.drawable.bg_selector_background)
        } else {
            //noinspection deprecation
            view.setBackgroundDrawable(view.resources.getDrawable(R.drawable.bg_selector_background))
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ApViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.inno_cda_wifi_ap_list_item, viewGroup, false)
        setItemBackground(v)
        val holder = ApViewHolder(v)
        holder.ssidView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The tag, not a captured index, gives the position, because a holder is rebound
                // to other rows; a holder rebound from row 5 to row 2 reads tag 2.
                val position = holder.ssidView.tag as Int
                listener.onItemSelected(apList[position])
            }
        })
        return holder
    }

    override fun getItemCount(): Int {
        return apList.size
    }

    override fun onBindViewHolder(viewHolder: ApViewHolder, i: Int) {
        viewHolder.ssidView.text = apList[i].SSID
        // Must stay in step with the click handler, which reads this tag as an Int.
        viewHolder.ssidView.tag = i
    }

    fun setScanResults(data: ArrayList<ScanResult>) {
        this.apList = data
        notifyDataSetChanged()
    }

    interface OnApSelectedListener {
        fun onItemSelected(scanResult: ScanResult)
    }

    class ApViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val ssidView: TextView = itemView.findViewById(R.id.ssid)
    }
}
