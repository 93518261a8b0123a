package app.filemedia;

import android.util.Log;

import app.control.AppSession;
import app.control.MessageSender;
import app.decoder.BaseDecoder;
import app.p2p.ConnectResult;
import app.proto.command.CodecTypes;
import app.proto.command.CommandType;
import app.proto.command.ServiceCategory;
import app.proto.packet.Packet;
import app.proto.packet.PacketHeader;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.model.Link;
import com.ralvovo.model.MediaStream;
import com.ralvovo.utils.DeviceAccessPolicy;
import com.ralvovo.utils.FpsCounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the talk (kind 0), live video (kind 1) and recorded event (kind 2) managers. It answers
 * the media messages the cloud sends (START_MEDIA(_ACK), STOP_MEDIA, MEDIA_ERROR, CAMERA_REGISTER,
 * SHARE_BINDING_RESULT), opens the media links they name (relay, P2P or STUN, each followed by its
 * tracker), receives the packets of those links and hands decoders, packets and links to its
 * observers.
 *
 * A media packet arrives with the bridge id as its session id. Once accepted, the bridge id is
 * kept in the packet's mode and the session id becomes the agent uid, so decoders, configs,
 * timestamps and screens all key by agent uid.
 */
public class AckReceiver extends Observable implements ConnectionListener {
    private static final String TAG = AckReceiver.class.getSimpleName();

    public static final int KIND_TALK = 0;
    public static final int KIND_LIVE = 1;
    public static final int KIND_FILE = 2;

    /**
     * Media keys (KEY -> IV) of the bridges that carry them, shared by all managers. A bridge in
     * here sends its codecs in their encrypted form.
     */
    public static final Map<String, Map<String, String>> activeBridges = new ConcurrentHashMap<>();

    protected final int kind;
    protected final Object lock = new Object();

    /** Decoders by agent uid + config suffix; a null value marks a packet type without decoder. */
    protected final Map<String, BaseDecoder> decoders = Collections.synchronizedMap(new HashMap<String, BaseDecoder>());
    protected final Map<String, AudioConfigBase> configs = new ConcurrentHashMap<>();
    protected final Map<String, Long> timestamps = new ConcurrentHashMap<>();
    protected final Map<String, Map<String, String>> bridgeKeys = activeBridges;
    protected final Map<String, Map<String, String>> registeredBridges = activeBridges;
    protected MediaQtyReporter mediaQtyReporter;

    protected final ConnectionManager relayManager;
    protected final ConnectionManager p2pManager;
    protected final ConnectionManager stunManager;
    /** The names the recorded-event and video managers use for the same links. */
    protected final ConnectionManager connectionManager;
    protected final ConnectionManager fallbackManager;
    protected final ConnectionManager bridgeSender;

    protected final SrSessionTracker srTracker = new SrSessionTracker();
    protected final MediaStateMachine p2pTracker = new MediaStateMachine();
    protected final ConnectionStateTracker stunTracker = new ConnectionStateTracker();

    /** The bridge of the last link that came up on the relay and on P2P/STUN. */
    protected String defaultRelayBridgeId;
    protected String defaultP2pBridgeId;

    /** Agents this manager asked media for, with the mode asked. */
    private final Map<String, String> requests = new ConcurrentHashMap<>();
    private final Map<String, String> talkModes = new ConcurrentHashMap<>();
    /** Agents whose link is up, with their bridge. */
    private final Map<String, String> connected = new ConcurrentHashMap<>();
    private final Map<String, FpsCounter> statuses = new ConcurrentHashMap<>();
    private final ArrayList<String> participants = new ArrayList<>();

    public AckReceiver(int kind) {
        this.kind = kind;
        relayManager = new RelayBridge(this, kind);
        p2pManager = new P2pConnectionManager(this, kind);
        stunManager = new StunConnectionManager(this, kind);
        connectionManager = relayManager;
        fallbackManager = p2pManager;
        bridgeSender = p2pManager;
    }

    // ------------------------------------------------------------------ observers

    public void dispatchPacket(Packet packet) {
        setChanged();
        notifyObservers(packet);
    }

    public void dispatchDecoder(BaseDecoder decoder) {
        setChanged();
        notifyObservers(decoder);
    }

    public void publishDecoder(BaseDecoder decoder) {
        dispatchDecoder(decoder);
    }

