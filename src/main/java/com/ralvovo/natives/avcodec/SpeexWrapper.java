package com.ralvovo.natives.avcodec;

public class SpeexWrapper {
	static {
		// A load failure is only printed; the native calls then throw UnsatisfiedLinkError.
		try {
			System.loadLibrary("speex");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	// Non-static functions
	public native void initEncoder(int bitRate, int quality, int vbrQuality,
			int freq);

	public native void destroyEncoder();

	public native int getframesize();

	public native int setTimeStamp(int timestamp);

	// Encoder native functions
	public native int Encode(byte[] lin, int offSet, byte[] encoded);

	// Decoder native functions
	public native int Decode(byte[] encoded, int length, byte[] lin);

	// Jencoder native functions
	public native int Jencode(byte[] encoded, int length, byte[] segment);

	public native int Jget(byte[] data);

	public native int Jput(byte[] data, int size);

}
