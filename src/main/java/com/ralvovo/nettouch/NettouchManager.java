/*
 * Wraps the native meeting client in one lazily created shared instance and mirrors its event
 * stream into Java-side state. connect() runs native initialize and connect on a background
 * thread, then starts one thread that registers this object as the native listener and runs the
 * event loop, and another that calls join() after a 2000 ms sleep; a successful join starts the
 * keep-alive loop. The notify* methods pull commands, shared-screen images, video and audio into
 * reused buffers, update the user list, presenter and per-peer chat history, and forward results
 * to the notifier or audio notifier. quitMeeting() stops the keep-alive loop, then tears down the
 * native session and clears the shared state on a separate thread.
 */
package com.ralvovo.nettouch;

import android.graphics.Bitmap;
import android.text.Html;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton. Provides interface to the NetTouch native JNI library.
 */
public class NettouchManager implements NettouchListener
{
	private static final String TAG = "JavaNetTouch";

	private NettouchNative nn;

    private static NettouchManager s_instance;

    /**
     * Controls the keep-alive loop: join() sets it true when the native join succeeds, and
     * quitMeeting() sets it false so the loop exits after its current wait.
     */
    private AtomicBoolean running = new AtomicBoolean( false );

    /**
     * Monitor the keep-alive thread waits on; quitMeeting() calls notifyAll on it so the 30-second
     * wait ends early.
     */
    private Object keepAliveObj = new Object();
    
    /**
     * Reused for every shared-screen update: notifyImgData fills its compressed data and geometry,
     * then uncompresses in place before forwarding.
     */
    private  NettouchImage netImg = new NettouchImage();
    
    /**
     * Filled by the native image call; notifyImgData reads the slots in order as x, y, width,
     * height and encoding type.
     */
    private  int[] retInfo = new int[5];

    /**
     * Replaced wholesale by buildUserList and edited by add, remove and status events; getUserList
     * hands out shallow copies.
     */
    private ArrayList< NettouchUser > userList = new ArrayList< NettouchUser >();
    /**
     * One chat history per peer, keyed by each message's getPeerUnique(); both incoming and own
     * messages are appended here.
     */
    private Map< String, ArrayList< NettouchChatMessage > > chatListByName = new HashMap< String, ArrayList< NettouchChatMessage > >();

    /**
     * Receives commands, images and video; may be null, and every call site checks before using
     * it.
     */
    private NettouchNotifier notifier;
    
    /**
     * Receives only audio packets, from notifyAudioData.
     */
    private NettouchNotifier audioNotifier;
    
    /**
     * 320*240*4 = 307,200 bytes, reused for each video frame; only the length returned by the
     * native call is passed on.
     */
    private  byte[] videoBuf = new byte[320*240*4];
    
    /**
     * 2*1024 = 2048 bytes, reused for each audio packet.
     */
    private  byte[] audioBuf = new byte[2*1024];
    
    private boolean isAudioOn = false;
    
    private boolean isAudioSendOn = false;
    
    /**
     * Meeting id as text, parsed with Long.parseLong at each native call; set only after the
     * native connect succeeds and set to null by quitMeeting, so null means no meeting.
     */
    private String currentMid;
    
    /**
     * Points at an entry of userList; most presenter-directed calls return -100 (or -1) while it
     * is null.
     */
    private NettouchUser presenter = null;
    
    /**
     * Taken from the return field of the user-list command and compared together with my_uname to
     * mark the local user's own entry.
     */
    private int my_uid;
    
    private String my_uname;
    
    private boolean isConnecting = false;
    private boolean isConnected = false;
    
    /**
     * Private so that instances come only from getInstance().
     */
    private NettouchManager()
    {
        nn = new NettouchNative();
    }
    
    /**
     * Drops references to the native wrapper and buffers; any Throwable from the superclass
     * finalizer is swallowed.
     */
    @Override
    protected void finalize()
    {
    	try {
	        nn = null;
	        netImg = null;
	        notifier = null;
	        videoBuf = null;
	        audioBuf = null;
	        retInfo = null;
	        super.finalize();
    	} catch (Throwable t)
    	{
    		
    	}
    }
    
