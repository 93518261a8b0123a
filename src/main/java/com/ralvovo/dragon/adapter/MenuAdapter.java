/*
 * Adapts a drawer menu list that mixes two kinds of entries. DrawerItem rows have an icon, a
 * label, an optional badge and a separator; category headings come from TextHolder entries. Only
 * DrawerItem rows are enabled, so headings cannot be selected. The badge for one item type shows
 * the session manager's count and is sized square by measuring its text with a shared Paint.
 */
package com.ralvovo.dragon.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.model.DrawerItem;
import com.ralvovo.model.TextHolder;
import com.ralvovo.wwalarmdragon.R;

import java.util.List;

public class MenuAdapter extends BaseAdapter {

    private Context context;
    private List<Object> items;
    private Paint textPaint;

    public MenuAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
        this.textPaint = new Paint();
        notifyDataSetChanged();
    }

    /**
     * The side is the larger of the text's advance width and bound height, plus the left padding
     * on both sides. For example, text 20 px wide and 14 px tall with 6 px padding gives 32. The
     * params are edited in place and take effect when the row is next laid out.
     */
    private void makeSquare(TextView v) {
        final int itemPadding = v.getPaddingLeft();

        textPaint.setTextSize(v.getTextSize());
        String number = v.getText().toString();
        int px = (int) textPaint.measureText(number);
        Rect r = new Rect();
        textPaint.getTextBounds(number, 0, number.length(), r);
        int squareSize = Math.max(px, r.height()) + itemPadding * 2;

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        lp.width = lp.height = squareSize;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * ListView recycles views only between rows of the same type, so this must match the layout
     * getView inflates: DrawerItem is 0 and anything else is 1.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        return item instanceof DrawerItem ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        Object item = getItem(position);
        return item instanceof DrawerItem;
    }

    /**
     * Returning false makes ListView ask isEnabled for each row, which is what keeps headings
     * unselectable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public android.view.View getView(int position, android.view.View view,
                                     android.view.ViewGroup parent) {
        Object item = getItem(position);
        // A heading row's root view is the TextView itself; any entry that is not a TextHolder is
        // cast to DrawerItem.
        if (item instanceof TextHolder) {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(
                        R.layout.menu_row_category, parent, false);
            }
            TextHolder holder = (TextHolder) item;
            TextView text = (TextView) view;
            text.setText(holder.text);
        } else {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(
                        R.layout.menu_row_item, parent, false);
            }

            ImageView icon = (ImageView) view.findViewById(R.id.item_icon);
            DrawerItem drawerItem = (DrawerItem) item;
            icon.setImageResource(drawerItem.iconRes);
            TextView label = (TextView) view.findViewById(R.id.item_text);
            label.setText(drawerItem.label);

            TextView badge = (TextView) view.findViewById(R.id.item_badge);
            // The badge appears only for type 7 items and only while the session manager's state
            // is not 3.
            if (drawerItem.type == 7 && OGApplication.getInstance().getSessionManager().state != 3) {
                badge.setVisibility(View.VISIBLE);
                badge.setText(String.valueOf(OGApplication.getInstance().getSessionManager().badgeCount));
                makeSquare(badge);
            } else {
                badge.setVisibility(View.GONE);
            }

            android.view.View separator = view.findViewById(R.id.separator);
            if (drawerItem.separator) {
                separator.setVisibility(android.view.View.VISIBLE);
            } else {
                separator.setVisibility(android.view.View.GONE);
            }

            LinearLayout menuLayout = (LinearLayout) view.findViewById(R.id.menu_layout);
            // The first row gets 32 px of top padding and the last 32 px of bottom padding. All
            // others are reset to zero because recycled rows may carry padding from another
            // position.
            if (position == 0)
                menuLayout.setPadding(0, 32, 0, 0);
            else if (position == items.size() - 1)
                menuLayout.setPadding(0, 0, 0, 32);
            else
                menuLayout.setPadding(0, 0, 0, 0);
        }
        return view;
    }
}
