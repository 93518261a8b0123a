/*
 * Runs the chat screen of a meeting, either the group room "all" or a private room with one peer
 * taken from the "uname" and "uid" intent extras. Between onResume and onPause it is the
 * NettouchManager notifier. Incoming commands reach updateCmd, which shows close, error or
 * kick-out notices, filters chat messages down to the current room, and appends them on the UI
 * thread. From onCreate to onDestroy it also observes the application's background detector, and
 * an Integer notification stops audio and quits the meeting. The audio toggle drives presenter
 * audio together with ConfAudioHandler.
 */
package com.ralvovo.dragon.conference;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.adapter.ChatMessageAdapter;
import com.ralvovo.nettouch.NettouchChatMessage;
import com.ralvovo.nettouch.NettouchCommand;
import com.ralvovo.nettouch.NettouchManager;
import com.ralvovo.nettouch.NettouchNotifier;
import com.ralvovo.utils.FileUtils;
import com.ralvovo.wwalarmdragon.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class OGConferenceChatActivity extends BaseActivity implements NettouchNotifier, Observer
{

    private EditText messageInput;

    private ListView listView;

    private ToggleButton audioToggle;

    private NettouchManager nettouchManager;

    private ChatMessageAdapter chatAdapter;

    /**
     * True only when the intent carried a peer name and a uid other than -1; it picks the
     * sendChatTo target and the filtering of incoming messages.
     */
    private boolean privateChat = false;

    private String peerName;

    /**
     * Kept as a byte, so a uid of 300 is stored as 44 (300 - 256).
     */
    private byte peerUid = 0;

    /**
     * Key used for getChatList and for matching private messages; a private room has the form
     * name(uid), such as x(5).
     */
    private String chatRoom = "all";

    /**
     * A negative result from listenPresenterAudio counts as failure: the toggle is unchecked again
     * and ConfAudioHandler is not started.
     */
    private void setAudioEnabled(boolean isEnabled)
    {
        audioToggle.setChecked(isEnabled);
        if (isEnabled)
        {
            int result = nettouchManager.listenPresenterAudio(true);
            if (result < 0)
            {
                DragonUiHelper.showShortToast(OGConferenceChatActivity.this, getString(R.string.meeting_audio_error), false);
                audioToggle.setChecked(false);
            }
            else
                ConfAudioHandler.getInstance().start(OGConferenceChatActivity.this);
        }
        else
        {
            // The manager is told to stop only if its audio is on, but the local audio handler is
            // stopped in every case.
            if (nettouchManager.isAudioOn())
                nettouchManager.listenPresenterAudio(false);
            ConfAudioHandler.getInstance().stop();
        }
    }

    public void sendMessage()
    {
        // Because of the trim, whitespace-only input is not sent and the field keeps its text.
        String message = messageInput.getText().toString().trim();
        if (message.length() > 0)
        {
            messageInput.setText("");
            if (!privateChat)
            {
                // Group messages pass no peer name and uid 0; each sent message is appended to the
                // local list straight after sending.
                NettouchManager.getInstance().sendChatTo(message, null, (byte) 0);
                addMessage(new NettouchChatMessage(message, true));
            }
            else
            {
                NettouchManager.getInstance().sendChatTo(message, peerName, peerUid);
                addMessage(new NettouchChatMessage(message, peerName, peerUid, true, true, false));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.conference_chat_list);
        messageInput = (EditText) findViewById(com.etsy.android.grid.R.id.text);
        listView = (ListView) findViewById(R.id.listview);
        ((Button) findViewById(R.id.confChatSendBtn)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(android.view.View view)
            {
                sendMessage();
            }
        });

        audioToggle = (ToggleButton) findViewById(R.id.audioBtn);
        audioToggle.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(android.view.View view)
            {
                if (nettouchManager != null)
                {
                    // The new state comes from the manager's real audio state, not from the
                    // button's checked state.
                    boolean isSet = !nettouchManager.isAudioOn();
                    setAudioEnabled(isSet);
                }
            }
        });
        // The toggle is hidden at creation, so its listener, the only caller of setAudioEnabled,
        // cannot be reached through it.
        audioToggle.setVisibility(View.GONE);
        ((Button) findViewById(R.id.desktopBtn)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(android.view.View view)
            {
                OGConferenceChatActivity.this.finish();
            }
        });

        // This registration lasts for the whole activity lifetime and is removed in onDestroy.
        OGApplication.getInstance().getBackgroundDetector().addObserver(OGConferenceChatActivity.this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        OGApplication.getInstance().getBackgroundDetector().deleteObserver(OGConferenceChatActivity.this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Clearing the notifier stops command callbacks while paused; onResume registers the
        // activity again.
        nettouchManager.setNotifier(null);
    };

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        nettouchManager = NettouchManager.getInstance();
        nettouchManager.setNotifier(this);

        try
        {
            // Any exception in this block skips the rest of it and leaves the room fields as they
            // were, which is the group room "all" on a first resume.
            String confSubject = getIntent().getExtras().getString("subject");
            TextView titleView = (TextView) findViewById(com.etsy.android.grid.R.id.title);
            titleView.setText(confSubject);

            String uname = getIntent().getExtras().getString("uname");
            // Bundle.getInt returns 0 for a missing key, so the -1 check only excludes an explicit
            // -1.
            int uid = getIntent().getExtras().getInt("uid");
            if (FileUtils.hasText(uname) && uid != -1)
            {
                privateChat = true;
                peerName = uname;
                peerUid = (byte) uid;
                chatRoom = peerName + "(" + peerUid + ")";
            }
            else
            {
                privateChat = false;
                peerName = null;
                peerUid = 0;
                chatRoom = "all";
            }
        }
        catch (Exception ex)
        {
        }

        // While a connection is still in progress the screen stays open without an adapter; if
        // there is no meeting and no connection attempt, it closes.
        if (nettouchManager.isMeetingOn())
        {
            ArrayList<NettouchChatMessage> list = nettouchManager.getChatList(chatRoom);
            chatAdapter = new ChatMessageAdapter(OGConferenceChatActivity.this, list);
            listView.setAdapter(chatAdapter);
            audioToggle.setChecked(nettouchManager.isAudioOn());
        }
        else
        {
            if (!nettouchManager.isConnecting())
                finish();
        }
    }

    @Override
    public void update(Observable observable, Object data)
    {
        // Integer notifications from the background detector make the activity stop audio and
        // leave the meeting.
        if (data instanceof Integer)
        {
            try
            {
                ConfAudioHandler.getInstance().stop();
                nettouchManager.quitMeeting();
            }
            catch (Exception ex)
            {
            }
        }
    }

    @Override
    public void updateAudio(byte[] buff, int offset, int size)
    {
    }

    @Override
    public void updateCmd(final NettouchCommand command)
    {
        final int cmdType = command.getCmdType();
        String notice = null;
        // Types 2 and 4 show the meeting-closed text, 6 to 8 show "error:" plus the type, 12 shows
        // the kick-out text, and type 3 is handled as chat below.
        if ((cmdType == 2) || (cmdType == 4))
        {
            notice = getString(R.string.meeting_closed);
        }
        else if ((cmdType == 6) || (cmdType == 7) || (cmdType == 8))
        {
            notice = "error:" + cmdType;
        }
        else if (cmdType == 12)
        {
            notice = getString(R.string.meeting_kickout);
        }

        if (notice != null)
        {
            final OGConferenceChatActivity activity = this;
            final String txt = notice;
            // Callbacks may arrive off the UI thread, so the toast and the kick-out handling (stop
            // audio, quit, finish) run through runOnUiThread.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    DragonUiHelper.showShortToast(activity, txt, false);
                    if (cmdType == 12)
                    {
                        try
                        {
                            ConfAudioHandler.getInstance().stop();
                            nettouchManager.quitMeeting();
                            finish();
                        }
                        catch (Exception ex)
                        {
                        }

                    }
                }
            });
        }
        else
        {
            if (cmdType == 3)
            {
                // A chat counts as private only when its private flag equals 1.
                boolean isThisMsgPrivateChat = command.getChatIsPrivate() == 1;
                Log.i("CHAT", "isThisMsgPrivateChat=" + (isThisMsgPrivateChat==true) + "; isThisRoomPrivate=" + privateChat);
                if(privateChat!=isThisMsgPrivateChat)return; //reject message from others that don't match the room
                final NettouchChatMessage smsg = new NettouchChatMessage(command.getChatMsg(), command.getChatFrom(), command.getChatUid(), isThisMsgPrivateChat, false, command.getChatIsPresenter());
                // For private rooms the sender's unique string must equal chatRoom exactly, for
                // example x(5), or the message is dropped.
                final String incomingRoom = smsg.getPeerUnique();
                if (isThisMsgPrivateChat)
                {
                    if (privateChat)
                    {
                        Log.i("CHAT","isThisMsgPrivateChat incomingUnique="+incomingRoom+" room unique="+chatRoom);
                        if(!incomingRoom.equals(chatRoom))return; //reject message from others that don't match the room
                    }
                }
                // A clone of the message is posted to the list view so addMessage runs on the UI
                // thread.
                final NettouchChatMessage copy = (NettouchChatMessage) smsg.clone();
                listView.post(new Runnable()
                {
                    public void run()
                    {
                        addMessage(copy);
                    }

                });

            }
        }
    }

    @Override
    public void updateImage(int cmdType, byte[] byteBuff, int offX, int offY, int width, int height, int totalSize)
    {
    }

    @Override
    public void updateVideo(byte[] byteBuff, int size)
    {
    }

    void addMessage(NettouchChatMessage msg)
    {
        // Messages arriving before an adapter exists, while the meeting is not yet on, are
        // dropped.
        if (chatAdapter == null)
            return;
        chatAdapter.addMessage(msg);
        chatAdapter.notifyDataSetChanged();
        // Scrolls to the newest row; with 10 messages the selection is index 9.
        listView.setSelection(chatAdapter.getCount() - 1);
    }

}
