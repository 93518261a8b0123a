package com.ralvovo.nettouch;

/**
 * Called by the NetTouch native library (set through NettouchNative.setListener) when it has
 * filled the buffers it was given: a command, a desktop image, a webcam frame, or presenter audio
 * with its time stamp.
 */
public interface NettouchListener {
    void notifyCmdData();

    void notifyImgData();

    void notifyVideoData();

    void notifyAudioData(int timeStamp);
}
