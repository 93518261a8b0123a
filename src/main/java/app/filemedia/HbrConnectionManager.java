/*
 * Turns incoming file-media packets into per-session decoders and keeps their audio and video
 * configuration current. Connection control (startConnection, the onHbr callbacks, reset) runs
 * under the inherited lock and is passed on to a FileMediaManager. A received packet longer than
 * 16 that the superclass accepts, and whose bridge is accepted, goes to decodePacket. decodePacket
 * finds or creates one decoder per session key and decodes only key frames. Config packets are
 * stored in configs under keys built the same way: a changed config is pushed into an existing
 * decoder, and a newly created decoder picks up any stored config and is dispatched once.
 */
package app.filemedia;

import android.util.Log;

import app.control.AppSession;
import app.control.MessageSender;
import app.control.DeviceCommandSender;
import app.decoder.BaseDecoder;
import app.decoder.CodecPolicy;
import app.decoder.CompressedDecoder;
import app.decoder.DecodeDropOffPolicy;
import app.decoder.DefaultDecoderOptions;
import app.decoder.DisabledFeaturesOptions;
import app.decoder.DropDisabledPolicy;
import app.decoder.FrameDropOffPolicy;
import app.decoder.G726Decoder;
import app.decoder.H264Decoder;
import app.decoder.IlbcDecoder;
import app.decoder.LiteDecoderOptions;
import app.decoder.MediaCodecDecoder;
import app.decoder.MjpegDecoder;
import app.decoder.PassthroughDecoder;
import app.proto.packet.Packet;
import app.proto.packet.PacketHeader;

import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.dragon.util.CallerTrace;
import com.ralvovo.dragon.util.ValueChecks;
import com.ralvovo.dragon.util.ViewUtils;
import com.ralvovo.model.ProductTourManager;
import com.ralvovo.utils.FileUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Inherited maps hold the state: decoders and configs are keyed by an id plus AUDIO_CONFIG_INFO or
 * VIDEO_CONFIG_INFO, and bridgeKeys by bridge uid.
 */
public class HbrConnectionManager extends app.filemedia.AckReceiver {
    private static final String TAG = HbrConnectionManager.class.getSimpleName();
    private static BoxLogger LOG = BoxLogger.getInstance(TAG, 3);
    /**
     * Owns the connection lifecycle; every call into it except isActive and clear is made while
     * holding lock.
     */
    private FileMediaManager connector = new FileMediaManager();

    public HbrConnectionManager() {
        super(KIND_FILE);
    }

    /**
     * Exceptions from lookup or decoding are logged and swallowed, so a failing packet does not
     * propagate into the receive path.
     */
    private void decodePacket(PacketHeader header) {
        try {
            // find or create the decoder for this header
            BaseDecoder decoder = getOrCreateDecoder(header);
            if (ValueChecks.isNonEmptyValue(decoder)) {
                boolean isKeyFrame = decoder.isKeyFrame(header);

                // Non-key frames are not decoded here; a key frame goes to decodeInThread and then
                // decodeFrame, in that order.
                if (isKeyFrame) {
                    decoder.decodeInThread(header);
                    decoder.decodeFrame(header);
                }
            }

        } catch (Exception e) {
            LOG.logException(e, "decode");
        }
    }

