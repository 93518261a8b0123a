package com.ralvovo.dragon.adapter;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.media.StreamingAudioTrack;
import com.ralvovo.model.Device;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.model.IpcamRecordFileInfo;
import com.ralvovo.model.OpuDevice;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.model.RectangleFenceView;
import com.ralvovo.model.ScheduleRecord;
import com.ralvovo.utils.DateUtils;
import com.ralvovo.utils.DeviceAccessPolicy;
import com.ralvovo.wwalarmdragon.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import app.control.AppSession;
import app.control.EventManager;
import app.control.MessageSender;
import app.decoder.BaseDecoder;
import app.decoder.PacketListener;
import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.packet.Packet;
import app.proto.packet.PacketHeader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * One replay page per camera of the selected OPU. Each page shows the recordings of a time window
 * (three hours up to the anchor time, picked with the date and time pickers) as bars on a time
 * line; a tap on a bar plays that recording through the file media connection, and the decoded
 * frames are drawn on the page. The window can be shared from the action bar.
 */
public class ReplayPagerAdapter extends PagerAdapter {
    private static final String TAG = ReplayPagerAdapter.class.getSimpleName();
    /** Window length before the anchor time: three hours. */
    private static final long WINDOW_MS = 3 * 60 * 60 * 1000L;

    final FragmentActivity activity;
    /** The end of the window; the picked time, the event time, or now. */
    Date anchorTime;

    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private final SimpleDateFormat shortFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
    private final SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private final HashMap<Integer, ViewHolder> holders = new HashMap<>();
    private ArrayList<IpcamInfo> cameras = new ArrayList<>();
    private Device opu;
    private ViewPager viewPager;
    private String fromSource;
    private OpuDevice event;
    private int selectedPage = 0;
    /** Set while the share chooser is out, so the activity keeps its pages on return. */
    private boolean external = false;
    private ViewHolder playingHolder;
    private long playingStartMillis;
    private BaseDecoder videoDecoder;
    private BaseDecoder audioDecoder;
    private StreamingAudioTrack audioPlayer;

    /**
     * One page: its camera, its window and its views.
     */
    public static class ViewHolder {
        IpcamInfo camera;
        Date startTime;
        Date endTime;
        TextView title;
        ImageView frame;
        ProgressBar loading;
        TextView time;
        RectangleFenceView timeline;
        TextView range;
    }

