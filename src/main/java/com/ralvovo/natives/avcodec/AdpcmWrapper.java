/*
 * Wraps native G726 encode and decode calls around a context handle that the constructor gets from
 * init(16000, 2). A library load failure is only printed. The static s_libLoaded flag becomes true
 * after a nonzero context and false if a constructor native call throws. Encode and decode return
 * -1 when the flag is false, the context is 0, the native call throws, or it returns 0 or less.
 */
package com.ralvovo.natives.avcodec;

public class AdpcmWrapper
{
	private static boolean s_libLoaded;

	static
	{
		try
		{
			System.loadLibrary( "ffmpeg" );
			System.loadLibrary( "adpcmWrapper" );

		}
		catch ( Throwable e )
		{
			e.printStackTrace();
		}
	}

	private int m_context;

	public AdpcmWrapper()
	{
		try {
			// Passes the field's default 0 to unInit; a throw here, such as UnsatisfiedLinkError
			// after a failed load, skips init and marks s_libLoaded false.
			unInit( this.m_context );

			this.m_context = init( 16000,  2);
			// A zero handle leaves the shared static flag as it was, but the per-instance
			// m_context == 0 checks still make encode and decode return -1.
			if ( this.m_context == 0 )
				return;

			s_libLoaded = true;
		} catch (Throwable ue){
			s_libLoaded = false;
		}
	}

	/**
	 * m_context is reset to 0, and errors from unInit are swallowed silently.
	 */
	public void clear() {
		if ( !s_libLoaded || this.m_context == 0 )
			return;

		try
		{
			unInit( this.m_context );
			// After this, encode and decode return -1 until a new instance is made.
			this.m_context = 0;
		}
		catch ( Throwable e) {
		}
	}

	public int decodeG726( int channelCount, int bitRate, byte[] indat, int size, int sample_rate, byte[] outdata)
	{
		if ( !s_libLoaded || this.m_context == 0 )
			return -1;

		try
		{
			int ret = g726Decode( this.m_context, channelCount, bitRate, indat, size, sample_rate, outdata );

			if ( ret <= 0 )
				return -1;
			else
				return ret;
		}
		catch ( Throwable e )
		{
		}

		return -1;
	}

	public int encodeG726( int channelCount, int bitRate, byte[] indat, int size, int sample_rate, byte[] outdata)
	{
		if ( !s_libLoaded || this.m_context == 0 )
			return -1;

		try
		{
			int ret = g726Encode( this.m_context, channelCount, bitRate, indat, size, sample_rate, outdata );

			if ( ret > 0 )
				return ret;
		}
		catch ( Throwable e )
		{
		}

		return -1;
	}


	/**
	 * INTERNAL FFMPEG Codecs - NATIVE functions
	 *
	 */
	private native int init( int channelCount, int bitRate );

	private native void unInit( int context );

	private native int g726Encode( int context, int channelCount, int bitRate, byte[] indat, int size, int sample_rate, byte[] outdata);

	private native int g726Decode( int context, int channelCount, int bitRate, byte[] indat, int size, int sample_rate, byte[] outdata);

}