    public void sendDecoder(BaseDecoder decoder) {
        dispatchDecoder(decoder);
    }

    protected void dispatchObject(Object data) {
        setChanged();
        notifyObservers(data);
    }

    /** Hands every decoder built so far to the observers again. */
    public void refreshDecoders() {
        ArrayList<BaseDecoder> list;
        synchronized (decoders) {
            list = new ArrayList<>(decoders.values());
        }
        for (BaseDecoder decoder : list) {
            if (decoder != null) {
                dispatchDecoder(decoder);
            }
        }
    }

    // ------------------------------------------------------------------ requests

    /**
     * Asks the cloud for the agent's media. P2P is asked when isP2p is set, by STUN when the
     * camera allows ICE P2P, else through the P2P server; otherwise the relay is asked. The
     * tracker of the chosen link decides whether a request is already under way.
     */
    public void sendStart(String agentUid, boolean isP2p, String mode) {
        if (agentUid == null) {
            return;
        }
        synchronized (lock) {
            requests.put(agentUid, mode == null ? "0" : mode);
            if (!statuses.containsKey(agentUid)) {
                statuses.put(agentUid, new FpsCounter());
            }
            String cid;
            boolean send;
            if (isP2p && DeviceAccessPolicy.INSTANCE.isIceP2p(agentUid)) {
                cid = "1";
                send = stunTracker.requestStart(agentUid) == ConnectionStateTracker.ACTION_SEND_START_MEDIA;
            } else if (isP2p) {
                cid = "0";
                send = p2pTracker.requestStartMedia(agentUid) == 1;
            } else {
                cid = "2";
                send = srTracker.requestStartMedia(agentUid) == 1;
            }
            if (send) {
                sendStartMedia(agentUid, cid, requests.get(agentUid));
            }
        }
    }

    /**
     * Stops the agent's media: the trackers tell whether STOP_MEDIA is due (a link is up) or the
     * pending request is only cancelled (its ack then answers with STOP_MEDIA), and the links to
     * the agent are closed. bridgeId may be null.
     */
    public void sendStop(String bridgeId, String agentUid) {
        if (agentUid == null) {
            return;
        }
        synchronized (lock) {
            requests.remove(agentUid);
            String bId = bridgeId != null ? bridgeId : findBridgeId(agentUid);
            if (srTracker.requestStopMedia(agentUid) == 2) {
                sendStopMedia(agentUid, bId, "2");
            }
            if (p2pTracker.onStopMediaAck(agentUid) == 2) {
                sendStopMedia(agentUid, bId, "0");
            }
            if (stunTracker.requestStop(agentUid) == ConnectionStateTracker.ACTION_SEND_STOP_MEDIA) {
                sendStopMedia(agentUid, bId, "1");
            }
            disconnectBridge(agentUid, false);
        }
    }

    public void stopStream(String bridgeId, String agentUid) {
        sendStop(bridgeId, agentUid);
    }

    public void stopAllStreams() {
        for (String id : getActiveIds()) {
            sendStop(null, id);
        }
    }

    public boolean isRunning(String agentUid) {
        return agentUid != null && requests.containsKey(agentUid);
    }

    public ArrayList<String> getActiveIds() {
        return new ArrayList<>(requests.keySet());
    }

    /** The mode this manager asks media with for the agent (talk: "3"). */
    public void setTalkMode(String agentUid, String mode) {
        if (agentUid != null && mode != null) {
            talkModes.put(agentUid, mode);
        }
    }

    /** The audio link of the talk manager: media asked with the agent's talk mode. */
    public void createAudioSocket(String agentUid, boolean talk) {
        String mode = talkModes.containsKey(agentUid) ? talkModes.get(agentUid) : (talk ? "3" : "1");
        sendStart(agentUid, true, mode);
    }

    public boolean hasAudioSocket(String agentUid) {
        return isRunning(agentUid);
    }

    public void closeAudioSocket(String bridgeId, String agentUid) {
        sendStop(bridgeId, agentUid);
    }

    public void startTalkSession(String agentUid) {
        sendTalk("START_TALK", agentUid);
    }

    public void stopTalkSession(String agentUid) {
        sendTalk("STOP_TALK", agentUid);
    }

    public void addParticipant(String uid) {
        synchronized (participants) {
            if (uid != null && !participants.contains(uid)) {
                participants.add(uid);
            }
        }
    }

