/*
 * encrypt and decrypt are inverses: encrypt puts a fresh random IV in front of the ciphertext and
 * encodes both, and decrypt splits the first 16 bytes back off as the IV. Because the IV changes
 * each time, encrypting the same value twice gives different text, so round trips are checked by
 * decrypting.
 */
package storage;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with the 16-character key; the random IV leads the ciphertext, and the whole is URL-safe
 * Base64 so that it can travel in a deep link's query or path.
 */
public class AesCipher {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key's UTF-8 bytes are the AES key, so 16 ASCII characters give AES-128; any other
        // byte length fails here and comes out as the caller's runtime exception.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    public static String encrypt(String value, String key) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Layout: 16 IV bytes, then the PKCS5-padded blocks. A 12-byte value pads to 16, which
            // gives 32 bytes in all and 43 Base64 characters without padding.
            byte[] data = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
            return Base64.encodeToString(data, FLAGS);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String data, String key) {
        try {
            byte[] bytes = Base64.decode(data, FLAGS);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(bytes, 16))
                    .doFinal(bytes, 16, bytes.length - 16);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Not an AES ciphertext of this key", e);
        }
    }
}
