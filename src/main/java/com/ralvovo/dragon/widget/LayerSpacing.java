package com.ralvovo.dragon.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashMap;

/**
 * Sizes of the parts of each layer. A part is a view whose tag is one of the tag strings
 * (navigator, body, the menu columns...). Per layer each tag gets a ratio: a part whose tag ends in
 * "scale" or "icon" is scaled by it, any other part takes that share of its LinearLayout. It also
 * keeps the gap between menu items, the insets a round screen cuts off at the top and bottom, and
 * which part of a layer holds its menu.
 */
public class LayerSpacing {
    private final HashMap<LayerId, HashMap<String, Float>> ratios = new HashMap<LayerId, HashMap<String, Float>>();
    private final HashMap<LayerId, String> menuTags = new HashMap<LayerId, String>();
    private int spacing;
    private int topInset;
    private int bottomInset;

    public LayerSpacing(Context context) {
    }

    /**
     * The gap between menu items in pixels.
     */
    public LayerSpacing setSpacing(int spacing) {
        this.spacing = spacing;
        return this;
    }

    public int getSpacing() {
        return spacing;
    }

    public synchronized void putRatio(LayerId layer, String tag, float ratio) {
        if (!ratios.containsKey(layer)) {
            ratios.put(layer, new HashMap<String, Float>());
        }
        ratios.get(layer).put(tag, ratio);
    }

    /**
     * The ratio of a tagged part of a layer, or null when none was given.
     */
    public synchronized Float getRatio(LayerId layer, String tag) {
        HashMap<String, Float> map = ratios.get(layer);
        return map == null ? null : map.get(tag);
    }

    /**
     * Names the tagged part that holds the layer's menu.
     */
    public synchronized void putTag(LayerId layer, String tag) {
        menuTags.put(layer, tag);
    }

    public synchronized String getTag(LayerId layer) {
        return menuTags.get(layer);
    }

    public void setTopInset(int topInset) {
        this.topInset = topInset;
    }

    public void setBottomInset(int bottomInset) {
        this.bottomInset = bottomInset;
    }

    public int getTopInset() {
        return topInset;
    }

    public int getBottomInset() {
        return bottomInset;
    }

    /**
     * Gives every tagged part under root the ratio the layer has for its tag.
     */
    public void apply(LayerId layer, View root) {
        if (root == null) {
            return;
        }
        Object tag = root.getTag();
        Float ratio = tag instanceof String ? getRatio(layer, (String) tag) : null;
        if (ratio != null) {
            String name = (String) tag;
            if (name.endsWith("scale") || name.endsWith("icon")) {
                root.setScaleX(ratio);
                root.setScaleY(ratio);
            } else if (root.getParent() instanceof LinearLayout) {
                boolean vertical = ((LinearLayout) root.getParent()).getOrientation() == LinearLayout.VERTICAL;
                ViewGroup.LayoutParams old = root.getLayoutParams();
                LinearLayout.LayoutParams params = old instanceof LinearLayout.LayoutParams
                        ? (LinearLayout.LayoutParams) old
                        : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                if (vertical) {
                    params.height = 0;
                } else {
                    params.width = 0;
                }
                params.weight = ratio;
                root.setLayoutParams(params);
                // a share of nothing hides the part
                root.setVisibility(ratio > 0 ? View.VISIBLE : View.GONE);
            }
        }
        if (tag != null && tag.equals(getTag(layer))) {
            // the part that holds the menu keeps the item gap around it
            root.setPadding(spacing, spacing, spacing, spacing);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                apply(layer, group.getChildAt(i));
            }
        }
    }
}