    private void buildChatCmd(NettouchCommand newCmd)
    {
    	// Converts the HTML message to plain text and drops newlines, and writes it back onto the
    	// command so the notifier also sees plain text; for example "a<br>b" becomes "a\nb" and
    	// then "ab".
    	String chatMsg = Html.fromHtml(newCmd.getChatMsg()).toString().replace("\n", ""); 
    	newCmd.setChatMsg( chatMsg );
    	String chatFrom = newCmd.getChatFrom();
    	int chatUid = newCmd.getChatUid();
    	boolean bPrivate = newCmd.getChatIsPrivate() == 1;
    	// A sender counts as presenter only when both name and uid match the current presenter.
    	boolean isPresenter = presenter != null && presenter.equals( chatFrom, chatUid );
    	newCmd.setChatIsPresenter( isPresenter );
    	
    	NettouchChatMessage chat = new NettouchChatMessage( chatMsg, chatFrom, chatUid, bPrivate, false, isPresenter );
    	
    	String key = chat.getPeerUnique();
    	
    	// Appends to the peer's existing history or starts a new list under that key; addMyChat
    	// follows the same pattern.
    	if ( this.chatListByName.containsKey( key ) )
    	{
    		ArrayList<NettouchChatMessage> chatList = chatListByName.get( key );
    		chatList.add( chat );
    	}
    	else
    	{
    		ArrayList<NettouchChatMessage> chatList = new ArrayList<NettouchChatMessage>();
    		chatList.add( chat );
    		chatListByName.put( key,  chatList );
    	}
    }
    
    /**
     * Applies a status change only to a user already in userList; users not found, and type values
     * other than 1, 2, 4 or 8, leave the list and presenter unchanged.
     */
    private void buildStatusChanged(NettouchCommand newCmd)
    {
    	NettouchUser u = newCmd.getUser();
    	if ( u == null )
    		return;
    	
    	if ( userList == null )
    		return;
    	
    	for( Iterator<NettouchUser> it = userList.iterator(); it.hasNext(); )
    	{
    		NettouchUser nu = it.next();
    		if ( nu.equals( u) )
    		{
    			int roletype;
    			boolean isPresenter;
    			// Types 1 and 4 make the user presenter while 2 and 8 do not; 1 and 2 share one
    			// role value, 4 and 8 the other.
    			switch ( u.getType() )
    			{
    			case 1: // is a presenter
    				roletype = 16384;
    				isPresenter = true;
    				break;
    			case 2:
    				roletype = 16384;
    				isPresenter = false;
    				break;
    			case 8:
    				roletype = 8192;
    				isPresenter = false;
    				break;
    			case 4: // is a presenter
    				roletype = 8192;
    				isPresenter = true;
    				break;
    			default:
    				return;
    			}
    			nu.changeType( roletype, isPresenter );
    			
    			// The presenter is replaced here, and cleared when the current presenter is demoted.
    			if ( nu.isPresenter() )
    			{
    				presenter = nu;
    			}
    			else if ( presenter == nu )
    			{
    				presenter = null;
    			}
	       		return;
    		}
    	}
    	
    }

    
    /**
     * Adds a copy of the command's user, or removes the first matching entry; added users are
     * appended without checking for duplicates.
     */
    private void buildUserAddRemove( NettouchCommand newCmd, boolean add )
    {
    	NettouchUser u = newCmd.getUser();
    	if ( u == null )
    		return;
    	
     	if ( userList == null )
    		userList = new ArrayList< NettouchUser >();

    	if ( add )
    	{
    		NettouchUser newUser = new NettouchUser( u.getUname(), u.getUid(), u.getType() );
	    	userList.add( newUser );
	    	// The whole list is rescanned after an add, so the last entry flagged as presenter in
	    	// list order becomes the presenter, and the local user's entry is marked again.
	    	for( Iterator< NettouchUser > it = userList.iterator(); it.hasNext(); )
	    	{
	    		NettouchUser nu = it.next();
	    		if ( nu.isPresenter() )
	    		{
	    			presenter = nu;
	    		}
	    		if ( nu.equals( my_uname, my_uid ))
	    		{
	    			nu.setIsMe();
	    		}
	    	}
    	}
    	else // remove user
    	{
       		for( Iterator< NettouchUser > it = userList.iterator(); it.hasNext(); )
        	{
        		NettouchUser nu = it.next();
        		if ( nu.equals( u) )
        		{
        			if ( nu.isPresenter() )
        				presenter = null;
        			// Returning right after removal ends the iteration, so the iterator is never
        			// advanced over the modified list, which would throw
        			// ConcurrentModificationException.
        			userList.remove( nu );
        			return;
        		}
        	}

    	}

    }
    
