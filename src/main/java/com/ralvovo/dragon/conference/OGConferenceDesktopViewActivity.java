/*
 * Shows a shared conference desktop as a bitmap built from image updates pushed by the
 * NettouchManager, and offers controls for chat, ipcam and webcam views, presenter audio and the
 * microphone. onResume makes this activity the manager's notifier and, if a meeting is on, asks
 * for a full image and starts presenter audio. updateImage paints each update onto the bitmap and
 * posts a refresh to the ImageView. onPause detaches the notifier and recycles the bitmap under
 * the same lock that updateImage holds. Commands from updateCmd and a background signal from the
 * application's detector can end the meeting.
 */
package com.ralvovo.dragon.conference;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.media.OGVideoActivity;
import com.ralvovo.dragon.ui.QuickActionItem;
import com.ralvovo.dragon.ui.QuickActionPopup;
import com.ralvovo.model.Device;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.nettouch.NettouchCommand;
import com.ralvovo.nettouch.NettouchManager;
import com.ralvovo.nettouch.NettouchNotifier;
import com.ralvovo.nettouch.NettouchUser;
import com.ralvovo.wwalarmdragon.R;

import app.control.DeviceManager;

import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class OGConferenceDesktopViewActivity extends BaseActivity implements NettouchNotifier, Observer {
	private QuickActionPopup ipcamMenu;
    private QuickActionPopup chatMenu;
    private Button ipcamButton;
    private Button chatButton;
	private ToggleButton audioButton;
	private ToggleButton audioMicButton;
	private Button publicAccessButton;
    private ImageView imageView;
    /**
     * The composed desktop frame and the canvas that draws on it, both created in updateImage and
     * dropped in onPause while holding this object's lock.
     */
    private Bitmap bitmap;
    private Canvas canvas;
    private String subject = "";
	private NettouchManager manager;
	private ProgressDialog progressDialog;
    
    /**
     * Limits the out-of-memory toast to one per resume; onResume clears it.
     */
    private boolean memoryErrorShown = false;

	/**
	 * Posted to the ImageView so the bitmap is set on the UI thread; the null check covers a
	 * bitmap that onPause cleared before the post ran.
	 */
	private Runnable refreshImageTask = new Runnable() {
        public void run() {
            if (bitmap != null) {
            	imageView.setImageBitmap(bitmap);
            }
        }
    };
    
    /**
     * Shows a "please wait" dialog while the manager is still connecting. It is dismissed by
     * dismissWaitDialog when command 1 arrives or on pause.
     */
    private void showWaitDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.meeting));
		progressDialog.setMessage(getString(R.string.please_wait));
		progressDialog.show();
    }
    
    /**
     * Dismiss failures are ignored and the field is cleared either way, so a second call is a
     * no-op. onPause and command 1 can both call it.
     */
    private void dismissWaitDialog() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {}
			progressDialog = null;
		}
    }

    
    /**
     * Audio listening and sending are stopped before quitMeeting, then the shared audio handler is
     * released before the activity finishes. toggleListenAudio and setSendingAudio use manager
     * without a null check, so manager must already be set by onResume.
     */
    private void leaveMeeting() {
    	toggleListenAudio(false);
    	setSendingAudio(false);
		if (manager != null) {
			manager.quitMeeting();
		}
		ConfAudioHandler.release();
		
    	finish();
    }

    /**
     * The popup is rebuilt on every tap, so its list reflects which ipcam lines are active right
     * now. Each item's summary is the key the click handler reads back.
     */
    private void showIpcamMenu() {
    	if (ipcamMenu != null) {
    		ipcamMenu.dismiss();
    		ipcamMenu = null;
    	}
        if (ipcamMenu == null) {
        	ipcamMenu = new QuickActionPopup(this, 1);
        	ipcamMenu.setItemClickListener(new QuickActionPopup.ItemClickListener() {
    			public void onItemClick(QuickActionPopup source, int pos, int option_id) {
    				String summary = ipcamMenu.getItem(pos).getSummary();
    				// The "webcam" summary opens the presenter webcam view; any other summary is
    				// an ipcam uid. It is looked up again at click time, and nothing happens if it
    				// is no longer found.
    				if (summary.equals("webcam")) {
            			openWebcamView();    					
    				} else {
	    				IpcamInfo ipcam = DeviceManager.getInstance().findIpcamByUid(summary);
	    				if (ipcam != null) {
		                   	Intent intent = new Intent(OGConferenceDesktopViewActivity.this, OGVideoActivity.class);
		                   	intent.putExtra("agentUid", ipcam.getIpcamId());
		                   	intent.putExtra("dispname", ipcam.getDisplayName());
		                   	intent.putExtra("function", ipcam.getFunction());
		                   	startActivity(intent);   
	    				}
    				}
    			}
      		});	
        }
        // The host webcam entry always comes first, followed by one entry per active ipcam of each
        // filtered device.
        QuickActionItem item = new QuickActionItem(0, getString(R.string.host_webcam), getResources().getDrawable(R.drawable.webcam));
        item.setSummary("webcam");
        ipcamMenu.addItem(item);
		List<Device> overseerOpuList = DeviceManager.getInstance().getFilteredOpus();
		Iterator<Device> opuIterator = overseerOpuList.iterator();
		while (opuIterator.hasNext()) {
			Device opu = opuIterator.next();
			List<IpcamInfo> ipcamList = opu.getEntries();
			for (IpcamInfo ipcam : ipcamList) {
				// Inactive lines are left out of the menu.
				if (ipcam.isLineActive()) {
					String uid = ipcam.getIpcamId();
					String name = ipcam.getDisplayName();
					QuickActionItem ipcamItem = new QuickActionItem(0, name, getResources().getDrawable(R.drawable.ipcam_icon));
			        ipcamItem.setSummary(uid);
			        ipcamMenu.addItem(ipcamItem);
				}
			}
		}
		ipcamMenu.showAt(findViewById(R.id.ipcamBtn));
    }
    
    private void showChatMenu() {
    	if (chatMenu != null) {
    		chatMenu.dismiss();
    		chatMenu = null;
    	}
        if (chatMenu == null) {
        	chatMenu = new QuickActionPopup(this, 1);
        	chatMenu.setItemClickListener(new QuickActionPopup.ItemClickListener() {
    			public void onItemClick(QuickActionPopup source, int pos, int option_id) {
    				String summary = chatMenu.getItem(pos).getSummary();
    				// "all" opens group chat with a null name and uid -1. Any other summary has
    				// the form "name::uid". A summary with fewer than two parts, or a uid that
    				// fails to parse, is silently ignored.
    				if (summary.equals("all")) {
    					openChat(null, -1);
    				} else {
    					try {
    						// Example: "host::17" splits into uname "host" and uid 17, which are
    						// passed to openChat.
    						String[] uidUname = summary.split("::");
    						if (uidUname.length >= 2) {
    							String uname = uidUname[0];
    							int uid = Integer.parseInt(uidUname[1]); 
	    						openChat(uname, uid);
    						}
    					} catch (Exception e) {}
	    			}
	            }
      		});	
        }
        QuickActionItem item = new QuickActionItem(0, getString(R.string.everybody), getResources().getDrawable(R.drawable.chat_icon));
        item.setSummary("all");
        chatMenu.addItem(item);
        // "Everybody" always comes first, then one entry per other user in the manager's list. The
        // local user is skipped by isMe.
        List<NettouchUser> userList = manager.getUserList();
        for (NettouchUser nettouchUser : userList) {
        	String uname = nettouchUser.getUname();
        	int uid = nettouchUser.getUid();
        	if (!nettouchUser.isMe()) {
        		QuickActionItem userItem = new QuickActionItem(0, uname, getResources().getDrawable(R.drawable.chat_icon));
        		userItem.setSummary(uname + "::" + uid);
            	chatMenu.addItem(userItem);
        	}
		}
        chatMenu.showAt(findViewById(R.id.chatBtn));
    }
    
	private void openWebcamView() {
    	Intent intent = new Intent(OGConferenceDesktopViewActivity.this, OGConferenceWebcamViewActivity.class);
    	intent.putExtra("subject", subject);
    	startActivity(intent);   
	}

    
    /**
     * Any error, including one from a null manager, is swallowed, so a failed request only leaves
     * the view waiting for regular updates.
     */
    private void requestFullImageUpdate() {
		try {
			manager.requestFullImageUpdate();
		} catch (Throwable e) {}
    }
    
    /**
     * The audio handler starts only if the manager reports a non-negative result for listening.
     * Turning off always stops the handler, whatever the manager returns.
     */
    private void toggleListenAudio(boolean onOff) {
		if (onOff) {
			int val = manager.listenPresenterAudio(true);
			Log.d("DESKTOP", " nettouchMgr return is :" + val);
			if (val >= 0) {
				ConfAudioHandler.getInstance().start(this);
			}
		} else {
			manager.listenPresenterAudio(false);
			ConfAudioHandler.getInstance().stop();
		}
    }
    
	/**
	 * The mic toggle is set first to match the request. If the send command returns a negative
	 * value, a toast is shown and the toggle is unchecked again. Stopping sends the off command
	 * only while the manager reports it is sending, and always turns conference mode off.
	 */
	private void setSendingAudio(boolean b) {
		audioMicButton.setChecked(b);
		if (b) {
			if (manager.sendAudioOutcmd(true) < 0) {
				DragonUiHelper.showShortToast(this, "could not start audio send CMD", true);
				audioMicButton.setChecked(false);
			} else {
				ConfAudioHandler.getInstance().setConferenceMode(this, true);
			}
		} else {
			if (manager != null && manager.isSendingAudio()) {
				manager.sendAudioOutcmd(false);
			}
			ConfAudioHandler.getInstance().setConferenceMode(this, false);
		}
	}
	
    /**
     * While a meeting is on, back only shows a toast. Leaving goes through
     * leaveMeeting.
     */
    @Override
    public void onBackPressed() {
    	if (manager != null && manager.isMeetingOn()) {
    		DragonUiHelper.showShortToast(this, getString(R.string.quit_meeting_first), false);
    		return;
    	}
    	// super is skipped once the activity is already finishing.
    	if (!isFinishing()) {
    		super.onBackPressed();
    	}
        return;
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conference_desktopview);
        imageView = (ImageView) findViewById(R.id.view);
        chatButton = (Button) findViewById(R.id.chatBtn);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	showChatMenu();
            }
        });
        ipcamButton = (Button) findViewById(R.id.ipcamBtn);
        ipcamButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	showIpcamMenu();
        	}
        });
		audioButton = (ToggleButton) findViewById(R.id.audioBtn);
		audioButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					if (manager != null) {
						boolean b = !manager.isAudioOn();
						toggleListenAudio(b);
					}
				}
		});
		// The listen toggle is wired but hidden; presenter audio is driven from onResume and
		// command 5 instead.
		audioButton.setVisibility(View.GONE);
		audioMicButton = (ToggleButton) findViewById(R.id.audioMicBtn);
		audioMicButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (manager != null) {
					boolean b = manager.isSendingAudio();
					setSendingAudio(!b);
				}
			}
		});
		publicAccessButton = (Button) findViewById(R.id.public_access_button);
		publicAccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	leaveMeeting();
            }
        });
		// Registers for background events handled in update(); the registration is removed in
		// onDestroy.
		OGApplication.getInstance().getBackgroundDetector().addObserver(this);
		NettouchManager.getInstance().setAudioNotifier(ConfAudioHandler.getInstance());
    }
    
    @Override 
    public void onDestroy() {
        super.onDestroy();
        OGApplication.getInstance().getBackgroundDetector().deleteObserver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissWaitDialog();
        // Detaching the notifier stops image and command callbacks while paused.
        manager.setNotifier(null);
        // Holds the same lock as the synchronized updateImage, so a bitmap is never recycled in
        // the middle of a draw.
        synchronized (this) {
            canvas = null;
            imageView.setImageBitmap(null);
            if (bitmap != null) {
            	bitmap.recycle();
            }
            bitmap = null;
        }
        if (ipcamMenu != null) {
        	ipcamMenu.dismiss();
        	ipcamMenu = null;
        }
        if (chatMenu != null) {
        	chatMenu.dismiss();
        	chatMenu = null;
        }
    }
    
    @Override
    protected void onPostResume() {
    	super.onPostResume();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // A new manager reference is taken on every resume.
        memoryErrorShown = false;
        manager = NettouchManager.getInstance();

    	// The bitmap was recycled in onPause, so a full image is requested to repaint the whole
    	// desktop.
    	if (manager.isMeetingOn()) {
        	requestFullImageUpdate();
    	}
    	manager.setNotifier(this);
        subject = "";
        // The rest of this block needs the intent to carry extras. If getExtras() returns null,
        // the exception is swallowed and the audio, wait-dialog and finish branches are all
        // skipped.
        try {
        	subject = getIntent().getExtras().getString("subject");
        	if (manager.isMeetingOn()) {
    			audioButton.setChecked(manager.isAudioOn());
        		NettouchManager.getInstance().setAudioNotifier(ConfAudioHandler.getInstance());
        		// Listening is reset, then retried up to 10 times with 100 ms sleeps, about 1 s at
        		// most. The loop stops as soon as the manager reports that audio is on.
        		int i = 0;
				toggleListenAudio(false);
        		while (!manager.isAudioOn() && i < 10) {
        			try {
        				Thread.sleep(100);
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        			}
					toggleListenAudio(true);
        			Log.d("DESKTOP", "audio status : " + manager.isAudioOn());
        			i++;
        		}
        	} else if (manager.isConnecting()) {
        		// Still connecting: command 1 will dismiss this dialog later.
        		showWaitDialog();
        	} else {
        		// With no meeting and no connection attempt, there is nothing to show.
        		finish();
        	}
        } catch (Exception exp) {}
    }

    public void updateAudio(byte[] bs, int offset, int length) {
    }

    @Override
    public void updateCmd(NettouchCommand cmd) {
    	// Types 2, 4 and 12 produce a toast text. Types 7 and 8 show their own toasts. Type 11
    	// clears the audio handler's sources. Types 1 and 5 reach the later branches only because
    	// they set no text. UI work goes through runOnUiThread whatever thread delivers the
    	// command.
    	int cmdType = cmd.getCmdType();
		Log.d(this.toString(), "updateCmd : " + cmdType);
        String msg = null;
        int v = cmdType;
        switch (v) {
			case 2:
			case 4:
				msg = getString(R.string.meeting_closed);
				break;
	        case 7:
	        	runOnUiThread(new Runnable() {
                    public void run() {
                    	DragonUiHelper.showShortToast(OGConferenceDesktopViewActivity.this, "audio connection error", false);
                    }
                });
	            break;
	        case 8:
	        	runOnUiThread(new Runnable() {
                    public void run() {
                    	DragonUiHelper.showShortToast(OGConferenceDesktopViewActivity.this, "video connection error", false);
                    }
                });
	            break;
	        case 11:
	        	Log.d("DESKTOP", "status changed");	        	
	        	ConfAudioHandler.getInstance().clearSources();
	        	break;
	        case 12:
	        	msg = getString(R.string.meeting_kickout);
	        	break;
		}
        
        // For type 12 the toast is followed by leaveMeeting, which stops audio, quits and
        // finishes. Types 2 and 4 only show the toast.
        if (msg != null) {
        	final OGConferenceDesktopViewActivity activity = OGConferenceDesktopViewActivity.this;
        	final String text = msg;
            runOnUiThread(new Runnable() {
                public void run() {
                    DragonUiHelper.showShortToast(activity, text, false);
                    if (cmdType == 12) {
                    	leaveMeeting();
                    }
                }
            });
        } else if (v == 1) {
        	// Type 1 ends the wait shown while connecting.
        	runOnUiThread(new Runnable() {
                public void run() {
                	dismissWaitDialog();
                }
            });
        } else if (v == 5) {
        	ConfAudioHandler.getInstance();
    		int i = 0;
    		// The same reset-and-retry audio loop as in onResume runs on the thread that delivered
    		// the command, sleeping up to about 1 s.
    		toggleListenAudio(false);
    		while (!manager.isAudioOn() && i < 10) {
    			try {
    				Thread.sleep(100);
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
				toggleListenAudio(true);
    			Log.d("DESKTOP", "audio status : " + manager.isAudioOn());
    			i++;
    		}
        }
    }

    @Override
    public synchronized void updateImage(int index, byte[] data, int offset, int x, int y, int width, int height) {
        // Only index 0 can create the frame bitmap, so any update that arrives before the first
        // index 0 is dropped.
        if (bitmap == null && index != 0) {
            return;
        }
        Bitmap b;
        try {
        	// Index 0 creates the frame or replaces it when its size changes. For example, an
        	// 800x600 frame followed by an index 0 at 1024x768 gets a new 1024x768 bitmap.
        	if (bitmap == null && index == 0) {
        		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        		canvas = new Canvas(bitmap);
        	} else if (bitmap != null && index == 0) {
        		if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
        			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            		canvas = new Canvas(bitmap);
        		}
        	}
        
            // A scratch bitmap sized by this call's width and height receives the decoded pixels
            // from generateBitmap.
            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            
            int n = manager.generateBitmap(index, data, offset, x, y, width, height, b);
            // A non-positive result means nothing was decoded, so the scratch bitmap is freed and
            // the frame is left unchanged.
            if (n <= 0) {
        		b.recycle();
               	return;
            }
            // The update is drawn at (x, y) on the frame, the refresh is posted, and the scratch
            // bitmap is freed.
            canvas.drawBitmap(b, x, y, null);
            imageView.post(refreshImageTask);
       		b.recycle();
        
        } catch (Throwable t) {
            // Any throwable, such as a failed allocation, is caught. The toast is queued only once
            // until memoryErrorShown is cleared on the next resume.
            if (!memoryErrorShown) {
            	memoryErrorShown= true;
            	final OGConferenceDesktopViewActivity activity = OGConferenceDesktopViewActivity.this;
                runOnUiThread(new Runnable() {
                    public void run() {
                        DragonUiHelper.showShortToast(activity, getString(R.string.desktop_view_outofmemory), false);
                    }
                });
            }
        }
    }

    @Override
    public void updateVideo(byte[] data, int length) {
    }
	
	/**
	 * A null name becomes an empty string; uid -1 is what the group chat entry passes.
	 */
	private void openChat(String uname, int uid) {
		Intent intent = new Intent(OGConferenceDesktopViewActivity.this, OGConferenceChatActivity.class);
		intent.putExtra("subject", subject);
		intent.putExtra("uname", uname == null ? "" : uname);
		intent.putExtra("uid", uid);
		startActivity(intent);
	}

	@Override
	public void update(Observable observable, Object value) {
		// Only an Integer value from the background detector acts. It stops sending and listening
		// and quits the meeting, but leaves the activity open.
		if (value instanceof Integer) {
			setSendingAudio(false);
			ConfAudioHandler.getInstance().stop();
			if (manager != null) {
				manager.quitMeeting();
			}
		}
	}
	
}
