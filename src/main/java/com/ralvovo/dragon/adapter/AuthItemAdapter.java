/*
 * Binds a list of SensorDevice rows into auth_item views for a RecyclerView. The list is copied at
 * construction, so later edits to the caller's list do not reach the adapter. Each bind sets
 * icons, texts and colors from the device and wires the call icon to a click listener built by
 * DragonUiHelper. Row taps go to the ItemActionListener together with the adapter-wide readOnly
 * flag, source key and source name. The arrow is shown only when the session manager reports the
 * source key as the current user.
 */
package com.ralvovo.dragon.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.model.SensorDevice;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

public class AuthItemAdapter extends RecyclerView.Adapter<AuthItemAdapter.ViewHolder>
{
    private Context context;
    private Activity activity;
    private LayoutInflater inflater;
    private ArrayList<SensorDevice> items;
    private String sourceKey;
    private String sourceName;
    private ItemActionListener listener;
    private boolean isTablet;
    private boolean readOnly;
    /**
     * Receives the tapped device plus the adapter-wide readOnly flag, the source key (passed as
     * mobile) and the source name.
     */
    interface ItemActionListener {
        void onItemClick(SensorDevice device, boolean readOnly, String mobile, String name);
    };
    AuthItemAdapter(Activity activity,
                    ArrayList<SensorDevice> items,
                    String source,
                    String sourceName,
                    boolean readOnly,
                    ItemActionListener listener
                    ) {
        super();
        // ArrayList.clone makes a shallow copy, so the adapter keeps its own ordering while
        // sharing the device objects; a null list leaves items null and getItemCount returns 0.
        if (items != null) {
            this.items = (ArrayList<SensorDevice>) items.clone();
        }
        this.context = activity;
        this.activity = activity;
        this.sourceKey = source;
        this.sourceName = sourceName;
        this.readOnly = readOnly;
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The flag is only passed to formatLabel when names are bound.
        isTablet = DragonUiHelper.isAsianLocale(this.activity);

    }

    @Override
    public int getItemCount()
    {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position)
    {
        final SensorDevice device = items.get(position);
        if (device != null) {
            // Exactly one of the two icons shows: validIcon for a disabled device, callIcon for an
            // enabled one.
            holder.validIcon.setVisibility(device.isEnabled() ? ImageView.GONE : ImageView.VISIBLE);
            holder.callIcon.setVisibility(device.isEnabled() ? ImageView.VISIBLE : ImageView.GONE);
            holder.nameText.setText(device.formatLabel(isTablet));
            // Colors are reset to black on every bind so a recycled holder does not keep the gray
            // of an earlier row; the non-read-only block below may override them.
            holder.nameText.setTextColor(Color.BLACK);
            holder.numberText.setText(device.getSummary());
            holder.numberText.setTextColor(Color.BLACK);

            if (OGApplication.getInstance().getSessionManager().isCurrentUser(sourceKey)) {
                holder.arrowView.setVisibility(View.VISIBLE);
            } else {
                holder.arrowView.setVisibility(View.INVISIBLE);
            }
            holder.nameText.setTag(device.getSensor());

            String call = items.get(position).getDisplayLabel();
            String number = items.get(position).getSummary();
            String name = items.get(position).getTitle();
            holder.callIcon.setOnClickListener(DragonUiHelper.createCallClickListener(activity, call, number, name));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener gets the adapter's fixed readOnly flag, source key and name,
                    // not values taken from the row.
                    listener.onItemClick(device, readOnly, sourceKey, sourceName);
                }
            }
            );

            // Only editable lists dim rows. An extra value of exactly "1" keeps the call icon
            // enabled and both texts black; anything else, including null, disables the icon and
            // grays both texts. Read-only rows keep the black set above.
            if (!readOnly) {
                if ("1".equals(device.getExtra())) {
                    holder.callIcon.setEnabled(true);
                    holder.nameText.setTextColor(Color.BLACK);
                    holder.numberText.setTextColor(Color.BLACK);
                } else {
                    holder.callIcon.setEnabled(false);
                    holder.nameText.setTextColor(Color.GRAY);
                    holder.numberText.setTextColor(Color.GRAY);
                }
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.auth_item, parent, false);
        return new ViewHolder(v);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView validIcon;
        ImageView callIcon;
        TextView nameText;
        TextView numberText;
        ImageView arrowView;
        public ViewHolder(View itemView) {
            super(itemView);
            validIcon = (ImageView) itemView.findViewById(R.id.valid_icon);
            callIcon = (ImageView) itemView.findViewById(R.id.call_icon);
            nameText = (TextView) itemView.findViewById(R.id.nameText);
            numberText = (TextView) itemView.findViewById(R.id.numberText);
            arrowView = (ImageView) itemView.findViewById(R.id.arrowView);
        }
    }
 }