    /**
     * Replaces the user list with the one carried by the command, using an empty list when it
     * carries none, then picks the presenter and marks the local user's entry.
     */
    private void buildUserList( NettouchCommand newCmd )
    {
    	userList.clear();
    	userList = newCmd.getUserList();
    	
    	if ( userList == null )
    		userList = new ArrayList< NettouchUser >();
    	
    	for( Iterator<NettouchUser> it = userList.iterator(); it.hasNext(); )
    	{
    		NettouchUser nu = it.next();
    		Log.i(TAG, "userList="+nu.toSting());
    		if ( nu.isPresenter() )
    			presenter = nu;
    		if ( nu.equals( my_uname, my_uid ))
    			nu.setIsMe();
    	}
    }
    
    /**
     * Drops the shared reference; the next getInstance() builds a new manager with its own native
     * wrapper.
     */
    public static void cleanInstance() {
    	
    	s_instance = null;
    }
    
    
	public static NettouchManager getInstance()
    {
    	if ( s_instance == null )
    		s_instance = new NettouchManager();
    	
    	return s_instance;
    }
	
	public static boolean hasInstance()
	{
		return (s_instance != null );
	}
	
    /**
     * Resets both audio flags, then asks the native side to join currentMid; a result of 0 or more
     * starts the keep-alive thread.
     */
    private void join()
    {

		try {
			isAudioOn = false;
			isAudioSendOn = false;
	    	// A null or non-numeric meeting id throws into the catch below, which sends a disconnect
	    	// event; no keep-alive thread starts.
	    	int ret = nn.join( Long.parseLong(currentMid) );
	    	if ( ret >= 0 )
	    	{
				// create and start the keep alive thread
				running.set( true );
				new Thread( new KeepAliveRunnable() ).start();
	    	}
	    	else
	    	{
	    		Log.i( TAG, "NtMgr::join FAILED");
	    		nn.uninitialize();
	    		if ( notifier != null )
	    		{
	    			// generate a disconnected event
	    			NettouchCommand sendCmd = new NettouchCommand();
	    	    	// Command type 2 is the same disconnected event the native side sends, so
	    	    	// listeners handle a failed join like a dropped connection.
	    	    	sendCmd.setCmdType( 2 );
	    	    	notifier.updateCmd( sendCmd );
	    		}
	    			
	    	}
		} catch (Exception e ) {
			this.isConnecting = this.isConnected = false;
			if ( notifier != null )
			{
				// generate a disconnected event
				NettouchCommand sendCmd = new NettouchCommand();
				sendCmd.setCmdType( 2 );
				notifier.updateCmd( sendCmd );
			}
		}
    }
    
    /**
     * Files a local outgoing message: a private one under the peer's key, flagged as sent by the
     * local user; a public one through the two-argument constructor, flagged the same way.
     */
    public void addMyChat( String msg, boolean bPrivate, String peerUname, int peerUid)
    {
		NettouchChatMessage chat;
		
		if ( bPrivate )
			chat = new NettouchChatMessage(msg, peerUname, peerUid, bPrivate, true, false);
		else
			chat = new NettouchChatMessage( msg, true);
		
    	String key = chat.getPeerUnique();
    	
    	if ( this.chatListByName.containsKey( key ) )
    	{
    		ArrayList<NettouchChatMessage> chatList = chatListByName.get( key );
    		chatList.add( chat );
    	}
    	else
    	{
    		ArrayList<NettouchChatMessage> chatList = new ArrayList<NettouchChatMessage>();
    		chatList.add( chat );
    		chatListByName.put( key,  chatList );
    	}
    }
    
