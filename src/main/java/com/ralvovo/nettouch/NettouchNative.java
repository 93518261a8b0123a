/*
 * Loads the nettouchWrapper native library once per class load and wraps each native method in a
 * public method that returns a fixed failure value instead of throwing. Every wrapper first checks
 * s_libLoaded, so when loading failed, calls return 0, join returns -1 and the void calls do
 * nothing. Throwables from native calls are caught; most wrappers print the stack trace, and some
 * discard it silently. initialize() guards init() with a static once-flag, and user ids are
 * narrowed to byte before they reach native code.
 */
package com.ralvovo.nettouch;

import android.graphics.Bitmap;

/**
 * JNI interface to the NetTouch library.
 */
public class NettouchNative
{
    /** Logger tag. */
    private static final String TAG = "NetJava";

    /** Native library has been loaded. */
    private static boolean s_libLoaded = false;
    
    /**
     * Set after the first init() call that returned nonzero. Later initialize() calls return 1
     * without calling init(), even after uninitialize().
     */
    private static boolean s_cxInitOnce = false;

    /** Loads the native library. */
    static
    {
        // Any Throwable, including UnsatisfiedLinkError, leaves s_libLoaded false rather than
        // failing class loading.
        try
        {
            System.loadLibrary("nettouchWrapper" );
            s_libLoaded = true;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            s_libLoaded = false;
        }
    }

	/**
	 * Returns 0 on failure; the manager treats any result other than 1 as a failed connect.
	 */
	public int connect( String host, int port, String uname, String pwd )
	{
		if ( !s_libLoaded )
			return 0;
		try {
			return connectToNettouchServer( host, port, uname, pwd );
		} catch (Throwable t ) {
			return 0;
		}		
	}
	
    /** Finalizer. */
    protected void finalize()
    {
        // Also tears down the native side when the garbage collector finalizes this object.
        try {
			uninitialize();
		} catch (Throwable t) {
		}
    }
    
    public int generateBitmap( int compress, byte[] unCompData, int x, int y, int width, int height, int unCompLen, Bitmap bitmap )
    {
    	if ( !s_libLoaded )
			return 0;
		try {
			return createBitmap( compress, unCompData, x, y, width, height, unCompLen, bitmap);
		} catch (Throwable t) {
			t.printStackTrace();
			return 0;
		}		
    }
    
    public int getAudioBuffer(byte[] buffer)
    {
    	if ( !s_libLoaded )
			return 0;
		try {
			return getAudioBuf( buffer );
		} catch (Throwable t) {
			t.printStackTrace();
			return 0;
		}		
    }

    
	public int getNettouchCommand( NettouchCommand recvCmd )
	{
		if ( !s_libLoaded )
			return 0;
		try {
			return getCmdData( recvCmd );
		} catch (Throwable t ) {
			t.printStackTrace();
			return 0;
		}		
	}
    
	public int getSharingImg( byte[] buffer, int [] retInfo )
	{
		if ( !s_libLoaded )
			return 0;
		try {
			return getImgBuf( buffer, retInfo );
		} catch (Throwable t ) {
			t.printStackTrace();
			return 0;
		}		
	}
    
    public int getVideoBuffer(byte[] buffer)
    {
    	if ( !s_libLoaded )
			return 0;
		try {
			return getVideoBuf( buffer );
		} catch (Throwable t) {
			t.printStackTrace();
			return 0;
		}		
    }

    /**
     * Returns 0 when the library is missing or init throws; otherwise init's result is passed
     * through. For example, if init returns 2 the flag is set and 2 is returned, the manager
     * treats that as failure, and the next call returns 1.
     */
    public int initialize()
    {
        if (!s_libLoaded)
            return 0;
        try
        {
        	// Once init() has succeeded, the flag means a later initialize() never reaches init() again.
        	if ( NettouchNative.s_cxInitOnce )
        		return 1;
        	
            int ret = init();
            if ( ret != 0 )
                s_cxInitOnce = true;
            return ret;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return 0;
        }
    }
    
    /**
     * Failure is -1 rather than 0, matching the manager's check that a result of 0 or more is
     * success.
     */
    public int join( long mid )
    {
		if ( !s_libLoaded )
			return -1;
		try {
			return joinMeeting( mid );
		} catch (Throwable t ) {
			return -1;
		}		
    }
    
	public int keepAlive()
	{
		if ( !s_libLoaded )
			return 0;
		try {
			return sendKeepAlive();
		} catch (Throwable t ) {
			return 0;
		}		
	}
	
