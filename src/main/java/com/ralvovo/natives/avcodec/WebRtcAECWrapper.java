/*
 * Wraps the native webrtcaecWrapper library. setPlayback passes playback samples, and setCapture
 * passes captured samples along with an output buffer. Both are guarded by the static s_libLoaded
 * flag, which the constructor sets from the result of init.
 */
package com.ralvovo.natives.avcodec;

@Deprecated
public class WebRtcAECWrapper {
	
	private static boolean s_libLoaded = false;
	
	static{
		try{
			System.loadLibrary("webrtcaecWrapper");
		}catch(Throwable t){
			t.printStackTrace();
		}
	}
	
	public WebRtcAECWrapper(){
		try{
			this.init();
			s_libLoaded = true;
		}catch(Throwable t){
			s_libLoaded = false;
		}
	}
	
	public void destroyCodec(){
		if(!s_libLoaded) return ;
		try{
			this.reset();
		}catch(Throwable t){
			return ;
		}
	}
	
	public int setCapture(byte[] data, int offset, int length, byte[] outData, int outLen){
		
		if(!s_libLoaded) return -1;
		try{
			// Unlike the codec wrappers, this returns the native result unchanged, including zero
			// or negative values.
			int ret = this.setCaptureData(data, offset, length, outData, outLen);
			return ret;
		}catch(Throwable t){
			return -1;
		}
	}
	
	private native int init();
	private native int reset();
	private native int setCaptureData(byte[] data, int offset, int length, byte[] outData, int outLen);
	private native int setPlaybackData(byte[] data, int offset, int length);
	
	public int setPlayback(byte[] data, int offset, int length){
		if(!s_libLoaded) return -1;
		try{
			return this.setPlaybackData(data, offset, length);
		}catch(Throwable t){
			return -1;
		}
	}

}