    /**
     * Returns true at once; the real outcome arrives later through the notifier, either a type 2
     * event from the failure paths here or the events the native side produces.
     */
    public boolean connect( final String host, final int port, final String uname, final String pwd, final String mid )
    {
    	NettouchManager listener = this;
    	this.isConnecting = true;
    	this.isConnected = false;
    	
    	(  new Thread( new Runnable() {
			
			@Override
			public void run() {
				Log.i( TAG, "NtMgr::connect() "+ host+","+port+","+uname+",***,"+mid );
				
				// The native wrapper returns 1 when init has already succeeded once, so a second
				// connect passes this check.
				int ret = nn.initialize();
		    	if ( ret != 1 )
		    	{
		    		NettouchManager.this.isConnecting = NettouchManager.this.isConnected = false;
		    		if ( notifier != null )
		    		{
			    		// generate a disconnected event
		    			NettouchCommand sendCmd = new NettouchCommand();
		    	    	sendCmd.setCmdType( 2 );
		    	    	notifier.updateCmd( sendCmd );
		    		}
		    		return;
		    	}
		    	
		    	ret = nn.connect( host, port, uname, pwd ); 
		    	if ( ret != 1)
		    	{
		    		NettouchManager.this.isConnecting = NettouchManager.this.isConnected = false;
		    		if ( notifier != null )
		    		{
			    		// generate a disconnected event
		    			NettouchCommand sendCmd = new NettouchCommand();
		    	    	sendCmd.setCmdType( 2 );
		    	    	notifier.updateCmd( sendCmd );
		    		}
		    		
		    		return;
		    	}
		    	
				currentMid = mid;
				my_uname = uname;
				
		    	// create and start the event thread
		    	new Thread ( new Runnable() {
		    		public void run() {
		    			// The listener is registered before the event loop starts, so events are
		    			// delivered to this object.
		    			nn.setListener( listener );
		    	    	nn.startEvent();
		    		}
		    	}).start();
		    	
		    	//  create thread which sends the join after a couple of seconds
		    	new Thread( new Runnable() {
					@Override
					public void run() {
						try {
							// Join is delayed 2000 ms on its own thread, after the event thread
							// has been started.
							Thread.currentThread().sleep(2000);
							join();
						}
						catch( Exception e ) {
							
						}
					}
		    		
		    	} ).start();

			}
		} ) ).start();
    	
    	
    	return true;
    	
    }
    
 
    public int generateBitmap( int encType, byte[] unCompData, int x, int y, int width, int height, int unCompLen, Bitmap bitmap )
    {
    	return nn.generateBitmap( encType, unCompData, x, y, width, height, unCompLen, bitmap );
    }
    
 
    /**
     * Returns a shallow copy, so callers can iterate while new messages are appended; an unknown
     * key gets an empty list registered and an empty copy returned.
     */
    public ArrayList<NettouchChatMessage> getChatList(String key)
    {
    	if (  chatListByName.containsKey( key ) )
    	{
    		ArrayList<NettouchChatMessage> chatList = chatListByName.get( key );
    		return (ArrayList<NettouchChatMessage>)chatList.clone();
    	}
    	else
    	{
    		ArrayList<NettouchChatMessage> chatList = new ArrayList<NettouchChatMessage>();
    		chatListByName.put( key, chatList );
    		return (ArrayList<NettouchChatMessage>)chatList.clone();
    	}
    }
    

 
    /**
     * Shallow copy: the list is separate, but the NettouchUser objects are shared with the
     * manager.
     */
    public ArrayList<NettouchUser> getUserList()
    {
    	return (ArrayList<NettouchUser>)userList.clone();
    }
    
    public boolean isAudioOn()
    {
    	return this.isAudioOn;
    }

    public boolean isConnecting()
    {
    	return this.isConnecting;
    }

    public boolean isMeetingOn()
    {
    	if ( currentMid != null && isConnected )
    		return true;
    	else
    		return false;
    }
    
    public boolean isSendingAudio()
    {
    	return isAudioSendOn;
    }
    
    /**
     * Returns -100 without a meeting or presenter; otherwise isAudioOn becomes true only for a
     * start request whose result is 0 or more, so any stop or failed start sets it false.
     */
    public int listenPresenterAudio( boolean listen )
    {
    	if ( currentMid != null && presenter != null )
    	{
    		int ret = nn.listenAudio( listen, Long.parseLong(currentMid), presenter.getUname(), presenter.getUid() );
    		if ( ret >= 0 && listen == true )
    			isAudioOn = true;
    		else
    			isAudioOn = false;
    		return ret;
    	}
    	else
    		return -100;
    }
    
    /**
     * Pulls one packet into audioBuf and forwards it with the timestamp only when its length is
     * positive and an audio notifier is set.
     */
    public void notifyAudioData( int time_stamp )
    {
    	if ( audioNotifier == null )
    		Log.d(TAG, "NtMgr::notifyAudioData() -- no notifier");
    	
    	int pktLength = nn.getAudioBuffer( audioBuf );
    	
    	if ( pktLength > 0 && audioNotifier != null )
    		audioNotifier.updateAudio( audioBuf, pktLength, time_stamp );
    }
    
