/*
 * Drives a four-cell camera grid whose VideoCells are created in getView and cached in a
 * concurrent map by camera id, which all later calls use for lookup. After attach hands it a
 * decoder, decoded packets arrive on the listener, move to the UI thread and are drawn into the
 * matching cell. They are drawn only while MediaUtils reports that id's task as running. Errors
 * that come in before a cell exists are held in the shared pendingErrors map and replayed when the
 * cell is built. Most public methods catch and log exceptions instead of passing them on.
 */
package com.ralvovo.dragon.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import app.decoder.BaseDecoder;
import app.decoder.PacketListener;
import app.proto.packet.PacketHeader;

import com.ralvovo.dragon.DragonUiHelper;
import com.ralvovo.dragon.media.ConnectionListener;
import com.ralvovo.dragon.media.MediaBufferCache;
import com.ralvovo.dragon.media.VideoCell;
import com.ralvovo.dragon.util.ViewUtils;
import com.ralvovo.model.IpcamInfo;
import com.ralvovo.utils.DeviceAccessPolicy;
import com.ralvovo.utils.MediaUtils;
import com.ralvovo.utils.RelengProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class CameraGridAdapter extends BaseAdapter
{
    private static final String logTag = CameraGridAdapter.class.getSimpleName();
    private Context context;
    private Activity activity;
    private ArrayList<IpcamInfo> items             = new ArrayList<IpcamInfo>();
    private ConcurrentHashMap<String, VideoCell> cameraViews = new ConcurrentHashMap<String, VideoCell>();
    private BaseDecoder session;

    private ConnectionListener mediaManager       = null;
    /**
     * Status codes per camera id, shared with the caller; addPendingError fills it and
     * replayPendingErrors drains it.
     */
    private HashMap<String, ArrayList<Integer>> pendingErrors;
    /**
     * Set by the first frame and never cleared; it is passed to every showFrame call.
     */
    private boolean            firstFrameShown    = false;

    public CameraGridAdapter(final Context context, ArrayList<IpcamInfo> devList,
            ConnectionListener mediaManager, HashMap<String, ArrayList<Integer>> pendingErrs)
    {
        this.context = context;
        this.mediaManager = mediaManager;
        this.pendingErrors = pendingErrs;
        // 1, 2, 3 and 4. Otherwise NULL pointer error on devList
        Log.i(logTag, " devList.size() = " + ((devList != null) ? devList.size() : "null"));
        // Exactly four slots are built. Missing positions, and every position when devList is
        // null, fall into the catch and get a "NoVideo"+i placeholder, while entries past the
        // fourth are dropped. For a two-camera list the grid holds both cameras, then NoVideo2 and
        // NoVideo3.
        for (int i = 0; i < 4; i ++) {

            IpcamInfo di;
            try {
                di = devList.get(i);
            } catch (Exception e) {
                di = new IpcamInfo("NoVideo" + i, "");
            }
            Log.i(logTag, "i=" + i + " di.disp=" + di.getDisplayName()
                    + "=" + di.getIpcamId());
            items.add(di);
        }
    }

    /**
     * Leaves items empty and pendingErrors null, so getCount returns 0.
     */
    public CameraGridAdapter()
    {
    }

    @Override
    public int getCount()
    {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return (items != null) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        VideoCell view = null;
        try {
            final IpcamInfo item = (IpcamInfo) getItem(position);

            if (convertView == null)
            {
                // A fresh request reuses the cell already cached for the camera id, so a camera
                // keeps its video state across re-layouts; only a newly made cell replays the
                // errors queued for it.
                if(cameraViews.containsKey(item.getIpcamId())) {
                    view = cameraViews.get(item.getIpcamId());
                    convertView = view.rootView;
                } else {
                    view = new VideoCell(context, mediaManager);
                    view.setIpcamInfo(item);
                    // The cell is cached under its own agentUid, while other methods look cells up
                    // by the item's ipcam id, so the two must agree for the cell to be found
                    // again.
                    cameraViews.put(view.agentUid, view);
                    convertView = view.rootView;
                    replayPendingErrors(view.agentUid);
                }
                convertView.setTag(view);
            } else {
                view = (VideoCell) convertView.getTag();
                view.setIpcamInfo(item);
                // A recycled cell is given the new item; if its agentUid still differs from the
                // item's id, it is returned without refreshState.
                if (!view.agentUid.equals(item.getIpcamId())) return convertView;
            }

            view.refreshState();
            return convertView;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when anything above throws, for example on a null item.
        return null;
    }

    private void replayPendingErrors(String id) {
        if( pendingErrors.containsKey(id) ) {
            for( int status: pendingErrors.get(id) ) {
                onVideoError(id, status );
            }
            pendingErrors.remove(id );
        }
    }

    /**
     * Only numeric camera ids take part: each is parsed and compared with the decoder's bridge id.
     * So id "12" matches bridge 12, while placeholders such as "NoVideo0" are skipped. The first
     * match attaches; with no match the call returns false.
     */
    public boolean attachIfMatch(Activity activity, BaseDecoder decoder) {
        int deviceId = decoder.getBridgeId();
        for (IpcamInfo item : items) {
            String ipcamId = item.getIpcamId();
            if (ipcamId == null || ipcamId.isEmpty()) {
                continue;
            }
            try {
                int match = Integer.parseInt(ipcamId);
                if (deviceId == match) {
                    return attach(activity, decoder);
                }
            } catch (Exception e) {
                // non-numeric id -> skip
            }
        }
        return false;
    }

    public boolean attach(Activity activity, BaseDecoder session)
    {
        // The listener later uses the activity stored here to reach the UI thread, so attach must
        // run before frames arrive. The listener is registered only when ViewUtils.isNonEmpty
        // accepts the session, and the call returns true in every case.
        this.session = session;
        this.activity = activity;
        this.session.setDebugInfo(true);
        if (ViewUtils.isNonEmpty(this.session)) {
            this.session.setOnDecoderListener(listener, session.isDebugEnabled());
        }
        this.session.onEvent(this);
        return true;
    }

    public void addPendingError( String id, int status) {
            // The list returned by appendToMap replaces the one stored for the id, collecting
            // statuses until the cell exists.
            pendingErrors.put(id, MediaUtils.appendToMap( pendingErrors, id, status ));
    }

    public void onVideoError(String id, int status) {
        try {
            Log.e(logTag, "Grid::videoErr() from:" +id + " status:" + status);
            // Errors for cameras without a cell are dropped here; to keep them, callers use
            // addPendingError. For an existing cell, the stream is ended with false before the
            // error status is shown.
            if(!hasPlayer(id)) {
                return;
            }
            VideoCell v = cameraViews.get(id);
            if( null != v) {
                v.onStreamEnded(false);
                v.onVideoError( status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private PacketListener listener = new PacketListener()
    {

        @Override
        public void onPacket(PacketHeader packet)
        { }

        @Override
        public void onFrame(final PacketHeader frame)
        {
            // The frame's session id, as a string, selects the cell once the work runs on the UI
            // thread.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    String id = String.valueOf(frame.getSessionId());
                    if (!firstFrameShown) {
                        firstFrameShown = true;
                    }
                    handleFrame(frame, id);
                }
            });
        }

        @Override
        public void onTimestamp(long time)
        { }
    };

    public void handleFrame(PacketHeader packet, String id)
    {
       try {
            if( !cameraViews.containsKey(id)) {
                return;
            }

            VideoCell videoCell = cameraViews.get(id);
            // Frames are discarded unless MediaUtils reports the id's task as running.
            if( !MediaUtils.isTaskRunning(id) ) {
                return;
            }

            int type = packet.getPacketType();
            switch (type) {
                case 26: {
                    // JPEG payload decoded directly
                    byte[] pData = packet.getPayload();
                    BitmapFactory.Options options = MediaUtils.decodeBitmapOptions(pData, id);
                    Bitmap bmp = BitmapFactory.decodeByteArray(pData, 0, pData.length, options);
                    if (bmp != null) {
                        videoCell.showFrame(activity, bmp, packet.getSeq(), firstFrameShown);
                    }
                    break;
                }
                // getWidth() is used as both width and stride and getHeight() as height.
                // For 640 and 480, pixels must hold at least 640 * 480 = 307200 ints.
                case 100:
                    // pixels taken from the decoded buffer cache
                    int[] pixels = MediaBufferCache.getInstance().getIntArray(id, packet.getWidth(),
                            packet.getHeight());
                    Bitmap bmp = MediaBufferCache.getInstance().getBitmap(id, packet.getWidth(),
                            packet.getHeight());
                    if (bmp != null) {
                        // The bitmap comes from a shared cache, so it is locked while the pixels
                        // are copied in.
                        synchronized (bmp) {
                            bmp.setPixels(pixels, 0, packet.getWidth(), 0, 0, packet.getWidth(),
                                    packet.getHeight());
                        }
                        videoCell.showFrame(activity, bmp, packet.getSeq(), firstFrameShown);
                    }
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pauseAll()
    {
        try {
            // Every camera with a cached cell gets onStreamEnded(true), unlike the false used when
            // reporting errors.
            for (int i = 0; i < items.size(); i++) {
                IpcamInfo item = items.get(i);
                VideoCell videoCell = cameraViews.get(item.getIpcamId());
                if( null != videoCell) {
                    videoCell.onStreamEnded(true);
                }
            }
            refresh();
        }
        catch( Exception e) {
            e.printStackTrace();
        }
    }

    public void playAll()
    {
        // A null item, an unavailable device or a camera without a cell is skipped; the other
        // cameras still play.
        for (IpcamInfo i : items) {
            if (i == null) continue;
            if (DeviceAccessPolicy.INSTANCE.isUnavailable(i.getIpcamId())) {
                continue;
            }
            VideoCell cell = cameraViews.get(i.getIpcamId());
            // For each camera that passes the checks, the only action is cancelLoader on its cell.
            if (cell != null) cell.cancelLoader();
        }
    }

    public void refresh()
    { }

    public void setStatus(String id, int status)
    {
        try {
            // Error messages are shown only when RelengProperties reports a non-production build,
            // and only for cameras that have a cell.
            if( RelengProperties.getInstance().isProduction() ) {
                 return;
            }
            if( !hasPlayer(id) ) {
                return;
            }
            VideoCell vc = cameraViews.get(id);
            vc.showErrorMessage(status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasPlayer( String ipcam) {
        try {
            return cameraViews.containsKey(ipcam);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void stopStream( String ipcam ) {
        VideoCell vc = cameraViews.get(ipcam);
        if( vc != null) {
            vc.showReloadButton();
        }
    }

    public void setAllMuted(final boolean mute )
    {
        try {
            int s = items.size();
            for (int i = 0; i < s; i++) {
                IpcamInfo item = items.get(i);
                String id = item.getIpcamId();
                VideoCell videoCell = cameraViews.get(id);
                if (videoCell != null) {
                    // Only cameras whose line is active take the mute value; the others just
                    // refresh their state.
                    if (item.isLineActive()) {
                        videoCell.updateState(mute);
                    } else {
                        videoCell.refreshState();
                    }

                }
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    public boolean isPlayable( int position ) {
        try {
            IpcamInfo item = (IpcamInfo) getItem(position);
            // A camera counts as playable when MediaUtils reports its task as running; a bad
            // position or a null item yields false.
            return MediaUtils.isTaskRunning(item.getIpcamId());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void stopItem(int position, boolean userStop)
    {
        IpcamInfo item = null;
        try {
            item = (IpcamInfo) getItem(position);
            if (cameraViews != null) {
                VideoCell videoCell = cameraViews.get(item.getIpcamId());
                // A position without a cached cell ends in the logged exception.
                videoCell.updateState(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startStream(String id) {
        if(cameraViews.containsKey(id) ) {
            cameraViews.get(id).refreshState();
        }
    }

    public void relayoutCells() {
        try {
            // Each cell gets half of each of the two stored DragonUiHelper values after 9dp of
            // padding is removed, less 4 pixels. At density 3 the padding is 27 px, so a value of
            // 1080 gives (1080 - 27) / 2 = 526 and a cell width of 522.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9.0f, context.getResources().getDisplayMetrics());

            int maxWidth = (DragonUiHelper.notificationCount - padding)/2;
            int maxHeight = (DragonUiHelper.lastMode - padding)/2;

            for (VideoCell videoCell : cameraViews.values()) {
                videoCell.setLayoutParams(new AbsListView.LayoutParams(maxWidth - 4 , maxHeight -4 ));
                videoCell.updateVideoSize();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
