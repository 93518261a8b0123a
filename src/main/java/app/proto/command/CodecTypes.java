/*
 * Translates between codec names and their numeric ids, and pairs each codec that has an AES
 * variant with that variant's id. The encrypted id set and the two maps cover the same six pairs,
 * and each map is the inverse of the other.
 */
package app.proto.command;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CodecTypes {

    static {
        String.valueOf(1);
        new HashMap<String, Integer>() {{
            put("smc1200", 11);
            put("smc2200", 12);
        }};
    }

    /**
     * The table is rebuilt on every call; an unknown or null name gives -1, which cannot clash
     * with a real id because G711U uses 0.
     */
    public static int codecIdFromName(String codename) {
        Map<String, Integer> commands = new HashMap<String, Integer>() {{
            put("NETWORK_TEST", 0x63);
            put("H264", 0x64);
            put("MPEG4", 0x1B);
            put("MOTION_JPEG", 0x1A);
            put("PCM", 0x74);
            put("G711U", 0x00);
            put("G726", 0x75);
            put("iLBC", 0x66);

            put("H264_AES", 0x79);  //121
            put("G711U_AES", 0x7A);  //122
            put("iLBC_AES", 0x7B);  //123
            put("PCM_AES", 0x7C);  //124
            put("G726_AES", 0x7D);  //125
            put("MOTION_JPEG_AES", 0x7E);
        }};

        Integer type = commands.get(codename);
        if (type == null) {
            return -1;
        }
        return type;
    }

    public static String codecNameFromId(int codecId) {
        switch (codecId) {
            case 0x63:
                return "NETWORK_TEST";
            case 0x64:
                return "H264";
            // 27 is 0x1B, the same MPEG4 id that codecIdFromName uses.
            case 27:
                return "MPEG4";
            case 0x1A:
                return "MOTION_JPEG";
            case 0x74:
                return "PCM";
            case 0x00:
                return "G711U";
            case 0x75:
                return "G726";
            case 0x66:
                return "iLBC";
            case 0x79:
                return "H264_AES";  //121
            case 0x7A:
                return "G711U_AES";  //122
            case 0x7B:
                return "iLBC_AES";  //123
            case 0x7C:
                return "PCM_AES";  //124
            case 0x7D:
                return "G726_AES";  //125
            case 0x7E:
                return "MOTION_JPEG_AES";
            // Unknown ids give the string "N/A" rather than null.
            default:
                return "N/A";
        }
    }

    /**
     * Holds the six AES ids; NETWORK_TEST and MPEG4 have no encrypted form, so they are absent
     * here and from both maps below.
     */
    public static final Set<Integer> encryptedCodecIds = new HashSet<Integer>() {{
        add(0x79);
        add(0x7E);
        add(0x7D);
        add(0x7C);
        add(0x7B);
        add(0x7A);

    }};

    /**
     * Example: 0x79 maps to 0x64, turning H264_AES into H264.
     */
    public static final Map<Integer, Integer> encryptedToPlainCodec = new HashMap<Integer, Integer>() {{
        put(0x79, 0x64); //H264
        put(0x7E, 0x1A); //MJPEG
        put(0x7D, 0x75); //G726
        put(0x7C, 0x74); //PCM
        put(0x7B, 0x66); //iLBC
        put(0x7A, 0x00); //G711U
    }};

    public static final Map<Integer, Integer> plainToEncryptedCodec = new HashMap<Integer, Integer>() {{
        put(0x64, 0x79); //H264
        put(0x1A, 0x7E); //MJPEG
        put(0x75, 0x7D); //G726
        put(0x74, 0x7C); //PCM
        put(0x66, 0x7B); //iLBC
        put(0x00, 0x7A); //G711U
    }};
}