    /** Forgets the start requests still waiting in the trackers. */
    public void clearQueue() {
        synchronized (lock) {
            srTracker.clear();
            p2pTracker.clear();
            stunTracker.reset();
        }
    }

    public FpsCounter getStatus(String agentUid) {
        return agentUid == null ? null : statuses.get(agentUid);
    }

    private void sendStartMedia(String agentUid, String cid, String mode) {
        try {
            Packet packet = AppSession.createConnection(1, ServiceCategory.MEDIA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null) {
                throw new NullPointerException();
            }
            packet.setGroupName("START_MEDIA");
            packet.addKeyValue("CLIENT_UID", OGApplication.getInstance().getSessionManager().currentUsername);
            packet.addKeyValue("AGENT_UID", agentUid);
            packet.addKeyValue("CID", cid);
            packet.addKeyValue("MODE", mode);
            MessageSender.getInstance().sendMessage(packet);
            logInfo("send START_MEDIA --> " + packet);
        } catch (Exception e) {
            logWarn("START_MEDIA not sent for " + agentUid);
        }
    }

    private void sendStopMedia(String agentUid, String bridgeId, String cid) {
        try {
            Packet packet = AppSession.createConnection(1, ServiceCategory.MEDIA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null) {
                throw new NullPointerException();
            }
            packet.setGroupName("STOP_MEDIA");
            packet.addKeyValue("CLIENT_UID", OGApplication.getInstance().getSessionManager().currentUsername);
            packet.addKeyValue("AGENT_UID", agentUid);
            packet.addKeyValue("BRIDGE_UID", bridgeId == null ? "" : bridgeId);
            packet.addKeyValue("CID", cid);
            MessageSender.getInstance().sendMessage(packet);
            logInfo("send STOP_MEDIA --> " + packet);
        } catch (Exception e) {
            logWarn("STOP_MEDIA not sent for " + agentUid);
        }
    }

    private void sendTalk(String groupName, String agentUid) {
        try {
            Packet packet = AppSession.createConnection(1, ServiceCategory.MEDIA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet == null) {
                throw new NullPointerException();
            }
            packet.setGroupName(groupName);
            packet.addKeyValue("CLIENT_UID", OGApplication.getInstance().getSessionManager().currentUsername);
            packet.addKeyValue("AGENT_UID", agentUid);
            String bridgeId = findBridgeId(agentUid);
            packet.addKeyValue("BRIDGE_UID", bridgeId == null ? "" : bridgeId);
            MessageSender.getInstance().sendMessage(packet);
            logInfo("send " + groupName + " --> " + packet);
        } catch (Exception e) {
            logWarn(groupName + " not sent for " + agentUid);
        }
    }

    // ------------------------------------------------------------------ cloud messages

    /**
     * START_MEDIA_ACK: the cloud names the bridge and the server of the link (CID 0 P2P, 1 STUN,
     * 2 or 3 relay). Acks for agents this manager did not ask for are left to the other manager.
     */
    public void handleStartMediaAck(Packet packet) {
        String aUid = packet.lookupValue("AGENT_UID");
        if (aUid == null || !requests.containsKey(aUid)) {
            return;
        }
        String status = packet.lookupValue("STATUS");
        String cid = packet.lookupValue("CID");
        String bridgeId = packet.lookupValue("BRIDGE_UID");
        logInfo("START_MEDIA_ACK aUid=" + aUid + " bId=" + bridgeId + " status=" + status + " cid=" + cid);
        synchronized (lock) {
            int code = -1;
            try {
                code = Integer.parseInt(status);
            } catch (Exception ignore) {
                // not a number: a failure
            }
            boolean isSr = "2".equals(cid) || "3".equals(cid);
            boolean isStun = "1".equals(cid);
            if (code != 0 && code != 200) {
                removeRequest(aUid, isSr, isStun);
                // A refused P2P or STUN request is asked again through the relay when it may be;
                // only a failure with no way left reaches the screens.
                if (isSr || !fallbackToRelay(aUid)) {
                    requests.remove(aUid);
                    MessageSender.getInstance().notifyMediaError(aUid, status);
                }
                dispatchPacket(packet);
                return;
            }
            handleAck(packet);
            if (isSr) {
                int rs = srTracker.finishStopMedia(aUid, bridgeId);
                if (rs == 3) {
                    connectRelay(packet, aUid, bridgeId, 0);
                } else if (rs == 2) {
                    sendStopMedia(aUid, bridgeId, cid);
                }
            } else if (isStun) {
                int rs = stunTracker.requestStopMedia(aUid, bridgeId);
                if (rs == 6) {
                    stunManager.onStatusChanged(aUid, bridgeId);
                } else if (rs == ConnectionStateTracker.ACTION_SEND_STOP_MEDIA) {
                    sendStopMedia(aUid, bridgeId, cid);
                }
            } else {
                int rs = p2pTracker.requestStopMedia(aUid, bridgeId);
                if (rs == 3) {
                    connectP2p(packet, aUid, bridgeId);
                } else if (rs == 2) {
                    sendStopMedia(aUid, bridgeId, cid);
                }
            }
        }
        dispatchPacket(packet);
    }

