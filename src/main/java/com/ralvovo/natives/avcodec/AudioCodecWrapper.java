/*
 * Exposes native audio codec and processing entry points from the webrtc-codecs library directly
 * as public native methods, with no Java-side checks. A load failure is only printed, and the
 * first native call then throws UnsatisfiedLinkError. The enabled flags and CODDEC_ numbers are
 * public mutable fields that this class never reads.
 */
package com.ralvovo.natives.avcodec;

import android.content.Context;

public class AudioCodecWrapper
{
	static
	{
		try
		{
			System.loadLibrary( "webrtc-codecs" );
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
		}
	}

	public AudioCodecWrapper()
	{

	}

	public native void init( int channelNum, int sampleRate, Context context );
	public native void reset();
	public native int Decode(int CodecType, byte[] src, int len, byte[] dst);
	public native int Encode(int CodecType, byte[] src, int len, byte[] dst);

	public native int EnableAEC(boolean enable);
	public native int EnableNS(boolean enable);
	public native int EnableVAD(boolean enable);

	public native int DoAECOutput(byte[] dst, int len);

	public native int DoAECInput(byte[] src, int nbytes, byte[] src_another, byte[] dst, int len);
	public native int DoNS(byte[] src, int len, byte[] dst);
	public native int DoVADCheck(byte[] src, int len);

	public boolean nsEnabled = false;
	public boolean aecEnabled = false;
	public boolean vadEnabled = false;

	public static int CODDEC_G711=1;
	public static int CODDEC_G722=2;
	public static int CODDEC_OPUS=3;
	public static int CODDEC_ILBC=4;
	public static int CODDEC_ISAC=5;

}
