package utils;

import android.content.Context;

import com.pelsavio.tmmssuite.license.LolaManager;

/**
 * The au ID sign-in token: dropped when the service no longer accepts it, so the next check signs
 * in again.
 */
public final class AuthTokenHelper {

    private AuthTokenHelper() {
    }

    public static void clearToken(Context context) {
        LolaManager.clearAuthToken();
    }
}