    /**
     * Keeps the media keys of the bridge an ack names, when it gives both KEY and IV.
     */
    public void handleAck(Packet packet) {
        String bridgeId = packet.lookupValue("BRIDGE_UID");
        String key = packet.lookupValue("KEY");
        String iv = packet.lookupValue("IV");
        if (bridgeId != null && key != null && key.length() > 0 && iv != null && iv.length() > 0) {
            Map<String, String> map = new ConcurrentHashMap<>();
            map.put(key, iv);
            bridgeKeys.put(bridgeId, map);
        }
    }

    /**
     * START_MEDIA: an agent asks this phone for its media (a shared camera or a meeting). The
     * link is opened the way the message names, to send; the audio the agent takes (DIRECTION,
     * FORMAT, SAMPLE_RATE, SAMPLE_PRECISION) is kept as its audio config for the talk manager.
     */
    public void handleStartMedia(Packet packet) {
        String aUid = packet.lookupValue("AGENT_UID");
        String bridgeId = packet.lookupValue("BRIDGE_UID");
        String cid = packet.lookupValue("CID");
        if (aUid == null || bridgeId == null) {
            return;
        }
        logInfo("START_MEDIA aUid=" + aUid + " bId=" + bridgeId + " cid=" + cid);
        synchronized (lock) {
            handleAck(packet);
            handleAudioConfigInfo(packet);
            if ("0".equals(cid) || "1".equals(cid)) {
                if (p2pTracker.handleStartMediaCmd(aUid, bridgeId) == 3) {
                    connectP2p(packet, aUid, bridgeId);
                }
            } else if (srTracker.requestShareCameraStart(aUid, bridgeId) == 3) {
                connectRelay(packet, aUid, bridgeId, 1);
            }
        }
    }

    /** STOP_MEDIA: the agent ends the media it asked for or sent. */
    public void handleStopMedia(Packet packet) {
        String aUid = packet.lookupValue("AGENT_UID");
        if (aUid == null) {
            return;
        }
        boolean ours = connected.containsKey(aUid) || requests.containsKey(aUid);
        synchronized (lock) {
            srTracker.removeAgent(aUid);
            p2pTracker.removeSession(aUid, 1);
            p2pTracker.removeSession(aUid, 2);
            stunTracker.removeEntry(aUid, ConnectionStateTracker.STATE_MEDIA_STARTED);
            requests.remove(aUid);
            disconnectBridge(aUid, false);
        }
        if (ours) {
            dispatchObject(Integer.valueOf(0));
        }
    }

    /** MEDIA_ERROR: the agent's media failed; the screens hear the code and the links close. */
    public void handleMediaError(Packet packet) {
        String aUid = packet.lookupValue("AGENT_UID");
        if (aUid == null || !(connected.containsKey(aUid) || requests.containsKey(aUid))) {
            return;
        }
        String code = packet.lookupValue("ERROR_CODE");
        if (code == null) {
            code = packet.lookupValue("STATUS");
        }
        logWarn("MEDIA_ERROR aUid=" + aUid + " code=" + code);
        sendStop(null, aUid);
        MessageSender.getInstance().notifyMediaError(aUid, code);
    }

    /** CAMERA_REGISTER: a camera announces itself on its bridge; the screens are told. */
    public void handleCameraRegister(Packet packet) {
        dispatchPacket(packet);
    }

