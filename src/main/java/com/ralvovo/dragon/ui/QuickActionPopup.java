/*
 * Builds a white, nearly opaque popup of action rows laid out horizontally or vertically and
 * places it beside an anchor view. addItem inflates one row per item, inserts it with a separator
 * between horizontal rows, and wires a click that reports the row's position and item id. showAt
 * applies the base settings, measures the content, puts it above or below the anchor depending on
 * which side has more room, limits the height through the scroller and shows the window. onDismiss
 * forwards to the dismiss listener unless itemDismissed marks a close caused by a row tap.
 */
package com.ralvovo.dragon.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.List;

public class QuickActionPopup extends BasePopupWindow implements PopupWindow.OnDismissListener {
    private View popupView;
    private ScrollView scroller;
    /**
     * Compared with LinearLayout.HORIZONTAL; any other value selects the vertical layouts.
     */
    private int orientation;
    /**
     * Set to 5 by the constructor and read only by applyAnimationStyle.
     */
    private int animationStyle;
    private List<QuickActionItem> items = new ArrayList<QuickActionItem>();
    private DismissListener dismissListener;
    /**
     * Taken from the first showAt that measures the popup; later calls reuse that width.
     */
    private int measuredWidth = 0;
    private boolean itemDismissed;
    private ItemClickListener itemClickListener;
    /**
     * Next child index in trackContainer, counting separators as well as rows, while itemCount
     * counts rows only; after three horizontal items trackIndex is 5 and itemCount is 3.
     */
    private int trackIndex;
    private int itemCount;
    private LayoutInflater inflater;
    private ViewGroup trackContainer;

    public QuickActionPopup(Context context, int orientation) {
        super(context);

        this.orientation = orientation;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (this.orientation == android.widget.LinearLayout.HORIZONTAL) {
            setLayout(R.layout.popup_horizontal);
        } else {
            setLayout(R.layout.popup_vertical);
        }
        animationStyle = 5;
        itemCount = 0;

        Drawable background = new ColorDrawable(Color.WHITE);
        // Alpha 250 out of 255 leaves the white background almost opaque.
        background.setAlpha(250);
        setBackground(background);
    }

    /**
     * A replacement layout must contain views with the ids tracks and scroller. Rows added earlier
     * stay in the old tree, while items and both counters keep their values.
     */
    public void setLayout(int layoutId) // this method to allow user loading a different layout for the popup window, but must follow the format
    {
        popupView = inflater.inflate(layoutId, null);
        trackContainer = (ViewGroup) popupView.findViewById(R.id.tracks);
        scroller = (ScrollView) popupView.findViewById(R.id.scroller);

        popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(popupView);
    }

    @Override
    public void onDismiss() {
        DismissListener listener;

        // A close caused by a row tap sets itemDismissed, so only other closes reach the listener.
        if (!itemDismissed) {
            listener = dismissListener;
            if (listener != null) {
                listener.onDismiss();
            }
        }
    }