    /**
     * Returns the cached decoder for the packet's key, or builds one from the packet type, applies
     * any stored config, dispatches it and caches it. Headers that neither need an ack nor are
     * terminal get no key, and null is returned.
     */
    private BaseDecoder getOrCreateDecoder(PacketHeader header) {
        int msgType = header.getPacketType();
        BaseDecoder decoder = null;
        String key = null;
        if (header.needsAck()) {
            // Example: session string S1 with needsAck gives key S1AUDIO_CONFIG_INFO. The config
            // handlers build keys from AGENT_UID the same way, so a stored config reaches this
            // decoder only when the session string equals that agent uid.
            key = header.getSessionString() + "AUDIO_CONFIG_INFO";
        } else if (header.isTerminal()) {
            key = header.getSessionString() + "VIDEO_CONFIG_INFO";
        }

        if (ValueChecks.isNonEmptyValue(key)) {
            if (decoders.containsKey(key)) {
                decoder = decoders.get(key);
            } else {
                // Packet type picks the decoder class, policy class and sizes: types 100, 0 and
                // 117 use a decode queue of 100 and buffer of 30, while 102, 116 and 26 use 45 and
                // 15.
                switch (msgType) {
                    case 100:
                        CodecPolicy policy = new LiteDecoderOptions();
                        policy.putPolicy("pb", "enabled");
                        policy.putPolicy("POLICY_VIDEO", "enabled");
                        policy.setDecQueueSize(100);
                        policy.setBufferSize(30);

                        decoder = new H264Decoder(this, header.getSessionId(), policy);
                        updateVideoConfig(key, decoder, true);
                        break;

                    case 102:
                        policy = new DecodeDropOffPolicy();
                        policy.putPolicy("pb", "enabled");
                        policy.putPolicy("policy_av_sync", "enabled");
                        policy.putPolicy("POLICY_AUDIO", "enabled");
                        policy.setDecQueueSize(45);
                        policy.setBufferSize(15);
                        decoder = new IlbcDecoder(this, header.getSessionId(), policy);
                        updateAudioConfig(key, decoder, true);
                        break;

                    case 116:
                        // handle video content.
                        policy = new FrameDropOffPolicy();
                        policy.putPolicy("pb", "enabled");
                        policy.putPolicy("POLICY_VIDEO", "enabled");
                        policy.setDecQueueSize(45);
                        policy.setBufferSize(15);

                        decoder = new PassthroughDecoder(this, header.getSessionId(), policy);
                        // Although its policy is marked POLICY_VIDEO, this decoder is configured
                        // through updateAudioConfig, which calls onStateChange on a
                        // PassthroughDecoder.
                        updateAudioConfig(key, decoder, true);
                        break;

                    case 26:
                        policy = new DropDisabledPolicy();
                        policy.putPolicy("pb", "enabled");
                        policy.putPolicy("POLICY_VIDEO", "enabled");
                        policy.setDecQueueSize(45);
                        policy.setBufferSize(15);

                        decoder = new MjpegDecoder(this, header.getSessionId(), policy);
                        updateVideoConfig(key, decoder, true);
                        break;

                    case 0:
                        policy = new DefaultDecoderOptions();
                        policy.putPolicy("pb", "enabled");
                        policy.putPolicy("policy_av_sync", "enabled");
                        policy.putPolicy("POLICY_AUDIO", "enabled");
                        policy.setDecQueueSize(100);
                        policy.setBufferSize(30);

                        decoder = new CompressedDecoder(this, header.getSessionId(), policy);
                        updateAudioConfig(key, decoder, true);
                        break;

                    case 117:
                        policy = new DisabledFeaturesOptions();
                        policy.putPolicy("pb", "enabled");
                        policy.putPolicy("policy_av_sync", "enabled");
                        policy.putPolicy("POLICY_AUDIO", "enabled");
                        policy.setDecQueueSize(100);
                        policy.setBufferSize(30);

                        // Decoded and encoded sample rates for this session are read from the talk
                        // manager once, when the decoder is built.
                        decoder = new G726Decoder(this, header.getSessionId(),
                                MessageSender.getInstance().getTalkManager().getDecodedSampleRate(header.getSessionString()),
                                MessageSender.getInstance().getTalkManager().getEncodedSampleRate(header.getSessionString()),
                                policy);
                        updateAudioConfig(key, decoder, true);
                        break;

                    default:
                        // unexpected packet type
                        Log.i(TAG, "Arrived pkt : " + msgType);
                        break;
                }
                Log.i(TAG, "send decoder : " + decoder);
                // Cached per key, so the switch runs once per session key and later packets take
                // the containsKey branch.
                decoders.put(key, decoder);
            }
        }
        return decoder;
    }

    /**
     * Cache lookup without creation; returns null when no decoder exists for the key yet.
     */
    private BaseDecoder findDecoder(String key) {
        BaseDecoder decoder = null;
        if (decoders.containsKey(key)) {
            decoder = decoders.get(key);
        }
        return decoder;
    }

    /**
     * Returns at once when the product tour reports the camera tour ready for this agent.
     * Otherwise it drops any existing bridge for the agent, asks the device for its video config,
     * then starts file media. All of this runs under lock, so the onHbr callbacks, which take the
     * same lock, wait until start-up has been issued.
     */
    public void startConnection(String hbrHostAddr, String bridgeUid, String agentUid, String control, String cmdToken) {
        synchronized (lock) {
            if (ProductTourManager.isCameraTourReady(agentUid)) return;

            disconnectBridge(agentUid, false);
            DeviceCommandSender.getInstance().getVideoConfigInfo(agentUid);
            connector.startFileMedia(hbrHostAddr, bridgeUid, agentUid, false, control, cmdToken);
        }
    }

    /**
     * Error handling is delegated to the FileMediaManager, which also receives the inherited
     * connectionManager.
     */
    @Override
    public void onHbrError(String agentUid, String bridgeUid, ConnectionListener.ConnectionType connType) {
        synchronized (lock) {
            logDebug("MediaConnMgr::hbrErr() " + agentUid + " conntype=" + connType);
            connector.handleError(agentUid, bridgeUid, connectionManager);
        }
    }

    /**
     * Read without taking the lock.
     */
    public boolean isActive() {
        return connector.isActive();
    }

