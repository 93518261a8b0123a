/*
 * Handles MJPEG packets without decoding them. canDecode only reports each packet through
 * onDecodeEvent and onPacketProcessed, and it always returns true. isKeyFrame acts as the filter:
 * when the "fd" policy is on and the packet direction is 1, it rejects frames that do not start
 * and end with the JPEG start and end markers.
 */
package app.decoder;

import android.util.Log;

import app.codec.ByteUtils;
import app.filemedia.AckReceiver;
import app.proto.command.CodecTypes;
import app.proto.packet.PacketHeader;
import com.ralvovo.dragon.util.BoxLogger;
import com.ralvovo.dragon.util.ValueChecks;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

public class MjpegDecoder extends BaseDecoder {

    public static final String TAG = CodecTypes.codecNameFromId(26);

    private static BoxLogger LOG = BoxLogger.getInstance(TAG, 3);
    private boolean frameDropEnabled = false;

    public MjpegDecoder(AckReceiver ackReceiver, int bridgeId, CodecPolicy codecPolicy) {
        super(TAG, ackReceiver, bridgeId, codecPolicy);
        // Read once here, so later policy changes do not affect this decoder.
        frameDropEnabled = codecPolicy.isPolicyEnabled("fd");
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    protected boolean canDecode(PacketHeader packet) {
        try {
            if (!ValueChecks.isNonEmptyValue(packet)) {
                throw new Exception();
            }

            onDecodeEvent(null, packet);
            onPacketProcessed(packet, packet.getLength());

        }
        catch(Exception e) {
            LOG.logException(e, "doDecode");
        }

        // True even when the packet was empty and the exception path ran.
        return true;
    }
    
    @Override
    public boolean isKeyFrame(PacketHeader packet) {

    	boolean result = true;
    	byte buffer[] = packet.getPayload();
        int length = buffer.length;

        // Payloads shorter than two bytes do not throw. copyOfRange pads the head with zeros, and
        // Math.max keeps the tail start at or above 0, so an empty payload yields an empty last
        // word.
        String firstWord = ByteUtils.toHexString(Arrays.copyOfRange(buffer, 0, 2));
        String lastWord = ByteUtils.toHexString(Arrays.copyOfRange(buffer, Math.max(length-2, 0), length));

        if (frameDropEnabled && packet.getDirection() == 1) {
            if (!firstWord.equals("FFD8") || !lastWord.equals("FFD9")) {
                // drop this incomplete frame
                result = false;
                Log.i(TAG, "Drop incomplete MJPEG frame");
            }
        }

        return result;
    }

    @Override
    protected void onBeforeExecute(Thread t, BlockingQueue<Runnable> queue, Runnable r) {
    }

    @Override
    protected void onAfterExecute(BlockingQueue<Runnable> queue, Runnable r, Throwable t) {
    }

    @Override
    public int getProfile() {
        return 26;
    }

    @Override
    public boolean decodeFrame(PacketHeader packet) {
        return true;
    }

}
