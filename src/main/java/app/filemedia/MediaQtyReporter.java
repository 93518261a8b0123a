/*
 * Keeps per-bridge packet statistics for one media kind and pushes a quality feedback message when
 * a bridge's window reaches its report point. addBridge registers a BridgeStats under a bridge
 * uid. onReport finds it by the packet's session id, updates it and, when shouldReport holds,
 * calls sendQtyFeedback, which sends the window's sequence and time range. Packets for bridges
 * never added are dropped. removeBridge and clearBridges notify threads waiting on lock once the
 * map is empty while flushPending is set.
 */
package app.filemedia;

import com.ralvovo.dragon.OGApplication;

import app.control.AppSession;
import app.control.MessageSender;
import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.packet.Packet;
import app.proto.packet.PacketHeader;
import util.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaQtyReporter {

    private Map<String, BridgeStats> bridges;
    /**
     * Reset to false before notifyAll, so only the first call that empties the map sends the
     * signal.
     */
    private AtomicBoolean flushPending = new AtomicBoolean(false); // 是否需要释放lock
    private final Object lock = new Object();
    /**
     * Used only as the prefix of the duration log line.
     */
    private String mode;

    MediaQtyReporter(boolean isVideo) {
        bridges = new ConcurrentHashMap<String, BridgeStats>();
        // "V" for video, "A" for audio
        mode = isVideo ? "V" : "A";
    }

    public void onReport(PacketHeader packet) {
        try {
            // The key is the session id in decimal form. It matches only if addBridge was given
            // the same decimal string.
            String bId = String.valueOf(packet.getSessionId());
            BridgeStats stats = null;
            if (bridges.containsKey(bId)) {
                stats = bridges.get(bId);
            }
            if(stats!=null) {
                stats.update(packet);
                if (stats.shouldReport()) {
                    sendQtyFeedback(stats);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    void removeBridge(String bridgeUid) {

        bridges.remove(bridgeUid);

        if (bridges.size() == 0 && flushPending.get()) {
            flushPending.set(false);
            try {
                synchronized (lock) {
                    lock.notifyAll();
                }
            } catch (Exception ignore) {
                // ignore
            }
        }

    }

    void addBridge(String bridgeUid) {

        try {
            // Adding a uid that is already present keeps the existing stats and its current
            // window.
            if (!bridges.containsKey(bridgeUid)) {
                BridgeStats stats = new BridgeStats(bridgeUid);
                bridges.put(bridgeUid, stats);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    void clearBridges() {
        bridges.clear();

        if (bridges.size() == 0 && flushPending.get()) {
            flushPending.set(false);
            try {
                synchronized (lock) {
                    lock.notifyAll();
                }
            } catch (Exception ignore) {
                // ignore
            }
        }
    }

    private void sendQtyFeedback(final BridgeStats stats) {
        try {
            // When no connection is returned, the thrown NullPointerException falls into the catch
            // below, and this report is skipped silently.
            Packet conn = AppSession.createConnection(1L, ServiceCategory.MEDIA, CommandType.PUSH_TO_ONE_IMMED);
            if (conn == null)
                throw new NullPointerException();
            conn.setGroupName("MEDIA_QTY_FBACK");
            // @formatter:off
            conn.addKeyValue("BRIDGE_UID", String.valueOf(stats.getBridgeId()));
            conn.addKeyValue("MEDIA_QTY_RTP_START_SEQ", String.valueOf(stats.getStartSeq()));
            conn.addKeyValue("MEDIA_QTY_RTP_END_SEQ", String.valueOf(stats.getEndSeq()));
            conn.addKeyValue("MEDIA_QTY_RTP_START_TIME", String.valueOf(stats.getStartTime()));
            conn.addKeyValue("MEDIA_QTY_RTP_END_TIME", String.valueOf(stats.getEndTime()));
            // @formatter:on
            MessageSender.getInstance().sendMessage(conn);

            // With activities present, this logs the window length in milliseconds. Otherwise,
            // after sending, it calls tearDownConnection on the message sender.
            if (OGApplication.hasActivities()) {
                Logger.log("[%s]----- ts = %s", mode, (stats.getEndTime() - stats.getStartTime()));
            } else {
                MessageSender.getInstance().tearDownConnection();
            }
        } catch (Exception ignore) {
            // ignore
        }
    }



}
