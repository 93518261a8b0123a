/*
 * Links a native record-and-play library to Java. Putarray hands each recorded frame to Observers,
 * and Fetcharray pulls playback frames from the public audioqueue, which other code has to fill.
 */
package com.ralvovo.natives.avcodec;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.Observable;

@Deprecated
public class WebRTCRecPlay extends Observable {

	FileOutputStream output;

	/**
	 * Counts Fetcharray calls. Putarray reads it without advancing it, so the rate at which
	 * Putarray logs follows the fetch rate.
	 */
	int increment = 0;

	public LinkedList<byte[]> audioqueue;

	static {
		try {
			System.loadLibrary("webrtcrecplay");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public native void init(Context context, Object obj);

	public native void Setup(int aecsetting, int aecmode, boolean agc);

	public native int Record(String path, boolean play);

	public native int Play(String path, boolean record);

	public native int Encode(int sampleRate, byte[] in_data, int readLen,
			byte[] out_data);

	public native int Decode(int sampleRate, byte[] in_data, int readLen,
			byte[] out_data);

	public native void EnableNS(boolean enable);

	public native void EnableAEC(boolean enable, int mode);

	public native void Sendtojni(byte[] data, int len);

	public native void reset();

	public WebRTCRecPlay() {
		this.audioqueue = new LinkedList<byte[]>();
	}

	public int Fetcharray(byte[] data) {
		byte[] obj;
		increment++;
		if (increment % 100 == 0) {
			Log.d("WebRTCRecPlay", "play fetch new : " + audioqueue.size());
		}
		if (audioqueue.size() > 0) {
			obj = audioqueue.remove();
			// The whole queued frame is copied, so data must be at least as long as that frame or
			// arraycopy throws.
			System.arraycopy(obj, 0, data, 0,
					obj.length);
			// Drop the backlog when playback falls too far behind
			if (audioqueue.size() > 100){
				// For example, 102 queued frames leave 101 after the remove, so all of them are
				// dropped.
				audioqueue.clear();
			}
			return 0;
		}

		return -1;
	}

	public void Putarray(byte[] data) {
		if (data != null && increment % 10 == 0) {
			Log.d("WebRTCRecPlay", "recorded new : " + data.length);
		}
		if (data != null) {
			// setChanged must come first, because Observable skips notifyObservers unless the
			// changed flag is set.
			this.setChanged();
			try{
				this.notifyObservers(data);
			}catch(NullPointerException e){
				e.printStackTrace();
			}
		}
	}

}
