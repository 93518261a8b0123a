/*
 * Backs a ViewPager with one video page per IpcamInfo. Cameras whose line is active get a video
 * layout with a VideoTextureView and three buttons; others get an offline layout. The buttons
 * carry the camera id under the R.id.ipcam_id tag key, and the adapter itself handles their
 * clicks. Reload, the subscribe notice and the media-ack error dialogs are told apart by button
 * id. Layout changes from each video view pass through this adapter to the listener given at
 * construction.
 */
package com.ralvovo.dragon.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.media.ConnectionListener;
import com.ralvovo.dragon.media.VideoTextureView;
import com.ralvovo.model.Device;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;

import java.util.ArrayList;

public class VideoPagerAdapter extends PagerAdapter implements View.OnClickListener,
        VideoTextureView.LayoutChangedListener {

    private LayoutInflater inflater;
    /**
     * Outside listener that receives every onLayoutChanged call from the video views.
     */
    private VideoTextureView.LayoutChangedListener listener;
    private ArrayList<IpcamInfo> items;
    private Context context;
    /**
     * Connection callbacks used only by reloadVideo.
     */
    private ConnectionListener player = null;

    public VideoPagerAdapter(Context context, ArrayList<IpcamInfo> items,
            ConnectionListener player, VideoTextureView.LayoutChangedListener layoutListener) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.context = context;
        this.player = player;
        this.listener = layoutListener;
    }

    /**
     * Reload video for this IPC.
     *
     * @param ipcamId the ID of IPC
     */
    private void reloadVideo(String ipcamId) {
        // A reload is an onError followed by onConnected for the same camera, in that order. Any
        // exception is swallowed, and nothing happens when no player was given.
        try {
            if (player != null) {
                player.onError(ipcamId);
                player.onConnected(ipcamId);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Set a new list of IPCAM into this adapter.
     *
     * @param items new list of IPCAM
     */
    public void setItems(ArrayList<IpcamInfo> items) {
        // Only swaps the list; the caller must call notifyDataSetChanged so the POSITION_NONE
        // policy rebuilds the pages.
        this.items = items;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onClick(View clickedButton) {
        // Button held the error code from media acknowledge
        String ipcamId = (String) clickedButton.getTag(R.id.ipcam_id);
        // createItemView sets only the ipcam_id tag, so this value may be null when the view is
        // built here.
        Integer errorCode = (Integer) clickedButton.getTag(R.id.media_ack_error);
        // Buttons without a camera id are ignored.
        if (ipcamId == null || ipcamId.isEmpty()) {
            return;
        }
        switch (clickedButton.getId()) {
            case R.id.reload_button:
                // The reload button is hidden before reconnecting.
                clickedButton.setVisibility(View.INVISIBLE);
                reloadVideo(ipcamId);
                break;
            case R.id.subscribe_button:
                showPlanLimitToast(ipcamId);
                break;
            case R.id.mediaAckErrorBtn:
                showAckError(ipcamId, errorCode);
                break;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The camera's line state chooses between the video layout and the offline layout.
        IpcamInfo info = items.get(position);
        if (info != null) {
            View itemView = createItemView(container, info.isLineActive(), info.getIpcamId());
            container.addView(itemView);
            return itemView;
        }
        return null;
    }

    @SuppressLint("ClickableViewAccessibility")
    private View createItemView(ViewGroup group, boolean active, String ipcamId) {
        View itemView;
        if (active) {
            itemView = inflater.inflate(R.layout.single_video_online_layout, group, false);
            FrameLayout frameLayout = (FrameLayout) itemView;
            if (frameLayout != null) {
                // The root view and the video view carry the plain camera id as their tag; the
                // buttons use the keyed ipcam_id tag read by onClick.
                frameLayout.setTag(ipcamId);
                VideoTextureView videoView = itemView.findViewById(R.id.video_image);
                Button reloadButton = itemView.findViewById(R.id.reload_button);
                Button subscribeButton = itemView.findViewById(R.id.subscribe_button);
                Button mediaAckErrorButton = itemView.findViewById(R.id.mediaAckErrorBtn);
                videoView.setTag(ipcamId);
                reloadButton.setTag(R.id.ipcam_id, ipcamId);
                subscribeButton.setTag(R.id.ipcam_id, ipcamId);
                mediaAckErrorButton.setTag(R.id.ipcam_id, ipcamId);
                // Registering the adapter lets each video view's layout change go through
                // onLayoutChanged to the outer listener.
                videoView.setLayoutChangedListener(this);
                reloadButton.setOnClickListener(this);
                subscribeButton.setOnClickListener(this);
                mediaAckErrorButton.setOnClickListener(this);
            }
        } else {
            // The offline layout gets no tags or listeners.
            itemView = inflater.inflate(R.layout.single_video_offline_layout, group, false);
        }
        return itemView;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Every page is reported as gone, so notifyDataSetChanged re-creates them all; this is
        // needed after setItems or line state changes.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public void onLayoutChanged(String uid, int width, int height,
            int offsetTop, int offsetBottom) {
        if (listener != null) {
            // Values pass through unchanged, and nothing happens when no listener was given.
            listener.onLayoutChanged(uid, width, height, offsetTop, offsetBottom);
        }
    }

    /**
     * Show plan upgrade notice, if user clicks subscribe.
     *
     * @param ipcamId IPC Id
     */
    private void showPlanLimitToast(String ipcamId) {
        // Finds the parent device of the camera and shows the subscribe notice for that device's
        // address.
        DeviceManager deviceManager = DeviceManager.getInstance();
        Device opu = deviceManager.findOpuByIpcamUid(ipcamId);
        DragonUiHelper.showSubscribeNotice(context, R.string.hbr_out_plan_over_8_cams,
            opu.getAddress());
    }

    private void showAckError(String ipcamId, int errorCode) {
        // Each of the three handled codes opens its own notice. Code 5435 also looks up the parent
        // device, as showPlanLimitToast does. Any other code shows nothing.
        switch (errorCode) {
            case 312:
                DragonUiHelper.showSimpleDialog((Activity) context, R.string.notice,
                    R.string.hbr_no_3g_mode);
                break;
            case 5435:
                DeviceManager deviceManager = DeviceManager.getInstance();
                Device opu = deviceManager.findOpuByIpcamUid(ipcamId);
                DragonUiHelper.showResourceNotice(context, R.string.notice,
                    R.string.hbr_out_plan_over_8_cams, opu.getAddress());
                break;
            case 5314:
                DragonUiHelper.showSimpleDialog((Activity) context, R.string.notice,
                    R.string.hbr_live_streaming_off);
                break;
            default:
                break;
        }
    }
}
