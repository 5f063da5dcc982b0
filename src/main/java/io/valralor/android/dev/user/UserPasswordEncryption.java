/*
 * Encrypts and decrypts the saved login password with AesCbcWithIntegrity. Both methods derive
 * keys from the password_enc string resource and the salt constant on every call, so they produce
 * matching keys. On any exception, both log it and return their input unchanged.
 */
package io.valralor.android.dev.user;

import android.content.Context;
import android.util.Log;

import com.tozny.crypto.android.AesCbcWithIntegrity;
import io.valralor.android.mwDev.R;

public class UserPasswordEncryption {
    private static final String TAG = "UserPasswordEncryption";
    /**
     * Encryption and decryption must use the same salt; a different value makes passwords stored
     * earlier fail to decrypt.
     */
    private static final String ENCRYPTION_SALT = "ENCRYPTION_SALT_PLACEHOLDER";

    public static String encryptPassword(Context context, String password) {
        try {
            new AesCbcWithIntegrity();
            // Keys are derived from the password on every call, and the result is not cached
            // between calls.
            AesCbcWithIntegrity.SecretKeys keys = AesCbcWithIntegrity.generateKeyFromPassword(context.getString(R.string.password_enc), ENCRYPTION_SALT);
            AesCbcWithIntegrity.CipherTextIvMac en = AesCbcWithIntegrity.encrypt(password, keys);
            // The string form holds the IV, MAC and ciphertext together; the
            // CipherTextIvMac(String) constructor in decryptPassword parses it back.
            password = en.toString();
        } catch (Exception e) {
            Log.e(TAG, "error encrypting: " + e.getMessage());
        }
        return password;
    }

    /**
     * If parsing, the integrity check or decryption fails, the exception is logged and the
     * argument comes back unchanged. A caller cannot tell that outcome apart from a successful
     * decryption.
     */
    public static String decryptPassword(Context context, String password) {
        try {
            new AesCbcWithIntegrity();
            AesCbcWithIntegrity.SecretKeys keys = AesCbcWithIntegrity.generateKeyFromPassword(context.getString(R.string.password_enc), ENCRYPTION_SALT);
            AesCbcWithIntegrity.CipherTextIvMac c = new AesCbcWithIntegrity.CipherTextIvMac(password);
            password = AesCbcWithIntegrity.decryptString(c, keys);
        } catch (Exception e) {
            Log.e(TAG, "error decrypting: " + e.getMessage());
        }
        return password;
    }
}
