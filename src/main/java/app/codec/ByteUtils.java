package app.codec;

import com.ralvovo.utils.HexUtils;

/**
 * Big-endian byte helpers for the frame codecs (Packet, KeyValueCollection, the media decoders).
 * The one ByteUtils behind the three package names the sources import.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /** The low 32 bits, big-endian, in 4 bytes, so that ChannelBuffer.readInt reads them back. */
    public static byte[] longToBytes(long value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /** The low 16 bits, big-endian, in 2 bytes. */
    public static byte[] shortToBytes(int value) {
        return new byte[]{(byte) (value >>> 8), (byte) value};
    }

    public static int readUnsignedByte(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    public static int readUnsignedShort(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public static long readUnsignedInt(byte[] data, int offset) {
        return ((long) readUnsignedShort(data, offset) << 16) | readUnsignedShort(data, offset + 2);
    }

    public static byte[] concatArrays(byte[] first, byte[] second) {
        byte[] joined = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    /** Upper-case hex, two digits a byte: {0xFF, 0xD8} gives "FFD8". */
    public static String toHexString(byte[] data) {
        return HexUtils.bytesToHex(data).toUpperCase();
    }
}
