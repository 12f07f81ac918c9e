/*
 * Shows a dialog-style list of URLs reported for one or more apps and adds to it while it stays
 * open. launch starts it with the URL in an intent. onCreate and onNewIntent both pass the intent
 * to handleIntent. handleIntent strips the scheme, stores the URL, and then refreshes the title
 * and the list adapter. items is the list the adapter draws. When a package is given, items is
 * refilled from that package's own list in itemsByPackage; otherwise URLs pile up directly in
 * items. launch sets no package extra, so its intents take the shared-list path.
 */
package com.pelsavio.tmmssuite.wtp.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import resources.ViewIds;
import resources.LayoutIds;
import resources.ResourceIds;

import app.util2.PermissionHelper;
import app.util2.LogTag;
import app.util.BrowserFinder;

public class RealtimeAlert4Url extends Activity {

    private ImageView iconView;
    protected TextView titleView, summaryView;
    /**
     * Backing list of the adapter; each row is a map whose "item_name" entry holds the URL text.
     */
    protected List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    /**
     * Full URL history per package name; items only ever holds a copy of one of these lists.
     */
    protected Map<String, List<Map<String, Object>>> itemsByPackage = new HashMap<String, List<Map<String, Object>>>();
    protected SimpleAdapter adapter = null;
    private static final String TAG = LogTag.buildTag(RealtimeAlert4Url.class);

    /**
     * Must run before handleIntent, which calls notifyDataSetChanged on adapter and would fail
     * while adapter is still null.
     */
    protected void setupListView() {
        ListViewWithMaxHeight listView = (ListViewWithMaxHeight) findViewById(ViewIds.url_list);
        adapter = createAdapter();
        listView.setAdapter(adapter);
    }

    @NonNull
    protected SimpleAdapter createAdapter() {
        // Binds the "item_name" value of each map to the item_name view of a row; the adapter
        // reads items live, so changes show after notifyDataSetChanged.
        return new SimpleAdapter(this, items, LayoutIds.url_list_item,
                new String[]{"item_name"}, new int[]{ViewIds.item_name});
    }

    protected boolean containsItem(List<Map<String, Object>> list, String item) {
        // A null or empty item never counts as present, so addItem does not reject it as a
        // duplicate.
        if (TextUtils.isEmpty(item)) return false;
        for (Map<String, Object> i : list) {
            if (Objects.equals((String) i.get("item_name"), item)) {
                return true;
            }
        }
        return false;
    }

    protected boolean addItem(List<Map<String, Object>> list, String item) {
        // Duplicates are dropped and reported as false, so callers can skip a needless refresh.
        if (containsItem(list, item)) return false;

        Map<String, Object> map = new HashMap<>();
        map.put("item_name", item);
        Log.d(TAG, "Add: " + item);
        list.add(0, map); // Always add latest item in the beginning of list
        return true;
    }

    private void applyWindowType() {
        // Only with overlay permission is the window raised to an overlay type. API 26 and later
        // need TYPE_APPLICATION_OVERLAY, and older versions use TYPE_SYSTEM_ALERT. Any failure is
        // printed and the default window type is kept.
        if (PermissionHelper.hasOverlayPermission(this)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                } else {
                    getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent()");
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    protected void handleIntent(Intent intent) {
        String url = intent.getStringExtra("ACTION_DATA_URL");
        if (TextUtils.isEmpty(url)) return;

        String pkg = intent.getStringExtra("ACTION_DATA_PKG");
        Log.d(TAG, "onNewIntent: " + url + ", pkg: " + pkg);

        int i = url.indexOf("://");
        if (i > 0) {
            i += 3;
            url = url.substring(i);
        }
        String extraInfo = intent.getStringExtra("DATA_EXTRA_INFO");

        // In the package branch this is true even for a duplicate, so the UI is refreshed anyway;
        // in the shared branch a duplicate stops here.
        if (!addUrlForPackage(pkg, url, extraInfo)) {
            return;
        }

        updateStatusText();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        // Has to come before setContentView, which installs the window decor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        setContentView(LayoutIds.realtime_alert_url);
        // Touches outside the window do not close it; the close button is the only way out shown
        // here.
        setFinishOnTouchOutside(false);

        applyWindowType();
        setupListView();
        // These views must be found before handleIntent runs, because addUrlForPackage sets the
        // icon and updateStatusText writes to titleView and summaryView.
        iconView = (ImageView) findViewById(ViewIds.app_icon);
        titleView = (TextView) findViewById(ViewIds.title);
        summaryView = (TextView) findViewById(ViewIds.summary);
        Button closeButton = (Button) findViewById(ViewIds.close_button);

        handleIntent(getIntent());

        // Runs after handleIntent, so on first creation the generic alert title replaces the
        // single or multiple title just set; later intents through onNewIntent keep the
        // count-based title.
        titleView.setText(ResourceIds.alert_title);
        closeButton.setText(ResourceIds.close);
        closeButton.setOnClickListener(v -> {
            this.onCloseClick(v);
        });
    }

    private void onCloseClick(View e) {
        finish();
    }

    /**
     * Add a entry in the map, with separated url list by package
     */
    protected boolean addUrlForPackage(String pkg, String url, @Nullable String extraInfo) {
        if (!TextUtils.isEmpty(pkg)) {
            // Add url for each package
            List<Map<String, Object>> list = itemsByPackage.get(pkg);
            if (list == null) {
                list = new ArrayList<>();
                itemsByPackage.put(pkg, list);
            }
            addItem(list, url);

            // Show this package's urls and update package icon
            items.clear();
            items.addAll(list);
            Drawable icon = BrowserFinder.getAppIcon(pkg);
            // With no icon found, the previous icon stays in place.
            if (icon != null) {
                iconView.setImageDrawable(icon);
            }
            return true;
        } else {
            return addItem(items, url); // Fall back everything to one list
        }
    }

    protected void updateStatusText() {
        // Exactly one URL picks the single texts; zero or two and more pick the multiple texts.
        if (items.size() == 1) {
            titleView.setText(ResourceIds.single_url_title);
            summaryView.setText(ResourceIds.single_url_summary);
        } else {
            titleView.setText(ResourceIds.multiple_url_title);
            summaryView.setText(ResourceIds.multiple_url_summary);
        }
    }

    public static void launch(Context context, String url,
            @Nullable String extraInfo, Class<?> clazz,
            String blockType) {
        // An empty URL starts nothing.
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(context, clazz);
            intent.putExtra("ACTION_DATA_URL", url);
            intent.putExtra("DATA_BLOCK_TYPE", blockType);
            intent.putExtra("DATA_EXTRA_INFO", extraInfo);
            // SINGLE_TOP with CLEAR_TOP sends a new URL to a running instance through onNewIntent
            // instead of stacking a second one. NEW_TASK lets a non-activity context start it.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            context.startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        // Clears the shown list; itemsByPackage is left as it is.
        items.clear();
    }
}
