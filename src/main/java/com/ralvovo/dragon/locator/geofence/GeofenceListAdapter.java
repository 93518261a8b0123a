/*
 * Binds a list of geofence elements to RecyclerView rows, showing each entry's name, trigger mode,
 * address and radius, and sends row taps back to GeofenceListPresenter. The presenter supplies
 * both the activity used for strings and inflation and the first list; later lists arrive through
 * setGeofences. Each row's click listeners are wired once when its holder is created, and they
 * read the holder's current adapter position at tap time, so a recycled row reports the entry it
 * now shows.
 */
package com.ralvovo.dragon.locator.geofence;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.Locale;

final class GeofenceListAdapter extends RecyclerView.Adapter<GeofenceListAdapter.ItemViewHolder> {
    private Context context;
    private ArrayList<GeofenceElement> geofences = new ArrayList<>();
    private GeofenceListPresenter presenter;
    /**
     * Unit label resolved once in the constructor from the string resources and appended to every
     * radius value.
     */
    private String distanceUnit;

    GeofenceListAdapter(GeofenceListPresenter presenter, ArrayList<GeofenceElement> geofences) {
        this.presenter = presenter;
        if (this.presenter != null) { this.context = this.presenter.getActivity(); }

        // A null list keeps the empty list created at the field, so getItemCount returns 0 rather
        // than failing.
        if (geofences != null) {
            this.geofences = geofences;
        }
        distanceUnit = context.getString(R.string.meters);
    }

    /**
     * Only swaps the backing list and ignores null; it raises no change notification by itself, so
     * rows redraw only when the adapter is notified elsewhere.
     */
    public void setGeofences(ArrayList<GeofenceElement> geofences) {
        if (geofences != null) {
            this.geofences = geofences;
        }
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        // Mode 1 is shown as the on-entry text; any other value, including 0, falls through to the
        // on-exit text.
        String mode = geofences.get(position).getMode() == 1 ? context.getString(R.string.on_entry) : context.getString(R.string.on_exit);
        holder.nameText.setText(geofences.get(position).getName());
        holder.modeText.setText(mode);
        holder.locationText.setText(geofences.get(position).getAddress());
        // A radius of 150 becomes the text "150 " followed by the unit label.
        holder.radiusText.setText(String.format(Locale.getDefault(), "%s %s", String.valueOf(geofences.get(position).getRadius()),distanceUnit));
    }

    @Override
    public ItemViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.presenter.getActivity());
        View view = inflater.inflate(R.layout.geofence_item, parent, false);
        final ItemViewHolder holder = new ItemViewHolder(view);
        // Taps on the name row ask the presenter to edit with request code 1002, while the mode,
        // radius and location taps below all use 1001.
        holder.nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.editGeofence(holder.getAdapterPosition(), 1002);
            }
        });

        holder.modeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.editGeofence(holder.getAdapterPosition(), 1001);
            }
        });

        holder.radiusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.editGeofence(holder.getAdapterPosition(), 1001);
            }
        });

        holder.locationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.editGeofence(holder.getAdapterPosition(), 1001);
            }
        });

        // Removal passes the holder's current adapter position; the presenter ignores positions
        // outside 0 to 5.
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.removeGeofence(holder.getAdapterPosition());
            }
        });

        DragonUiHelper.applyPressedFilter(holder.removeButton);

        return holder;
    }

    @Override
    public int getItemCount() {
        return geofences.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView modeText;
        TextView locationText;
        TextView radiusText;
        View removeButton;
        View nameLayout;
        View modeLayout;

        public ItemViewHolder(View itemView) {
            super(itemView);
            removeButton = itemView.findViewById(R.id.geofence_item_remove);
            nameLayout = itemView.findViewById(R.id.geofence_item_name_layout);
            modeLayout = itemView.findViewById(R.id.geofence_item_mode_layout);

            nameText = (TextView) itemView.findViewById(R.id.geofence_item_name_content);
            modeText = (TextView) itemView.findViewById(R.id.geofence_item_mode_content);
            ImageView imageArrow = (ImageView) itemView.findViewById(R.id.geofence_item_mode_arrow_image);
            locationText = (TextView) itemView.findViewById(R.id.geofence_item_location_content);
            radiusText = (TextView) itemView.findViewById(R.id.geofence_item_radius_value);
        }
    }
}