    public QuickActionItem getItem(int position) {
        return items.get(position);
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * A null title, summary or icon hides that view; with no summary the title spans the row width
     * and is centred.
     */
    public void addItem(QuickActionItem item) {
        items.add(item);

        String title = item.getTitle();
        String description = item.getSummary();
        Drawable icon = item.getIcon();

        View container;
        if (orientation == LinearLayout.HORIZONTAL) {
            container = inflater.inflate(R.layout.action_item_horizontal, null);
        } else {
            container = inflater.inflate(R.layout.action_item_vertical, null);
        }

        ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
        TextView text = (TextView) container.findViewById(R.id.tv_title);
        TextView desc = (TextView) container.findViewById(R.id.tv_desc);

        if (icon != null) {
            img.setImageDrawable(icon);
        } else {
            img.setVisibility(View.GONE);
        }

        if (title != null) {
            text.setText(title);
        } else {
            text.setVisibility(View.GONE);
        }

        if (description != null) {
            desc.setText(description);
        } else {
            desc.setVisibility(View.GONE);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            text.setLayoutParams(layout);
            text.setGravity(Gravity.CENTER);
        }

        // Captured per row so the click reports this item's index in items; it matches itemCount
        // because both grow by one on each call.
        final int position = itemCount;
        final int itemId = item.getItemId();

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(QuickActionPopup.this, position, itemId);
                }

                // The listener runs first; the popup then closes only when the tapped item reports
                // isEnabled false, and that close is marked as item-caused.
                if (!getItem(position).isEnabled()) {
                    itemDismissed = true;
                    dismiss();
                }
            }
        });

        container.setFocusable(true);
        container.setClickable(true);

        // Horizontal layouts get a separator before every row except the first, so n rows add n-1
        // separators.
        if (orientation == LinearLayout.HORIZONTAL && itemCount != 0) {
            View separator = inflater.inflate(R.layout.horiz_separator, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            separator.setLayoutParams(params);
            separator.setPadding(5, 0, 5, 0);
            trackContainer.addView(separator, trackIndex);
            trackIndex++;
        }

        trackContainer.addView(container, trackIndex);
        itemCount++;
        trackIndex++;
    }

    public void showAt(View anchor) {
        applyPopupSettings();
        itemDismissed = false;

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        popupView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int root_pos_y;
        int offset = 10;
        int rootHeight = popupView.getMeasuredHeight();

        if (measuredWidth == 0) {
            measuredWidth = popupView.getMeasuredWidth();
        }

        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        int root_pos_x;

        // Above is chosen when the space above the anchor's top exceeds the space below its
        // bottom. With top 1200, bottom 1300 and a 1920-high screen, 1200 > 620, so the popup goes
        // above.
        boolean onTop = anchorRect.top > screenHeight - anchorRect.bottom;

        // If the popup would run past the right edge, its right side lines up near the anchor's
        // right edge minus the 10 px offset, clamped at 0. Left 900, width 300, anchor width 100
        // and a 1080 screen give 900 - 200 - 10 = 690.
        if ((anchorRect.left + measuredWidth) > screenWidth) {
            root_pos_x = anchorRect.left - (measuredWidth - anchor.getWidth()) - offset;
            if (root_pos_x < 0) {
                root_pos_x = 0;
            }

            anchorRect.centerX();
        } else {
            // An anchor wider than the popup centres the popup on it, shifted left by the offset;
            // otherwise the popup starts at the anchor's left edge.
            if (anchor.getWidth() > measuredWidth) {
                root_pos_x = anchorRect.centerX() - (measuredWidth / 2) - offset;
            } else {
                root_pos_x = anchorRect.left;
            }

            anchorRect.centerX();
        }

        float padding_v = context.getResources().getDimension(R.dimen.video_control_layout_padding);

        if (onTop) {
            // When the content is taller than the room above, the window is pinned 15 px from the
            // top and the scroller height is cut to the anchor top minus the anchor height.
            if (rootHeight > anchorRect.top) {
                root_pos_y = 15;
                scroller.getLayoutParams().height = anchorRect.top - anchor.getHeight();
            } else {
                root_pos_y = anchorRect.top - rootHeight - (int) padding_v;
            }
        } else {
            // Below the anchor, the window starts under its bottom plus the padding dimension, and
            // the scroller is cut to the remaining height when the content is taller.
            root_pos_y = anchorRect.bottom + (int) padding_v;

            if (rootHeight > screenHeight - anchorRect.bottom) {
                scroller.getLayoutParams().height = screenHeight - anchorRect.bottom;
            }
        }

        applyAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
        popupWindow.showAtLocation(anchor, Gravity.TOP, root_pos_x, root_pos_y);
    }

    /**
     * onTop picks the pop-up or pop-down variant; cases 2 and 5 use the same Right styles, and a
     * value outside 1 to 5 leaves the style unchanged.
     */
    private void applyAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
        switch (animationStyle) {
            case 1:
                popupWindow.setAnimationStyle((onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left));
                break;

            case 2:
                popupWindow.setAnimationStyle((onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right));
                break;

            case 3:
                popupWindow.setAnimationStyle((onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center));
                break;

            case 4:
                popupWindow.setAnimationStyle((onTop ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect));
                break;

            case 5:
                popupWindow.setAnimationStyle((onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right));
                break;
        }
    }

    public interface DismissListener {
        public void onDismiss();
    }

    public interface ItemClickListener {
        public void onItemClick(QuickActionPopup popup, int position, int iid);
    }
}
