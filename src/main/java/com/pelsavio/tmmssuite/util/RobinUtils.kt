/*
 * Gathers static helpers that report device, licence, settings and detection-history state as
 * plain strings and integers. Most methods read a singleton store or preference object on each
 * call instead of caching anything. The history methods query a window that ends at the current
 * time and reduce the records to a latest timestamp, a flag or a count. formatTime turns those
 * timestamps into Tokyo-local strings. The two enums supply integer codes: OsType through explicit
 * values and UiCondition through declaration order.
 */
package com.pelsavio.tmmssuite.util

import android.content.Context
import android.os.Build
import android.util.Log
import com.pelsavio.billingsecurity.common.Utility
import com.pelsavio.tmmssuite.license.LicenseManager
import com.pelsavio.tmmssuite.service.RobinConfigurationPreference
import guard.GuardSettings
import app.parentalcontrol.ParentalControlPrefs
import app.prefs2.AppPrefs
import app.scanhistory.EvrivoScanHistory
import app.scanhistory.EvrivoScanRecord
import app.scanhistory.ScanHistoryStore
import app.util2.DebugFlags
import utils.DeviceInfo
import app.util2.LogTag
import app.util2.PermissionHelper
import app.util2.UiUtils
import app.version.VersionInfo
import app.wtp.store.HistoryRecords
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class RobinUtils {
    enum class UiCondition {
        Background,
        Foreground
    }

    /**
     * The constructor fixes the codes that getValue returns, so reordering the constants does not
     * change them.
     */
    enum class OsType(private val value: Int) {
        Android(1),
        iOS(2),
        AndroidTablet(3),
        iPad(4),
        Others(5);

        fun getValue(): Int {
            return value
        }
    }

    companion object {
        private val logTag = LogTag.buildTag(RobinUtils::class.java)
        fun getLogTag(): String = logTag

        /**
         * Formats epoch milliseconds as yyyy-MM-ddTHH:mm:ss in the Asia/Tokyo zone with no zone
         * suffix, building a new SimpleDateFormat on each call. For example, 0 gives
         * 1970-01-01T09:00:00.
         */
        fun formatTime(time: Long): String {
            val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            dateTimeFormat.timeZone = TimeZone.getTimeZone("Asia/Tokyo")
            return dateTimeFormat.format(time)
        }

        /**
         * Get Device Model Label
         * * Blank spaces in the label are replaced with underscores.
         * @return device model label
         */
        @JvmStatic
        fun getDeviceLabel(): String {
            var label =
                    DeviceInfo.getManufacturer() + "-" +
                            DeviceInfo.getBrand() + "-" +
                            DeviceInfo.getDevice() + "-" +
                            DeviceInfo.getModelName()
            return label.replace(" ", "_")
        }

        /**
         * Returns the tablet OS type if the screen is at least 600dp wide.
         */
        fun getOsType(context: Context): Int {
            // A screen 600dp or wider reports 3 (AndroidTablet), and a narrower one reports 1
            // (Android).
            val screenWidthDp = UiUtils.pxToDp(context, UiUtils.getScreenWidth(context))
            Log.d(getLogTag(), "screenWidth(dp): $screenWidthDp")
            return (if (screenWidthDp >= 600.0f)
                OsType.AndroidTablet else OsType.Android).getValue()
        }

        fun getDeviceModel(): String {
            return Build.MODEL
        }

        fun getDeviceUniqueId2(context: Context): String {
            return LicenseManager.getDeviceUniqueId(context)
        }

        fun isActive(context: Context): Boolean {
            // Both the Evrivo activation check and the guard setting must hold, and GuardSettings
            // is not read when the first check is false.
            if (!Utility.isEvriVoActive(context))
                return false
            return GuardSettings.getInstance(context).isEnabled
        }

        fun getStoredCount(): Int {
            // Returns 0 when either the browser accessibility check or the WRS preference is off.
            // Otherwise it returns the stored wrsLevel plus one, so a stored level of 2 reports 3.
            if (!PermissionHelper.isBrowserAccessibilityEnabled() ||
                !ParentalControlPrefs.getInstance().isWrsEnabled)
                return 0
            val levelToday = ParentalControlPrefs.getInstance().getInt(
                ParentalControlPrefs.wrsLevel)
            return levelToday + 1
        }

        fun isFeatureEnabled(context: Context): Boolean {
            val appPrefs = AppPrefs(context)
            return appPrefs.isPrivacyRtScan
        }

        fun isMonitoringEnabled(context: Context): Boolean {
            val appPrefs = AppPrefs(context)
            return appPrefs.isRtScan
        }

        fun getVersionName(): String {
            return "v" + VersionInfo.getVersion()
        }

        /**
         * Queries scan history records of the last day.
         * @return formatted time of the latest record
         */
        @JvmStatic
        fun getLastDetectionTime(context: Context): String {
            // The one-day window is 86,400,000 ms, computed in Int and within its range. With no
            // records, lastTime stays 0 and the result is the formatted epoch,
            // 1970-01-01T09:00:00, not an empty string.
            val end = System.currentTimeMillis()
            val start = end - 1000 * 60 * 60 * 24
            val histories = ScanHistoryStore.getInstance(context)
                .getRecords(1, start, end)
            var lastTime: Long = 0
            histories.forEach { it ->
                if (lastTime < it.time) lastTime = it.time }
            return formatTime(lastTime)
        }

        @JvmStatic
        fun getRecentDetectionFlag(context: Context): String {
            val end = System.currentTimeMillis()
            val start = end - 1000 * 60 * 60 * 24
            val histories = ScanHistoryStore.getInstance(context)
                .getRecords(1, start, end)
            // Only the first record returned is inspected. "0" means it had threats, and "1" means
            // it had none or that no records came back.
            if (histories.isEmpty()) {
                return "1"
            }
            val history = histories.get(0)
            return if (history.threatCount > 0) "0" else "1"
        }

        @JvmStatic
        fun getRecentEventCount(context: Context): Int {
            val end = System.currentTimeMillis()
            // 2592000000 ms is 30 days, and the literal is Long because it exceeds Int range;
            // every URL history record in that window is counted.
            val start = end - 2592000000L
            return HistoryRecords.queryBetween(context, start, end).size
        }

        /**
         * Queries Evrivo history of the last day.
         * @return formatted time of the latest record with an offender name, or an empty string
         */
        @JvmStatic
        fun getLastEvrivoTime(context: Context): String {
            val end = System.currentTimeMillis()
            val start = end - 1000 * 60 * 60 * 24
            val histories = EvrivoScanHistory.getInstance(context)
                .getRange(start, end)
            var lastTime: Long = 0
            var latestCanary: EvrivoScanRecord? = null
            // A record wins only when its checkDate is later than the best so far and its offender
            // app name is non-empty, so unnamed records never move lastTime. The method returns an
            // empty string when no record qualifies.
            for (history in histories) {
                if (lastTime < history.checkDate) {
                    val app = history.offenderAppName
                    if (app.isNotEmpty()) {
                        lastTime = history.checkDate
                        latestCanary = history
                    }
                } }
            return if (latestCanary == null) "" else formatTime(latestCanary.checkDate)
        }

        @JvmStatic
        fun getLastUrlTime(context: Context): String {
            val end = System.currentTimeMillis()
            val start = end - 1000 * 60 * 60 * 24
            val histories = HistoryRecords.queryBetween(context, start, end)
            var lastTime: Long = 0
            // Behaves like getLastDetectionTime when empty: no records gives the formatted epoch.
            histories.forEach { it ->
                if (lastTime < it.createdTime) lastTime = it.createdTime }
            return formatTime(lastTime)
        }

        fun getSelectedItemName(context: Context): String {
            val rc = RobinConfigurationPreference.getInstance(context)
            // Looks up the stored fakeRobinType in serverUrls and returns the result as a string.
            return rc.serverUrls.get(rc.fakeRobinType).toString()
        }

        /**
         * Return true if debug flags are enabled and the selected type is the fake local key
         */
        fun isSelectedDefault(context: Context): Boolean {
            val rc = RobinConfigurationPreference.getInstance(context)
            return DebugFlags.isEnabled() && rc.fakeRobinType == RobinConfigurationPreference.getFakeLocalKey()
        }

        /**
         * Queries Evrivo history of the last 30 days (2592000000 ms).
         * @return number of records with an offender name
         */
        @JvmStatic
        fun getEvrivoHistoryCount(context: Context): Int {
            val end = System.currentTimeMillis()
            // Uses Long arithmetic through 1000L because 30 days in milliseconds exceeds Int,
            // giving the same span as getRecentEventCount. Only records with a non-empty offender
            // app name are counted.
            val start = end - 1000L * 60 * 60 * 24 * 30
            val histories = EvrivoScanHistory.getInstance(context)
                    .getRange(start, end)
            var totalCount = 0
            histories.forEach { history ->
                val app = history.offenderAppName
                if (app.isNotEmpty()) {
                    totalCount++
                }
            }
            Log.d(getLogTag(), "Evrivo history count: ${totalCount}")
            return totalCount
        }

        fun getUiCondition(): Int {
            // Returns the enum ordinal, so Background is 0 and Foreground is 1; reordering
            // UiCondition changes what callers receive.
            return (if (Utility.isAppForeground())
                UiCondition.Foreground else UiCondition.Background).ordinal
        }
    }
}
