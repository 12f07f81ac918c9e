/*
 * A diagnostics feature: execute builds a LogFileCollector and runs its collect step. It then
 * writes each string resource named in ResourceIds as a name=value line, followed by a block of
 * key=value device status lines, each ending in CRLF. exporter is assigned only in execute, so the
 * two helpers depend on being called after it.
 */
package diagnostics;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.pelsavio.tmmssuite.supporttool.util.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import feature.Feature;
import resources.ResourceIds;
import support.tool.LogFileCollector;
import support.tool.LogTag;

public class DeviceInfoFeature extends Feature {
    private final String TAG = LogTag.getTag(DeviceInfoFeature.class);
    private LogFileCollector exporter;

    /**
     * Reads every public field of ResourceIds as a static int through reflection and resolves it
     * with getString; fields that throw IllegalArgumentException or IllegalAccessException are
     * skipped. Returns false when no line was built or writeLines throws.
     */
    private boolean exportStringResources() {
        Field[] fields = ResourceIds.class.getFields();
        boolean result = false;
        List<String> lines = new ArrayList();
        Context context = getContext();
        for (Field field : fields) {
            try {
                // E.g. a field blockListTitle resolving to Blocked gives the line
                // blockListTitle=Blocked.
                String line = field.getName() + "=" + context.getString(field.getInt(null));
                StringBuilder sb = new StringBuilder();
                sb.append(line);
                sb.append("\r\n");
                lines.add(sb.toString());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        if (lines.size() > 0) {
            try {
                result = exporter.writeLines(lines);
            } catch (Exception e) {
                LogUtil.log(TAG, "feature saveAllStringValue is failed");
            }
        }
        return result;
    }

    /**
     * All reads share one try, so the first exception ends collection while lines gathered before
     * it are still written; e.g. if getMobileDataEnabled cannot be found, only the network lines
     * are saved.
     */
    private boolean collectDeviceStatus() {
        List<String> statuslines = new ArrayList<>();
        Context context = getContext();
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                statuslines.add("NetworkisConnected=true\r\n");
                // A WiFi line is added only for a connected network: true when its type is 1,
                // false otherwise.
                String wifiStatus = (1 != info.getType() || !info.isConnected()) ? "WiFi=false\r\n" : "WiFi=true\r\n";
                statuslines.add(wifiStatus);
            } else {
                statuslines.add("NetworkisConnected=false\r\n");
            }
            Method method = ConnectivityManager.class.getMethod("getMobileDataEnabled");
            statuslines.add("MobileData=" + ((Boolean) method.invoke(manager)) + "\r\n");
            BluetoothAdapter localBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (localBluetoothAdapter != null) {
                // Adapter state 12 maps to true, 10 to false, any other value to UNKNOW; a missing
                // adapter also reports false.
                if (localBluetoothAdapter.getState() == 12) {
                    statuslines.add("Bluetooth=true\r\n");
                } else if (localBluetoothAdapter.getState() == 10) {
                    statuslines.add("Bluetooth=false\r\n");
                } else {
                    statuslines.add("Bluetooth=UNKNOW\r\n");
                }
            } else {
                statuslines.add("Bluetooth=false\r\n");
                Log.d(TAG, "localBluetoothAdapter is null");
            }
            ContentResolver resolver = context.getContentResolver();
            // Settings.System.getInt without a default throws SettingNotFoundException when the
            // setting is absent, which ends collection here.
            statuslines.add("ScreenBrightness=" + Settings.System.getInt(resolver, "screen_brightness") + "\r\n");
            statuslines.add("ScreenOffTimeout=" + Settings.System.getInt(resolver, "screen_off_timeout") + "\r\n");
            String gpsStatus = ((LocationManager) context.getSystemService("location")).isProviderEnabled("gps") ? "GPS=true\r\n" : "GPS=false\r\n";
            statuslines.add(gpsStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Empty only when the very first step throws, such as when the connectivity service is
        // null.
        if (statuslines.size() <= 0) {
            return false;
        }
        return exporter.writeDeviceStatus(statuslines);
    }

    @Override
    protected void execute() {
        Context context = getContext();
        this.exporter = new LogFileCollector(context);
        this.exporter.collect();
        exportStringResources();
        // Only the status result is logged; the string export result is discarded.
        boolean result = collectDeviceStatus();
        Log.d(TAG, "DataSourceImpl execute result is:" + result);
    }
}
