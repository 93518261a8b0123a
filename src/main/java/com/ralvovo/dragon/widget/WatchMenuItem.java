package com.ralvovo.dragon.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvovo.wwalarmdragon.R;

import java.util.EnumMap;
import java.util.HashMap;

/**
 * One cell of a watch menu. It has an id, the layer (or other target) a tap leads to, and a set of
 * states, each with its own layout, background and tap listener; setState shows one of them. Rows
 * built in code put their views in three regions, left, center and right, laid over the state's
 * layout. A tap reaches the state's listener only while the item is enabled.
 */
public class WatchMenuItem extends RelativeLayout {
    private Object itemId;
    private Object itemRedirect;
    private MenuState state;
    private final HashMap<MenuState, View> layouts = new HashMap<MenuState, View>();
    private final HashMap<MenuState, Integer> backgrounds = new HashMap<MenuState, Integer>();
    private final HashMap<MenuState, ItemClickListener> listeners = new HashMap<MenuState, ItemClickListener>();
    private final EnumMap<LayerRegion, ViewGroup> regions = new EnumMap<LayerRegion, ViewGroup>(LayerRegion.class);
    private LinearLayout regionRow;
    private LayerId layer;
    private LayerSpacing spacing;

    public WatchMenuItem(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemClickListener listener = listeners.get(state);
                if (listener != null && isEnabled()) {
                    listener.onItemClick(WatchMenuItem.this);
                }
            }
        });
    }

    public WatchMenuItem setItemId(Object itemId) {
        this.itemId = itemId;
        return this;
    }

    public Object getItemId() {
        return itemId;
    }

    public WatchMenuItem setItemRedirect(Object itemRedirect) {
        this.itemRedirect = itemRedirect;
        return this;
    }

    public Object getItemRedirect() {
        return itemRedirect;
    }

    public MenuState getState() {
        return state;
    }

    /**
     * Sizes the item's tagged parts, now and as states and regions are added, with the ratios of
     * the layer it is shown on.
     */
    public WatchMenuItem setLayerSpacing(LayerId layer, LayerSpacing spacing) {
        this.layer = layer;
        this.spacing = spacing;
        return applySpacing();
    }

    private WatchMenuItem applySpacing() {
        if (spacing != null) {
            spacing.apply(layer, this);
        }
        return this;
    }

    public WatchMenuItem putState(MenuState state, View layout, int backgroundRes, ItemClickListener listener) {
        View old = layouts.get(state);
        if (old != null) {
            removeView(old);
        }
        if (layout != null) {
            if (layout.getParent() instanceof ViewGroup) {
                ((ViewGroup) layout.getParent()).removeView(layout);
            }
            layout.setVisibility(state == this.state ? VISIBLE : GONE);
            addView(layout, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        layouts.put(state, layout);
        backgrounds.put(state, backgroundRes);
        listeners.put(state, listener);
        return applySpacing();
    }

    /**
     * Puts a label into the view with the given id in the state's layout (or into the layout itself
     * when it has no such view), with the given padding.
     */
    public WatchMenuItem putLabel(MenuState state, int containerId, View label, int left, int top, int right, int bottom) {
        View layout = layouts.get(state);
        View container = layout != null ? layout.findViewById(containerId) : null;
        if (container == null) {
            container = layout;
        }
        if (container instanceof ViewGroup && label != null) {
            label.setPadding(left, top, right, bottom);
            ((ViewGroup) container).addView(label, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return this;
    }

    /**
     * Shows the state's layout and background; activated marks the item as live (an online OPU, a
     * known arm state), enabled lets taps through.
     */
    public WatchMenuItem setState(MenuState state, boolean activated, boolean enabled) {
        this.state = state;
        for (MenuState key : layouts.keySet()) {
            View layout = layouts.get(key);
            if (layout != null) {
                layout.setVisibility(key == state ? VISIBLE : GONE);
            }
        }
        Integer background = backgrounds.get(state);
        if (background != null && background != 0) {
            setBackgroundResource(background);
        }
        setActivated(activated);
        setEnabled(enabled);
        return this;
    }

    /**
     * The text of the first label found in the given views of the current state's layout.
     */
    public String getTitle(int[] containerIds) {
        View layout = layouts.get(state);
        if (layout != null) {
            for (int id : containerIds) {
                TextView text = findText(layout.findViewById(id));
                if (text != null) {
                    return String.valueOf(text.getText());
                }
            }
        }
        return "";
    }

    private static TextView findText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView text = findText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    public WatchMenuItem putRegion(View view, LayerRegion region) {
        return putRegion(view, region, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Puts the view into a region of the item, replacing what was there.
     */
    public WatchMenuItem putRegion(View view, LayerRegion region, int width, int height) {
        ViewGroup container = getRegion(region);
        container.removeAllViews();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = region == LayerRegion.center ? Gravity.CENTER_VERTICAL | Gravity.START : Gravity.CENTER;
        container.addView(view, params);
        return applySpacing();
    }

    /**
     * The container of a region: the left, center and right columns of a row laid over the item
     * (content is the center one), tagged for the layer's menu ratios.
     */
    public ViewGroup getRegion(LayerRegion region) {
        if (regionRow == null) {
            regionRow = new LinearLayout(getContext());
            regionRow.setOrientation(LinearLayout.HORIZONTAL);
            regionRow.setGravity(Gravity.CENTER_VERTICAL);
            int[] tags = {R.string.tag_menu_left, R.string.tag_menu_center, R.string.tag_menu_right};
            LayerRegion[] parts = {LayerRegion.left, LayerRegion.center, LayerRegion.right};
            for (int i = 0; i < parts.length; i++) {
                FrameLayout part = new FrameLayout(getContext());
                part.setTag(getContext().getString(tags[i]));
                regionRow.addView(part, new LinearLayout.LayoutParams(parts[i] == LayerRegion.center ? 0 : LayoutParams.WRAP_CONTENT,
                        LayoutParams.MATCH_PARENT, parts[i] == LayerRegion.center ? 1 : 0));
                regions.put(parts[i], part);
            }
            regions.put(LayerRegion.content, regions.get(LayerRegion.center));
            addView(regionRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return regions.get(region);
    }
}
