/*
 * Handles live video packets: onHbrReceived lets the superclass accept a packet, then decodePacket
 * finds or creates a decoder for its session and feeds it key frames. handleVideoConfigInfo stores
 * video config packets in configs and pushes them into H264 or MediaCodec decoders; both maps use
 * a session or agent uid plus "VIDEO_CONFIG_INFO" as key, so a config reaches a decoder only when
 * those ids match. Outgoing packets go through bridgeSender when the uid's bridge is registered
 * and through relayManager otherwise, and disconnectAll empties both maps.
 */
package app.filemedia;

import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.dragon.util.ValueChecks;

import app.decoder.BaseDecoder;
import app.decoder.CodecPolicy;
import app.decoder.DropDisabledPolicy;
import app.decoder.H264Decoder;
import app.decoder.LiteDecoderOptions;
import app.decoder.MediaCodecDecoder;
import app.decoder.MjpegDecoder;
import app.proto.command.CodecTypes;
import app.proto.packet.Packet;
import app.proto.packet.PacketHeader;

import org.jboss.netty.buffer.ChannelBuffer;

import java.util.ArrayList;

/**
 * HBR connection manager.
 */
public class VideoConnectionManager extends AckReceiver {

    private static final String TAG = VideoConnectionManager.class.getSimpleName();
    private static BoxLogger	LOG	=	BoxLogger.getInstance(TAG, 3);

    /**
     * The manager starts with a MediaQtyReporter built with true.
     */
    public VideoConnectionManager() {
        super(KIND_LIVE);
        mediaQtyReporter = new MediaQtyReporter(true);
    }

    /**
     * 설명 : configs에 등록되어있는 동영상 파라미터로 decoder를 설정한다.
     *
     * @param b2bUid  configs, decoders의 키
     * @param decoder 해당 키에 매칭되어있는 BaseDecoder 인스턴스
     * @param send    true이면 설정 후 decoder를 전달함
     */
    private void updateVideoConfig(String b2bUid, BaseDecoder decoder, boolean send) {
        // Only H264Decoder and MediaCodecDecoder take the config, cast to VideoConfigParams as
        // handleVideoConfigInfo stores it; any other decoder, such as MjpegDecoder, is only handed
        // on when send is true. A null decoder does nothing.
        logDebug("updateVideoConfig " + b2bUid + ":" + decoder + ":" + send);

        if (ValueChecks.isNonEmptyValue(decoder)) {
            // configs에 등록되어있는 동영상 파라미터들을 가져옴
            AudioConfigBase config = null;
            if (configs.containsKey(b2bUid)) {
                config = configs.get(b2bUid);
            }

            logDebug("updateVideoConfig " + config + " " + configs);

            if (ValueChecks.isNonEmptyValue(config)) {
                if (decoder instanceof H264Decoder) {
                    logDebug("updateVideoConfig " + decoder.getUid() + ":" + b2bUid);

                    ((H264Decoder) decoder).init((VideoConfigParams) config);
                } else if (decoder instanceof MediaCodecDecoder) {
                    logDebug("updateVideoConfig " + decoder.getUid() + ":" + b2bUid);

                    ((MediaCodecDecoder) decoder).init((VideoConfigParams) config);
                }
            }

            // send가 true이면 decoder를 전달함
            if (send) {
                logDebug("updateVideoConfig send decoder : " + (ValueChecks.isNonEmptyValue(decoder) ? (decoder.getUid() + ":" + decoder) : "null"));
                sendDecoder(decoder);
            }
        }
    }

    /**
     * Packets failing isKeyFrame are dropped here; accepted ones go both into the decoder's queue
     * through decodeInThread and straight to decodeFrame.
     */
    private void decodePacket(PacketHeader packet) {
        try {
            BaseDecoder decoder = getOrCreateDecoder(packet);
            if (ValueChecks.isNonEmptyValue(decoder)) {
                if (decoder.isKeyFrame(packet)) {
                    decoder.decodeInThread(packet);
                    decoder.decodeFrame(packet);
                }
            }
        } catch (Exception e) {
            LOG.logException(e, "decode");
        }
    }