    /**
     * The uid is cast to byte, so values above 127 wrap around; for example, 200 becomes -56.
     */
    public int listenAudio(boolean start, long mid, String uname, int uid )
    {
    	if ( !s_libLoaded )
			return 0;
		try {
    		if ( start )
				return startAudio( mid, uname, (byte) uid );
			else
				return stopAudio( mid, uname, (byte) uid );
		} catch (Throwable t) {
			t.printStackTrace();
			return 0;
		}		
    }
    
    public int requestFullImageUpdate( long mid, String uname, int uid )
    {
    	if ( !s_libLoaded )
			return 0;
		byte ruid = (byte) uid;
		try {
			return pollDesktop( mid, uname, ruid );
		} catch (Throwable t) {
			t.printStackTrace();
			return 0;
		}		
    	
    }
    
    public int sendAudioBuf(byte[] buffer, int len)
    {
    	if ( !s_libLoaded )
			return 0;
		try {
			return sendAudioData( buffer, len );
		} catch (Throwable t) {
			t.printStackTrace();
			return 0;
		}		
    }
    
    public int sendAudioCmd( boolean start, long mid, String uname, int uid )
    {
    	if ( !s_libLoaded )
			return 0;
		try {
    		if ( start )
    			return startAudioSend( mid, uname, (byte) uid );
    		else
    			return stopAudioSend( mid, uname, (byte) (uid) );
		} catch (Throwable t) {
			t.printStackTrace();
			return 0;
		}		
    }
    
    /**
     * A null receiver name sends a public chat; otherwise the message goes privately to the named
     * user and id.
     */
    public int sendChatTo(String msg, long mid, String recvUserName, byte recvUserId )
    {
    	if ( !s_libLoaded )
			return 0;
		try {
			if ( recvUserName == null )
				return sendChat( msg, mid );
			else
				return sendPrivateChat( msg, mid, recvUserName, recvUserId );
		} catch (Throwable t) {
			return 0;
		}		
    }
    
	public int setListener( NettouchListener listener )
	{
		if ( !s_libLoaded )
			return 0;
		try {
			return setCallback( listener );
		} catch (Throwable t ) {
			t.printStackTrace();
			return 0;
		}		
	}
    
    
	/**
	 * Void wrapper: failures cannot be reported and are swallowed.
	 */
	public void startEvent()
	{
		if ( !s_libLoaded )
			return;
		try {
			startEventLoop();
		} catch (Throwable t ) {
			return;
		}		
	}
	
	public int stopMeeting( long mid )
	{
		if ( !s_libLoaded )
			return 0;
		try {
			return closeMeeting( mid );
		} catch (Throwable t ) {
			return 0;
		}		
	}
    
	
    /**
     * Errors are swallowed; s_cxInitOnce stays set afterwards.
     */
    public void uninitialize()
    {
        if (!s_libLoaded)
            return;
        try
        {
            unInit();
        }
        catch (Throwable t)
        {
        }
    }
    
    public int viewWebcam( boolean start, long mid, String uname, int uid )
    {
    	if ( !s_libLoaded )
			return 0;
		try {
			if ( start )
				return startWebcam( mid, uname, (byte) uid );
			else
				return stopWebcam( mid, uname, (byte) uid );
		} catch (Throwable t) {
			t.printStackTrace();
			return 0;
		}		
    }
    
    /**
     * Implemented in the loaded library; JNI binds these by package, class and method name and
     * signature, so renaming or moving them breaks the link at call time.
     */
    private native int closeMeeting( long mid );
    private native int connectToNettouchServer( String host, int port, String uname, String pwd );
    private native int createBitmap( int compress, byte[] bitmapBits, int x, int y, int width, int height, int length, Bitmap bitmap);
    private native int getAudioBuf(byte[] buffer);
	private native int getCmdData( NettouchCommand recvCmd );
	private native int getImgBuf( byte[] buffer, int [] retInfo );
	private native int getVideoBuf(byte[] buffer);
    private native int init();
    private native int joinMeeting( long mid );
    private native int pollDesktop( long mid, String uname, byte uid );
    private native int sendAudioData( byte[] buffer, int len );
	private native int sendChat( String chatMsg, long mid );
	private native int sendKeepAlive();
	private native int sendPrivateChat( String msg, long mid, String recvUname, byte recvUid );
	private native int setCallback( NettouchListener listener );
	private native int startAudio( long mid, String uname, byte uid );
	private native int startAudioSend( long mid, String uname, byte uid );
	private native void startEventLoop();
    private native int startWebcam( long mid, String uname, byte uid );
	private native int stopAudio( long mid, String uname, byte uid );
	private native int stopAudioSend( long mid, String uname, byte uid );
    private native int stopWebcam( long mid, String uname, byte uid );
	private native int unInit();
}