    public void notifyCmdData() {
    	NettouchCommand recvCmd = new NettouchCommand();

    	int ret = nn.getNettouchCommand( recvCmd );
    	
    	// Only a result of exactly 1 means a command was read; anything else is ignored.
    	if ( ret == 1 )
    	{
    		Log.i( TAG, "NtMgr::notifyCmdData="+recvCmd.toString());
    		// Local state is updated before the notifier is called, so listeners reading
    		// getUserList or getChatList see the change that triggered the event.
    		switch ( recvCmd.getCmdType() )
    		{
    		case 1: // connected
    			this.isConnecting = false;
    			this.isConnected = true;
    	    	if ( notifier != null )
    	    		notifier.updateCmd( recvCmd );
    			break;
    		case 2: // disconnected
    			this.isConnected = false;
    			this.isConnecting = false;
    	    	if ( notifier != null )
    	    	{
    				notifier.updateCmd( recvCmd );
    	    	}
    			break;
    		case 3: // chat
    			buildChatCmd( recvCmd );
    			if ( notifier != null )
    				notifier.updateCmd( recvCmd );
    			break;
    		case 4:
    			// Type 4 clears both connection flags, the same as a disconnect.
    			this.isConnected = false;
    			this.isConnecting = false;
    	    	if ( notifier != null )
    				notifier.updateCmd( recvCmd );
    			break;
    		case 5: // user list
    			// The command's return field carries the local uid and is stored before the list
    			// is built, so buildUserList can mark the local user's entry.
    			my_uid = recvCmd.getRet();
    			Log.i( TAG, "USER_LIST my_uid="+my_uid);

    			buildUserList( recvCmd );
    	    	if ( notifier != null )
    				notifier.updateCmd( recvCmd );
    			break;
    		case 6:
    	    	if ( notifier != null )
    				notifier.updateCmd( recvCmd );
    			break;
    		case 7:
    	    	if ( notifier != null )
    				notifier.updateCmd( recvCmd );
    			break;
    		case 8:
    	    	if ( notifier != null )
    				notifier.updateCmd( recvCmd );
    	    	break;
    		case 9: // user added
    			buildUserAddRemove( recvCmd, true );
    	    	if ( notifier != null )
    				notifier.updateCmd( recvCmd );
    			break;
    		case 10: // user removed
    			buildUserAddRemove( recvCmd, false );
    	    	if ( notifier != null )
    				notifier.updateCmd( recvCmd );
    			break;
    		case 11: // status changed
    			buildStatusChanged( recvCmd );
    	    	if ( notifier != null )
    				notifier.updateCmd( recvCmd );
    			break;
    		case 12:
    	    	if ( notifier != null )
    				notifier.updateCmd( recvCmd );
    			break;
    		default:
    			break;

    		}
    	}
    }
    
    public void notifyImgData()
    {
        // A positive result is the compressed length; retInfo then holds the geometry and encoding
        // type for this update.
        int ret = nn.getSharingImg( netImg.compData, retInfo );
    	
        if (ret > 0) {
        	
        	netImg.x = retInfo[0];
        	netImg.y = retInfo[1];
        	netImg.w = retInfo[2];
        	netImg.h = retInfo[3];
        	netImg.encType = retInfo[4];
        	netImg.compLen = ret;

        	netImg.uncompress();
        	if ( notifier != null )
        		notifier.updateImage( netImg.encType, netImg.uncompData, netImg.uncompLen, netImg.x, netImg.y, netImg.w, netImg.h );
        }
    	

    }
    
    public void notifyVideoData()
    {
    	// The frame is forwarded only when the native call reports a positive length.
    	int length = nn.getVideoBuffer( videoBuf );
    	
    	if ( length > 0 && notifier != null )
    		notifier.updateVideo( videoBuf, length );
    }
    
	/**
	 * Sends a keep-alive at once and then about every 30 seconds while running is true; an
	 * interrupt is ignored and the loop simply checks running again.
	 */
	class KeepAliveRunnable implements Runnable {

		@Override
		public void run() {
			while( running.get() )
			{
		    	nn.keepAlive();
		    	try {
		            synchronized (keepAliveObj) {
		                //wait for 30 seconds
		                keepAliveObj.wait( 30 * 1000 );
		            }
				} catch (InterruptedException e) {
				}
			}
			
		}
		
	}