    /**
     * A session's first packet fixes its decoder: packet type 26 gets an MjpegDecoder and type 100
     * an H264Decoder with a decode queue size of 30, both configured and sent at once. Other types
     * log a warning, store nothing and return null, so each later packet of that type warns again.
     * bridgeId only appears in the log.
     */
    private BaseDecoder getOrCreateDecoder(PacketHeader packet) {
        BaseDecoder decoder = null;

        int packetType = packet.getPacketType();
        String b2bUid = packet.getSessionString() + "VIDEO_CONFIG_INFO";
        String bridgeId = String.valueOf(packet.getMode());

        // 해당 키의 decoder가 이미 있으면 사용하고, 없으면 패킷 타입에 맞는 decoder를 생성하여 decoders에 저장함
        if (decoders.containsKey(b2bUid)) {
            // 이미 decoder가 생성되어있는 경우
            decoder = decoders.get(b2bUid);
            // An existing decoder that is not ready is reconfigured from configs, without sending,
            // only when a terminal packet arrives.
            if (!decoder.isReady()) {
                // 준비되지 않은 decoder는 configs에 저장된 정보로 다시 설정함
                if (configs.containsKey(b2bUid) && packet.isTerminal()) {
                    logDebug("reset updateVideoConfig");
                    updateVideoConfig(b2bUid, decoder, false);
                }
            }
        } else {
            // 아직 decoder가 생성되지 않은 경우
            switch (packetType) {
                case 26:
                    CodecPolicy options = new DropDisabledPolicy();
                    options.putPolicy("fd", "enabled");
                    options.putPolicy("policy_playback_sync_timestamp", "enabled");

                    decoder = new MjpegDecoder(this, packet.getSessionId(), options);
                    updateVideoConfig(b2bUid, decoder, true);
                    break;

                case 100:
                    options = new LiteDecoderOptions();
                    options.putPolicy("dc", "enabled");
                    options.putPolicy("fd", "enabled");
                    options.putPolicy("policy_playback_sync_timestamp", "enabled");
                    options.setDecQueueSize(30);

                    decoder = new H264Decoder(this, packet.getSessionId(), options);
                    updateVideoConfig(b2bUid, decoder, true);
                    break;

                default:
                    logWarning("Arrived pkt : " + packetType);
                    break;
            }

            logInfo("<bID, auid, dec> == <" + bridgeId + ", " + b2bUid + ", " + decoder + ">");

            // 생성된 decoder 인스턴스를 decoders에 저장
            if (decoder != null) {
                decoders.put(b2bUid, decoder);
            }
        }

        return decoder;
    }

    private BaseDecoder getDecoder(String b2bUid) {
        BaseDecoder decoder = null;
        if (decoders.containsKey(b2bUid)) {
            decoder = decoders.get(b2bUid);
        }
        return decoder;
    }

    /*
     * configs, decoders를 초기화해주는 함수
     */
    @Override
    public void disconnectAll() {
        // Runs before the superclass's disconnectAll, so decoders and configs are emptied first;
        // the dropped decoders are not stopped here.
        logInfo("disconnectAll and clear codecs");
        decoders.clear();
        configs.clear();
        super.disconnectAll();
    }

    /**
     * A config counts as changed when none is stored yet or the new one's hashCode differs; an
     * equal hashCode keeps the old entry. A change reaches an existing decoder for the same key
     * without sending it; with no decoder yet, the config waits until getOrCreateDecoder uses it.
     */
    public void handleVideoConfigInfo(Packet packet) {
        boolean isChange = false;

        try {
            String b2bUid = packet.lookupValue("AGENT_UID") + "VIDEO_CONFIG_INFO";

            logDebug("C4miHBRVideoConnectionManager:" + b2bUid);

            VideoConfigParams config = new VideoConfigParams(packet);
            if (ValueChecks.isNonEmptyValue(b2bUid) && configs.containsKey(b2bUid)) {
                AudioConfigBase mp = configs.get(b2bUid);
                if (mp.hashCode() != config.hashCode()) {
                    configs.put(b2bUid, config);
                    isChange = true;
                }
            } else if (!configs.containsKey(b2bUid)) {
                configs.put(b2bUid, config);
                isChange = true;
            }

            logDebug("C4miHBRVideoConnectionManager handleVideoConfigInfo key:" + b2bUid + " isChange:" + isChange + " key:" + b2bUid + " -> " + configs.get(b2bUid));
            if (isChange) {
                updateVideoConfig(b2bUid, getDecoder(b2bUid), false);
            }
        } catch (Exception e) {
            LOG.logException(e, "handleVideoConfigInfo");
        }
    }