    /**
     * SHARE_BINDING_RESULT: the agent's STUN addresses (IP/PORT outside, LOCAL_IP/LOCAL_PORT
     * inside). Once this phone's own binding is done too, the hole punching starts.
     */
    public void handleShareBindingResult(Packet packet) {
        String aUid = packet.lookupValue("AGENT_UID");
        String bridgeId = packet.lookupValue("BRIDGE_UID");
        if (aUid == null || !requests.containsKey(aUid)) {
            return;
        }
        try {
            String ip = packet.lookupValue("IP");
            int port = Integer.parseInt(packet.lookupValue("PORT"));
            String localIp = packet.lookupValue("LOCAL_IP");
            int localPort = Integer.parseInt(packet.lookupValue("LOCAL_PORT"));
            synchronized (lock) {
                stunTracker.putEndpoint(aUid, new ConnectionStateTracker.TurnServer(ip, port, localIp, localPort));
                if (stunTracker.onMediaStopped(aUid, bridgeId, ip, port, localIp, localPort) == 3) {
                    startPunching(aUid, bridgeId);
                }
            }
        } catch (Exception e) {
            logWarn("bad SHARE_BINDING_RESULT " + packet);
        }
    }

    /** VIDEO_CONFIG_INFO: the managers that show video keep it for their decoders. */
    public void handleVideoConfigInfo(Packet packet) {
    }

    /** AUDIO_CONFIG_INFO: the managers that play audio keep it for their decoders. */
    public void handleAudioConfigInfo(Packet packet) {
    }

    public void applyVideoConfig(Packet packet) {
        handleVideoConfigInfo(packet);
    }

    public void applyStorageConfig(Packet packet) {
        handleVideoConfigInfo(packet);
    }

    public void applyAudioConfig(Packet packet) {
        handleAudioConfigInfo(packet);
    }

    /** DeviceManager hands video configs to the manager that is not a talk or event one. */
    public boolean isVideoReady() {
        return kind != KIND_LIVE;
    }

    public boolean isStorageReady() {
        return kind != KIND_FILE;
    }

    // ------------------------------------------------------------------ links

    private MediaStream buildStream(Packet packet, String aUid, String bridgeId, int port) {
        String ssl = packet.lookupValue("SSL");
        return new MediaStream(bridgeId, aUid, packet.lookupValue("P2P_SERVER_ADDR"),
                packet.lookupValue("RELAY_SERVER_ADDR"), packet.lookupValue("RELAY_RTP_PORT"),
                packet.lookupValue("RELAY_RTCP_PORT"), "0", port, "true".equals(ssl));
    }

    /** port 0: the stream is received, 1: sent. */
    private void connectRelay(Packet packet, String aUid, String bridgeId, int port) {
        String srAddr = packet.lookupValue("RELAY_SERVER_ADDR");
        String rtpPort = packet.lookupValue("RELAY_RTP_PORT");
        if (rtpPort == null || rtpPort.length() == 0) {
            rtpPort = "443";
        }
        if (srAddr == null || srAddr.length() == 0) {
            logWarn("No sr server info");
            srTracker.removeAgent(aUid);
            sendStopMedia(aUid, bridgeId, "2");
            return;
        }
        relayManager.connectRelay(srAddr, Integer.parseInt(rtpPort), aUid, bridgeId, false,
                buildStream(packet, aUid, bridgeId, port));
    }

    private void connectP2p(Packet packet, String aUid, String bridgeId) {
        String p2pAddr = packet.lookupValue("P2P_SERVER_ADDR");
        String p2pPort = packet.lookupValue("P2P_SERVER_PORT");
        int port = 443;
        try {
            port = Integer.parseInt(p2pPort);
        } catch (Exception ignore) {
            // 443
        }
        if (p2pAddr == null || p2pAddr.length() == 0) {
            logWarn("No p2p server info");
            p2pTracker.removeSession(aUid, 1);
            sendStopMedia(aUid, bridgeId, "0");
            failOrFallBack(aUid);
            return;
        }
        p2pManager.connect(p2pAddr, port, OGApplication.getInstance().getSessionManager().currentUsername,
                aUid, bridgeId, buildStream(packet, aUid, bridgeId, 0));
    }

    private void startPunching(String aUid, String bridgeId) {
        ConnectionStateTracker.TurnServer peer = stunTracker.getEndpoint(aUid);
        if (peer != null) {
            stunManager.reportEvent(aUid, bridgeId, peer.getHost(), peer.getPort(), peer.getUsername(), peer.getPriority());
        }
    }

