/*
 * Shows a bottom popup offering snapshot share, video share and cancel. A share choice reaches the
 * OnShareListener only once write-storage permission is held. If permission is missing,
 * PermissionHelper is asked for it, and when it is granted the same button is clicked again
 * programmatically so the path reruns. A new popup is built on every show call.
 */
package com.ralvovo.model;

import android.Manifest;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.wwalarmdragon.R;

public class SharePopup {

    private static String TAG = "e0";
    private Activity activity;
    private PopupWindow popup;
    private OnShareListener listener;
    private String rationale = "";
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public interface OnShareListener {
        void onShareSnapshot(View anchor);
        void onShareVideo(View anchor);
    }

    public SharePopup(Activity activity) {
        this.activity = activity;
    }

    public void setShareListener(OnShareListener listener) {
        this.listener = listener;
    }

    public void show(ViewGroup anchor) {

        LayoutInflater vi = LayoutInflater.from(activity);
        View popupView = vi.inflate(R.layout.share_file_popupwindow, anchor, false);
        // The focusable window, together with outside touchable and a set background drawable,
        // lets a touch outside the popup close it.
        popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setTouchable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupView.setAlpha(0.8f);


        Button btnShareSnapshot = (Button) popupView.findViewById(R.id.btn_share_snapshot);
        Button btnShareVideo = (Button) popupView.findViewById(R.id.btn_share_video);
        Button btnCancel = (Button) popupView.findViewById(R.id.btn_cancel);
        ShareClickListener clickListener = new ShareClickListener(anchor);
        btnShareSnapshot.setOnClickListener(clickListener);
        btnShareVideo.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);

        // The y offset equals the navigation bar height, so the popup sits just above it; the
        // parent activity is used when this one is a child.
        popup.showAtLocation(anchor, Gravity.BOTTOM, 0, DragonUiHelper.getNavigationBarHeight(activity.isChild() ? activity.getParent() : activity));
    }

    public void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    // Helper
    private boolean ensureStoragePermission(View view) {
        Activity ctx = activity.isChild() ? activity.getParent() : activity;

        if (!PermissionHelper.getInstance().hasPermissions(ctx, permissions)) {
            if(rationale.isEmpty()) {
                rationale = ctx.getString(R.string.need_permission_write_storage);
            }
            PermissionHelper.getInstance().requestPermissions(ctx, 5566, permissions, rationale, new PermissionHelper.Callback() {
                @Override
                public void onGranted() {
                    view.performClick();
                }

                @Override
                public void onDenied() {
                }
            });
            return false;
        }
        return true;
    }

    // Listener
    class ShareClickListener implements View.OnClickListener {
        View anchor;

        ShareClickListener(View anchor) {
            this.anchor = anchor;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_share_snapshot:
                    Log.d(TAG, "btn_share_snapshot");
                    // With no listener, no permission is requested and the popup stays open.
                    if (listener != null && ensureStoragePermission(v)) {
                        listener.onShareSnapshot(anchor);
                        dismiss();
                    }
                    break;
                case R.id.btn_share_video:
                    if (listener != null && ensureStoragePermission(v)) {
                        listener.onShareVideo(anchor);
                        dismiss();
                    }
                    break;
                case R.id.btn_cancel:
                    // Cancel closes the popup directly, with no listener call.
                    popup.dismiss();
                    break;
            }
        }
    }
}
