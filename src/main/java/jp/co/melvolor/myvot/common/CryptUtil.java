/*
 * Stores strings in the app preferences as Base64 text of their AES encryption and reads them back
 * under the caller's key names. Both save and get build a fresh Cipher through cipher(). cipher()
 * derives the key once from the SHA-256 digest of the package name and keeps it in a static field
 * for later calls.
 */
package jp.co.melvolor.myvot.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.co.melvolor.myvot.BaseApplication;

/**
 * Keeps values in the app preferences, AES encrypted as Base64 text, under the given key names.
 */
public class CryptUtil {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String get(String key) {
        String value = BaseApplication.getAppPreferences().getString(key, null);
        if (value == null) {
            return null;
        }
        try {
            // Decoding with NO_WRAP matches how save encodes. Any decode or decrypt failure, such
            // as text not written by save, returns null, the same as a missing key.
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(value, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null value removes the key.
     */
    public static void save(String key, String value) {
        if (value == null) {
            BaseApplication.getAppEditor().remove(key).commit();
            return;
        }
        try {
            String encrypted = Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            BaseApplication.getAppEditor().putString(key, encrypted).commit();
        } catch (Exception e) {
            // Encryption runs before putString, so a failure stores nothing and reaches the caller
            // as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    private static SecretKeySpec secretKey;  //アプリごとの鍵

    private static Cipher cipher(int mode) throws Exception {
        if (secretKey == null) {
            String seed = BaseApplication.getInstance().getPackageName();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            // Only the first 16 of the 32 digest bytes are used, which gives a 128-bit AES key.
            secretKey = new SecretKeySpec(digest, 0, 16, "AES");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, secretKey);
        return cipher;
    }
}
