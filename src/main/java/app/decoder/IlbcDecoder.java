/*
 * Decodes iLBC audio packets in place with the native iLBCWrapper, as a BaseDecoder subclass.
 * canDecode reports the packet through onDecodeEvent and onPacketProcessed and then replaces the
 * payload with the decoded bytes. decodeFrame and isKeyFrame always return false, and the executor
 * hooks do nothing. finalize releases the native codec.
 */
package app.decoder;

import app.filemedia.AckReceiver;
import app.proto.command.CodecTypes;
import app.proto.packet.PacketHeader;
import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.dragon.util.ValueChecks;
import com.ralvovo.dragon.util.ViewUtils;
import com.ralvovo.natives.avcodec.iLBCWrapper;

import java.util.concurrent.BlockingQueue;

@Deprecated
public class IlbcDecoder extends BaseDecoder {

    public static final String TAG = CodecTypes.codecNameFromId(102);

    private static BoxLogger LOG = BoxLogger.getInstance(TAG, 3);
    
    private iLBCWrapper codec = new iLBCWrapper(960);
    private byte[] outBuffer;

    public IlbcDecoder(AckReceiver appSession, int bridgeId) {
        super(TAG, appSession, bridgeId);
    }

    @Override
    public boolean isReady() {
        return ValueChecks.isNonEmptyValue(codec);
    }

    @Override
    protected boolean canDecode(PacketHeader packet) {
        try {
            // An empty packet or codec throws into the catch below, which logs it and yields
            // false.
            if (!ViewUtils.isNonEmpty(packet) || !ValueChecks.isNonEmptyValue(codec)) {
                throw new Exception();
            }

            onDecodeEvent(null, packet);

            byte[] payload = packet.getPayload();
            int inSize = payload.length;
            // The output buffer only grows, to ten times the input, and is reused across packets.
            // For example, a 50-byte payload needs at least 500 bytes.
            if (outBuffer == null || outBuffer.length < inSize * 10) {
                outBuffer = null;
                outBuffer = new byte[inSize * 10];
            }

            int len = codec.decode(payload, 0, inSize, outBuffer, 0);
            // Called with the decoded length before the success check, even when that length is
            // zero or negative.
            onPacketProcessed(packet, len);

            if (len > 0) {
                // The payload now refers to the reused output buffer, which can be longer than
                // len. Readers must use the packet length and finish before the next packet
                // overwrites the buffer.
                packet.setPayload(outBuffer);
                packet.setLength(len);
                return true;
            }
        }
        catch(Exception e) {
            LOG.logException(e, "doDecode");
        }

        return false;
    }

    public IlbcDecoder(AckReceiver appSession, int bridgeId, CodecPolicy codecPolicy) {
    	super(TAG, appSession, bridgeId, codecPolicy);
    }

    @Override
    public boolean isKeyFrame(PacketHeader packet) {
    	return false;
    }
    
    @Override
    protected void onBeforeExecute(Thread t, BlockingQueue<Runnable> queue, Runnable r) {
    }

    @Override
    protected void onAfterExecute(BlockingQueue<Runnable> queue, Runnable r, Throwable t) {
    }

    @Override
    public int getProfile() {
        return 102;
    }

    @Override
    public boolean decodeFrame(PacketHeader packet) {
        return false;
    }

    @Override
    protected void finalize() {
        // Releases the native decoder state before the reference is dropped.
        if (codec != null) {
            codec.destroyCodec();
        }

        codec = null;
        outBuffer = null;
    }

}
