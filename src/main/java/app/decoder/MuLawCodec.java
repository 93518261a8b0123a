/*
 * Converts between 8-bit mu-law codes and 16-bit samples by table lookup, giving one output
 * element per input element.
 */
package app.decoder;

public class MuLawCodec {

    public static short[] expand(byte[] encoded) {
        int rawLen = encoded.length;
        short[] ret = new short[rawLen];

        for (int i = 0; i < rawLen; i++) {
            ret[i] = MuLawTables.expandTable[encoded[i]&0xFF];
        }

        return ret;
    }

    public static byte[] compress(short[] shortBuf) {
        int rawLen = shortBuf.length;
        byte[] ret = new byte[rawLen];

        for (int i = 0; i < rawLen; i++) {
            // Masking makes negative samples index the upper half of the table; for example, -1
            // maps to entry 65535.
            ret[i] = MuLawTables.compressTable[shortBuf[i]&0xFFFF];
        }

        return ret;
    }
}
