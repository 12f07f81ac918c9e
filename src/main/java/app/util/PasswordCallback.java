package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * Supplies the salt the parental password is hashed with: random, made once per installation and
 * kept in private preferences, so the same password gives the same hash on this device only.
 */
public class PasswordCallback {
    private static final String PREFS = "pc_password_salt";
    private static final String KEY_SALT = "salt";

    private final Context context;

    public PasswordCallback(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public String getSalt() {
        synchronized (PasswordCallback.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String salt = prefs.getString(KEY_SALT, null);
            if (salt == null) {
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                salt = Base64.encodeToString(bytes, Base64.NO_WRAP);
                prefs.edit().putString(KEY_SALT, salt).commit();
            }
            return salt;
        }
    }
}