    /**
     * A P2P or STUN request that failed is asked again through the relay, when the camera allows
     * it; false when it is not.
     */
    private boolean fallbackToRelay(String aUid) {
        if (requests.containsKey(aUid) && DeviceAccessPolicy.INSTANCE.isAlarmAllowed(aUid)) {
            MessageSender.getInstance().notifyMediaLinkChanged(aUid, 4);
            sendStart(aUid, false, requests.get(aUid));
            return true;
        }
        return false;
    }

    /** Falls back to the relay, or else tells the screens the media failed. */
    private void failOrFallBack(String aUid) {
        if (!fallbackToRelay(aUid) && requests.remove(aUid) != null) {
            MessageSender.getInstance().notifyMediaError(aUid, "301");
        }
    }

    private void removeRequest(String aUid, boolean isSr, boolean isStun) {
        if (isSr) {
            srTracker.removeAgent(aUid);
        } else if (isStun) {
            stunTracker.removeEntry(aUid, ConnectionStateTracker.STATE_START);
        } else {
            p2pTracker.removeSession(aUid, 0);
        }
    }

    /** Closes every link to the agent; with sendStop the cloud hears STOP_MEDIA first. */
    public void disconnectBridge(String agentUid, boolean sendStop) {
        String bridgeId = connected.remove(agentUid);
        if (sendStop && bridgeId != null) {
            sendStopMedia(agentUid, bridgeId, "2");
        }
        if (bridgeId != null && mediaQtyReporter != null) {
            mediaQtyReporter.removeBridge(bridgeId);
        }
        relayManager.disconnect(agentUid);
        p2pManager.disconnect(agentUid);
        stunManager.disconnect(agentUid);
    }

    public void disconnectAll() {
        synchronized (lock) {
            relayManager.clear();
            p2pManager.clear();
            stunManager.clear();
            srTracker.clear();
            p2pTracker.clear();
            stunTracker.reset();
            connected.clear();
            requests.clear();
            if (mediaQtyReporter != null) {
                mediaQtyReporter.clearBridges();
            }
        }
    }

    public void reset() {
        disconnectAll();
    }

    public void release() {
        disconnectAll();
    }

    /** A screen comes forward: it gets the decoders at work. */
    public void start() {
        refreshDecoders();
    }

    /** The screen is gone: the decoders stop, and the next packets build new ones. */
    public void stop() {
        ArrayList<BaseDecoder> list;
        synchronized (decoders) {
            list = new ArrayList<>(decoders.values());
            decoders.clear();
        }
        for (BaseDecoder decoder : list) {
            if (decoder != null) {
                decoder.stopDecoder();
            }
        }
    }

    // ------------------------------------------------------------------ bridges

    /** The bridge of the agent on any link, received or sent; null when none. */
    public String findBridgeId(String agentUid) {
        if (agentUid == null) {
            return null;
        }
        String bridgeId = connected.get(agentUid);
        if (bridgeId == null) {
            bridgeId = relayManager.getBridgeId(agentUid, true);
        }
        if (bridgeId == null) {
            bridgeId = relayManager.getBridgeId(agentUid, false);
        }
        if (bridgeId == null) {
            bridgeId = p2pManager.getBridgeId(agentUid, true);
        }
        if (bridgeId == null) {
            bridgeId = stunManager.getBridgeId(agentUid, true);
        }
        return bridgeId;
    }

    public String getBridge(String agentUid) {
        return findBridgeId(agentUid);
    }

    /** The agent of a bridge on any link; null when the bridge is unknown. */
    public String findAgentId(String bridgeId) {
        String agentId = relayManager.getAgentId(bridgeId, true);
        if (agentId == null) {
            agentId = relayManager.getAgentId(bridgeId, false);
        }
        if (agentId == null) {
            agentId = p2pManager.getAgentId(bridgeId, true);
        }
        if (agentId == null) {
            agentId = stunManager.getAgentId(bridgeId, true);
        }
        return agentId;
    }

    /** The key of the agent's decoder and config in this manager. */
    public String getAgentId(String agentUid) {
        return agentUid + (kind == KIND_TALK ? "AUDIO_CONFIG_INFO" : "VIDEO_CONFIG_INFO");
    }

    /** True for an agent or bridge this manager has a link with. */
    public boolean isBridgeAccepted(String id) {
        return id != null && (findBridgeId(id) != null || findAgentId(id) != null);
    }

