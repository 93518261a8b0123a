/*
 * Handles the talk side of a media session: audio configuration, talk start, stop and status
 * packets, incoming audio packets and outgoing microphone data. Configs and decoders share one map
 * key, the agent or session string followed by "AUDIO_CONFIG_INFO", so updateAudioConfig can pair
 * a config with its decoder in either arrival order. Incoming packets pass the inherited
 * acceptance check, get a decoder created lazily from their packet type, and are decoded. Outgoing
 * data is encoded with a codec picked from the stored config's encodedFormat and sent through the
 * P2P manager when it reports the agent as connecting, otherwise through the relay manager.
 */
package app.filemedia;

import android.util.Log;

import app.control.DeviceManager;
import app.control.MessageSender;
import app.decoder.BaseDecoder;
import app.decoder.CompressedDecoder;
import app.decoder.G726Decoder;
import app.decoder.G726Encoder;
import app.decoder.IlbcDecoder;
import app.decoder.IlbcEncoder;
import app.decoder.PassthroughDecoder;
import app.decoder.PayloadEncoder;
import app.decoder.PcmuEncoder;
import app.decoder.RawEncoder;
import app.proto.command.CodecTypes;
import app.proto.packet.Packet;
import app.proto.packet.PacketHeader;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.dragon.util.ValueChecks;
import com.ralvovo.dragon.util.ViewUtils;
import org.jboss.netty.buffer.ChannelBuffer;

import java.util.ArrayList;

public class AudioConnectionManager extends AckReceiver {
    private static final String TAG = AudioConnectionManager.class.getSimpleName();
    private static BoxLogger LOG = BoxLogger.getInstance(TAG, 3);
    private PayloadEncoder encoder;
    /**
     * Receives the start-talk acknowledgement and the talk status; while it is null, both are only
     * logged.
     */
    private AudioConnectionManager.TalkListener listener = null;

    public AudioConnectionManager() {
        super(KIND_TALK);
    }

    public void setListener(AudioConnectionManager.TalkListener listener) {
        this.listener = listener;
    }

