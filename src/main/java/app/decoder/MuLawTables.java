package app.decoder;

/**
 * G.711 mu-law tables for MuLawCodec, computed once: expandTable turns each of the 256 codes into
 * its 16-bit linear sample, compressTable turns each 16-bit sample (indexed as sample & 0xFFFF)
 * into its code.
 */
final class MuLawTables {
    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    static final short[] expandTable = new short[256];
    static final byte[] compressTable = new byte[65536];

    static {
        for (int i = 0; i < 256; i++) {
            int code = ~i & 0xFF;
            int exponent = (code >> 4) & 0x07;
            int mantissa = code & 0x0F;
            int magnitude = (((mantissa << 3) + BIAS) << exponent) - BIAS;
            expandTable[i] = (short) ((code & 0x80) != 0 ? -magnitude : magnitude);
        }
        for (int i = 0; i < 65536; i++) {
            compressTable[i] = encode((short) i);
        }
    }

    private MuLawTables() {
    }

    private static byte encode(short pcm) {
        int sample = pcm;
        int sign = 0;
        if (sample < 0) {
            sample = -sample;
            sign = 0x80;
        }
        if (sample > CLIP) {
            sample = CLIP;
        }
        sample += BIAS;
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}
