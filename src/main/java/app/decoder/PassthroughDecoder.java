/*
 * Forwards packets unchanged, as a BaseDecoder subclass. canDecode only reports each packet
 * through onDecodeEvent and onPacketProcessed with its current length. Every packet counts as
 * decodable, ready and a key frame, and the executor hooks and onStateChange do nothing.
 */
package app.decoder;

import app.filemedia.AckReceiver;
import app.filemedia.AudioConfigParams;
import app.proto.command.CodecTypes;
import app.proto.packet.PacketHeader;
import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.dragon.util.ViewUtils;

import java.util.concurrent.BlockingQueue;

public class PassthroughDecoder extends BaseDecoder {

    public static final String TAG = CodecTypes.codecNameFromId(116);

    private static BoxLogger LOG = BoxLogger.getInstance(TAG, 3);
    
    public PassthroughDecoder(AckReceiver appSession, int bridgeId) {
        super(TAG, appSession, bridgeId);
    }

    @Override
    protected boolean canDecode(PacketHeader packet) {
        try {
            // An empty packet throws into the catch below, which logs it, and the method still
            // returns true.
            if (!ViewUtils.isNonEmpty(packet)) {
                throw new Exception();
            }

            onDecodeEvent(null, packet);
            // The payload is left untouched, so the processed length is the packet's own length.
            onPacketProcessed(packet, packet.getLength());

        }
        catch(Exception e) {
            LOG.logException(e, "doDecode");
        }

        return true;
    }

    public PassthroughDecoder(AckReceiver appSession, int bridgeId, CodecPolicy codecPolicy) {
    	super(TAG, appSession, bridgeId, codecPolicy);
    	codecPolicy.isPolicyEnabled("fd");
    }
    
    public void onStateChange(AudioConfigParams audioInfo) {
    }

    @Override
    public boolean isKeyFrame(PacketHeader packet) {
    	return true;
    }
    
    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    protected void onBeforeExecute(Thread t, BlockingQueue<Runnable> queue, Runnable r) {
    }

    @Override
    protected void onAfterExecute(BlockingQueue<Runnable> queue, Runnable r, Throwable t) {
    }

    @Override
    public int getProfile() {
        // Same code, 116, that RawEncoder stamps on its packets.
        return 116;
    }

    @Override
    public boolean decodeFrame(PacketHeader packet) {
        return true;
    }
    
}
