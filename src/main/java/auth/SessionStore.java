/*
 * Keeps the signed-in session on the device, encrypted with an AES key from the platform key
 * store. MainActivity.onCreate reads the "session" entry back and decrypts it.
 */
package auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

import app.battle.data.Session;

public final class SessionStore {
    private static final String KEY_ALIAS = "thebattle.session";

    /**
     * Its own preferences file, apart from the app settings in "thebattle.preferences".
     */
    public final SharedPreferences preferences;

    public SessionStore(Context context) {
        preferences = context.getSharedPreferences("thebattle.session", Context.MODE_PRIVATE);
    }

    /**
     * The AES key kept in "AndroidKeyStore"; it is made on first use and never leaves the store.
     */
    public static synchronized SecretKey secretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }

    /**
     * Encrypts the session's JSON with AES/GCM under a fresh IV and stores {"iv", "data"}, both
     * Base64 without line breaks, under "session".
     */
    public void save(Session session) throws Exception {
        String json = new JSONObject()
            .put("accessToken", session.accessToken)
            .put("refreshToken", session.refreshToken)
            .put("expiresAtMs", session.expiresAtMs)
            .put("userId", session.userId)
            .put("email", session.email)
            .toString();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey());
        byte[] data = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        String envelope = new JSONObject()
            .put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .put("data", Base64.encodeToString(data, Base64.NO_WRAP))
            .toString();
        preferences.edit().putString("session", envelope).apply();
    }
}
