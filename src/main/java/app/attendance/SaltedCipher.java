/*
 * Derives an AES key once from a secret and a salt, then encrypts and decrypts UTF-8 text with
 * that key and a fixed IV, carrying the ciphertext as Base64. Each encrypt or decrypt builds a new
 * Cipher, so an instance keeps no cipher state between calls.
 */
package app.attendance;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding con clave PBKDF2WithHmacSHA1(secreto, sal) y el IV dado; texto en Base64.
 */
public final class SaltedCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int ITERATIONS = 1000;
    /**
     * 128 bits makes PBKDF2 return 16 bytes, which is an AES-128 key.
     */
    private static final int KEY_BITS = 128;

    private final SecretKey key;
    private final byte[] iv;

    private SaltedCipher(SecretKey key, byte[] iv) {
        this.key = key;
        // Cloned so that later changes to the caller's array do not change the IV.
        this.iv = iv.clone();
    }

    public static SaltedCipher create(String secret, String salt, byte[] iv) {
        try {
            PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(),
                    salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_BITS);
            byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            // Wipes the spec's copy of the password once the key bytes exist.
            spec.clearPassword();
            return new SaltedCipher(new SecretKeySpec(raw, "AES"), iv);
        } catch (GeneralSecurityException e) {
            // Rethrown unchecked, so callers of create need no try block. An unavailable algorithm
            // or a rejected spec ends up here.
            throw new IllegalStateException("No se pudo derivar la clave", e);
        }
    }

    public String encrypt(String plain) throws Exception {
        byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(out);
    }

    public String decrypt(String encoded) throws Exception {
        // Input that is not valid Base64 throws IllegalArgumentException before decryption.
        // Ciphertext made with another key or IV usually fails the padding check in doFinal.
        byte[] out = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encoded));
        return new String(out, StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance(TRANSFORMATION);
        c.init(mode, key, new IvParameterSpec(iv));
        return c;
    }
}
