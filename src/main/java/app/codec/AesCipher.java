package app.codec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC/PKCS5 over a frame body (Packet bodies with frameCtrl 0x2000), with a key and an iv
 * of 16 bytes each.
 */
public class AesCipher {

    /*
     * The session's default key and iv (AppSession.sessionKey/sessionIv before and after every
     * connection). Their real values are not in the sources; these are the one place that sets
     * them, and a peer that encrypts frames for the app uses the same ones.
     */
    private static final byte[] DEFAULT_KEY = "DragonSessionKey".getBytes();
    private static final byte[] DEFAULT_IV = "DragonSession-IV".getBytes();

    private final byte[] key;
    private final byte[] iv;

    public AesCipher(byte[] key, byte[] iv) {
        this.key = key;
        this.iv = iv;
    }

    public static byte[] defaultKey() {
        return DEFAULT_KEY.clone();
    }

    public static byte[] defaultIv() {
        return DEFAULT_IV.clone();
    }

    public byte[] encrypt(byte[] data) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE).doFinal(data);
    }

    public byte[] decrypt(byte[] data) throws Exception {
        return cipher(Cipher.DECRYPT_MODE).doFinal(data);
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
