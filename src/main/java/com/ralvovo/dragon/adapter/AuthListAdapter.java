/*
 * Shows accounts in a RecyclerView and reports taps on them to a listener. Each row gives a
 * display name and phone number, colored by the account's status and enable flags. Accounts whose
 * state is "2" are drawn instead as a disabled community row with a different icon. The
 * constructor copies the given list, so later changes to the caller's list are not seen.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.model.Account;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;

public class AuthListAdapter extends RecyclerView.Adapter<AuthListAdapter.AuthViewHolder> {
    interface OnItemClickListener {
        void onItemClick(Account account);
    }

    private String tag;
    private LayoutInflater inflater;
    private ArrayList<Account> items;
    private boolean colorsEnabled;

    private OnItemClickListener listener;

    AuthListAdapter(Context context, ArrayList<Account> items, String tag, OnItemClickListener listener) {
        this.tag = tag;

        // clone makes a shallow copy: the list is the adapter's own but the Account objects are
        // shared. A null list leaves items null, and getItemCount then returns 0.
        if (items != null)
            this.items = (ArrayList<Account>) items.clone();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.listener = listener;
        // The locale check is made once here and passed to formatDisplayName on each bind.
        this.colorsEnabled = DragonUiHelper.isAsianLocale(context);
    }

    @Override
    public void onBindViewHolder(AuthViewHolder holder, int position) {
        Account data = items.get(position);
        // Every view property is set in both branches because the holder may be reused from a row
        // of the other kind.
        if (!"2".equals(data.getAccountState())) {
            holder.nameText.setText(data.formatDisplayName(colorsEnabled));
            holder.numberText.setText(data.getPhoneNum());

            // Text ends up gray when status is "0" or enable is "0", and black only when neither
            // holds.
            if ("0".equals(data.getStatus())) {
                holder.nameText.setTextColor(Color.GRAY);
                holder.numberText.setTextColor(Color.GRAY);
                if ("0".equals(data.getEnable())) {
                    holder.nameText.setTextColor(Color.GRAY);
                    holder.numberText.setTextColor(Color.GRAY);
                }
            } else {
                holder.nameText.setTextColor(Color.BLACK);
                holder.numberText.setTextColor(Color.BLACK);
                if ("0".equals(data.getEnable())) {
                    holder.nameText.setTextColor(Color.GRAY);
                    holder.numberText.setTextColor(Color.GRAY);
                }
            }

            // The tag joins the adapter tag and phone number with "_"; for example, "auth" and
            // "0123" give "auth_0123".
            holder.nameText.setTag((this.tag + "_" + data.getPhoneNum()));
            // The lambda captures this row's account, so a rebound holder reports the account from
            // its latest bind.
            holder.itemView.setOnClickListener(v -> listener.onItemClick(data));
            holder.itemView.setEnabled(true);
            holder.arrowView.setVisibility(View.VISIBLE);
            holder.callIcon.setVisibility(View.VISIBLE);
            holder.smartCommunityIcon.setVisibility(View.GONE);

        } else {
            holder.nameText.setTextColor(Color.BLACK);
            holder.nameText.setText(R.string.community);
            holder.numberText.setText("");
            holder.arrowView.setVisibility(View.GONE);
            // A disabled item view does not perform clicks, so community rows do not act on taps.
            holder.itemView.setEnabled(false);
            holder.callIcon.setVisibility(View.GONE);
            holder.smartCommunityIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public AuthViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.auth_item, parent, false);
        return new AuthViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public static class AuthViewHolder extends RecyclerView.ViewHolder {
        ImageView callIcon;
        ImageView smartCommunityIcon;
        TextView nameText;
        TextView numberText;
        ImageView arrowView;

        public AuthViewHolder(View v) {
            super(v);
            callIcon = (ImageView) v.findViewById(R.id.call_icon);
            smartCommunityIcon = (ImageView) v.findViewById(R.id.smart_community_icon);
            nameText = (TextView) v.findViewById(R.id.nameText);
            numberText = (TextView) v.findViewById(R.id.numberText);
            arrowView = (ImageView) v.findViewById(R.id.arrowView);
        }
    }
}