    /**
     * Stops the FileMediaManager but leaves decoders and configs in place; release() clears those.
     */
    public void reset() {
        synchronized (lock) {
            connector.stop();
        }
    }

    /**
     * Stores the bridge's KEY and IV, only when both have text, as a single-entry map that
     * replaces any earlier map for that bridge. It then lets the FileMediaManager handle the start
     * ack and finally passes the packet on through dispatchPacket.
     */
    public void onBridgeInfo(Packet msg) {
        synchronized (lock) {
            String bridgeUid = msg.lookupValue("BRIDGE_UID");
            String key = msg.lookupValue("KEY");
            String iv = msg.lookupValue("IV");
            if (FileUtils.hasText(key) && FileUtils.hasText(iv)) {
                Map<String, String> map = new ConcurrentHashMap<>();
                map.put(key, iv);
                bridgeKeys.put(bridgeUid, map);
            }

            connector.handleStartAck(HbrConnectionManager.this, connectionManager, fallbackManager, msg);

            dispatchPacket(msg);
        }
    }

    /**
     * Stores the agent's video config when it is new or its hashCode differs from the stored one.
     * In that case it re-initialises an existing decoder under the same key without dispatching it
     * again. Errors are logged, not thrown.
     */
    public void handleVideoConfigInfo(Packet packet) {
        try {
            String agentUid = packet.lookupValue("AGENT_UID");
            String key = agentUid + "VIDEO_CONFIG_INFO";
            logError("C4miHBRVideoConnectionManager:" + key);
            VideoConfigParams video = new VideoConfigParams(packet);
            boolean isChange = false;
            // Example: the first packet for agent A stores AVIDEO_CONFIG_INFO and sets isChange; a
            // repeat with an equal hashCode fails both tests, so nothing is re-applied, because
            // equal hash codes count as unchanged.
            if (ValueChecks.isNonEmptyValue(key) && configs.containsKey(key) && (configs.get(key).hashCode() != video.hashCode())) {
                configs.put(key, video);
                isChange = true;
            } else if (!configs.containsKey(key)) {
                configs.put(key, video);
                isChange = true;
            }

            logError("C4miHBRStorageConnectionManager handleVideoConfigInfo key:" + key + " isChange:" + isChange + " key:" + key + " -> " + configs);
            if (isChange) {
                BaseDecoder baseDecoder = findDecoder(key);
                updateVideoConfig(key, baseDecoder, false);
            }
        } catch (Exception e) {
            LOG.logException(e, "handleVideoConfigInfo");
        }
    }

    /**
     * All four log overrides print only while AppSession reports no device connection, prefixed
     * with the calling method's name.
     */
    @Override
    protected void logDebug(String msg) {
        if (!AppSession.isDeviceConnected()) {
            Log.d(TAG, "[" + CallerTrace.currentMethodName() + "] " + msg);
        }
    }

    @Override
    protected void logError(String msg) {
        if (!AppSession.isDeviceConnected()) {
            Log.e(TAG, "[" + CallerTrace.currentMethodName() + "] " + msg);
        }
    }

    @Override
    protected void logInfo(String msg) {
        if (!AppSession.isDeviceConnected()) {
            Log.i(TAG, "[" + CallerTrace.currentMethodName() + "] " + msg);
        }
    }

    @Override
    protected void logWarn(String msg) {
        if (!AppSession.isDeviceConnected()) {
            Log.w(TAG, "[" + CallerTrace.currentMethodName() + "] " + msg);
        }
    }

    /**
     * Same flow as handleVideoConfigInfo for AUDIO_CONFIG_INFO keys, with the change applied
     * through updateAudioConfig.
     */
    public void handleAudioConfigInfo(Packet packet) {
        try {
            String agentUid = packet.lookupValue("AGENT_UID");
            boolean isChange = false;
            String key = agentUid + "AUDIO_CONFIG_INFO";
            logError("C4miHBRStorageConnectionManager:" + key);
            AudioConfigParams audio = new AudioConfigParams(packet);
            if (ValueChecks.isNonEmptyValue(key) && configs.containsKey(key) && (configs.get(key).hashCode() != audio.hashCode())) {
                configs.put(key, audio);
                isChange = true;
            } else if (!configs.containsKey(key)) {
                configs.put(key, audio);
                isChange = true;
            }

            logError("C4miHBRStorageConnectionManager handleAudioConfigInfo key:" + key + " isChange:" + isChange + " key:" + key + " -> " + configs.get(key));
            if (isChange) {
                BaseDecoder baseDecoder = findDecoder(key);
                updateAudioConfig(key, baseDecoder, false);
            }
        } catch (Exception e) {
            LOG.logException(e, "handleAudioConfigInfo");
        }
    }

