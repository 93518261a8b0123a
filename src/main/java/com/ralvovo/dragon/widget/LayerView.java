package com.ralvovo.dragon.widget;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralvovo.wwalarmdragon.R;

import java.util.EnumMap;

/**
 * The watch screen: a stack of layers (home, OPU chooser, sections), one shown at a time. Each layer
 * is built from the template registered for the screen form: a navigator band on top (left, center
 * and right regions) and a body below it, sized by the layer spacing.
 */
public class LayerView extends RelativeLayout {
    private static final String TAG = LayerView.class.getSimpleName();
    private final ViewGroup container;
    private final EnumMap<ScreenLayout, Integer> templates = new EnumMap<ScreenLayout, Integer>(ScreenLayout.class);
    private final EnumMap<LayerId, Layer> layers = new EnumMap<LayerId, Layer>(LayerId.class);
    private LayerId defaultLayer;
    private LayerId shownLayer;

    public LayerView(Context context, int layoutRes) {
        super(context);
        View root = LayoutInflater.from(context).inflate(layoutRes, this, false);
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        container = root instanceof ViewGroup ? (ViewGroup) root : this;
    }

    public void registerLayout(ScreenLayout screenLayout, int templateRes) {
        templates.put(screenLayout, templateRes);
    }

    /**
     * The layer shown when none was shown yet.
     */
    public void setDefaultLayer(LayerId id) {
        defaultLayer = id;
        if (shownLayer == null) {
            showLayer("default", id);
        }
    }

    /**
     * The layer for id, built from the screen form's template the first time.
     */
    public Layer configure(ScreenLayout screenLayout, LayerId id) {
        Layer layer = layers.get(id);
        if (layer == null) {
            Integer template = templates.get(screenLayout != null ? screenLayout : ScreenLayout.RECT);
            layer = new Layer(getContext(), id, template != null ? template : R.layout.template_miva_rect);
            layers.put(id, layer);
            container.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layer.setVisibility(id == (shownLayer != null ? shownLayer : defaultLayer) ? VISIBLE : GONE);
        }
        return layer;
    }

    public Layer getLayer(LayerId id) {
        return layers.get(id);
    }

    public LayerId getShownLayer() {
        return shownLayer;
    }

    /**
     * Shows the layer and hides the others; reason only goes to the log.
     */
    public void showLayer(String reason, LayerId id) {
        Log.d(TAG, "showLayer " + id + " (" + reason + ")");
        shownLayer = id != null ? id : defaultLayer;
        for (LayerId key : layers.keySet()) {
            layers.get(key).setVisibility(key == shownLayer ? VISIBLE : GONE);
        }
    }

    /**
     * One screen of the watch app.
     */
    public static class Layer extends FrameLayout {
        private final LayerId id;
        private final EnumMap<LayerRegion, ViewGroup> regions = new EnumMap<LayerRegion, ViewGroup>(LayerRegion.class);
        private View bodyContent;
        private int backgroundColorResourceId;

        Layer(Context context, LayerId id, int templateRes) {
            super(context);
            this.id = id;
            LayoutInflater.from(context).inflate(templateRes, this, true);
            regions.put(LayerRegion.content, (ViewGroup) findViewById(R.id.layerPanelBody));
        }

        public LayerId getLayerId() {
            return id;
        }

        /**
         * Fills the layer's parts: the navigator band with its regions, the optional header and
         * footer, the body, and an optional view laid over the whole layer.
         */
        public Layer setNavigator(View navigator, View header, View body, View footer, View overlay) {
            ViewGroup band = (ViewGroup) findViewById(R.id.layerPanelNavigator);
            put(band, navigator);
            if (navigator != null) {
                regions.put(LayerRegion.left, (ViewGroup) navigator.findViewById(R.id.navigatorLeft));
                regions.put(LayerRegion.center, (ViewGroup) navigator.findViewById(R.id.navigatorCenter));
                regions.put(LayerRegion.right, (ViewGroup) navigator.findViewById(R.id.navigatorRight));
            }
            put((ViewGroup) findViewById(R.id.layerPanelHeader), header);
            put((ViewGroup) findViewById(R.id.layerPanelFooter), footer);
            put(regions.get(LayerRegion.content), body);
            bodyContent = body;
            if (overlay != null) {
                put(this, overlay);
            }
            return this;
        }

        private static void put(ViewGroup parent, View child) {
            if (parent != null && child != null) {
                if (child.getParent() instanceof ViewGroup) {
                    ((ViewGroup) child.getParent()).removeView(child);
                }
                parent.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        /**
         * Puts a view into a navigator region, padded by paddingDp. A tap on it goes to listener;
         * its tag tells the listener where it leads and where it sits: "target-source", e.g.
         * "OPU-ARM".
         */
        public Layer addRegion(LayerRegion region, View view, int paddingDp, LayerId target, LayerId source, OnClickListener listener) {
            ViewGroup parent = regions.get(region);
            if (view != null) {
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDp, getResources().getDisplayMetrics());
                view.setPadding(padding, padding, padding, padding);
                view.setTag(target + "-" + source);
                if (listener != null) {
                    view.setOnClickListener(listener);
                }
                if (parent != null) {
                    parent.removeAllViews();
                }
                put(parent, view);
            }
            return this;
        }

        public Layer setBackgroundRes(int colorRes) {
            backgroundColorResourceId = colorRes;
            View panel = findViewById(R.id.layerPanel);
            (panel != null ? panel : this).setBackgroundResource(colorRes);
            return this;
        }

        public int getBackgroundColorResourceId() {
            return backgroundColorResourceId;
        }

        public Layer setLayerSpacing(LayerSpacing spacing) {
            spacing.apply(id, this);
            return this;
        }

        public ViewGroup getRegion(LayerRegion region) {
            return regions.get(region);
        }

        public View getBodyContent() {
            return bodyContent != null ? bodyContent : regions.get(LayerRegion.content);
        }
    }
}
