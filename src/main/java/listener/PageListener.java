package listener;

import android.content.Context;
import android.content.SharedPreferences;

import app.urlcheck.ServiceHandle;

import com.pelsavio.tmmssuite.core.app.BaseApplication;

/**
 * The rating-service handle RegisterBlockerAction registers, read from the WTP server settings
 * (preferences "wtp_server": "up_enabled" and the encrypted "pu_url").
 */
public class PageListener extends ServiceHandle {
    public static final String PREFS = "wtp_server";
    public static final String KEY_UP_ENABLED = "up_enabled";
    public static final String KEY_PU_URL = "pu_url";

    public PageListener() {
        this(BaseApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    }

    private PageListener(SharedPreferences prefs) {
        super(prefs.getString(KEY_UP_ENABLED, "false"), prefs.getString(KEY_PU_URL, ""));
    }
}
