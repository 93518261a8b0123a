/*
 * Plays the presenter's webcam during a conference: on resume it becomes the NettouchManager
 * notifier, asks to view the webcam and retries presenter audio. Each packet given to updateVideo
 * is decoded by a native MPEG-4 decoder, which the first usable packet creates from its header
 * bytes. The decoded frame is drawn into a bitmap and a refresh is posted to the ImageView.
 * onPause stops the webcam, detaches the notifier and frees the bitmap and decoder under the lock
 * updateVideo also takes. The desktop button simply finishes.
 */
package com.ralvovo.dragon.conference;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.natives.avcodec.AVCodecWrapper;
import com.ralvovo.nettouch.NettouchCommand;
import com.ralvovo.nettouch.NettouchManager;
import com.ralvovo.nettouch.NettouchNotifier;
import com.ralvovo.wwalarmdragon.R;

import java.util.Observable;
import java.util.Observer;

public class OGConferenceWebcamViewActivity extends BaseActivity implements NettouchNotifier, Observer {
    private NettouchManager manager;
    private ImageView imageView;
    private ToggleButton audioButton;
    private Canvas canvas;
    private Bitmap bitmap;
    private AVCodecWrapper decoder;
    /**
     * Decoder output buffer of width*height ARGB ints, sized in initDecoder together with the
     * bitmap.
     */
    private int[] pixels;
    private int width;
    private int height;
 
	private Runnable refreshImageTask = new Runnable() {
        public void run() {
            if (bitmap != null) {
            	imageView.setImageBitmap(bitmap);
            }
        }
    };
	
