/*
 * Encrypts text into a file and decrypts it back, using AES in ECB mode with PKCS5 padding. Both
 * directions rebuild the key from the static password through padKey and buildKey, so setPassword
 * must be called first. Each call also replaces the static cipher and key fields, so calls from
 * several threads share them. Errors are printed rather than thrown.
 */
package app.attendance;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedFiles {
    private static Cipher cipher;
    private static SecretKeySpec key;
    private static String password = "";

    static void writeEncrypted(String fileName, String message) {
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // Mode 1 is Cipher.ENCRYPT_MODE.
            cipher.init(1, buildKey());

            // Closing the CipherOutputStream writes the final padded block, and try-with-resources
            // closes it before the file stream.
            try (
                    FileOutputStream fos = new FileOutputStream(fileName);
                    CipherOutputStream encrypted = new CipherOutputStream(fos, cipher)) {
                // The bytes use the platform default charset, which is also what the reader in
                // readEncrypted uses.
                encrypted.write(message.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String readEncrypted(String fileName) {
        String result = "";

        try (FileInputStream fis = new FileInputStream(fileName)) {
            try {
                cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                // Mode 2 is Cipher.DECRYPT_MODE.
                cipher.init(2, buildKey());

                CipherInputStream cin = new CipherInputStream(fis, cipher);

                InputStreamReader isr = new InputStreamReader(cin);
                BufferedReader reader = new BufferedReader(isr);
                StringBuilder buffer = new StringBuilder();

                String line;
                // readLine drops line breaks, so a multi-line message comes back joined into one
                // line.
                while ((line = reader.readLine()) != null)
                    buffer.append(line);
                result = buffer.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // result is set only after the whole stream has been read, so any failure returns "".
        return result;
    }

    // Cuts or pads the key text to the 16 characters of an AES-128 key.
    public static String padKey(String key) {
        // For example, a 10-character key gets six '0' characters appended, while a 20-character
        // key keeps only its first 16.
        if (key.length() > 16)
            key = key.substring(0, 16);
        else if (key.length() < 16)
            while (key.length() < 16)
                key += "0";
        return key;
    }

    public static SecretKey buildKey() {
        key = new SecretKeySpec(padKey(password).getBytes(), "AES");
        return key;
    }

    public static void setPassword(String s) {
        password = s;
    }
}
