/*
 * Receives recorded video bitmaps and audio bytes, each with ticks, plus a recording-stopped
 * notice.
 */
package com.ralvovo.dragon.media.codec;

import android.graphics.Bitmap;

public interface FrameListener {

    public void onVideoFrame(Bitmap bitmap, long ticks);

    public void onAudioFrame(byte[] audioData, long ticks);

    public void onRecordingStopped();
}
