/*
 * Loads the native p2pv2 library and builds one executor in a static block. Each instance gets its
 * own native context from init, and every native call runs on that single executor thread. Callers
 * mostly block on the result. The callback methods update the open flag and pass events on to the
 * listener. Calls follow this order: construct, setListener, create_p2p_sock, wait for
 * bindingResultCB with status 0, then start_p2p_hole_punching or send_p2p_data, then
 * close_p2p_sock and finally destroyP2P.
 */
package com.ralvovo.natives.p2pv2;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StunHolePunchingWrapper {
	/*
	 * Load library 
	 * Create Executor
	 */
	private static boolean s_libLoaded = false;
	/**
	 * Shared by every instance and the only thread that touches native code. It stays null if
	 * loadLibrary throws, because it is created only after the library loads.
	 */
	private static ExecutorService mExecutor = null;
	static {
		try {
			System.loadLibrary("p2pv2");
			mExecutor = Executors.newSingleThreadExecutor();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private static final String TAG = StunHolePunchingWrapper.class
			.getSimpleName();
  
	/**
	 * Native handle from init. A value of 0 means there is no context, and every public operation
	 * then returns -1 or does nothing.
	 */
	private long m_context;
	private StunHolePunchingListener mLi;
	/**
	 * Written on the executor thread and in callbacks, and read by callers on other threads. It is
	 * true from a binding result of status 0 until close or timeout.
	 */
	private volatile boolean mOpened = false;
	private byte mDebugC = 0;

	public StunHolePunchingWrapper(final byte debugC) {
		// No executor means the library never loaded, so m_context stays 0.
		if (mExecutor == null) {
			return;
		}
		mDebugC = debugC;	
		
		try {
			// get() blocks the constructor until init has run on the executor thread, so the
			// context is ready on return.
			mExecutor.submit(new Runnable() {
				@Override
				public void run() {
					try {
						m_context = init(mDebugC);
						// A zero context leaves the static s_libLoaded unchanged, so an earlier
						// instance's success still counts for every instance.
						if (m_context == 0) {
							return;
						}
						s_libLoaded = true;
					} catch (Throwable e) {
						s_libLoaded = false;
					}
				}
			}).get();
		} catch (InterruptedException | ExecutionException e) {
			Log.w(TAG, e);
		}
	}
	
	public void bindingResultCB(String bindingId, final String myAddress, final String localAddress, final int status) {
		// Only status 0 marks the socket open. Other statuses leave mOpened as it was.
		if(status == 0) mOpened = true;
		if (mLi != null)
			mLi.bindingResultCB(myAddress, localAddress, status);
	}

	public int close_p2p_sock(final String bindingId) {
		// Needs an open socket, so a second close returns -1 without reaching native code.
		if (!s_libLoaded || m_context == 0 || bindingId == null || bindingId.length() == 0 || mOpened == false) {
			return -1;
		}
		if (mExecutor != null) {
			try {
				Integer rc = mExecutor.submit(new Callable<Integer>() {
					@Override
					public Integer call() {
						int ret = -1;
						try {
							// Cleared before the native close, so the flag reads closed even if
							// closeSock fails or throws.
							mOpened = false;
							ret = closeSock(m_context, bindingId);
						} catch (Throwable e) {
						}
						return ret;
					}
				}).get();
				return rc;
			} catch (InterruptedException | ExecutionException e) {
				Log.w(TAG, e);
			}
		}
		return -1;
	}

	public int create_p2p_sock(final String bindingId) {
		// Refuses while a socket is open. This call does not set mOpened; bindingResultCB does
		// later.
		if (!s_libLoaded || m_context == 0 || bindingId == null || bindingId.length() == 0 || mOpened == true) {
			return -1;
		}
		if (mExecutor != null) {
			try {
				Integer rc = mExecutor.submit(new Callable<Integer>() {
					@Override
					public Integer call() {
						int ret = -1;
						try {
							ret = createSock(m_context, bindingId);
						} catch (Throwable e) {
						}
						return ret;
					}
				}).get();
				return rc;
			} catch (InterruptedException | ExecutionException e) {
				Log.w(TAG, e);
			}
		}
		return -1;
	}
	
	public void destroyP2P() {
		if(!s_libLoaded || m_context == 0)
			return;
			
		if (mExecutor != null) {
			try {
				// Waits for unInit. m_context and s_libLoaded keep their values afterwards.
				mExecutor.submit(new Runnable() {
					@Override
					public void run() {
						try {
							unInit(m_context);
						} catch (Throwable e) {
						}
					}
				}).get();
			} catch (InterruptedException | ExecutionException e) {
				Log.w(TAG, e);
			}
		}
	}

	public void punchingResultCB(String bindingId, final int status) {
		if (mLi != null) {
			mLi.punchingResultCB(status);
		}
	}

	public void receiveDataCB(String bindingId, final byte[] data, final int size) {
		if (mLi != null) {
			mLi.receiveDataCB(data, size);
		}
	}

	public int send_p2p_data(final String bindingId, final byte[] data,
			final int dataLen) {
		if (!s_libLoaded || m_context == 0 || bindingId == null || bindingId.length() == 0 || mOpened == false) {
			return -1;
		}
		if (mExecutor != null) {
			try {
				Integer rc = mExecutor.submit(new Callable<Integer>() {
					@Override
					public Integer call() {
						int ret = -1;
						try {
							ret = sendData(m_context, bindingId, data, dataLen);
						} catch (Throwable e) {
						}
						return ret;
					}
				}).get();

				return rc;
			} catch (InterruptedException | ExecutionException e) {
				Log.w(TAG, e);
			}
		}
		return -1;
	}
	
	private native int closeSock(long context, String bindingId);

	private native int createSock(long context, String bindingId);

	private native long init(byte debugC);

	private native int sendData(long context, String bindingId, byte[] data,
			int dataLen);

	private native int startHolePunching(long context, String bindingId,
			String publicIp, int publicPort, String privateIp, int privatePort);

	private native void unInit(long context);

	public void setListener(StunHolePunchingListener li) {
		mLi = li;
	}

	public void socketTimeoutCB(String bindingId) {
		// Marks the socket closed before notifying, so create_p2p_sock passes its open check
		// again.
		mOpened = false;
		if (mLi != null) {
			mLi.socketTimeoutCB();
		}
	}

	public int start_p2p_hole_punching(final String bindingId,
			final String public_ip, final int public_port,
			final String private_ip, final int private_port) {
		if (!s_libLoaded || m_context == 0 || bindingId == null || bindingId.length() == 0 || mOpened == false) {
			return -1;
		}
		if (mExecutor != null) {
			// Not waited on: the native return value is dropped, and 0 only means the task was
			// queued.
			mExecutor.submit(new Callable<Integer>() {
				@Override
				public Integer call() {
					int ret = -1;
					try {
						ret = startHolePunching(m_context, bindingId, public_ip,
								public_port, private_ip, private_port);
					} catch (Throwable e) {
					}
					return ret;
				}
			});
			return 0;
		}
		return -1;
	}
}