    @Override
    public void reset() {
        // Decoders are dropped before the inherited reset runs, so the next audio packet builds a
        // fresh decoder.
        this.decoders.clear();
        super.reset();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            this.encoder = null;
        } finally {
            super.finalize();
        }

    }

    /**
     * Stores the config only when it is new or when its hashCode, taken from the printed
     * description, differs from the stored one; an identical resend leaves the decoder alone. Any
     * exception, such as a non-numeric SAMPLE_PRECISION, is printed and the old config stays.
     */
    public void handleAudioConfigInfo(Packet packet) {
        try {
            String key = packet.lookupValue("AGENT_UID");
            key += "AUDIO_CONFIG_INFO";
            this.logDebug("C4miHBRVideoConnectionManager:" + key);
            AudioConfigParams config = new AudioConfigParams(packet);
            boolean hasKey = ValueChecks.isNonEmptyValue(key);
            boolean isChange = true;
            if (hasKey && this.configs.containsKey(key) && this.configs.get(key).hashCode() != config.hashCode()) {
                this.configs.put(key, config);
            } else if (!this.configs.containsKey(key)) {
                this.configs.put(key, config);
            } else {
                isChange = false;
            }

            this.logDebug("C4miHBRVideoConnectionManager handleVideoConfigInfo key:" + key + " isChange:" + isChange + " key:" + key + " -> " + this.configs.get(key));
            if (isChange) {
                // The decoder may not exist yet; getDecoder applies the stored config when it
                // creates one. alert is false so the decoder is not published again here.
                BaseDecoder decoder = this.findDecoder(key);
                this.updateAudioConfig(key, decoder, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void handleStartTalk(Packet packet) {
        try {

            String bridgeId = packet.lookupValue("BRIDGE_UID");
            logInfo("start talk bridgeId=" + bridgeId + " from=" + packet.getFrom());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void handleStartTalkAck(Packet packet) {
        try {
            String ack = packet.lookupValue("STATUS");
            logInfo("********** AudioMgr::handleStartTalkAck() status=" + ack);

            if (listener != null) {
                // STATUS "0" means accepted; any other value reports false.
                listener.onStartTalkAck(ack.equals("0") ? true : false);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    synchronized public void handleStopTalk(Packet packet) {
        try {

            String bridgeId = packet.lookupValue("BRIDGE_UID");
            logInfo("stop talk bridgeId=" + bridgeId);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void handleTalkStatus(Packet packet) {
        try {
            String ack = packet.lookupValue("STATUS");
            String aId = packet.lookupValue("AGENT_UID");
            logInfo("********** AudioMgr::handleTalkStatus() status=" + ack + " aId=" + aId);

            // The status is recorded with DeviceManager before the listener sees it.
            DeviceManager.getInstance().putExtra(aId, ack);
            if (listener != null) {
                listener.onTalkStatus(aId, ack);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The getters below take the config map key and fall back to the same defaults
     * AudioConfigParams starts with when no config is stored.
     */
    public int getBitRate(String bridgeId) {
        try {
            if (configs.containsKey(bridgeId)) {
                return ((AudioConfigParams) configs.get(bridgeId)).getBitRate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 16000;
    }

    /**
     * Returns the config's bytes per sample, or 2 when no config is stored.
     */
    public int getChannelCount(String bridgeId) {
        try {
            if (configs.containsKey(bridgeId)) {
                return ((AudioConfigParams) configs.get(bridgeId)).getBytesPerSample();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 2;
    }

    public int getSampleRate(String bridgeId) {
        try {
            if (configs.containsKey(bridgeId)) {
                return ((AudioConfigParams) configs.get(bridgeId)).getDecodedSampleRate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 8000;
    }

    /**
     * Same value as getSampleRate: the decoded sample rate.
     */
    public int getDecodedSampleRate(String bridgeId) {
        return getSampleRate(bridgeId);
    }

    public int getEncodedSampleRate(String bridgeId) {
        try {
            if (configs.containsKey(bridgeId)) {
                return ((AudioConfigParams) configs.get(bridgeId)).getEncodedSampleRate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 8000;
    }

    @Override
    public boolean onReceived(PacketHeader packet, RelayCallback.ConnectionType fromWho) {
        try {

            // Packets of 16 bytes or less are ignored. Only packets that the inherited onReceived
            // accepts are decoded, and only then is true returned.
            if (packet.getLength() > 16) {
                if (super.onReceived(packet, fromWho)) {
                    decodePacket(packet);//直接解码
                    return true;
                }
            }
        } catch (Exception ex) {
            LOG.logException(ex, "hbrReceived");
        }
        return false;
    }

    private void decodePacket(PacketHeader packet) {
        try {
            BaseDecoder decoder = getDecoder(packet);
            if (ViewUtils.isNonEmpty(decoder)) {
                // Decoding runs only when the decoder reports a key frame; other packets are
                // skipped.
                if (decoder.isKeyFrame(packet)) {
                    decoder.decodeInThread(packet);

                    decoder.decodeFrame(packet);
                }
            }
        } catch (Exception ex) {
            LOG.logException(ex, "decode");
        }
    }

    /**
     * One decoder per key is cached. An existing one is returned at once, with the config
     * re-applied if the decoder is not ready yet, a config is stored and the packet's direction is
     * 1.
     */
    private BaseDecoder getDecoder(PacketHeader packet) {
        BaseDecoder decoder = null;
        int type = packet.getPacketType();
        String key = packet.getSessionString() + "AUDIO_CONFIG_INFO";
        if (decoders.containsKey(key)) {
            decoder = decoders.get(key);
            // re-apply a config that arrived before the decoder was set up
            if (decoder != null && !decoder.isReady() && configs.containsKey(key) && packet.getDirection() == 1) {
                logDebug("reset updateAudioConfig");
                updateAudioConfig(key, decoder, false);
            }
            return decoder;
        }
        // New decoders are chosen by packet type, and each gets the stored config at once and is
        // published through updateAudioConfig with alert set. Any other type leaves decoder null,
        // and that null is cached, so later packets with this key also get null without being
        // examined again.
        switch (type) {
            //基本上就4种类型的encodedFormat
            case 0: //NoCompType
                decoder = new PassthroughDecoder(this, packet.getSessionId());
                updateAudioConfig(key, decoder, true);
                break;
            case 102:
                decoder = new IlbcDecoder(this, packet.getSessionId());
                updateAudioConfig(key, decoder, true);
                break;
            case 116:
                decoder = new CompressedDecoder(this, packet.getSessionId());
                updateAudioConfig(key, decoder, true);
                break;
            case 117:
                // The G726 decoder takes its bit rate and bytes per sample from the talk manager
                // held by MessageSender, looked up by the bare session string.
                decoder = new G726Decoder(this, packet.getSessionId(),
                        MessageSender.getInstance().getTalkManager().getBitRate(packet.getSessionString()),
                        MessageSender.getInstance().getTalkManager().getChannelCount(packet.getSessionString()));
                updateAudioConfig(key, decoder, true);
                break;
            default:
                decoder = null;
                break;
        }
        decoders.put(key, decoder);
        return decoder;
    }

    private BaseDecoder findDecoder(String key) {
        // Returns null when no decoder has been created for the key.
        return decoders.containsKey(key) ? decoders.get(key) : null;
    }

    /**
     * Hands the stored config, or null if none is stored for the key, to compressed, passthrough
     * and G726 decoders; other decoder types receive nothing. With alert set, the decoder is also
     * published through publishDecoder.
     */
    private void updateAudioConfig(String key, BaseDecoder decoder, boolean alert) {
        this.logInfo("updateAudioConfig");
        if (ViewUtils.isNonEmpty(decoder)) {
            AudioConfigBase config = null;
            if (ValueChecks.isNonEmptyValue(key) && this.configs.containsKey(key)) {
                config = this.configs.get(key);
            }

            if (decoder instanceof CompressedDecoder) {
                ((CompressedDecoder) decoder).setListener((AudioConfigParams) config);
            } else if (decoder instanceof PassthroughDecoder) {
                ((PassthroughDecoder) decoder).onStateChange((AudioConfigParams) config);
            } else if (decoder instanceof G726Decoder) {
                ((G726Decoder) decoder).setListener((AudioConfigParams) config);
            }

            if (alert) {
                android.util.Log.i(TAG, "updateAudioConfig send decoder : " + (ViewUtils.isNonEmpty(decoder) ? decoder.getUid() + ":" + decoder : "null"));
                this.publishDecoder(decoder);
            }
        }

    }

    public void sendAudioData(String agentUid, byte[] data, int bytesRead) {
        sendAudioDataTo(agentUid, false, data, bytesRead);
    }

    /**
     * Sends to at most one agent: the first in list order for which findBridgeId returns non-null.
     */
    public void sendAudioDataToAny(ArrayList<String> agentUds, boolean isP2p,
                                   byte[] data, int bytesRead) {

        for (String uid : agentUds) {
            if (findBridgeId(uid) != null) {
                sendAudioDataTo(uid, isP2p, data, bytesRead);
                break;
            }
        }
    }

    /**
     * Looks up the config through getAgentId. With no stored config, c is null, the following call
     * throws, and the catch drops the data.
     */
    public void sendAudioDataTo(String agentUid, boolean isP2p, byte[] data, int bytesRead) {
        try {
            AudioConfigParams c = (AudioConfigParams) configs.get(getAgentId(agentUid));
            int encodedFormat = c.getEncodedFormat();
            // The encoder is kept across calls and rebuilt only when its codec type differs from
            // the config's encodedFormat; a format that matches none of the four cases keeps
            // whatever encoder already exists.
            if (encodedFormat == 117) {
                if (encoder == null || encoder.getCodecType() != encodedFormat) {
                    encoder = new G726Encoder(OGApplication.getInstance().getSessionManager().currentUsername, c.getBitRate(), c.getBytesPerSample());
                }
            }
            if (encodedFormat == 102) {
                if (encoder == null || encoder.getCodecType() != encodedFormat) {
                    encoder = new IlbcEncoder(OGApplication.getInstance().getSessionManager().currentUsername);
                }
            }
            if (encodedFormat == 116) {
                if (encoder == null || encoder.getCodecType() != encodedFormat) {
                    encoder = new PcmuEncoder(OGApplication.getInstance().getSessionManager().currentUsername);
                }
            }
            if (encodedFormat == 0) {
                if (encoder == null || encoder.getCodecType() != encodedFormat) {
                    encoder = new RawEncoder(OGApplication.getInstance().getSessionManager().currentUsername);
                }
            }
            // Nothing is sent until some encoder has been created.
            if (encoder == null) {
                return;
            }
            PacketHeader h = encoder.encode(data, 0, bytesRead);
            // Route and bridge are chosen together. When the P2P manager reports the agent as
            // connecting, P2P is used, otherwise relay; isP2p picks the agent's own bridge over
            // the manager's default one.
            boolean isConnecting = p2pManager.isAgentConnecting(agentUid);
            String bridgeId;
            if (isConnecting) {
                if (isP2p) {
                    bridgeId = p2pManager.getBridgeId(agentUid, false);
                } else {
                    bridgeId = defaultP2pBridgeId;
                }
            } else {
                if (isP2p) {
                    bridgeId = relayManager.getBridgeId(agentUid, false);
                } else {
                    bridgeId = defaultRelayBridgeId;
                }
            }
            if (bridgeId == null) {
                logInfo("!! Null bridgeId for sendAudioData to " + agentUid);
                return;
            }
            // The packet type is switched to its encrypted codec only for a registered bridge that
            // canSend accepts. For P2P, the session id becomes the bridge id, which must parse as
            // an integer or the catch drops the packet.
            if (registeredBridges.containsKey(bridgeId) && canSend(h, bridgeId)) {
                h.setPacketType(CodecTypes.plainToEncryptedCodec.get(encodedFormat));
                if (isP2p) {
                    h.setSessionId(Integer.valueOf(bridgeId));
                }
            }
            // The packet is serialized and sent even when the check above fails, keeping its plain
            // packet type.
            ChannelBuffer ds = h.serialize();

            if (ds != null) {

                // The send goes out on the same manager that was chosen for the bridge, keyed by
                // agent uid.
                if (isConnecting) {
                    p2pManager.sendPacket(agentUid, ds);
                } else {
                    relayManager.sendPacket(agentUid, ds);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Callbacks made from handleStartTalkAck and handleTalkStatus.
     */
    public interface TalkListener {
        void onStartTalkAck(boolean isOk);

        void onTalkStatus(String agentUid, String status);
    }

}
