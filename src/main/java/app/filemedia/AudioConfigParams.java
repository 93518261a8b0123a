/*
 * Reads one audio configuration from a packet and turns its string fields into numbers. DIRECTION
 * "0" fills the decoded format and sample rate, "1" fills the encoded ones, and the other side
 * keeps its defaults. The constructor ends by building the description through toString, which
 * hashCode then reads, so two configs compare by their printed fields.
 */
package app.filemedia;

import android.util.Log;

import app.proto.packet.Packet;
import com.ralvovo.dragon.util.BoxLogger;

public class AudioConfigParams extends AudioConfigBase {
    private static final String TAG;
    private static BoxLogger LOG;
    private final String agentUid;
    private final String direction;
    private final String index;
    private final String format;
    private int encodedFormat;
    private final String sampleRate;
    private final String samplePrecision;
    /**
     * These defaults stay whenever the packet does not override them; bitRate and bytesPerSample
     * are always recomputed from SAMPLE_PRECISION.
     */
    private int bytesPerSample = 2;
    private int bitRate = 16000;
    private int decodedSampleRate = 8000;
    private int encodedSampleRate = 8000;
    private int decodedFormat;

    public AudioConfigParams(Packet packet) {
        super(packet);
        // Set before the direction check so configs whose DIRECTION is not "0" still report this
        // decoded format.
        this.decodedFormat = 117;
        this.agentUid = super.getParam("AGENT_UID");
        this.direction = super.getParam("DIRECTION");
        this.index = super.getParam("INDEX");
        this.format = super.getParam("FORMAT");
        this.sampleRate = super.getParam("SAMPLE_RATE");
        super.getParam("BIT_RATE");
        this.samplePrecision = super.getParam("SAMPLE_PRECISION");
        // SAMPLE_PRECISION in bits times 1000, e.g. "16" gives 16000. This parse is not caught, so
        // a non-numeric value throws out of the constructor.
        this.bitRate = Integer.parseInt(samplePrecision) * 1000;
        if (this.direction.equals("0")) {
            this.decodedFormat = this.mapFormat(this.format);
            try {
                // SAMPLE_RATE is given in kHz: "8" becomes 8000, and a non-numeric value falls
                // back to 8000.
                this.decodedSampleRate = Integer.parseInt(this.sampleRate) * 1000;
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                this.decodedSampleRate = 8000;
            }
        } else if (this.direction.equals("1")) {
            this.encodedFormat = this.mapFormat(this.format);
            try {
                this.encodedSampleRate = Integer.parseInt(this.sampleRate) * 1000;
            } catch (NumberFormatException ex) {
                this.encodedSampleRate = 8000;
                LOG.logException(ex, "C4miHBRConfigParamsAudio");
            }
        }
        // Bits to bytes with integer division: "16" gives 2, "12" gives 1.
        this.bytesPerSample = Integer.parseInt(samplePrecision) / 8;
        this.logParams();
    }

    /**
     * Maps the packet's format code: "1" gives 116, "4" gives 117, and every other code, "5"
     * included, gives 0.
     */
    private int mapFormat(String audioFormat) {
        if (audioFormat.equals("1")) {
            return 116;
        } else if (audioFormat.equals("4")) {
            return 117;
        } else if (audioFormat.equals("5")) {

        }
        return 0;
    }

    public void logParams() {
        this.log(this.toString());
    }

    public String getAgentUid() {
        return this.agentUid;
    }

    public int getBytesPerSample() {
        return this.bytesPerSample;
    }

    public int getDecodedFormat() {
        return this.decodedFormat;
    }

    public int getDecodedSampleRate() {
        return this.decodedSampleRate;
    }

    public String getDirection() {
        return this.direction;
    }

    public int getEncodedFormat() {
        return this.encodedFormat;
    }

    /**
     * Relies on description, which toString sets; the constructor's logParams call makes sure it
     * is non-null.
     */
    @Override
    public int hashCode() {
        return this.description.hashCode();
    }

    public int getEncodedSampleRate() {
        return this.encodedSampleRate;
    }

    public String getIndex() {
        return this.index;
    }

    @Override
    public String toString() {
        // Rebuilds and caches description on every call; hashCode reads the cached value.
        this.description = "C4miHBRConfigParamsAudio AgentUid=" + this.getAgentUid() + " Direction=" + this.getDirection() + " Index=" + this.getIndex() + " DecodedFormat=" + this.getDecodedFormat() + " DecodedSampleRate=" + this.getDecodedSampleRate() + " EncodedFormat=" + this.getEncodedFormat() + " EncodedSampleRate=" + this.getEncodedSampleRate() + " BitRate=" + this.getBitRate() + " BPS=" + this.getBytesPerSample();
        return this.description;
    }

    protected void log(String string) {
        Log.d(TAG, string);

    }

    static {
        TAG = "e";
        LOG = BoxLogger.getInstance(TAG, 3);
    }

    public int getBitRate() {
        return this.bitRate;
    }
}
