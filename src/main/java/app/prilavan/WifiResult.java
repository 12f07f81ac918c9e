/*
 * Wi-Fi check outcome; the defaults describe a connected Wi-Fi network with state 0.
 */
package app.prilavan;

public class WifiResult extends CheckResult {
    public boolean connected;
    public int wifiResult;
    public String wifiName;
    public boolean wifi;

    public WifiResult() {
        this.connected = true;
        this.wifiResult = 0;
        this.wifi = true;
    }

    public boolean isWifiAvailable() {
        // True when not connected or when wifiResult is 0 or 8. Example: connected with 3 gives
        // false.
        return !this.connected || !(this.wifiResult != 0 && this.wifiResult != 8);
    }

    @Override
    public String toString() {
        return String.format("isWiFi:%s, wifiResult:%s, isNetworkCapable:%s", this.wifi, this.wifiResult, this.connected);
    }
}