    private final Observer eventObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            onObservedUpdate(observable, data);
        }
    };

    public ReplayPagerAdapter(FragmentActivity activity, ArrayList<IpcamInfo> cameras, Device opu, ViewPager viewPager,
                              String fromSource, OpuDevice event) {
        this.activity = activity;
        resetAdapter(cameras, opu, viewPager, fromSource, event);
    }

    /**
     * A null camera list gives no pages. The window ends at the event time when the screen was
     * opened from an event, otherwise now.
     */
    public void resetAdapter(ArrayList<IpcamInfo> cameras, Device opu, ViewPager viewPager, String fromSource, OpuDevice event) {
        this.cameras = cameras == null ? new ArrayList<IpcamInfo>() : cameras;
        this.opu = opu;
        this.viewPager = viewPager;
        this.fromSource = fromSource;
        this.event = event;
        anchorTime = new Date();
        // the event keeps its time as EventManager wrote it (DateUtils.formatMillisDateTime)
        if (event != null && DateUtils.parseDateTime(event.getEventTime()) > 0) {
            anchorTime = new Date(DateUtils.parseDateTime(event.getEventTime()));
        }
        holders.clear();
        EventManager.getInstance().addObserver(eventObserver);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cameras.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(activity).inflate(R.layout.replay_video_item, container, false);
        final ViewHolder holder = new ViewHolder();
        holder.camera = cameras.get(position);
        holder.title = (TextView) page.findViewById(R.id.replay_camera_title);
        holder.frame = (ImageView) page.findViewById(R.id.replay_frame);
        holder.loading = (ProgressBar) page.findViewById(R.id.replay_loading);
        holder.time = (TextView) page.findViewById(R.id.replay_time);
        holder.timeline = (RectangleFenceView) page.findViewById(R.id.replay_timeline);
        holder.range = (TextView) page.findViewById(R.id.replay_range);
        holder.endTime = new Date(anchorTime.getTime());
        holder.startTime = new Date(anchorTime.getTime() - WINDOW_MS);
        holder.title.setText(holder.camera.getDisplayName());
        holder.range.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickWindow(holder);
            }
        });
        holder.timeline.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    playAt(holder, new Point((int) motionEvent.getX(), (int) motionEvent.getY()));
                }
                return true;
            }
        });
        holders.put(position, holder);
        loadWindow(holder, false);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        holders.remove(position);
        container.removeView((View) object);
    }

    public void redrawPages() {
        notifyDataSetChanged();
        for (ViewHolder holder : holders.values()) {
            showTimeline(holder);
        }
    }

    public void updateCameras(ArrayList<IpcamInfo> cameras) {
        this.cameras = cameras == null ? new ArrayList<IpcamInfo>() : cameras;
        holders.clear();
    }

    public boolean isExternal() {
        return external;
    }

    public void clearExternalFlag() {
        external = false;
    }

    public void setSelectedPage(int position) {
        if (position != selectedPage) {
            stopPlayback();
        }
        selectedPage = position;
    }

    /**
     * Asks for the recordings of the page's camera unless they are already known.
     */
    public void scheduleEventUpdate(int position) {
        ViewHolder holder = holders.get(position);
        if (holder != null && !EventManager.getInstance().hasFileIndex(holder.camera.getIpcamId())) {
            loadWindow(holder, false);
        }
    }

    public void reloadCurrentPage() {
        ViewHolder holder = holders.get(selectedPage);
        if (holder != null) {
            loadWindow(holder, false);
        }
    }

    /**
     * Shows the window's range and its known recordings; with reload (a new window picked) the old
     * recordings are dropped and the file index of the window is requested again.
     */
    void loadWindow(ViewHolder holder, boolean reload) {
        holder.range.setText(activity.getString(R.string.replay_range,
                shortFormat.format(holder.startTime), shortFormat.format(holder.endTime)));
        if (reload) {
            stopPlayback();
            EventManager.getInstance().clearFileIndex();
        }
        showTimeline(holder);
        if (reload || !EventManager.getInstance().hasFileIndex(holder.camera.getIpcamId())) {
            requestFileIndex(holder);
        }
    }

    private void requestFileIndex(ViewHolder holder) {
        try {
            Packet packet = AppSession.createConnection(1, ServiceCategory.STORAGE, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null) {
                return;
            }
            packet.setGroupName("GET_FILE_INDEX");
            packet.addKeyValue("AGENT_UID", holder.camera.getIpcamId());
            packet.addKeyValue("STANDARD_START_TIME", String.valueOf(holder.startTime.getTime()));
            packet.addKeyValue("STANDARD_END_TIME", String.valueOf(holder.endTime.getTime()));
            MessageSender.getInstance().sendMessage(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showTimeline(ViewHolder holder) {
        IpcamRecordFileInfo files = EventManager.getInstance().getEventInfoByOpu(holder.camera.getIpcamId());
        holder.timeline.setSchedule(activity, files, new Point(0, 0),
                timeFormat.format(holder.startTime), timeFormat.format(holder.endTime));
    }

    private void pickWindow(ViewHolder holder) {
        if (ProductTourManager.guardTimeline(activity)) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(holder.endTime);
        DatePickerDialog dialog = DatePickerDialog.newInstance(new DatePickedListener(this, holder, calendar),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.setMaxDate(Calendar.getInstance());
        dialog.show(activity.getSupportFragmentManager(), "DatePickerDialog");
    }

    /**
     * Plays the recording under the tapped point. The OPU's plan must allow viewing events.
     */
    private void playAt(ViewHolder holder, Point point) {
        int index = holder.timeline.indexAt(point);
        IpcamRecordFileInfo files = EventManager.getInstance().getEventInfoByOpu(holder.camera.getIpcamId());
        if (index < 0 || files == null || index >= files.getRecordCount()) {
            return;
        }
        if (!DeviceAccessPolicy.INSTANCE.isOpuPushEnabled(opu)) {
            DragonUiHelper.showSubscribeNotice(activity, R.string.in_plan_to_view_event, holder.camera.getOpuId());
            return;
        }
        ScheduleRecord record = files.getRecord(index);
        stopPlayback();
        playingHolder = holder;
        try {
            playingStartMillis = timeFormat.parse(record.getTimeText()).getTime();
        } catch (Exception e) {
            playingStartMillis = holder.startTime.getTime();
        }
        holder.loading.setVisibility(View.VISIBLE);
        holder.time.setText(clockFormat.format(new Date(playingStartMillis)));
        MessageSender.getInstance().getFileMediaManager().startConnection(holder.camera.getOpuId(), record.getRemark(),
                holder.camera.getIpcamId(), "0", record.getTimeText());
    }

    private void stopPlayback() {
        if (playingHolder != null) {
            playingHolder.loading.setVisibility(View.GONE);
            MessageSender.getInstance().getFileMediaManager().reset();
        }
        playingHolder = null;
        if (audioPlayer != null) {
            audioPlayer.destroy();
            audioPlayer = null;
        }
    }

    /**
     * playTime is the position in the playing recording, in milliseconds.
     */
    public void updateIndicator(long playTime) {
        if (playingHolder != null) {
            playingHolder.time.setText(clockFormat.format(new Date(playingStartMillis + playTime)));
        }
    }

    public void setVideoDecoder(BaseDecoder decoder) {
        videoDecoder = decoder;
        decoder.setOnDecoderListener(videoListener, decoder.isDebugEnabled());
        decoder.onEvent(this);
    }

    public void setAudioDecoder(BaseDecoder decoder) {
        audioDecoder = decoder;
        if (audioPlayer == null) {
            audioPlayer = new StreamingAudioTrack(decoder.getTotalTime(), 8000);
            audioPlayer.play();
        }
        decoder.setOnDecoderListener(audioListener, decoder.isDebugEnabled());
        decoder.onEvent(this);
    }

    public StreamingAudioTrack getAudioPlayer() {
        return audioPlayer;
    }

    private final PacketListener audioListener = new PacketListener() {
        @Override
        public void onTimestamp(long time) {
        }

        @Override
        public void onPacket(PacketHeader packet) {
            StreamingAudioTrack player = audioPlayer;
            if (player != null) {
                player.queueChunk(packet);
            }
        }

        @Override
        public void onFrame(PacketHeader packet) {
        }
    };

    private final PacketListener videoListener = new PacketListener() {
        @Override
        public void onTimestamp(long time) {
        }

        @Override
        public void onPacket(PacketHeader packet) {
        }

        @Override
        public void onFrame(final PacketHeader frame) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFrame(frame);
                }
            });
        }
    };

    /**
     * Draws a JPEG frame (type 26) of the playing camera; frames of other sessions are dropped.
     * A recording's link is the camera's gateway's (the agent of START_FILE_MEDIA).
     */
    private void showFrame(PacketHeader frame) {
        ViewHolder holder = playingHolder;
        if (holder == null || !String.valueOf(frame.getSessionId()).equals(holder.camera.getOpuId())) {
            return;
        }
        holder.loading.setVisibility(View.GONE);
        if (frame.getPacketType() == 26) {
            byte[] data = frame.getPayload();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) {
                holder.frame.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Packets the activity passes on: a file index redraws the time lines, a failed start of the
     * file media ends the loading state, the rest refresh the pages.
     */
    public void onObservedUpdate(Observable observable, Object data) {
        if (!(data instanceof Packet)) {
            return;
        }
        final Packet packet = (Packet) data;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (packet.getGroupName()) {
                    case "FILE_INDEX":
                        redrawPages();
                        break;
                    case "START_FILE_MEDIA_ACK":
                        String status = packet.lookupValue("STATUS");
                        if (playingHolder != null && status != null && !"0".equals(status) && !"200".equals(status)) {
                            playingHolder.loading.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        for (ViewHolder holder : holders.values()) {
                            showTimeline(holder);
                        }
                        break;
                }
            }
        });
    }

    /**
     * The action bar's share item: confirms, then shares the current page's window.
     */
    public void clickFirstActionItem() {
        final ViewHolder holder = holders.get(selectedPage);
        if (holder == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.replay_share_prompt)
                .setPositiveButton(R.string.share, new ActionClickListener(this, holder))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * In the tour the share is logged and the tour notice shown; its button then runs the share.
     */
    void logCameraAttemptFromTour(android.content.DialogInterface.OnClickListener onContinue) {
        logDebug("tour share attempt on page " + selectedPage);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.notice)
                .setMessage(R.string.not_available_in_product_tour)
                .setPositiveButton(R.string.ok, onContinue)
                .show();
    }

    /**
     * Hands the camera name and the window to the system share sheet.
     */
    void prepareVideoShare(ViewHolder holder) {
        String text = holder.camera.getDescription() + "\n" + activity.getString(R.string.replay_range,
                timeFormat.format(holder.startTime), timeFormat.format(holder.endTime));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.replay_share_subject, holder.camera.getDisplayName()));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        external = true;
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    public void onResume() {
        EventManager.getInstance().addObserver(eventObserver);
    }

    public void onPause() {
        EventManager.getInstance().deleteObserver(eventObserver);
        stopPlayback();
    }

    public void onStop() {
        stopPlayback();
    }

    public void onDestroy() {
        EventManager.getInstance().deleteObserver(eventObserver);
        stopPlayback();
        videoDecoder = null;
        audioDecoder = null;
    }

    public void logDebug(String message) {
        Log.d(TAG, message);
    }
}