	/**
	 * Unlike the start path, turning off sends the stop request only while the manager reports
	 * audio is on, but it always stops the audio handler.
	 */
	private void toggleListenAudio(boolean onOff) {
		if (onOff) {
			int val = manager.listenPresenterAudio(true);
			Log.d("Webcam", " nettouchMgr return is :" + val);
			if (val >= 0) {
				ConfAudioHandler.getInstance().start(this);
			}
		} else {
			if (manager.isAudioOn()) {
				manager.listenPresenterAudio(false);
			}
			ConfAudioHandler.getInstance().stop();
		}
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.conference_webcam_view);
        imageView = (ImageView) findViewById(R.id.view);
        audioButton = (ToggleButton) findViewById(R.id.audioBtn);
        audioButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        			if (manager != null) {
            			boolean b = !manager.isAudioOn();
            			toggleListenAudio(b);
        		}
            }
        });
        // The listen toggle is wired but hidden; audio is started by the loop in onResume.
        audioButton.setVisibility(View.GONE);
        
        Button desktopBtn = (Button) findViewById(R.id.desktopBtn);
        desktopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
            	finish();
            }
        });
        OGApplication.getInstance().getBackgroundDetector().addObserver(this);
    }
    
    @Override 
    public void onDestroy() {
        super.onDestroy();
        OGApplication.getInstance().getBackgroundDetector().deleteObserver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The webcam stream is stopped before the notifier is cleared.
        manager.viewPresenterWebcam(false);

        manager.setNotifier(null);
        // Holds the same lock as updateVideo, so the decoder and bitmap are not freed during a
        // decode. The next usable packet after resume builds new ones.
        synchronized (this) {
        canvas = null;
        imageView.setImageBitmap(null);
        if (bitmap != null) {
        	bitmap.recycle();
        }
        bitmap = null;
        
        if (decoder != null) {
        	decoder.destroyCodec();
        }
        decoder = null;
        pixels = null;
        }
    }
    
    @Override
    protected void onPostResume() {
    	super.onPostResume();
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        
		manager = NettouchManager.getInstance();
		manager.setNotifier(this);
		
        // A missing extra or title view is ignored, leaving the title unchanged.
        try {
        	String subject = getIntent().getExtras().getString("subject");
        	((TextView) findViewById(com.etsy.android.grid.R.id.title)).setText(subject);
        } catch (Exception exp) {}
        
        if (manager.isMeetingOn()) {
        	// A negative result only shows a toast; the audio loop still runs.
        	if (manager.viewPresenterWebcam(true) < 0) {
        			DragonUiHelper.showShortToast(this, getString(R.string.meeting_video_error), false);
        	}
        	// Audio start is retried up to 10 times with 100 ms sleeps, about 1 s, stopping once
        	// the manager reports audio on.
        	int i = 0;
    		while (!manager.isAudioOn() && i < 10) {
    			try {
    				Thread.sleep(100);
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
				toggleListenAudio(true);
    			Log.d("Webcam", "audio status : " + manager.isAudioOn());
    			i++;
    		}
        } else if (manager.isConnecting()) {
        	//waiting...
        } else {
        	// With no meeting and no connection attempt, the user is told and the view closes.
        	DragonUiHelper.showShortToast(this, getString(R.string.meeting_signout), false);
        	finish();
        }
    }
    
    public void updateCmd(NettouchCommand cmd) {
    	int cmdType = cmd.getCmdType();
        String msg = null;
        int v = cmdType;
        // Types 6, 7 and 8 show a raw code, for example type 7 becomes "error:7". Types 2 and 4
        // share the meeting-closed text, and 12 the kick-out text.
        switch (v) {
			case 2:
			case 4:
				msg = getString(R.string.meeting_closed);
				break;
	        case 6:
	        case 7:
	        case 8:
	        	msg = "error:" + cmdType;
	        	break;
	        case 12:
	        	msg = getString(R.string.meeting_kickout);
	        	break;
		}
        
        if (msg != null) {
        	final OGConferenceWebcamViewActivity activity = OGConferenceWebcamViewActivity.this;
        	final String text = msg;
            runOnUiThread(new Runnable() {
                public void run() {
                    DragonUiHelper.showShortToast(activity, text, false);
                    // On kick-out, audio is stopped and the meeting quit before finishing; any
                    // failure there is swallowed.
                    if (cmdType == 12) {
                    	try {
                    		ConfAudioHandler.getInstance().stop();
                    		manager.quitMeeting();
                        	finish();
                    	} catch (Exception exp) {}
                    }
                }
            });
        }
    }

    @Override
    public void updateAudio(byte[] data, int length, int timeStamp) {
    }

	@Override
	public void updateVideo(byte[] data, int size) {
        try {
          synchronized (this) {
        	// The first 4 bytes of a packet are a header. Byte 0 is the encoding and byte 1 the
        	// image size; the decoder reads from offset 4. A packet of 1004 bytes gives 1000 bytes
        	// of stream. A size of 4 or less never creates a decoder.
        	if (decoder == null && size > 4) {
    			initDecoder(data[0], data[1]);
        	}
        	// Only frames the decoder reports as decoded are drawn. Errors, including a null
        	// canvas after a failed bitmap allocation, are swallowed, so that frame is dropped.
        	if (decoder != null && (decoder.decodeMpeg4(data, 4, size - 4, pixels) > 0)) {
	            Bitmap b = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	            canvas.drawBitmap(b, 0, 0, null);
	            imageView.post(refreshImageTask);
	       		b.recycle();
           	}
          }
       } catch (Throwable t) {}
	}
	
	/**
	 * Defaults to 320x240, which any unlisted size code keeps. Only encoding 0x64 creates a
	 * decoder, so for other encodings decoder stays null and every later packet calls this again.
	 * Example: size code 0x67 gives 176x144 and a pixel buffer of 25344 ints.
	 */
	private void initDecoder(byte encodingMethod, byte imageSize) {
		decoder = null;

		width = 320;
		height = 240;
		if (encodingMethod == 0x64) {
			switch (imageSize) {
		    	case 0x66: // SIZE_320_240
                    width = 320;
                    height = 240;
                    break;
		    	case 0x65: // SIZE_160_120:
                    width = 160;
                    height = 120;
		    		break;
	        	case 0x67: // SIZE_176_144:
                    width = 176;
                    height = 144;
    	    		break;
	        	case 0x68: // SIZE_352_288:
                    width = 352;
                    height = 288;
    	    		break;
			}
			decoder = new AVCodecWrapper(width, height);
			pixels = new int[width * height];
            try {
                // If the bitmap allocation fails, the decoder still exists but canvas stays null.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
            } catch (Throwable t) {}
		}
	}

    @Override
	public void updateImage(int index, byte[] data, int offset, int left, int top, int imageWidth, int imageHeight) {
	}

	@Override
	public void update(Observable observable, Object value) {
		// An Integer from the background detector stops audio and quits the meeting; the activity
		// stays open.
		if (value instanceof Integer) {
			try {
				ConfAudioHandler.getInstance().stop();
				manager.quitMeeting();
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}
}
