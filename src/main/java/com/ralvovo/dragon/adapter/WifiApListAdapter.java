/*
 * Lists the Wi-Fi networks for one device: saved networks under a DefaultItem marker, then a
 * second marker, scanned networks not already present, and a trailing Item built with false.
 * rebuildItems builds that list and recomputes selectedPosition, the row of the first saved
 * network whose enabled and code flags are both set. getView renders fixed items as header rows
 * and all others through bindNetworkItem, where enabled items show a check box and borrow signal
 * strength from a disabled entry with the same id. confirmSelection sends the chosen network to
 * WifiApCommands, falling back to the first qualifying saved network when no row is selected.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.control.WifiApCommands;

import com.ralvovo.dragon.ui.wifi.WifiApViewHolder;
import com.ralvovo.dragon.device.OGWifiApListActivity;
import com.ralvovo.model.DefaultItem;
import com.ralvovo.model.Item;
import com.ralvovo.utils.MathUtils;
import com.ralvovo.utils.UrlUtils;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.Iterator;

public class WifiApListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Icons by signal level, weakest first; the level from calculateSignalLevel indexes this
     * array, so it must lie in 0..4.
     */
    private static final int[] WIFI_SIGNAL_ICONS = { R.drawable.stat_sys_wifi_signal_0, R.drawable.stat_sys_wifi_signal_1_fully,
            R.drawable.stat_sys_wifi_signal_2_fully, R.drawable.stat_sys_wifi_signal_3_fully, R.drawable.stat_sys_wifi_signal_4_fully };

    private static final int SIGNAL_LEVELS = WIFI_SIGNAL_ICONS.length;

    private Context context;
    private ArrayList<Item> items;
    private ArrayList<Item> scannedNetworks;
    private ArrayList<Item> savedNetworks;
    private LayoutInflater inflater;
    /**
     * Row index in items of the checked network, or -1 for none; it counts the leading header row.
     */
    private int selectedPosition = -1;
    private String deviceId;

    public WifiApListAdapter(Context context, ArrayList<Item> scannedNetworks, ArrayList<Item> savedNetworks, String deviceId) {
        this.context = context;
        this.items = new ArrayList<Item>();
        this.scannedNetworks = scannedNetworks;
        this.savedNetworks = savedNetworks;
        this.deviceId = deviceId;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rebuildItems();
    }

    /**
     * Used when no row is selected: sends the first saved network whose enabled and code flags are
     * set, with the flag from booleanToFlag(false); exceptions are printed and swallowed.
     */
    private void saveAutoSelection() {
        try {
            Iterator<Item> iter = savedNetworks.iterator();
            while (iter.hasNext()) {
                Item network = iter.next();
                if(network.isEnabled() && UrlUtils.isEnabledFlag(network.getCode())) {
                    WifiApCommands.getInstance().selectWifiConfig(deviceId, network.getTitle(), UrlUtils.booleanToFlag(false));
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Example: saved networks [A, B] where only B qualifies give selectedPosition 2, since items
     * is [header, A, B, ...]. When none qualifies, the previous value is kept.
     */
    private void findSelectedPosition(){
        for(int i=0; i<savedNetworks.size(); i++){
            Item network = savedNetworks.get(i);
            if (network.isEnabled() && UrlUtils.isEnabledFlag(network.getCode())) {
                // shifted by one for the header row before the saved networks
                selectedPosition = i+1;
                break;
            }
        }
    }

    /**
     * Only replaces the list; rebuildItems must run before the change appears in items or
     * selectedPosition.
     */
    public void setSavedNetworks(ArrayList<Item> networks){
        savedNetworks = networks;
    }

    public void setScannedNetworks(ArrayList<Item> networks){
        scannedNetworks = networks;
    }

    /**
     * Clears and refills items; the saved section and its marker appear only when saved networks
     * exist, and scanned networks already in items, as judged by Item's equals, are skipped.
     */
    public void rebuildItems() {
        this.items.clear();
        if (savedNetworks.size() > 0){
            this.items.add(new DefaultItem(true));
            this.items.addAll(savedNetworks);
        };
        this.items.add(new DefaultItem(false));
        Iterator<Item> iter = scannedNetworks.iterator();
        while (iter.hasNext()) {
            Item network = iter.next();
            if(!items.contains(network)){
                this.items.add(network);
            }
        }
        this.items.add(new Item(false));
        findSelectedPosition();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever rebuildItems reorders the list.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return !items.get(position).isFixed();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WifiApViewHolder viewHolder = null;
        View rowView = null;

        // Rows are recycled through convertView; the holder kept in the tag avoids repeated view
        // lookups.
        if (convertView == null) {
            viewHolder = new WifiApViewHolder();
            rowView = inflater.inflate(R.layout.wifi_ap_item, parent, false);
            viewHolder.bindViews(rowView);
            rowView.setTag(viewHolder);
        } else {
            rowView = convertView;
            viewHolder = (WifiApViewHolder) rowView.getTag();
        }

        Item item = items.get(position);
        if(!item.isFixed()){
            bindNetworkItem(viewHolder, item, position);
        } else {
            viewHolder.headerLabel.setVisibility(View.VISIBLE);
            // The progress spinner follows the static Item.verbose flag and is hidden while that
            // flag is true.
            if(Item.verbose){
                viewHolder.loadProgress.setVisibility(View.INVISIBLE);
            }else{
                viewHolder.loadProgress.setVisibility(View.VISIBLE);
            }
            // A header's enabled flag picks its label: true gives the previous-network prompt,
            // false the choose-network prompt.
            viewHolder.headerLabel.setText(item.isEnabled() ? R.string.select_previous_network : R.string.choose_network);
            viewHolder.itemLayout.setVisibility(View.GONE);
        }

        return rowView;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.wifi_network_arrow) {
            // The tag holds the row position set in bindNetworkItem.
            int position = (Integer) v.getTag();
            Item network = (Item) getItem(position);
            if (network != null) {
                OGWifiApListActivity.openModifyForResult(context, network, deviceId, "SELECTED");
            }
        }
    }

    public int getSelectedPosition(){
        return selectedPosition;
    }

    public void confirmSelection(){
        if(selectedPosition != -1){
            // Sends the selected row's title with booleanToFlag(true); selectedPosition must still
            // point into the current items.
            Item network = (Item) getItem(selectedPosition);
            if (network != null) {
                WifiApCommands.getInstance().selectWifiConfig(deviceId, network.getTitle(), UrlUtils.booleanToFlag(true));
            }
        } else {
            saveAutoSelection();
        }
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    private void bindNetworkItem(WifiApViewHolder viewHolder, Item item, int position){
        String SSID = item.getId();
        viewHolder.headerLabel.setVisibility(View.GONE);
        viewHolder.loadProgress.setVisibility(View.GONE);
        viewHolder.itemLayout.setVisibility(View.VISIBLE);
        // An item without an id is shown with the other-network label.
        viewHolder.networkName.setText(SSID == null ? context.getString(R.string.wifi_network_other) : SSID);
        if(item.isEnabled()) {
            viewHolder.networkSelected.setVisibility(View.VISIBLE);
            // Checked only on the row matching selectedPosition, and reset on every bind, so
            // recycled rows do not keep a stale check.
            viewHolder.networkSelected.setChecked(selectedPosition == position);

            // The status view is hidden when the label carries an enabled flag.
            viewHolder.networkStatus.setVisibility(UrlUtils.isEnabledFlag(item.getLabel()) ? View.GONE : View.VISIBLE);
            viewHolder.networkSignal.setVisibility(View.GONE);

            viewHolder.networkArrow.setTag(position);
            viewHolder.networkArrow.setClickable(true);
            viewHolder.networkArrow.setOnClickListener(this);

            // The signal comes from a disabled item in items with the same id; without one, the
            // signal icon stays hidden.
            String signalByName = findSignalByName(item.getId());
            if(signalByName != null){
                // The found description must hold an integer string, otherwise Integer.valueOf
                // throws.
                int signalLevel = MathUtils.calculateSignalLevel(Integer.valueOf(signalByName), SIGNAL_LEVELS);
                viewHolder.networkSignal.setVisibility(View.VISIBLE);
                viewHolder.networkSignal.setImageResource(WIFI_SIGNAL_ICONS[signalLevel]);
            }
        } else {

            viewHolder.networkSelected.setVisibility(View.GONE);
            viewHolder.networkStatus.setVisibility(View.GONE);
            if(item.getId() != null){
                // A disabled item's own description must hold an integer signal value for
                // Integer.valueOf.
                int signalLevel = MathUtils.calculateSignalLevel(Integer.valueOf(item.getDescription()), SIGNAL_LEVELS);
                viewHolder.networkSignal.setVisibility(View.VISIBLE);
                viewHolder.networkSignal.setImageResource(WIFI_SIGNAL_ICONS[signalLevel]);
            } else {
                viewHolder.networkSignal.setVisibility(View.GONE);
            }

            viewHolder.networkArrow.setImageResource(R.drawable.view_arrow);
            viewHolder.networkArrow.setClickable(false);
        }
    }

    /**
     * Searches only disabled items, matches the id exactly, and returns the first match's
     * description, which is the signal value used above.
     */
    private String findSignalByName(String ssid) {
        Iterator<Item> iter = items.iterator();
        while (iter.hasNext()) {
            Item network = iter.next();
            if(!network.isEnabled()){
                if(network.getId() != null && network.getId().equals(ssid)){
                    return network.getDescription();
                }
            }
        }
        return null;
    }
}
