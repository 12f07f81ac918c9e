// Stand-in for FirebaseRemoteConfig of firebase-config (Firebase Remote Config). The library is not
// served here (22.0.0 and 21.6.0 were refused), and it fetches only from Google's fixed HTTPS endpoint,
// with a token from Google's installations service, which no setting points at this machine. This one
// fetches over HTTP from the address in the app's string remote_config_server (stubs/server
// remoteconfig.RemoteConfigServer here): a POST to <address>/v1/projects/<project id>/namespaces/firebase:fetch
// answered by {"entries": {key: value}}.
// Fetched values wait until activate() puts them in force; the values in force are kept on the device.
// A key with no value in force reads its default, else "".
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseRemoteConfig {

    private static final String SERVER_SETTING = "remote_config_server";
    private static final String FETCHED = "fetched";
    private static final String ACTIVE = "active";
    private static final String FETCH_TIME = "fetch_time";

    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final FirebaseOptions options;
    private final SharedPreferences store;
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Map<String, String> defaults = new HashMap<>();
    private JSONObject active;

    private FirebaseRemoteConfig(FirebaseApp app) {
        context = app.getApplicationContext();
        options = app.getOptions();
        store = context.getSharedPreferences("frc_" + app.getName(), Context.MODE_PRIVATE);
        active = parse(store.getString(ACTIVE, null));
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance());
        }
        return instance;
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            defaults.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return Tasks.forResult(null);
    }

    /** Fetches unless the last fetch is younger than the interval; the values wait for activate(). */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return Tasks.call(executor, () -> {
            long now = System.currentTimeMillis();
            if (now - store.getLong(FETCH_TIME, 0) < minimumFetchIntervalInSeconds * 1000) {
                return null;
            }
            JSONObject answer = new JSONObject(post());
            JSONObject entries = answer.optJSONObject("entries");
            store.edit().putString(FETCHED, (entries == null ? new JSONObject() : entries).toString())
                    .putLong(FETCH_TIME, now).commit();
            return null;
        });
    }

    /** Puts the fetched values in force: true if there were any not yet activated. */
    public Task<Boolean> activate() {
        return Tasks.call(executor, () -> {
            String fetched = store.getString(FETCHED, null);
            if (fetched == null) {
                return false;
            }
            store.edit().putString(ACTIVE, fetched).remove(FETCHED).commit();
            synchronized (this) {
                active = parse(fetched);
            }
            return true;
        });
    }

    public synchronized String getString(String key) {
        if (active.has(key)) {
            return active.optString(key);
        }
        String value = defaults.get(key);
        return value == null ? "" : value;
    }

    private String post() throws Exception {
        int id = context.getResources().getIdentifier(SERVER_SETTING, "string", context.getPackageName());
        URL url = new URL(context.getString(id) + "/v1/projects/" + options.getProjectId()
                + "/namespaces/firebase:fetch");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Goog-Api-Key", options.getApiKey());
            byte[] body = new JSONObject().put("appId", options.getApplicationId())
                    .put("packageName", context.getPackageName()).toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Remote config fetch answered " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream read = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    read.write(buf, 0, n);
                }
                return read.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    private static JSONObject parse(String json) {
        try {
            return json == null ? new JSONObject() : new JSONObject(json);
        } catch (org.json.JSONException e) {
            return new JSONObject();
        }
    }
}