    /** The codec has an encrypted form the bridge's keys can carry. */
    public boolean isBridgeCompatible(PacketHeader packet, String bridgeId) {
        return bridgeKeys.containsKey(bridgeId)
                && CodecTypes.plainToEncryptedCodec.containsKey(packet.getPacketType());
    }

    public boolean canSend(PacketHeader packet, String bridgeId) {
        return isBridgeCompatible(packet, bridgeId);
    }

    // ------------------------------------------------------------------ timestamps

    /** Called by the decoders for every packet they take, with the agent uid. */
    public void recordTimestamp(int agentUid) {
        timestamps.put(String.valueOf(agentUid), System.currentTimeMillis());
    }

    public long getLastTimestamp(String agentUid) {
        Long time = timestamps.get(agentUid);
        return time == null ? 0 : time;
    }

    // ------------------------------------------------------------------ link callbacks

    /**
     * A packet from a link: accepted when its bridge belongs to a known agent. Then the bridge id
     * goes to the mode, the session id becomes the agent uid and the frame is counted.
     */
    public boolean onReceived(PacketHeader packet, ConnectionType type) {
        String bridgeId = packet.getSessionString();
        String agentId = findAgentId(bridgeId);
        if (agentId == null) {
            return false;
        }
        if (mediaQtyReporter != null) {
            mediaQtyReporter.onReport(packet);
        }
        try {
            packet.setMode(packet.getSessionId());
            packet.setSessionId(Integer.parseInt(agentId));
        } catch (NumberFormatException e) {
            return false;
        }
        FpsCounter counter = statuses.get(agentId);
        if (counter != null) {
            counter.countFrame();
        }
        return true;
    }

    @Override
    public boolean onHbrReceived(PacketHeader packet, ConnectionType type) {
        return onReceived(packet, type);
    }

    @Override
    public boolean onPacketReceived(PacketHeader packet, ConnectionType type) {
        return onHbrReceived(packet, type);
    }

    /** A link is up: its tracker decides whether the media goes on or is stopped at once. */
    @Override
    public void onHbrConnected(String agentId, String bridgeId, ConnectionType type) {
        int rs;
        synchronized (lock) {
            if (type == ConnectionType.TYPE_SR) {
                rs = srTracker.onSrConnected(agentId, bridgeId);
            } else if (type == ConnectionType.TYPE_P2P) {
                rs = p2pTracker.handleP2pConnected(agentId, bridgeId);
            } else {
                rs = stunTracker.onStunConnected(agentId, bridgeId);
            }
            if (rs == 2) {
                sendStopMedia(agentId, bridgeId, type == ConnectionType.TYPE_SR ? "2" : type == ConnectionType.TYPE_P2P ? "0" : "1");
                disconnectBridge(agentId, false);
                return;
            }
            if (rs != 4) {
                return;
            }
            connected.put(agentId, bridgeId);
            if (type == ConnectionType.TYPE_SR) {
                defaultRelayBridgeId = bridgeId;
            } else {
                defaultP2pBridgeId = bridgeId;
            }
            if (mediaQtyReporter != null) {
                mediaQtyReporter.addBridge(bridgeId);
            }
        }
        MessageSender.getInstance().notifyMediaLinkChanged(agentId, type == ConnectionType.TYPE_SR ? 0 : type == ConnectionType.TYPE_P2P ? 1 : 2);
        dispatchObject(new Link(agentId, bridgeId, type));
    }

    @Override
    public void onConnected(String agentId, String bridgeId, ConnectionType type) {
        onHbrConnected(agentId, bridgeId, type);
    }

    /**
     * A link is down. A P2P or STUN link that dropped falls back to the relay; a relay link that
     * dropped with an error is reported to the screens.
     */
    @Override
    public void onHbrDisconnected(String agentId, String bridgeId, boolean error, ConnectionType type) {
        if (agentId == null) {
            return;
        }
        synchronized (lock) {
            if (bridgeId != null && bridgeId.equals(connected.get(agentId))) {
                connected.remove(agentId);
                if (mediaQtyReporter != null) {
                    mediaQtyReporter.removeBridge(bridgeId);
                }
            }
            if (type == ConnectionType.TYPE_SR) {
                srTracker.removeAgent(agentId);
                relayManager.disconnect(agentId);
                if (error && requests.containsKey(agentId)) {
                    requests.remove(agentId);
                    MessageSender.getInstance().notifyMediaError(agentId, "301");
                }
            } else {
                int rs = type == ConnectionType.TYPE_P2P ? p2pTracker.handleDisconnected(agentId, bridgeId)
                        : stunTracker.onDisconnected(agentId, bridgeId);
                if (type == ConnectionType.TYPE_P2P) {
                    p2pManager.disconnect(agentId);
                } else {
                    stunManager.disconnect(agentId);
                }
                if (rs == 2) {
                    sendStopMedia(agentId, bridgeId, type == ConnectionType.TYPE_P2P ? "0" : "1");
                    failOrFallBack(agentId);
                }
            }
        }
    }