    /**
     * Applies the stored video config for key to an H264Decoder or MediaCodecDecoder through init.
     * When no video config has arrived for the key, config stays null and init receives null.
     * isSendDecoders is true only on the creation path, so dispatch happens once per new decoder.
     */
    private void updateVideoConfig(String key, BaseDecoder baseDecoder, boolean isSendDecoders) {
        if (ValueChecks.isNonEmptyValue(baseDecoder)) {
            AudioConfigBase config = null;
            if (ValueChecks.isNonEmptyValue(key) && configs.containsKey(key)) {
                config = configs.get(key);
                ((VideoConfigParams)config).logParams();
            }

            logError("updateVideoConfig:" + config);
            if (baseDecoder instanceof H264Decoder) {
                ((H264Decoder)baseDecoder).init((VideoConfigParams) config);
            } else if (baseDecoder instanceof MediaCodecDecoder) {
                ((MediaCodecDecoder)baseDecoder).init((VideoConfigParams) config);
            }
            if (isSendDecoders) {
                Log.i(TAG, "updateVideoConfig send decoder : " + (ValueChecks.isNonEmptyValue(baseDecoder) ? baseDecoder.getUid() + ":" + baseDecoder : "null"));
                dispatchDecoder(baseDecoder);
            }
        }
    }

    /**
     * Connect and disconnect events are forwarded to the FileMediaManager under lock; the
     * disconnect path also passes connectionManager and fallbackManager.
     */
    @Override
    public void onHbrConnected(String agentUid, String bridgeUid, ConnectionListener.ConnectionType connType) {
        synchronized (lock) {
            logDebug("MediaConnMgr::hbrConnected() agentId=" + agentUid + " bridgeId=" + bridgeUid + " conntype=" + connType);

            connector.handleConnected(agentUid, bridgeUid, connType);
        }
    }

    @Override
    public void onHbrDisconnected(String agentUid, String bridgeUid, boolean isError, ConnectionListener.ConnectionType connType) {
        synchronized (lock) {
            logDebug("MediaConnMgr::hbrDisconnected() " + agentUid + " bridgeId " + bridgeUid + " dueToErr " + isError + " connType: " + connType);

            connector.handleDisconnected(agentUid, bridgeUid, connType, connectionManager, fallbackManager);
        }
    }

    /**
     * A packet the superclass accepts counts as processed even when its session's bridge is not
     * accepted and it is not decoded. Runs without the lock.
     */
    @Override
    public boolean onHbrReceived(PacketHeader header, ConnectionListener.ConnectionType connType) {
        boolean isProcessed = false;
        try {
            // Example: a length of 16 returns false before the superclass is consulted, while 17
            // goes on to it.
            if (header.getLength() <= 16) {
                isProcessed = false;
            } else if (super.onHbrReceived(header, connType)) {
                if (isBridgeAccepted(String.valueOf(header.getSessionId()))) {
                    decodePacket(header);
                }
                isProcessed = true;
            }
        } catch (Exception e) {
            LOG.logException(e, "hbrReceived");
        }
        return isProcessed;
    }

    /**
     * Clears decoders and configs before the superclass release, then clears the FileMediaManager;
     * afterwards a new packet builds a fresh decoder and finds no stored config.
     */
    @Override
    public void release() {
        decoders.clear();
        configs.clear();
        super.release();

        connector.clear();
    }

    /**
     * Audio counterpart of updateVideoConfig: CompressedDecoder and G726Decoder receive the config
     * through setListener, and PassthroughDecoder through onStateChange. Decoders of other classes
     * are only dispatched, when isSendDecoders is set.
     */
    private void updateAudioConfig(String key, BaseDecoder baseDecoder, boolean isSendDecoders) {
        if (ViewUtils.isNonEmpty(baseDecoder)) {
            AudioConfigBase config = null;
            if (ValueChecks.isNonEmptyValue(key) && configs.containsKey(key)) {
                config = configs.get(key);
                ((AudioConfigParams)config).logParams();
            }

            logDebug("updateAudioConfig:" + config);
            if (baseDecoder instanceof CompressedDecoder) {
                ((CompressedDecoder)baseDecoder).setListener((AudioConfigParams) config);
            } else if (baseDecoder instanceof PassthroughDecoder) {
                ((PassthroughDecoder)baseDecoder).onStateChange((AudioConfigParams) config);
            } else if (baseDecoder instanceof G726Decoder) {
                ((G726Decoder)baseDecoder).setListener((AudioConfigParams) config);
            }
            if (isSendDecoders) {
                Log.i(TAG, "updateAudioConfig send decoder : " + (ViewUtils.isNonEmpty(baseDecoder) ? baseDecoder.getUid() + ":" + baseDecoder : "null"));
                dispatchDecoder(baseDecoder);
            }
        }
    }
}
