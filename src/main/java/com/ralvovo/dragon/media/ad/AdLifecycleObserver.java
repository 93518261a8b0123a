package com.ralvovo.dragon.media.ad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.utils.DeviceAccessPolicy;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the ad images AdUrlLoader fetched at the foot of a live-view screen while it is resumed,
 * unless the plan of the gateway of the camera it shows is unlimited (no live-view pause). The
 * screen tells it that gateway's name (its OPU id).
 */
public class AdLifecycleObserver implements LifecycleObserver {
    private final Activity activity;
    private ImageView adView;
    private String ipcamName;
    private boolean resumed;
    private int nextAd;

    public AdLifecycleObserver(Activity activity) {
        this.activity = activity;
    }

    public void updateIpcamName(String name) {
        ipcamName = name;
        if (resumed) {
            showAd();
        }
    }

    public void onServicePlanChanged(String agentUid) {
        updateIpcamName(agentUid);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        resumed = true;
        showAd();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        resumed = false;
        hideAd();
    }

    private void showAd() {
        List<String> urls = new ArrayList<>(OGApplication.getInstance().getMediaManager().getUrls());
        if (ipcamName == null || urls.isEmpty() || DeviceAccessPolicy.INSTANCE.hasUnlimitedPlan(ipcamName)) {
            hideAd();
            return;
        }
        final String url = urls.get(nextAd++ % urls.size());
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = conn.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Bitmap image = bitmap;
            if (image != null) {
                activity.runOnUiThread(() -> attach(image));
            }
        }).start();
    }

    private void attach(Bitmap image) {
        if (!resumed || activity.isFinishing()) {
            return;
        }
        if (adView == null) {
            adView = new ImageView(activity);
            adView.setAdjustViewBounds(true);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(adView, params);
        }
        adView.setImageBitmap(image);
        adView.setVisibility(View.VISIBLE);
    }

    private void hideAd() {
        if (adView != null) {
            activity.runOnUiThread(() -> adView.setVisibility(View.GONE));
        }
    }
}