    @Override
    public void onDisconnected(String agentId, String bridgeId, boolean error, ConnectionType type) {
        onHbrDisconnected(agentId, bridgeId, error, type);
    }

    /** The relay refused to register a bridge: the media of that agent fails. */
    @Override
    public void onHbrError(String agentId, String bridgeId, ConnectionType type) {
        if (agentId == null) {
            return;
        }
        onHbrDisconnected(agentId, bridgeId, true, type);
    }

    @Override
    public void onConnecting(String agentId, String bridgeId, ConnectionType type) {
        onHbrError(agentId, bridgeId, type);
    }

    @Override
    public void onMessage(ConnectResult result) {
        logInfo("link result: " + result);
    }

    /**
     * This phone's STUN binding is done: the agent hears its addresses, and once the agent's are
     * known too the hole punching starts.
     */
    @Override
    public void onConnectRequest(String agentId, String ip, String token, int port, String sessionId,
                                 int bridgeId, ConnectionType type) {
        // StunConnection passes (agent, binding id, outside ip, outside port, local ip, local port).
        String bId = ip;
        String globalIp = token;
        String localIp = sessionId;
        int localPort = bridgeId;
        try {
            Packet packet = AppSession.createConnection(1, ServiceCategory.MEDIA, CommandType.PUSH_TO_ONE_IMMED);
            if (packet != null) {
                packet.setGroupName("SHARE_BINDING_RESULT");
                packet.addKeyValue("CLIENT_UID", OGApplication.getInstance().getSessionManager().currentUsername);
                packet.addKeyValue("AGENT_UID", agentId);
                packet.addKeyValue("BRIDGE_UID", bId);
                packet.addKeyValue("IP", globalIp);
                packet.addKeyValue("PORT", String.valueOf(port));
                packet.addKeyValue("LOCAL_IP", localIp);
                packet.addKeyValue("LOCAL_PORT", String.valueOf(localPort));
                MessageSender.getInstance().sendMessage(packet);
            }
        } catch (Exception e) {
            logWarn("SHARE_BINDING_RESULT not sent for " + agentId);
        }
        synchronized (lock) {
            if (stunTracker.onMediaStarted(agentId, bId, globalIp, port, localIp, localPort) == 3) {
                startPunching(agentId, bId);
            }
        }
    }

    // ------------------------------------------------------------------ texts

    /** Text of a link state (0 relay, 1 P2P, 2 STUN, 4 relay retry) or a media status code. */
    public static String describeError(int code) {
        switch (code) {
            case 0:
                return "Connected through the relay server";
            case 1:
                return "Connected peer to peer";
            case 2:
                return "Connected through STUN";
            case 4:
                return "Peer to peer failed, trying the relay server";
            case -101:
                return "Peer to peer link lost";
            case 201:
                return "Waiting for the camera";
            case 301:
                return "Media connection failed";
            case 302:
                return "Camera offline";
            case 303:
                return "Camera busy";
            case 304:
                return "Relay server busy";
            case 305:
                return "No peer to peer server";
            case 306:
                return "No relay server";
            case 308:
                return "Too many viewers";
            case 309:
                return "Idle too long";
            case 310:
                return "Media timed out";
            default:
                return "Media status " + code;
        }
    }

    public static String getErrorText(int code) {
        return describeError(code);
    }

    public static String getMessage(int code) {
        return describeError(code);
    }

    public static String describeStatus(int code) {
        return describeError(code);
    }

    // ------------------------------------------------------------------ logging

    protected void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    protected void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    protected void logWarn(String msg) {
        Log.w(TAG, msg);
    }

    protected void logWarning(String msg) {
        logWarn(msg);
    }

    protected void logError(String msg) {
        Log.e(TAG, msg);
    }
}
