package com.ralvovo.natives.avcodec;

import android.util.Log;

/**
 * Wraps one native context from the ffWrapper library. s_libLoaded is static and shared by all
 * instances, and every wrapper method returns -1 while it is false.
 */
public class AVCodecWrapper
{
	private final static String TAG = "AVCodecWrapper";
	private static boolean s_libLoaded = false;

	/**
	 * A load failure is only printed. The constructor's first native call then throws
	 * UnsatisfiedLinkError, which leaves s_libLoaded false.
	 */
	static
	{
		try
		{
			System.loadLibrary( "ffWrapper" );
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Native handle returned by init(). A value of 0 means init failed.
	 */
	private long m_context;
	/**
	 * Dimensions stay at 640x480 if init returns 0. decode and encode pass these cached values,
	 * not per-call ones.
	 */
	private int m_width = 640;
	private int m_height = 480;

	private int audioFrameSize;
	private boolean m_hasWriter = false;
	private boolean m_hasWriterFailedBefore = false;
	private String m_filename = null;

	/**
	 * One-byte out-parameter. The native sets [0] to 1 when the frame it just encoded is an
	 * I-frame.
	 */
	private byte[] m_outOpt = new byte[1];

	/**
	 * Constructor.
	 *
	 * @param width
	 *            the video width
	 * @param height
	 *            the video height
	 */
	public AVCodecWrapper( int width, int height )
	{
		super();
		try
		{
			m_context = init();
			// Returning here leaves the static s_libLoaded untouched. A true set by an earlier
			// instance stays true even though this instance has context 0.
			if ( m_context == 0 )
				return;

			m_width = width;
			m_height = height;
			s_libLoaded = true;
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			// Clears the flag for every instance, not only this one.
			s_libLoaded = false;
		}
	}

	/**
	 * Adds the audio writer.
	 *
	 * @param intputBuf
	 *            the intput buf
	 * @param bufferSize
	 *            the buffer size
	 * @param channelCount
	 *            the channel count
	 * @param stride
	 *            the stride
	 * @param recordTime
	 *            the record time
	 * @return the int
	 */
	public int addAudioWriter( byte[] intputBuf, int bufferSize, int channelCount, int stride, long recordTime )
	{
		if ( !s_libLoaded )
			return -1;

		try
		{
			return addaudiowriter( m_context, intputBuf, bufferSize, channelCount, stride, recordTime );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * Adds the video writer from byte[] array.
	 *
	 * @param inputBuf
	 *            the input buf
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 * @param recordTime
	 *            the record time
	 * @return the int
	 */
	public int addVideoWriterB( byte[] inputBuf, int bufferSize, int width, int height, int stride, int imageFormat, long recordTime )
	{
		if ( !s_libLoaded )
			return -1;

		try
		{
			return addvideowriterb( m_context, inputBuf, bufferSize, width, height, stride, imageFormat, recordTime );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * Adds the video writer from int pixel array.
	 *
	 * @param inputBuf
	 *            the input buf
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 * @param recordTime
	 *            the record time
	 * @return the int
	 */
	public int addVideoWriterI( int[] inputBuf, int bufferSize, int width, int height, int stride, int imageFormat, long recordTime )
	{
		if ( !s_libLoaded )
			return -1;

		try
		{
			return addvideowriteri( m_context, inputBuf, bufferSize, width, height, stride, imageFormat, recordTime );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * Closes the audio video writer, and closes the container file.
	 *
	 * @return the int
	 */
	public int closeWriter()
	{
		// Both writer flags are cleared whether the native close succeeds or throws, so the next
		// initWriter starts with no failure recorded.
		if ( !s_libLoaded )
			return -1;

		int ret;
		try
		{
			ret = closewriter( m_context );
			m_hasWriter = false;
			m_hasWriterFailedBefore = false;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			m_hasWriter = false;
			m_hasWriterFailedBefore = false;
			return -1;
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			m_hasWriter = false;
			m_hasWriterFailedBefore = false;
			return -1;
		}

		Log.i( TAG, "closewriter:"+ret );
		return ret;
	}

	/**
	 * Decodes the frame.
	 *
	 * @param inputBuf
	 *            the input buf
	 * @param outputBuf
	 *            the output buf
	 * @return the decoded size
	 */
	public int decodeH264( byte[] inputBuf, int bufferSize, int frameSize, int[] outputBuf )
	{
		if ( !s_libLoaded )
			return -1;

		// Only Exception is caught here. An Error from the native call propagates, unlike
		// decodeH264Byte, which also catches Throwable.
		int retFrameSize;
		try
		{
			retFrameSize = h264Decode( m_context, m_width, m_height, inputBuf, bufferSize, frameSize, outputBuf );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return -1;
		}
		// -2 is passed through as its own result. Every other non-positive value collapses to -1.
		if ( retFrameSize == -2 )
			return retFrameSize;
		else if ( retFrameSize <= 0 )
			return -1;

		return retFrameSize;
	}

	public int decodeH264Byte( byte[] inputBuf, int bufferSize, int frameSize, byte[] outputBuf )
	{
		if ( !s_libLoaded )
			return -1;

		int ret;
		try
		{
			ret = h264DecodeByte( m_context, m_width, m_height, inputBuf, bufferSize, frameSize, outputBuf );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return -1;
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			return -1;
		}
		if ( ret == -2 )
			return ret;
		else if ( ret <= 0 )
			return -1;

		return ret;
	}

	/**
	 * Decodes the MPEG4 frame.
	 *
	 * @param inputBuf
	 *            the input buf
	 * @param outputBuf
	 *            the output buf
	 * @return the decode size
	 */
	public int decodeMpeg4( byte[] inputBuf, int bufferSize, int frameSize, int[] outputBuf )
	{
		if ( !s_libLoaded )
			return -1;
		int retFrameSize;
		try
		{
			retFrameSize = mpeg4Decode( m_context, m_width, m_height, inputBuf, bufferSize, frameSize, outputBuf );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return -1;
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			return -1;
		}

		if ( retFrameSize == -2 )
			return retFrameSize;
		else if ( retFrameSize <= 0 )
			return -1;

		return retFrameSize;
	}

	/**
	 * destroy H264 decoder/encoder.
	 *
	 */
	public void destroyCodec()
	{
		// Releases the native context but leaves m_context and s_libLoaded unchanged.
		if ( !s_libLoaded )
			return;

		try
		{
			unInit( m_context );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Encodes the frame.
	 *
	 * @param inputBuf
	 *            the input buf
	 * @param outputBuf
	 *            the output buf
	 * @return the encoded size
	 */
	public int encodeH264( byte[] inputBuf, int bufferSize, int width, int timestamp, int duration, byte[] outputBuf, boolean isKeyFrame )
	{
		if ( !s_libLoaded )
			return -1;

		// init out opt to not iframe, native
		// will set this opt to iframe if this
		// frame is encoded as iframe.

		m_outOpt[0] = 0;

		int encodedSize = 0;
		try
		{
			// Arguments are positional: m_width and m_height fill the native's second and third
			// slots, and the caller's width fills the sixth.
			encodedSize = h264Encode( m_context, m_width, m_height, inputBuf, bufferSize, width, timestamp, duration, outputBuf, m_outOpt, isKeyFrame );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return -1;
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			return -1;
		}

		// A zero-length result is reported as -1, the same as a failure.
		if ( encodedSize > 0 )
			return encodedSize;

		return -1;
	}

	/**
	 * Encode MPEG4 frame.
	 *
	 * @param inputBuf
	 *            the input buf
	 * @param outputBuf
	 *            the output buf
	 * @return the encoded size
	 */
	public int encodeMpeg4( byte[] inputBuf, int bufferSize, int width, int timestamp, int duration, byte[] outputBuf )
	{
		if ( !s_libLoaded )
			return -1;

		int encodedSize;
		try
		{
			encodedSize = mpeg4Encode( m_context, m_width, m_height, inputBuf, bufferSize, width, timestamp, duration, outputBuf );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return -1;
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			return -1;
		}

		if ( encodedSize > 0 )
			return encodedSize;

		return -1;
	}

	/**
	 * Gets the audio frame size.
	 *
	 * @return the audio frame size
	 */
	public int getAudioFrameSize()
	{
		// Returns 0, and resets the cached size to 0, whenever no writer is open.
		if ( hasWriter() ) {
			audioFrameSize = getAudioFrameSize( m_context );
		} else {
			audioFrameSize = 0;
		}

		return audioFrameSize;
	}

	/**
	 * Gets the decoded video height.
	 *
	 * @return the decoded video height
	 */
	public int getDecH264Height()
	{
		if ( !s_libLoaded )
			return -1;

		try
		{
			return getDecodedH264Height( m_context );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * Gets the decoded video width.
	 *
	 * @return the decoded video width
	 */
	public int getDecH264Width()
	{
		if ( !s_libLoaded )
			return -1;

		try
		{
			return getDecodedH264Width( m_context );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * Gets the decoded MPEG4 video height.
	 *
	 * @return the decoded MPEG4 video height
	 */
	public int getDecMpeg4Height()
	{
		if ( !s_libLoaded )
			return -1;

		try
		{
			return getDecodedMpeg4Height( m_context );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * Gets the decoded MPEG4 video width.
	 *
	 * @return the decoded MPEG4 video width
	 */
	public int getDecMpeg4Width()
	{
		if ( !s_libLoaded )
			return -1;

		try
		{
			return getDecodedMpeg4Width( m_context );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * Gets the target filename.
	 *
	 * @return the target filename
	 */
	public String getFilename()
	{
		return m_filename;
	}

	/**
	 * Gets the frame height.
	 *
	 * @return the frame height
	 */
	public int getHeight()
	{
		// A positive height from the native writer replaces the cached one. Otherwise the last
		// known value is kept, either 480 or the one from initWriter.
		int resHeight = s_libLoaded ? getWriterHeight( m_context ) : 0;

		if ( resHeight > 0 )
			m_height = resHeight;

		return m_height;
	}

	/**
	 * Gets the frame width.
	 *
	 * @return the width
	 */
	public int getWidth()
	{
		int resWidth = s_libLoaded ? getWriterWidth( m_context ) : 0;

		if ( resWidth > 0 )
			m_width = resWidth;

		return m_width;
	}

	/**
	 * Checks for writer.
	 *
	 * @return true, if successful
	 */
	public boolean hasWriter()
	{
		return m_hasWriter;
	}

	/**
	 * Checks for writer failed before.
	 *
	 * @return true, if successful
	 */
	public boolean hasWriterFailedBefore()
	{
		return m_hasWriterFailedBefore;
	}

	/**
	 * Initialize the Audio Video Writer.
	 *
	 * @param withAudio
	 *            the with audio
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 * @param fps
	 *            the fps
	 * @param bitrate
	 *            the bitrate
	 * @param filename
	 *            the filename
	 * @param channelCount
	 *            the channel count
	 * @param sampleRate
	 *            the sample rate
	 * @return the int
	 */
	public int initWriter( boolean withAudio, int width, int height, int fps, int bitrate, String filename, int channelCount, int sampleRate )
	{
		if ( !s_libLoaded )
			return -1;

		int ret;
		try
		{
			// Filename and size are stored before the native call, so they keep the requested
			// values even when the writer fails to open.
			m_filename = filename;
			m_width = width;
			m_height = height;
			ret = initwriter( m_context, withAudio, width, height, fps, bitrate, filename, channelCount, sampleRate );
			// A failure sets a sticky flag. Only closeWriter clears it, and a later successful
			// init does not.
			m_hasWriter = ret > 0;
			if ( !m_hasWriter )
				m_hasWriterFailedBefore = true;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return -1;
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			return -1;
		}
		// Positive native results are normalized to 1 and all others to 0. -1 is returned only
		// when the library is not loaded or the call throws.
		return ( ret > 0 ) ? 1 : 0;
	}

	/**
	 * Checks if is encoded frame iframe.
	 *
	 * @return true, if is encoded frame iframe
	 */
	public boolean isEncodedFrameIframe()
	{
		// Reflects only the most recent encodeH264 call, which resets it to 0 first. encodeMpeg4
		// never updates it.
		return m_outOpt[0] == 1;
	}

	/**
	 * Write video h264.
	 *
	 * @param inputBuf
	 *            the input buf
	 * @param bufferSize
	 *            the buffer size
	 * @param frameType
	 *            the frame type
	 * @param recordTime
	 *            the record time
	 * @return the int
	 */
	public int writeVideoH264( byte[] inputBuf, int bufferSize, int frameSize, int frameType, long recordTime )
	{
		if ( !s_libLoaded )
			return -1;

		try
		{
			return writeVideoH264( m_context, inputBuf, bufferSize, frameSize, frameType, recordTime );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * Write video motion jpeg.
	 *
	 * @param inputBuf
	 *            the input buf
	 * @param frameSize
	 *            the frame size
	 * @param imageFormat
	 *            the image format
	 * @param recordTime
	 *            the record time
	 * @return the int
	 */
	public int writeVideoMotionJpeg( byte[] inputBuf, int bufferSize, int frameSize, int imageFormat, long recordTime )
	{
		if ( !s_libLoaded )
			return -1;

		try
		{
			return writeVideoMotionJpeg( m_context, inputBuf, bufferSize, frameSize, imageFormat, recordTime );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
		}

		return -1;
	}

	/**
	 * INTERNAL known state NATIVE functions
	 *
	 */
	private native int getWriterWidth( long context );

	private native int getWriterHeight( long context );

	private native int getAudioFrameSize( long context );

	private native int getDecodedH264Width( long context );

	private native int getDecodedH264Height( long context );

	private native int getDecodedMpeg4Width( long context );

	private native int getDecodedMpeg4Height( long context );

	/**
	 * INTERNAL FFMPEG Codecs - NATIVE functions
	 *
	 */
	private native long init();

	private native void unInit( long context );

	private native int initwriter( long context, boolean addAudio, int width, int height, int fps, int bitrate, String filename, int channelCount, int sampleRate );

	private native int addaudiowriter( long context, byte[] inputBuf, int bufferSize, int channelCount, int stride, long recordTime );

	private native int addvideowriterb( long context, byte[] inputBuf, int bufferSize, int width, int height, int stride, int imageFormat, long recordTime );

	private native int addvideowriteri( long context, int[] inputBuf, int bufferSize, int width, int height, int stride, int imageFormat, long recordTime );

	private native int closewriter( long context );

	private native int h264Encode( long context, int format, int width, byte[] inputBuf, int bufferSize, int frameSize, int timestamp, int duration, byte[] outputBuf, byte[] outOpt, boolean isKeyFrame );

	private native int h264Decode( long context, int format, int width, byte[] inputBuf, int bufferSize, int frameSize, int[] outputBuf );

	private native int h264DecodeByte( long context, int format, int width, byte[] inputBuf, int bufferSize, int frameSize, byte[] outputBuf );

	private native int mpeg4Encode( long context, int format, int width, byte[] inputBuf, int bufferSize, int frameSize, int timestamp, int duration, byte[] outputBuf );

	private native int mpeg4Decode( long context, int format, int width, byte[] inputBuf, int bufferSize, int frameSize, int[] outputBuf );

	private native int writeVideoH264( long context, byte[] inputBuf, int bufferSize, int frameSize, int frameType, long recordTime );

	private native int writeVideoMotionJpeg( long context, byte[] inputBuf, int bufferSize, int frameSize, int imageFormat, long recordTime );
}
