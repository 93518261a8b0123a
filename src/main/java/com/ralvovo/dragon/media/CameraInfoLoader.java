package com.ralvovo.dragon.media;

import android.app.Activity;

import com.ralvovo.model.ProductTourManager;

import app.control.DeviceCommandSender;

/**
 * Asks for the configs of the camera a live-view page opens (its device config and video
 * config), whose replies fill the camera's settings panels. A camera of the product tour has
 * none to ask.
 */
class CameraInfoLoader {

    CameraInfoLoader(final Activity activity, final String agentUid) {
        if (agentUid == null || ProductTourManager.isCameraAvailable(agentUid)) {
            return;
        }
        new Thread(() -> {
            if (activity.isFinishing()) {
                return;
            }
            DeviceCommandSender.getInstance().getDeviceConfig(agentUid);
            DeviceCommandSender.getInstance().getVideoConfigInfo(agentUid);
        }).start();
    }
}