    /**
     * The frame rate (Fps) of the camera's video config; 15 when none has arrived or it is not a
     * number.
     */
    public int getFrameRate(String agentUid, int codecType) {
        // The key is built as in handleVideoConfigInfo, so agentUid "A1" reads the entry under
        // "A1VIDEO_CONFIG_INFO".
        AudioConfigBase config = configs.get(agentUid + "VIDEO_CONFIG_INFO");
        if (config instanceof VideoConfigParams) {
            try {
                return Integer.parseInt(((VideoConfigParams) config).getFps());
            } catch (Exception e) {
                // 15
            }
        }
        return 15;
    }

    /**
     * Returns the wall-clock milliseconds of the last recordTimestamp for the key, which is the
     * session id as decimal text such as "7"; returns 0 when none was recorded.
     */
    public long getLastTimestamp(String key) {
        if (timestamps.containsKey(key)) {
            return timestamps.get(key);
        }

        return 0;
    }

    /**
     * Session ids below 1 are ignored; the DecodeLoop of each decoder calls this for every packet
     * its canDecode accepts.
     */
    @Override
    public void recordTimestamp(int second) {
        if (second < 1) {
            return;
        }

        String secondStr = String.valueOf(second);
        timestamps.put(secondStr, System.currentTimeMillis());
    }

    /**
     * Returns false when the superclass rejects the packet or an exception escapes; decodePacket
     * catches its own failures, so a packet that fails decoding still yields true.
     */
    @Override
    public boolean onHbrReceived(PacketHeader packet, ConnectionListener.ConnectionType type) {
        boolean result = false;
        try {
            if (!super.onHbrReceived(packet, type)) {
                return result;
            }
            decodePacket(packet);
            result = true;
        } catch (Exception e) {
            LOG.logException(e, "hbrReceived");
        }

        return result;
    }

    /**
     * Sends to the first uid in list that has a bridge and stops there; an empty list, or one with
     * no bridged uid, sends nothing.
     */
    public void sendVideoPacketToAny(ArrayList<String> list, PacketHeader packet) {
        for (String uidKey : list) {
            if (getBridge(uidKey) != null) {
                sendVideoPacket(uidKey, packet);
                break;
            }
        }
    }

    /**
     * A registered bridge uses bridgeSender for both the id lookup and the send. Otherwise
     * the relay does both.
     */
    public void sendVideoPacket(String uidKey, PacketHeader packet) {
        boolean isBridgeRegistered = bridgeSender.isBridgeRegistered(uidKey);

        String bID = null;
        if (isBridgeRegistered) {
            bID = bridgeSender.getBridgeId(uidKey, false);
        } else {
            bID = relayManager.getBridgeId(uidKey, false);
        }

        if (bID == null) {
            logInfo("!! Null bridgeId for sendVideoPacket to " + uidKey);
            return;
        }

        // For an active, compatible bridge the packet itself is rewritten: its type is mapped to
        // the encrypted codec type and its session id set to the numeric bridge id, so bID "12"
        // gives session id 12, and the caller's packet keeps these changes. A type missing from
        // the map or a non-numeric bID throws into the catch, and nothing is sent.
        try {
            if (AckReceiver.activeBridges.containsKey(bID) && isBridgeCompatible(packet, bID)) {
                packet.getPacketType();
                int newType = CodecTypes.plainToEncryptedCodec.get(packet.getPacketType()).intValue();
                packet.setPacketType(newType);
                packet.setSessionId(Integer.valueOf(bID).intValue());
            }
            ChannelBuffer buffer = packet.serialize();

            // A null serialization is skipped; the send goes through the same path that supplied
            // the bridge id.
            if (buffer != null) {
                if (isBridgeRegistered) {
                    bridgeSender.sendPacket(uidKey, buffer);
                } else {
                    relayManager.sendPacket(uidKey, buffer);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