    /**
     * Clears the connection flags and stops the keep-alive loop on the caller's thread; native
     * teardown and state clearing run asynchronously.
     */
    public void quitMeeting(){
    	Log.i( TAG, "NtMgr::quitMeeting()-1");
    	this.isConnected = false;
    	this.isConnecting = false;
    	running.set( false );
    	
    	(  new Thread( new Runnable() {
			
			@Override
			public void run() {
				synchronized ( keepAliveObj ) {
					// jolt the keep alive thread so it finishes quickly
	            	keepAliveObj.notifyAll();
	        	}
				
				// turn off audio if necessary
		    	try {
		    		Log.i( TAG, "NtMgr::quitMeeting()-1a");
		    		// Audio is stopped before currentMid and presenter are cleared, because both
		    		// calls need them.
		    		if ( isAudioSendOn )
		    			sendAudioOutcmd( false );
		    		if ( isAudioOn )
		    			listenPresenterAudio(false);
					Log.i( TAG, "NtMgr::quitMeeting()-2");
					try {
						// Kept in its own try so uninitialize still runs when currentMid is null
						// (parseLong throws) or the meeting has already closed; the 1000 ms sleep
						// separates stopMeeting from uninitialize.
						nn.stopMeeting( Long.parseLong( currentMid ));  // may throw an exception if meeting not running
						Log.i( TAG, "NtMgr::quitMeeting()-3");
						Thread.currentThread().sleep( 1000 );
					} catch( Throwable t ) {
						t.printStackTrace();
					}
					nn.uninitialize();

					Log.i( TAG, "NtMgr::quitMeeting()-4");
				}
		    	catch( Throwable t )
		    	{
		    		t.printStackTrace();
		    	}
		    	
		    	// clear shared resources
				currentMid = null;
		    	userList.clear();
		    	chatListByName.clear();
		    	isAudioOn = false;
		    	isAudioSendOn = false;
		    	presenter = null;
		    	my_uname = null;
		    	my_uid = 0;

			}
		} ) ).start();
    	
    }

    /**
     * Returns -1 instead of -100 when there is no meeting or presenter.
     */
    public int requestFullImageUpdate()
    {
    	if ( currentMid != null && presenter != null )
    	{
    		return nn.requestFullImageUpdate( Long.parseLong(currentMid), presenter.getUname(), presenter.getUid() );
    	}
    	else
    		return -1;
    }
    
    /**
     * Returns -100 without a meeting or presenter, 0 while sending has not been started, and
     * otherwise the native result.
     */
    public int sendAudioData(byte[] buffer, int len)
    {
    	if ( currentMid != null && presenter != null )
    	{
    		if ( isAudioSendOn )
    			return nn.sendAudioBuf( buffer, len);
    		else
    			return 0;
    	}
    	
    	return -100;
    }
    
    /**
     * Sends the local user's own name and uid, not the presenter's; isAudioSendOn follows the same
     * rule as isAudioOn in listenPresenterAudio.
     */
    public int sendAudioOutcmd( boolean start )
    {
    	if ( currentMid != null && presenter != null )
    	{
    		Log.i( TAG, "mid="+currentMid);
    		Log.i( TAG, "uname="+my_uname);
    		Log.i( TAG, "uid="+my_uid);
    		int ret = nn.sendAudioCmd( start, Long.parseLong(currentMid), my_uname, my_uid );
    		if ( ret >= 0 && start )
    			isAudioSendOn = true;
    		else
    			isAudioSendOn = false;
    		return ret;
    	}
    	
    	return -100;
    }
    
    
    /**
     * Does nothing without a meeting; a null uname sends a public chat through the native wrapper.
     */
    public void sendChatTo( String chatMsg, String uname, byte uid )
    {
    	if ( currentMid != null )
    		nn.sendChatTo( chatMsg, Long.parseLong(currentMid), uname, uid );
    }
     
    public void setAudioNotifier( NettouchNotifier pNotify)
    {
    	this.audioNotifier = pNotify;
    }
    
    public void setNotifier( NettouchNotifier pNotify)
    {
    	this.notifier = pNotify;
    }
    
    /**
     * Returns -100 without a meeting or presenter, and -101 when the presenter has no video.
     */
    public int viewPresenterWebcam( boolean start )
    {
    	if ( currentMid != null && presenter != null )
    	{
    		if ( !presenter.isVideo() )
    			return -101;
    		
    		return nn.viewWebcam( start, Long.parseLong( currentMid ), presenter.getUname(), presenter.getUid() );
    	}
    	
    	return -100;
    }
}
