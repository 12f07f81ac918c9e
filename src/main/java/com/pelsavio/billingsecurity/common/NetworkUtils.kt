/*
 * Decides whether the current Wi-Fi connection is safe and reduces that to an integer state code.
 * It reads the connection through WifiManager and ConnectivityManager, and judges security from
 * scan-result capability strings, the S+ security type, or saved network configurations when
 * location access is missing. getWifiState is the main entry: it runs the connectivity, VPN,
 * captive-portal and encryption checks in a fixed order, unless a stored simulator toggle
 * substitutes a preset code. A lock-guarded map holds DNS servers per network. addNetwork must
 * register a network before isAuWifiDnsConfigured records its servers, and clearNetwork drops
 * them. A separate timestamp list counts foreground scans within a time window.
 */
package com.pelsavio.billingsecurity.common

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.pelsavio.frc.RemoteConfigMgr
import com.pelsavio.tmmssuite.service.LicensePreferences
import app.util2.LogTag
import app.util2.PermissionHelper
import app.util.BrowserFinder
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object NetworkUtils {
    private val TAG = LogTag.buildTag(NetworkUtils::class.java)

    /**
     * Keyed by Network.toString() of each registered network. Values are DNS server strings
     * gathered while that key exists, and the map is only touched under lock.
     */
    private val dnsServersByNetwork = HashMap<String, ArrayList<String>>()
    private val lock = ReentrantLock()

    @JvmStatic
    fun addNetwork(networkId: String) {
        lock.withLock {
            Log.w(TAG, "Add network: $networkId")
            // Registering an id again replaces any servers already cached for it with an empty
            // list.
            dnsServersByNetwork[networkId] = arrayListOf()
        }
    }

    @JvmStatic
    fun clearNetwork(networkId: String) {
        lock.withLock {
            Log.w(TAG, "Clear network: $networkId")
            dnsServersByNetwork.remove(networkId)
        }
    }

    /**
     * Timestamps in milliseconds of recent foreground scans, trimmed on every call to
     * countForegroundNetScans.
     */
    private val foregroundScanTimes = mutableListOf<Long>()
    @JvmStatic
    val scanTimes get() = foregroundScanTimes

    @JvmStatic
    fun countForegroundNetScans(foregroundTimeThreshold: Long, foregroundCountThreshold: Int): Long {
        var shouldShowDialog: Long = -1

        val now = Utility.currentTimeMillis()
        scanTimes += now

        val thresholdTime = now - foregroundTimeThreshold
        // Entries exactly at thresholdTime are kept, so the window includes its lower edge.
        scanTimes.removeAll { scanTime -> scanTime < thresholdTime }

        val size = scanTimes.size
        Log.d(TAG, "Foreground network scan times: $size")
        if (size >= foregroundCountThreshold) {
            Log.d(TAG, "Foreground network scan times exceeded threshold")
            shouldShowDialog = now
            scanTimes.clear()
        }

        return shouldShowDialog
    }

    /**
     * Returns -1 when Wi-Fi is off or a manager call throws. Otherwise it returns the WifiInfo
     * network id, which is used to match saved configurations.
     */
    private fun getNetworkId(context: Context): Int {
        try {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (!wifiManager.isWifiEnabled) {
                return -1
            }
            return wifiManager.connectionInfo.networkId
        } catch (e: Exception) {
            Log.e(TAG, "exception in getNetworkId:$e")
            return -1
        }
    }

    fun getConnectedSsid(context: Context, removeQuotes: Boolean): String? {
        try {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (!wifiManager.isWifiEnabled) {
                return null
            }
            val wifiInfo = wifiManager.connectionInfo
            // removeQuotes strips every double quote, not only the surrounding pair. With false
            // the SSID stays in its quoted form, which isConfiguredWifiSafe compares against
            // WifiConfiguration.SSID.
            return if (removeQuotes) wifiInfo.ssid.replace("\"".toRegex(), "") else wifiInfo.ssid
        } catch (e: Exception) {
            Log.e(TAG, "exception in getConnectedWifiName:$e")
        }
        return null
    }

    @JvmStatic
    fun getWifiSsid(context: Context): String? {
        return getConnectedSsid(context, true)
    }

    @JvmStatic
    fun getWifiSecurityCapabilities(context: Context): String {
        try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo ?: return ""
            val scanResults = wifiManager.scanResults
            // When this preference is set, the scan results are not searched and the fallback
            // string below is returned.
            if (!LicensePreferences.getInstance(context).isBetaWifiNotInScanResult) {
                for (scanResult in scanResults) {
                    if (wifiInfo.bssid == scanResult.BSSID) {
                        Log.i(TAG, "Current connect wifi, SSID:" + scanResult.SSID + "  capability:" + scanResult.capabilities)
                        return scanResult.capabilities
                    }
                }
            }
            Log.w(TAG,"not same bssid for connect wifi " + wifiInfo.ssid + ", always return safe string")
            return "[WPA2]" //if there isn't connected wifi's capabilities in scan result, always return safe encryption string
        } catch (e: Exception) {
            Log.e(TAG, "exception in isConnectedWifiSafe:$e")
        }
        return ""
    }

    @JvmStatic
    fun getWifiSecurityType(context: Context): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) { // Requires Android S+
            return -1
        }
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo ?: return -1
        return wifiInfo.currentSecurityType
    }

    @SuppressLint("MissingPermission")
    private fun isConfiguredWifiSafe(context: Context): Boolean {
        try {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val configs = wifiManager.configuredNetworks
            // Kept quoted so it compares directly with the SSID stored in each WifiConfiguration.
            val name = getConnectedSsid(context, false)
            val networkId = getNetworkId(context)
            for (config in configs) {
                if (matchesConfiguredNetwork(name, networkId, config)) {
                    return hasKeyManagement(config)
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val secType = getWifiSecurityType(context)
                return secType !in arrayOf(-1, 1, 0) // 0:PLAIN-OPEN, 1:WEP
            }
            return true
        } catch (e: Exception) {
            Log.e(TAG, "exception in isConnectedWifiSafe:$e")
        }
        return true
    }

    /**
     * Both the location permission and location services being switched on are required. If either
     * is missing, callers use a fallback instead of scan data.
     */
    private fun canReadWifiSsid(context: Context): Boolean {
        val hasPermission = PermissionHelper.hasLocationPermission(context)
        val locationEnabled = PermissionHelper.isLocationEnabled(context)
        return hasPermission && locationEnabled
    }

    fun matchesConfiguredNetwork(
        wifiSsid: String?,
        wifiId: Int,
        scanResult: WifiConfiguration
    ): Boolean {
        // A configuration with status CURRENT matches outright. An ENABLED one needs both the
        // quoted SSID and the network id to match, and a null SSID on either side never matches.
        // The last parameter is a saved configuration, not a scan result.
        return when (scanResult.status) {
            WifiConfiguration.Status.CURRENT -> true
            WifiConfiguration.Status.ENABLED -> wifiSsid != null && scanResult.SSID != null && wifiSsid == scanResult.SSID && wifiId == scanResult.networkId
            else -> false
        }
    }

    /**
     * From Android 10 the Wi-Fi connection can be read in the background only with background
     * location access; without it the net scan has to run in a foreground service.
     */
    @JvmStatic
    fun shouldUseNetScanService(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false
        }
        return context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun isWifiConnected(context: Context): Boolean {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // True when Wi-Fi is enabled and the manager returns connection info. No internet check is
        // made.
        return wifiManager.isWifiEnabled && (wifiManager.connectionInfo != null)
    }

    @JvmStatic
    fun isNetworkConnected(context: Context): Boolean {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                val capabilities = connMgr.getNetworkCapabilities(connMgr.activeNetwork)

                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false &&
                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ?: false
            }
            else -> {
                @Suppress("DEPRECATION")
                val activeNetworkInfo = connMgr.activeNetworkInfo
                activeNetworkInfo?.isConnected ?: false
            }
        }
    }

    @JvmStatic
    fun isInternetAvailable(context: Context): Boolean {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                val capabilities = connMgr.getNetworkCapabilities(connMgr.activeNetwork)

                capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
            }
            else -> {
                @Suppress("DEPRECATION")
                val activeNetworkInfo = connMgr.activeNetworkInfo
                activeNetworkInfo?.isAvailable ?: false
            }
        }
    }

    @JvmStatic
    fun isNetworkBlocked(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        val activeNetworkInfo = cm.activeNetworkInfo ?: return false
        val isBlocked = NetworkInfo.DetailedState.BLOCKED == activeNetworkInfo.detailedState
        return isBlocked
    }

    private fun hasKeyManagement(config: WifiConfiguration): Boolean {
        // Starts at 1 to skip index 0, which is KeyMgmt.NONE. Any other allowed scheme, such as
        // WPA_PSK, counts as key management.
        for (i in 1 until WifiConfiguration.KeyMgmt.strings.size) {
            if (config.allowedKeyManagement[i]) {
                Log.i(TAG, "Wifi: ${config.SSID}, KeyMgmt: ${WifiConfiguration.KeyMgmt.strings[i]}")
                return true
            }
        }
        Log.i(TAG, "Wifi: ${config.SSID}, KeyMgmt: NONE")
        return false
    }

    /**
     * Both conditions are required: the VPN transport must be present and NOT_VPN must be absent.
     */
    fun isVpnTransport(netCaps: NetworkCapabilities): Boolean {
        return netCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                && !netCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
    }

    /**
     * Maps the state name stored by the test receiver to the same codes that getWifiState returns.
     */
    private val simulationStates = mapOf<String, Int>(
        "NONE_ISSUE" to 0,
        "WIFI_NOT_OPEN" to 8,
        "WIFI_SUSPICIOUS" to 1,
        "WIFI_NOT_ACCESS" to 4,
        "WIFI_WEAK_ENCRYPTION" to 22,
        "WIFI_MISSING_PASSWORD" to 2
    )

    /**
     * Takes the second colon-separated segment of the stored simulator value as the state name.
     * For example, "x:WIFI_WEAK_ENCRYPTION" yields 22. An unknown name logs an error and leaves
     * the default of 0.
     */
    private fun getSimulatedWifiState(context: Context): Int? {
        var wifiState: Int? = 0
        val wifiSimulatorState = LicensePreferences.getInstance(context).testWifiSimulatorState

        val sWifiState = wifiSimulatorState.split(":")[1]
        if (simulationStates.containsKey(sWifiState)) {
            Log.d(TAG, "wifiState = $sWifiState")
            wifiState = simulationStates[sWifiState]
        } else {
            Log.e(TAG, "wifiState is not in sSimulationStates")
        }

        return wifiState
    }

    /**
     * True only when the package check, the cached DNS check and the VPN transport check all pass.
     * Null capabilities for the active network give false. isAuWifiDnsConfigured runs on every
     * call and updates the DNS cache as a side effect.
     */
    fun isVpnProtected(context: Context): Boolean {
        val connMgr = context.getSystemService(ConnectivityManager::class.java)

        // get network capability
        val netCaps = connMgr.getNetworkCapabilities(connMgr.activeNetwork) ?: run {
            Log.e(TAG, "network capability is null")
            return false
        }

        val isAuWifiInstalled = isAuWifiInstalled(context)
        val isAuWifiVpnEnabled = isAuWifiDnsConfigured(context)
        val isVPNTurnedON = isVpnTransport(netCaps)

        Log.d(TAG, "isAuWifiInstalled: $isAuWifiInstalled")
        Log.d(TAG, "isAuWifiVpnEnabled: $isAuWifiVpnEnabled")
        Log.d(TAG, "isVPNTurnedON: $isVPNTurnedON")

        if (isAuWifiInstalled && isAuWifiVpnEnabled && isVPNTurnedON) {
            Log.d(TAG, "Active network is VPN protected")
            return true
        }
        return false
    }

    @JvmStatic
    fun getWifiState(context: Context): Int {
        if (LicensePreferences.getInstance(context).isBetaWifiSimulatorToggle) {
            Log.d(TAG, "getWifiState: use toggle to simulate wifi state")
            // Cannot be null here, because getSimulatedWifiState starts from 0 and only assigns
            // values found in the map.
            return getSimulatedWifiState(context)!!
        }

        if (!NetworkUtils.isWifiConnected(context)) {
            // No wlan connected
            return 8
        }

        val isVpnProtected = NetworkUtils.isVpnProtected(context)

        // network needs sign in interface should show no safe dialog
        if (!NetworkUtils.isWifiSecuritySafe(context) && !isVpnProtected) {
            return when {
                NetworkUtils.isWifiNeedsSignIn(context) -> {
                    4
                }
                NetworkUtils.isOpenWifi(context) -> {
                    2
                }
                NetworkUtils.isWepWifi(context) -> {
                    22
                }
                else -> {
                    1
                }
            }
        }

        return 0
    }

    /**
     * Without location access, Android below 29 falls back to saved configurations, while 29 and
     * later report the Wi-Fi as safe. A disconnected Wi-Fi is also safe, which keeps getWifiState
     * from checking further.
     */
    fun isWifiSecuritySafe(context: Context): Boolean {
        if (!isWifiConnected(context)) {
            // No wlan connected, wifi is safe
            return true
        }
        return if (canReadWifiSsid(context)) {
            isWpaSecured(context)
        } else if (Build.VERSION.SDK_INT < 29) {
            Log.d(TAG, "no location permission or location mode off")
            isConfiguredWifiSafe(context)
        } else {
            true
        }
    }

    /**
     * Returns true only when the capabilities show no security. Without location access it returns
     * false, so getWifiState moves on to the later branches.
     */
    fun isOpenWifi(context: Context): Boolean {
        if (!isWifiConnected(context)) {
            // No wlan connected
            Log.d(TAG, "Wifi is not connected")
            return false
        }
        return if (canReadWifiSsid(context)) {
            !isWifiSecured(context)
        } else {
            Log.d(TAG, "no location permission")
            false
        }
    }

    fun isWepWifi(context: Context): Boolean {
        if (!isWifiConnected(context)) {
            // No wlan connected
            Log.d(TAG, "Wifi is not connected")
            return false
        }
        return if (canReadWifiSsid(context)) {
            isWepSecured(context)
        } else {
            Log.d(TAG, "no location permission")
            false
        }
    }

    /**
     * True only when the active network is Wi-Fi and has the captive portal capability. Null
     * capabilities give false.
     */
    fun isWifiNeedsSignIn(context: Context): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java)

        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) == true
        ) {
            Log.d(TAG, "Active network is wifi and need user sign in,  no need to show unsafe wifi dialog for now")
            return true
        }
        return false
    }

    /**
     * Codes 0, 4 and 8 count as safe.
     */
    @JvmStatic
    fun isStatusSafe(status: Int) = (status != 1 && status != 2 && status != 22)


    fun containsAuDns(dns: ArrayList<String>): Boolean {
        val auDnsIps = RemoteConfigMgr.getInstance().getAuWifiDnsIps().run {
            if (!TextUtils.isEmpty(this)) {
                split(Regex(","))
            } else {
                emptyList<String>()
            }
        }

        for (auDnsIp in auDnsIps) {
            for (dnsSvr in dns) {
                if (dnsSvr.endsWith(auDnsIp)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Looks for one fixed package name among the names BrowserFinder returns with its flag set to
     * true.
     */
    fun isAuWifiInstalled(context: Context): Boolean {
        val browsers = BrowserFinder.getPackageNames(context, true)
        return browsers.contains("jp.ne.wi2.auwifiaccess")
    }

    /**
     * Appends each DNS server of the active network to its cache entry, skipping duplicates, but
     * only if addNetwork registered that network's id. The check then scans every cached network,
     * not only the active one, so servers recorded earlier for a still-registered network also
     * count. Missing link properties give false before the cache is touched.
     */
    fun isAuWifiDnsConfigured(context: Context): Boolean {
        val connMgr = context.getSystemService(ConnectivityManager::class.java)
        val activeNetwork = connMgr.activeNetwork
        val currentLinkProp = connMgr.getLinkProperties(activeNetwork) ?: return false

        val dns = currentLinkProp.dnsServers
        lock.withLock {
            Log.d(TAG, "sDnsList: $dnsServersByNetwork")

            // cache the DNS servers of the active network
            for (svr in dns)
                if (dnsServersByNetwork.containsKey(activeNetwork.toString()) && !dnsServersByNetwork[activeNetwork.toString()]!!.contains(svr.toString())) {
                    dnsServersByNetwork[activeNetwork.toString()]!!.add(svr.toString())
                    Log.d(TAG, "Append DNS:$svr")
                }

            for ((iface, dnss) in dnsServersByNetwork) {
                Log.d(TAG, "$iface: $dnss")
                if (containsAuDns(dnss)) {
                    Log.d(TAG, "Interface $iface contains auWifi DNS")
                    return true
                }
            }
        }
        return false
    }

    /**
     * Empty capabilities on S+ use the security type, where anything but 0 counts as secured,
     * while below S they mean unsecured. If the type is also -1, the string checks run on the
     * empty string and give false. WEP counts as secured here, unlike in isWpaSecured.
     */
    fun isWifiSecured(context: Context): Boolean {
        // WiFi encryption either Open/WPA/PSK/WAPI-CERT/OWE/OWN/SAE/DPP/EAP/IEEE8021X
        val capabilities: String = getWifiSecurityCapabilities(context)

        if (TextUtils.isEmpty(capabilities)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) { // Requires Android S+
                return false
            }
            val secType = getWifiSecurityType(context) // Use getWifiSecurityType() in Android S+
            if (secType != -1) {
                return (secType != 0) // 0:PLAIN-OPEN
            }
        }

        // For example, "[WPA2-PSK-CCMP][ESS]" matches WPA in this first pass, while "[ESS]" alone
        // matches nothing in either loop and gives false.
        for (security in arrayOf<String>("WPA", "WEP", "RSN")) {
            if (capabilities.contains(security)) {
                return true
            }
        }

        for (security in arrayOf<String>("PSK", "EAP", "OWE", "SAE", "OSEN", "WAPI-CERT", "DPP")) {
            if (capabilities.contains(security)) {
                return true
            }
        }
        return false
    }

    /**
     * Treats WEP as unsafe: "[WEP][ESS]" gives false and "[WPA2-PSK-CCMP][ESS]" gives true. Empty
     * capabilities on S+ fall back to the security type, where -1, 0 and 1 are unsafe. Below S the
     * empty string fails every check and gives false.
     */
    fun isWpaSecured(context: Context): Boolean {
        // WiFi encryption either Open/WPA/PSK/WAPI-CERT/OWE/OWN/SAE/DPP/EAP
        val capabilities: String? = getWifiSecurityCapabilities(context)

        if (capabilities == null) {
            return isConfiguredWifiSafe(context)
        } else {
            if (TextUtils.isEmpty(capabilities) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val secType = getWifiSecurityType(context) // Use getWifiSecurityType() in Android S+
                return (secType !in arrayOf(-1, 1, 0)) // 0:PLAIN-OPEN, 1:WEP
            }
        }

        if (capabilities.contains("WEP")) {
            return false
        }

        return capabilities.contains("WPA") || capabilities.contains("RSN") || capabilities.contains("PSK") || capabilities.contains("EAP")
    }

    /**
     * WPA2, WPA3 or EAP anywhere outweighs WEP, so "[WPA2-PSK][WEP]" gives false and "[WEP][ESS]"
     * gives true. Empty capabilities below S give false. On S+ only type 1 counts, and an unknown
     * type falls through to string checks that give false.
     */
    fun isWepSecured(context: Context): Boolean {
        // WiFi encryption either Open/WPA/PSK/WAPI-CERT/OWE/OWN/SAE/DPP/EAP/IEEE8021X
        val capabilities: String = getWifiSecurityCapabilities(context)

        if (TextUtils.isEmpty(capabilities)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) { // Requires Android S+
                return false
            }
            val secType = getWifiSecurityType(context) // Use getWifiSecurityType() in Android S+
            if (secType != -1) {
                return listOf(1).contains(secType) // 1: WEP
            }
        }

        if (capabilities.contains("WPA2") || capabilities.contains("WPA3") || capabilities.contains("EAP")) {
            return false
        }
        return capabilities.contains("WEP")
    }
}
