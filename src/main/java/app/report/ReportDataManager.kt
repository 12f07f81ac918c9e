/*
 * Builds a 30-day activity report from four scan histories (virus, privacy, WTP history records
 * and EvriVo records) and serves it in week, two-week and month slices. generate() clears every
 * accumulator, fills 30 empty DailyStat slots and fixes the time bounds. It then walks each store
 * from the month start to now in five-day chunks, and places each kept record into one slot of the
 * 30-entry per-day arrays using getTimeFrame and getDayIndex, adding it to the running totals of
 * every range it falls in. Slots 0..15 hold the older month days, 16..22 the second week back, and
 * 23..29 the current week ending today. All public getters are synchronized with generate() and
 * hand back copies or slices of this shared state.
 */
package app.report

import android.content.Context
import android.util.Log
import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity
import com.pelsavio.tmmssuite.oemkddi.jp.R
import java.util.Calendar
import kotlin.math.min
import model.AppScanRecord
import model.AppUsage
import model.Category
import model.CategoryDetail
import model.DailyStat
import model.PrivacyDetail
import app.scanhistory.EvrivoScanRecord
import app.scanhistory.PrivacyScanHistory
import app.scanhistory.ScanEntry
import app.scanhistory.ScanHistoryStore
import app.scanhistory.ScanLogDatabase
import app.scanhistory.ScanLogResolver
import app.scanhistory.ScanRecord
import app.scanhistory.ScanResultRecord
import app.util.BrowserFinder
import app.zenlenor.ResTypeNames
import app.wtp.store.HistoryRecord
import app.wtp.store.HistoryRecords

/**
 * Reachable only through getInstance; the context given there is kept and used for every store
 * query and string lookup.
 */
class ReportDataManager private constructor(private val context: Context) {
    /**
     * True from construction until the first generate() finishes, and set back to true at the
     * start of each later run, so callers can tell whether the cached report is still being built.
     */
    var isGenerating: Boolean = true
        private set

    /**
     * Time bounds in epoch milliseconds, all set by initTimeRange at the start of generate();
     * every record check compares against them, so they must be set before any query runs.
     */
    private var now: Long = 0
    private var dayStart: Long = 0
    private var monthStart: Long = 0
    private var twoWeeksStart: Long = 0
    private var weekStart: Long = 0
    /**
     * Equals monthStart; it is the lower bound passed to every chunked query.
     */
    private var queryStart: Long = 0

    // Offsets of the month, two-week and week ranges inside the 30-day arrays.
    private var monthOffset = 0
    /**
     * Thirty slots minus the last 14 gives 16, so slots 16..29 are the two-week range and slots
     * 16..22 its older week.
     */
    private val twoWeeksOffset = 16
    /**
     * 30 - 7 = 23, so slots 23..29 cover the six days before today plus today.
     */
    private val weekOffset = 23
    /**
     * Length of every per-day array; the getters slice [offset, dayCount), giving 30, 14 or 7
     * entries.
     */
    private val dayCount = 30

    /**
     * Hold the latest five-day chunk fetched from each store; each generate* loop overwrites the
     * field before calling the matching add* method, which reads it.
     */
    private var virusRecords: MutableList<ScanRecord>? = null
    private var scanResults: MutableList<ScanResultRecord>? = null
    private var privacyRecords: List<ScanRecord>? = null
    private var privacyEntries: List<ScanEntry>? = null
    private var wtpRecords: MutableList<HistoryRecord>? = null


    /**
     * One DailyStat per day slot. clearAll nulls them and initDailyStats refills them, so the !!
     * dereferences in the add* methods rely on initDailyStats running first in generate().
     */
    private val dailyStats = arrayOfNulls<DailyStat>(dayCount)

    /**
     * Indexed by VIRUS, PRIVACY, WTP and EVRIVO.
     */
    private val weekScanCounts = IntArray(4)
    private val twoWeeksScanCounts = IntArray(4)
    private val monthScanCounts = IntArray(4)

    /**
     * Threat totals per range, using the same VIRUS, PRIVACY, WTP and EVRIVO indexes; returned by
     * getDayExtraCounts.
     */
    private val weekThreatCounts = IntArray(4)
    private val twoWeeksThreatCounts = IntArray(4)
    private val monthThreatCounts = IntArray(4)


    /**
     * Per-day virus figures: total scans, threats, and the split into realtime (type 1) and manual
     * (types 2 and 3) scans; the split arrays feed getRecentVirusTotals.
     */
    private val virusScanCounts = IntArray(dayCount)
    private val virusThreatCounts = IntArray(dayCount)
    private val realtimeVirusScanCounts = IntArray(dayCount)
    private val manualVirusScanCounts = IntArray(dayCount)

    /**
     * Built by addAppScanRecords from scan results that have a file location: realtime for type 1,
     * manual for types 2 and 3. They hold the whole month and are filtered by time when read.
     */
    private val realtimeAppScanRecords = ArrayList<AppScanRecord>()
    private val manualAppScanRecords = ArrayList<AppScanRecord>()


    /**
     * Per-day privacy figures for record types 1 (realtime) and 2 (manual), summed from each
     * record's count and threatCount.
     */
    private val privacyScanCounts = IntArray(dayCount)
    private val privacyThreatCounts = IntArray(dayCount)
    private val realtimePrivacyScanCounts = IntArray(dayCount)
    private val manualPrivacyScanCounts = IntArray(dayCount)


    /**
     * PrivacyDetail entries for the whole month, split by the entry's scan type name;
     * getRealtimeScans and getManualScans filter them by range start.
     */
    private val realtimePrivacyDetails = ArrayList<PrivacyDetail>()
    private val manualPrivacyDetails = ArrayList<PrivacyDetail>()


    /**
     * Category names returned by getCategories; initCategories puts "WTP" back after clearAll
     * empties the list.
     */
    private val categories: MutableList<String> = ArrayList()
    private val categoryKeys = HashSet<String>()

    /**
     * Per-range counts keyed by category name; addKeyCount raises them and addWtpItem reads them
     * to seed a new Category's count.
     */
    private val weekKeyCounts = HashMap<String, Int>()
    private val twoWeeksKeyCounts = HashMap<String, Int>()
    private val monthKeyCounts = HashMap<String, Int>()

    /**
     * Per-range Category lookup by key, paired with the lists at the next group, which hold the
     * same Category objects in creation order.
     */
    private val weekCategoryMap = HashMap<String, Category>()
    private val twoWeeksCategoryMap = HashMap<String, Category>()
    private val monthCategoryMap = HashMap<String, Category>()

    /**
     * Per-day WTP figures; every WTP record adds one to both arrays, so the two stay equal.
     */
    private val wtpScanCounts = IntArray(dayCount)
    private val wtpThreatCounts = IntArray(dayCount)

    /**
     * The same Category objects as the maps above, in the order they were created; getWtpItems
     * returns copies of these lists.
     */
    private val weekCategories = ArrayList<Category>()
    private val twoWeeksCategories = ArrayList<Category>()
    private val monthCategories = ArrayList<Category>()

    /**
     * Per-day EvriVo figures; a record adds one scan but up to three threats, one each for a
     * nonzero appStatus, overlayType and wifiStatus.
     */
    private val evrivoScanCounts = IntArray(dayCount)
    private val evrivoThreatCounts = IntArray(dayCount)

    /**
     * Per-range AppUsage lists with one entry per foreground package, plus maps from package name
     * to that same entry, so repeat records only raise its count.
     */
    private val weekAppUsages = ArrayList<AppUsage>()
    private val twoWeeksAppUsages = ArrayList<AppUsage>()
    private val monthAppUsages = ArrayList<AppUsage>()
    private val weekAppUsageMap = HashMap<String, AppUsage>()
    private val twoWeeksAppUsageMap = HashMap<String, AppUsage>()
    private val monthAppUsageMap = HashMap<String, AppUsage>()

    // 3 = within the last week, 2 = within the last two weeks, 1 = older.
    private fun getTimeFrame(recordTime: Long): Int {
        // Boundaries are inclusive on the newer side, so a record exactly at weekStart is frame 3.
        // Anything before twoWeeksStart, including times before monthStart, gets frame 1.
        return if (recordTime >= weekStart) {
            3
        } else if (recordTime >= twoWeeksStart) {
            2
        } else {
            1
        }
    }

    /**
     * Local midnight of the current day from the default Calendar, in epoch milliseconds; all
     * range bounds are measured back from it.
     */
    private val todayStart: Long
        get() {
            val c = Calendar.getInstance()
            c[Calendar.HOUR_OF_DAY] = 0
            c[Calendar.MINUTE] = 0
            c[Calendar.SECOND] = 0
            c[Calendar.MILLISECOND] = 0
            return c.getTime().getTime()
        }

    /**
     * Must run after clearAll, which sets every slot to null, and before any add* method, which
     * dereferences slots with !!.
     */
    private fun initDailyStats() {
        for (i in dailyStats.indices) {
            dailyStats[i] = DailyStat()
        }
    }

    /**
     * Example: if today's midnight is T, the week covers [T-6d, now], two weeks [T-13d, now] and
     * the month [T-29d, now], each counting today as a whole day.
     */
    private fun initTimeRange() {
        // now caps every query and excludes records stamped in the future.
        now = System.currentTimeMillis()
        dayStart = this@ReportDataManager.todayStart
        // The week, two-week and month ranges start 6, 13 and 29 days before today.
        weekStart = dayStart - 518400000L
        twoWeeksStart = dayStart - 1123200000L
        monthStart = dayStart - 2505600000L
        queryStart = monthStart
    }

    /**
     * Zeroes the array in place, so the references held by the class stay valid; null or empty
     * input does nothing.
     */
    private fun resetCounts(array: IntArray?) {
        if (array == null) return
        if (array.isEmpty()) return
        for (i in array.indices) {
            array[i] = 0
        }
    }

    /**
     * Sets every slot to null rather than to a fresh DailyStat; initDailyStats must refill them
     * before use.
     */
    private fun resetDailyStats(array: Array<DailyStat?>) {
        if (array.isEmpty()) return
        for (i in array.indices) {
            array[i] = null
        }
    }

    /**
     * type picks the range as in getTimeFrame: 1 is month, 2 is two weeks, anything else is week.
     * The caller adds a record once for each range it belongs to. Records with no foreground
     * package are skipped. The first record for a package creates an AppUsage with count 1 and an
     * icon from BrowserFinder; later records only increment its count.
     */
    private fun addAppUsage(evrivoScanRecord: EvrivoScanRecord, type: Int) {
        val map: HashMap<String, AppUsage>
        val list: ArrayList<AppUsage>

        if (type == 1) {
            map = monthAppUsageMap
            list = monthAppUsages
        } else if (type == 2) {
            map = twoWeeksAppUsageMap
            list = twoWeeksAppUsages
        } else {
            map = weekAppUsageMap
            list = weekAppUsages
        }
        val pkg = evrivoScanRecord.foregroundPackageName
        pkg ?: return
        if (!map.containsKey(pkg)) {
            val icon = BrowserFinder.getAppIcon(pkg)
            val usage = AppUsage(icon, evrivoScanRecord.appName, pkg, 1, ArrayList())
            list.add(usage)
            map[pkg] = usage
        } else {
            val info = map[pkg]
            if (info != null) {
                info.count = info.count + 1
            }
        }
    }

    /**
     * Adds one CategoryDetail for the record under the "WTP" key of the given range. On the first
     * record the Category is created with its count taken from keyCounts, which the caller has
     * already raised, so it starts at 1. Later records add one to the count and add a detail. If
     * keyCounts has no "WTP" entry yet, nothing is recorded.
     */
    private fun addWtpItem(record: HistoryRecord, itemMap: HashMap<String, Category>, items: ArrayList<Category>, keyCounts: HashMap<String, Int>) {
        Log.i(TAG, "addWTPItem: " + record.resType)
        // Block types 2 and 3 are block list hits.
        val description = if (record.blockType == 2 || record
                .blockType == 3
        ) context.getString(R.string.on_black_list) else ResTypeNames.describeResType(record.resType, context)
        if (!itemMap.containsKey("WTP")) {
            if (keyCounts.containsKey("WTP")) {
                val count = keyCounts["WTP"]
                val item = Category(count ?: 0, ArrayList())
                val detail = CategoryDetail(description, record.url, record.time)
                item.details.add(detail)
                itemMap["WTP"] = item
                items.add(item)
            }
        } else {
            val item = itemMap["WTP"]
            if (item != null) {
                val detail = CategoryDetail(description, record.url, record.time)
                item.details.add(detail)
                item.count = item.count + 1
            }
        }
    }


    /**
     * Adds amount to the count for key in the range chosen by type (1 month, 2 two weeks, else
     * week). A null or empty key is ignored, and a missing key starts at amount; for example,
     * three calls with amount 1 leave 3.
     */
    private fun addKeyCount(key: String?, type: Int, amount: Int) {
        if (key == null || key.isEmpty()) {
            return
        }

        val map: HashMap<String, Int> = when (type) {
            1 -> monthKeyCounts
            2 -> twoWeeksKeyCounts
            else -> weekKeyCounts
        }
        var newCount: Int = amount
        if (map.containsKey(key)) {
            val count = map[key]
            if (count == null) {
                return
            }
            newCount = count + amount
        }
        map.put(key, newCount)
    }


    /**
     * Walks from after to now in chunks. For example, with after at T-29d the chunks end at T-24d,
     * T-19d, T-14d, T-9d and T-4d, and a last chunk is capped at now, making six calls in all.
     * count is used only for logging.
     */
    private fun generateEvrivoData(after: Long) {
        var count = 1
        var p1 = after
        while (p1 < now) {
            Log.d(TAG, "generatePGMData after:" + p1 + ", count:" + count)
            // Records are queried in chunks of five days.
            val p2 = min(p1 + 432000000L, now)
            generateEvrivoDataBetween(p1, p2)
            count++
            p1 = p2
        }
    }

    /**
     * Reads one chunk from ScanLogDatabase and adds each record to the per-day and per-range
     * EvriVo figures, skipping records dated after now or flagged isBillingAlertPackage. A frame 3
     * record counts toward the week, two-week and month totals, frame 2 toward two weeks and
     * month, and frame 1 toward the month only. The per-day slot is the frame's offset plus
     * getDayIndex.
     */
    private fun generateEvrivoDataBetween(start: Long, end: Long) {
        val items =
            ScanLogDatabase(context).getRange(start, end)

        if (items == null) return
        if (items.isEmpty()) return

        for (item in items) {
            if (item.checkDate > now) continue
            if (item.isBillingAlertPackage) continue
            // Day within its frame, for example 0..6 for a frame 3 record, so slot weekOffset +
            // day lands in 23..29.
            val day = getDayIndex(item.checkDate)

            val type = getTimeFrame(item.checkDate)

            when (type) {
                3 -> {
                    val stat = dailyStats[weekOffset + day]!!
                    stat.evrivoCount = stat.evrivoCount + 1
                    monthScanCounts[EVRIVO]++
                    twoWeeksScanCounts[EVRIVO]++
                    weekScanCounts[EVRIVO]++
                    evrivoScanCounts[weekOffset + day]++
                    if (item.appStatus != 0) {
                        // Each of the three status checks adds its own threat, so one record
                        // flagged by all three adds 3 threats against 1 scan.
                        monthThreatCounts[EVRIVO]++
                        twoWeeksThreatCounts[EVRIVO]++
                        weekThreatCounts[EVRIVO]++
                        evrivoThreatCounts[weekOffset + day]++
                    }
                    if (item.overlayType != 0) {
                        monthThreatCounts[EVRIVO]++
                        twoWeeksThreatCounts[EVRIVO]++
                        weekThreatCounts[EVRIVO]++
                        evrivoThreatCounts[weekOffset + day]++
                    }
                    if (item.wifiStatus != 0) {
                        monthThreatCounts[EVRIVO]++
                        twoWeeksThreatCounts[EVRIVO]++
                        weekThreatCounts[EVRIVO]++
                        evrivoThreatCounts[day + weekOffset]++
                    }
                    // Registered in all three ranges so its package appears in every slice that
                    // includes its day.
                    addAppUsage(item, 1)
                    addAppUsage(item, 2)
                    addAppUsage(item, 3)
                }

                // Second week back: slots 16..22, counted in the two-week and month totals but not
                // the week.
                2 -> {
                    val stat = dailyStats[twoWeeksOffset + day]!!
                    stat.evrivoCount = stat.evrivoCount + 1
                    monthScanCounts[EVRIVO]++
                    twoWeeksScanCounts[EVRIVO]++
                    evrivoScanCounts[twoWeeksOffset + day]++
                    if (item.appStatus != 0) {
                        monthThreatCounts[EVRIVO]++
                        twoWeeksThreatCounts[EVRIVO]++
                        evrivoThreatCounts[twoWeeksOffset + day]++
                    }
                    if (item.overlayType != 0) {
                        monthThreatCounts[EVRIVO]++
                        twoWeeksThreatCounts[EVRIVO]++
                        evrivoThreatCounts[twoWeeksOffset + day]++
                    }
                    if (item.wifiStatus != 0) {
                        monthThreatCounts[EVRIVO]++
                        twoWeeksThreatCounts[EVRIVO]++
                        evrivoThreatCounts[day + twoWeeksOffset]++
                    }
                    addAppUsage(item, 1)
                    addAppUsage(item, 2)
                }

                // Older than two weeks: day 0..15 counted from monthStart, month totals only.
                1 -> {
                    val stat = dailyStats[day]!!
                    stat.evrivoCount = stat.evrivoCount + 1
                    monthScanCounts[EVRIVO]++
                    evrivoScanCounts[day]++
                    if (item.appStatus != 0) {
                        monthThreatCounts[EVRIVO]++
                        evrivoThreatCounts[day]++
                    }
                    if (item.overlayType != 0) {
                        monthThreatCounts[EVRIVO]++
                        evrivoThreatCounts[day]++
                    }
                    if (item.wifiStatus != 0) {
                        monthThreatCounts[EVRIVO]++
                        evrivoThreatCounts[day]++
                    }
                    addAppUsage(item, 1)
                }
                else -> {
                }
            }
        }
    }

    /**
     * Adds the current chunk of privacy history (privacyRecords) to the per-day arrays. Unlike
     * EvriVo, range totals are not touched here; they are summed once afterwards in
     * generatePrivacyScanCountAfter. Each record adds its count and threatCount rather than one.
     */
    private fun addPrivacyScanTimesAndThreats() {
        if (privacyRecords == null) return
        if (privacyRecords!!.isEmpty()) return

        for (record in privacyRecords!!) {
            val time = record.time
            if (time > now) continue

            val day = getDayIndex(time)
            val type = record.type
            // Only realtime (1) and manual (2) records count; other types are skipped before any
            // array is touched.
            if (type != 1 && type != 2) continue

            val tf = getTimeFrame(time)
            val stat: DailyStat

            when (tf) {
                3 -> {
                    if (type == RECORD_TYPE_REALTIME_PRIVACY_SCAN) {
                        realtimePrivacyScanCounts[weekOffset + day] += record.count
                    } else if (type == RECORD_TYPE_MANUAL_PRIVACY_SCAN) {
                        manualPrivacyScanCounts[weekOffset + day] += record.count
                    } else continue
                    privacyScanCounts[weekOffset + day] += record.count
                    privacyThreatCounts[weekOffset + day] += record.threatCount
                    // stat is assigned in each branch and read after the when; the else branch
                    // continues, so stat is never read unassigned.
                    stat = dailyStats[weekOffset + day]!!
                }

                2 -> {
                    if (type == RECORD_TYPE_REALTIME_PRIVACY_SCAN) {
                        realtimePrivacyScanCounts[twoWeeksOffset + day] += record.count
                    } else if (type == RECORD_TYPE_MANUAL_PRIVACY_SCAN) {
                        manualPrivacyScanCounts[twoWeeksOffset + day] += record.count
                    } else continue
                    privacyScanCounts[twoWeeksOffset + day] += record.count
                    privacyThreatCounts[twoWeeksOffset + day] += record.threatCount
                    stat = dailyStats[twoWeeksOffset + day]!!
                }

                1 -> {
                    if (type == RECORD_TYPE_REALTIME_PRIVACY_SCAN) {
                        realtimePrivacyScanCounts[day] += record.count
                    } else if (type == RECORD_TYPE_MANUAL_PRIVACY_SCAN) {
                        manualPrivacyScanCounts[day] += record.count
                    } else continue
                    privacyScanCounts[day] += record.count
                    privacyThreatCounts[day] += record.threatCount
                    stat = dailyStats[day]!!
                }

                else -> continue
            }
            // DailyStat receives scans only, not threats.
            stat.privacyCount = stat.privacyCount + record.count
        }
    }

    /**
     * Fetches privacy history records (kind 2) chunk by chunk, then derives range totals from the
     * per-day arrays. The totals must be built after all chunks, since each chunk only fills
     * per-day slots.
     */
    private fun generatePrivacyScanCountAfter(after: Long) {
        Log.d(TAG, "generatePrivacyScanCountAfter after:" + after)
        var before = after
        while (before < now) {
            val p1 = before + 432000000L
            val p2 = min(p1, now) // 结束时间，不超过当前时间
            // Overwritten on each chunk; addPrivacyScanTimesAndThreats reads this field.
            privacyRecords = ScanHistoryStore.getInstance(context).getRecords(2, before, p2)
            addPrivacyScanTimesAndThreats()
            before = p1
        }

        // Slots 23..29 add to all three ranges, 16..22 to two weeks and month, and 0..15 to the
        // month only. For example, 2 scans in slot 25 and 1 in slot 10 give week 2, two weeks 2
        // and month 3.
        for (i in realtimeVirusScanCounts.indices) {
            if (i >= weekOffset) {
                monthScanCounts[PRIVACY] += privacyScanCounts[i]
                twoWeeksScanCounts[PRIVACY] += privacyScanCounts[i]
                weekScanCounts[PRIVACY] += privacyScanCounts[i]
                monthThreatCounts[PRIVACY] += privacyThreatCounts[i]
                twoWeeksThreatCounts[PRIVACY] += privacyThreatCounts[i]
                weekThreatCounts[PRIVACY] += privacyThreatCounts[i]
            } else if (i >= twoWeeksOffset) {
                monthScanCounts[PRIVACY] += privacyScanCounts[i]
                twoWeeksScanCounts[PRIVACY] += privacyScanCounts[i]
                monthThreatCounts[PRIVACY] += privacyThreatCounts[i]
                twoWeeksThreatCounts[PRIVACY] += privacyThreatCounts[i]
            } else {
                monthScanCounts[PRIVACY] += privacyScanCounts[i]
                monthThreatCounts[PRIVACY] += privacyThreatCounts[i]
            }
        }
    }

    /**
     * Same scheme as the privacy version, applied to virus history: type 1 is realtime, 2 is cloud
     * and 3 is manual, with cloud and manual both going into the manual split.
     */
    private fun addVirusScanTimesAndThreats() {
        if (virusRecords == null) return
        if (virusRecords!!.isEmpty()) return

        for (record in virusRecords!!) {
            val time = record.time
            if (time > now) continue
            val day = getDayIndex(time)
            val type = record.type
            if (type != 1 && type != 2 && type != 3) continue
            val tf = getTimeFrame(time)
            val stat: DailyStat
            when (tf) {
                3 -> {
                    if (type == RECORD_TYPE_REALTIME_VIRUS_SCAN) {
                        realtimeVirusScanCounts[weekOffset + day] += record.count
                    } else if (type == RECORD_TYPE_CLOUD_VIRUS_SCAN || type == RECORD_TYPE_MANUAL_VIRUS_SCAN) {
                        manualVirusScanCounts[weekOffset + day] += record.count
                    } else continue
                    virusScanCounts[weekOffset + day] += record.count
                    virusThreatCounts[weekOffset + day] += record.threatCount
                    stat = dailyStats[weekOffset + day]!!
                }

                2 -> {
                    if (type == RECORD_TYPE_REALTIME_VIRUS_SCAN) {
                        realtimeVirusScanCounts[twoWeeksOffset + day] += record.count
                    } else if (type == RECORD_TYPE_CLOUD_VIRUS_SCAN || type == RECORD_TYPE_MANUAL_VIRUS_SCAN) {
                        manualVirusScanCounts[twoWeeksOffset + day] += record.count
                    } else continue
                    virusScanCounts[twoWeeksOffset + day] += record.count
                    virusThreatCounts[twoWeeksOffset + day] += record.threatCount
                    stat = dailyStats[twoWeeksOffset + day]!!
                }

                1 -> {
                    if (type == RECORD_TYPE_REALTIME_VIRUS_SCAN) {
                        realtimeVirusScanCounts[day] += record.count
                    } else if (type == RECORD_TYPE_CLOUD_VIRUS_SCAN || type == RECORD_TYPE_MANUAL_VIRUS_SCAN) {
                        manualVirusScanCounts[day] += record.count
                    } else continue
                    virusScanCounts[day] += record.count
                    virusThreatCounts[day] += record.threatCount
                    stat = dailyStats[day]!!
                }

                else -> continue
            }
            stat.virusCount = stat.virusCount + record.count
        }
    }

    /**
     * Fetches virus history records (kind 1) in five-day chunks, then sums range totals from the
     * per-day arrays exactly as in the privacy case.
     */
    private fun generateVirusScanCountAfter(after: Long) {
        Log.d(TAG, "generateVirusScanCountAfter after:" + after)
        var before = after
        while (before < now) {
            val p1 = before + 432000000L
            val p2 = min(p1, now) // 结束时间
            virusRecords = ScanHistoryStore.getInstance(context).getRecords(1, before, p2)
            addVirusScanTimesAndThreats()
            before = p1
        }

        for (i in realtimeVirusScanCounts.indices) {
            if (i >= weekOffset) {
                monthScanCounts[VIRUS] += virusScanCounts[i]
                twoWeeksScanCounts[VIRUS] += virusScanCounts[i]
                weekScanCounts[VIRUS] += virusScanCounts[i]
                monthThreatCounts[VIRUS] += virusThreatCounts[i]
                twoWeeksThreatCounts[VIRUS] += virusThreatCounts[i]
                weekThreatCounts[VIRUS] += virusThreatCounts[i]
            } else if (i >= twoWeeksOffset) {
                monthScanCounts[VIRUS] += virusScanCounts[i]
                twoWeeksScanCounts[VIRUS] += virusScanCounts[i]
                monthThreatCounts[VIRUS] += virusThreatCounts[i]
                twoWeeksThreatCounts[VIRUS] += virusThreatCounts[i]
            } else {
                monthScanCounts[VIRUS] += virusScanCounts[i]
                monthThreatCounts[VIRUS] += virusThreatCounts[i]
            }
        }
    }

    /**
     * Turns the current chunk of scan results into AppScanRecord entries. Only results with a
     * non-empty fileLocate are kept, all with threat type 4. Type 1 goes to the realtime list,
     * types 2 and 3 to the manual list, and any other type is dropped. No per-day array is updated
     * here.
     */
    private fun addAppScanRecords() {
        if (scanResults == null) return
        if (scanResults!!.isEmpty()) return
        for (item in scanResults!!) {
            if (item.dateCreated > now) {
                continue
            }
            getDayIndex(item.dateCreated)
            val path = item.fileLocate
            // -1 fails the > 0 check below, so results without a file location are skipped.
            val threatType = if (path != null && !path.isEmpty()) 4 else -1

            if (threatType > 0) {
                val record: AppScanRecord
                val list: ArrayList<AppScanRecord>
                if (item.type == 1) {
                    record = AppScanRecord(item.packageName, item.result, threatType, item.dateCreated)
                    list = realtimeAppScanRecords
                } else {
                    if (item.type != 2 && item.type != 3) {
                        continue
                    }
                    record = AppScanRecord(item.packageName, item.result, threatType, item.dateCreated)
                    list = manualAppScanRecords
                }
                list.add(record)
            }
        }
    }

    /**
     * Sorts the current chunk of privacy entries into realtime and manual PrivacyDetail lists by
     * comparing scanType with the REALTIME and MANUAL enum names; an entry with any other scanType
     * is dropped.
     */
    private fun addPrivacyDetails() {
        if (privacyEntries == null) return
        if (privacyEntries!!.isEmpty()) return

        for (item in privacyEntries!!) {
            if (item.scanTime > now) {
                continue
            }
            getDayIndex(item.scanTime)
            if (item.scanType.compareTo(PrivacyEntity.ScanType.REALTIME.name) == 0) {
                val detail = PrivacyDetail(item.appName, item.packageName, item.riskLevel, item.permissions, item.scanTime, item.result)
                realtimePrivacyDetails.add(detail)
            }

            if (item.scanType.compareTo(PrivacyEntity.ScanType.MANUAL.name) == 0) {
                val detail = PrivacyDetail(item.appName, item.packageName, item.riskLevel, item.permissions, item.scanTime, item.result)
                manualPrivacyDetails.add(detail)
            }
        }
    }

    /**
     * Fetches privacy scan entries from PrivacyScanHistory in five-day chunks and hands each chunk
     * to addPrivacyDetails.
     */
    private fun generatePrivacyScanData(after: Long) {
        Log.d(TAG, "generateScanData after:" + after)
        var before = after
        while (before < now) {
            val p2 = before + 432000000L
            val p3 = min(p2, now) // 结束时间
            privacyEntries = PrivacyScanHistory.getInstance(context).getRange(before, p3)
            addPrivacyDetails()
            before = p2
        }
    }

    /**
     * Fetches scan results from ScanLogResolver in five-day chunks and hands each chunk to
     * addAppScanRecords.
     */
    private fun generateScanResultData(after: Long) {
        Log.d(TAG, "generateScanData after:" + after)

        var before = after
        while (before < now) {
            val p1 = before + 432000000L
            val p2 = min(p1, now)
            scanResults = ScanLogResolver.getRange(context, before, p2)
            addAppScanRecords()
            before = p1
        }
    }

    /**
     * Must run after clearAll, which empties categories; calling it twice without clearing would
     * list "WTP" twice.
     */
    private fun initCategories() {
        categories.add("WTP")
    }

    /**
     * Fetches WTP history records in five-day chunks and hands each chunk to addWtpScanCounts.
     */
    private fun generateWtpScanCount(after: Long) {
        Log.d(TAG, "generateWTPScanCount after:" + after)
        var before = after
        while (before < now) {
            val p1 = before + 432000000L
            val p2 = min(p1, now)
            wtpRecords = HistoryRecords.queryBetween(context, before, p2)
            addWtpScanCounts()
            before = p1
        }
    }

    /**
     * Adds the current chunk of history records to the WTP figures. Each record counts as one scan
     * and one threat in every range its frame belongs to, raises the "WTP" key count for those
     * ranges, and adds a detail to the matching categories. For the newer frames, the wider ranges
     * are filled inline; the narrowest range is chosen in the when and filled by the shared
     * addWtpItem call after it.
     */
    private fun addWtpScanCounts() {
        if (wtpRecords == null) return
        if (wtpRecords!!.isEmpty()) return
        for (item in wtpRecords!!) {
            if (item.time > now) continue

            val day = getDayIndex(item.time)
            val tf = getTimeFrame(item.time)
            val itemMap: HashMap<String, Category>
            val items: ArrayList<Category>
            val keyCounts: HashMap<String, Int>
            when (tf) {
                3 -> {
                    val stat = dailyStats[weekOffset + day]!!
                    stat.wtpCount = stat.wtpCount + 1
                    monthScanCounts[WTP]++
                    twoWeeksScanCounts[WTP]++
                    weekScanCounts[WTP]++
                    wtpScanCounts[weekOffset + day]++
                    addKeyCount("WTP", 1, 1)
                    // Key counts are raised before addWtpItem, so a newly created Category starts
                    // with a count that already includes this record.
                    addKeyCount("WTP", 2, 1)
                    addKeyCount("WTP", 3, 1)
                    monthThreatCounts[WTP]++
                    twoWeeksThreatCounts[WTP]++
                    weekThreatCounts[WTP]++
                    wtpThreatCounts[day + weekOffset]++
                    addWtpItem(item, monthCategoryMap, monthCategories, monthKeyCounts)
                    addWtpItem(item, twoWeeksCategoryMap, twoWeeksCategories, twoWeeksKeyCounts)
                    // The week range is left for the shared call below.
                    itemMap = weekCategoryMap
                    items = weekCategories
                    keyCounts = weekKeyCounts
                }

                2 -> {
                    val stat = dailyStats[twoWeeksOffset + day]!!
                    stat.wtpCount = stat.wtpCount + 1
                    monthScanCounts[WTP]++
                    twoWeeksScanCounts[WTP]++
                    wtpScanCounts[twoWeeksOffset + day]++
                    addKeyCount("WTP", 1, 1)
                    addKeyCount("WTP", 2, 1)
                    monthThreatCounts[WTP]++
                    twoWeeksThreatCounts[WTP]++
                    wtpThreatCounts[day + twoWeeksOffset]++
                    addWtpItem(item, monthCategoryMap, monthCategories, monthKeyCounts)
                    // The two-week range is left for the shared call below.
                    itemMap = twoWeeksCategoryMap
                    items = twoWeeksCategories
                    keyCounts = twoWeeksKeyCounts
                }

                1 -> {
                    val stat = dailyStats[day]!!
                    stat.wtpCount = stat.wtpCount + 1
                    monthScanCounts[WTP]++
                    wtpScanCounts[day]++
                    addKeyCount("WTP", 1, 1)
                    monthThreatCounts[WTP]++
                    wtpThreatCounts[day]++
                    itemMap = monthCategoryMap
                    items = monthCategories
                    keyCounts = monthKeyCounts
                }
                else -> {
                    continue
                }
            }
            addWtpItem(item, itemMap, items, keyCounts)
        }
    }


    /**
     * Returns the whole-day offset from the start of the record's frame. Examples with T as
     * today's midnight: a time at T+12h is frame 3 and 6.5 days past weekStart, so day 6 and slot
     * 29. A time at T-10d+1h is frame 2 and 3 days and 1 hour past twoWeeksStart, so day 3 and
     * slot 19. A time at T-20d is frame 1 and 9 days past monthStart, so slot 9.
     */
    private fun getDayIndex(timestamp: Long): Int {
        val tf = getTimeFrame(timestamp)
        val base: Long = when (tf) {
            3 -> weekStart
            2 -> twoWeeksStart
            1 -> monthStart
            else -> return 0
        }
        // Integer division drops the partial day, so any instant within a day maps to that day.
        return ((timestamp - base) / 86400000L).toInt()
    }

    /**
     * A copy indexed by VIRUS, PRIVACY, WTP and EVRIVO. Type 1 is month, 2 is two weeks,
     * anything else is week.
     */
    @Synchronized
    fun getTotalCounts(timeFrameType: Int): IntArray {
        when (timeFrameType) {
            1 -> return monthScanCounts.copyOf()
            2 -> return twoWeeksScanCounts.copyOf()
            3 -> return weekScanCounts.copyOf()
            else -> return weekScanCounts.copyOf()
        }
    }

    /**
     * Per-day EvriVo scan counts, oldest first: 30 entries for the month, 14 for two weeks and 7
     * otherwise, taken from slots 23..29.
     */
    @Synchronized
    fun getScanTotals(timeFrameType: Int): IntArray {
        var start = 0
        when (timeFrameType) {
            1 -> start = monthOffset
            2 -> start = twoWeeksOffset
            else -> start = weekOffset
        }
        return evrivoScanCounts.copyOfRange(start, dayCount)
    }

    /**
     * Returns fresh AppUsage copies, so callers can change counts or details without touching the
     * cached entries.
     */
    @Synchronized
    fun getPkgRecords(timeFrameType: Int): ArrayList<AppUsage> {
        val target: ArrayList<AppUsage> = when (timeFrameType) {
            1 -> monthAppUsages
            2 -> twoWeeksAppUsages
            3 -> weekAppUsages
            else -> weekAppUsages
        }
        return copyPkgRecords(target)
    }


    /**
     * Builds a new AppUsage for each entry with its own details list; the icon and the detail
     * elements themselves are shared with the originals.
     */
    fun copyPkgRecords(listOne: ArrayList<AppUsage>): ArrayList<AppUsage> {
        val deepCopy = ArrayList<AppUsage>()
        val map = HashMap<String, AppUsage>()
        for (original in listOne) {
            val detailsCopy = ArrayList(original.details)
            val packageCopy = AppUsage(original.icon, original.appName, original.packageName, original.count, detailsCopy)
            map[original.packageName] = packageCopy
            deepCopy.add(packageCopy)
        }
        return deepCopy
    }

    /**
     * Per-day EvriVo threat counts, sliced the same way as getScanTotals.
     */
    @Synchronized
    fun getScanThreatCounts(timeFrameType: Int): IntArray {
        var start = 0
        when (timeFrameType) {
            1 -> start = monthOffset
            2 -> start = twoWeeksOffset
            else -> start = weekOffset
        }
        return evrivoThreatCounts.copyOfRange(start, dayCount)
    }

    /**
     * Manual privacy details for the range. The month returns every gathered entry; two weeks and
     * week keep those at or after twoWeeksStart or weekStart. The entries are shared and only the
     * list is new.
     */
    @Synchronized
    fun getManualScans(timeFrameType: Int): ArrayList<PrivacyDetail> {
        val result = ArrayList<PrivacyDetail>()
        if (timeFrameType == 1) {
            for (detail in manualPrivacyDetails) {
                result.add(detail)
            }
        } else if (timeFrameType == 2) {
            for (detail in manualPrivacyDetails) {
                if (detail.time >= twoWeeksStart) result.add(detail)
            }
        } else {
            for (detail in manualPrivacyDetails) {
                if (detail.time >= weekStart) result.add(detail)
            }
        }
        return result
    }

    /**
     * Same filtering as getManualScans, applied to the realtime details.
     */
    @Synchronized
    fun getRealtimeScans(timeFrameType: Int): ArrayList<PrivacyDetail> {
        val result = ArrayList<PrivacyDetail>()
        if (timeFrameType == 1) {
            for (detail in realtimePrivacyDetails) {
                result.add(detail)
            }
        } else if (timeFrameType == 2) {
            for (detail in realtimePrivacyDetails) {
                if (detail.time >= twoWeeksStart) result.add(detail)
            }
        } else {
            for (detail in realtimePrivacyDetails) {
                if (detail.time >= weekStart) result.add(detail)
            }
        }
        return result
    }

    /**
     * Sums realtime scans into index 0 and manual scans into index 1 over the last 30, 14 or 7
     * slots; index 2 is always 0. For example, the week sums slots 23..29.
     */
    @Synchronized
    fun getRecentPrivacyTotals(timeFrameType: Int): IntArray {
        val totals = IntArray(3)
        var index = 0
        when (timeFrameType) {
            1 -> index = realtimePrivacyScanCounts.size - 30
            2 -> index = realtimePrivacyScanCounts.size - 14
            else -> index = realtimePrivacyScanCounts.size - 7
        }
        for (i in index..<realtimePrivacyScanCounts.size) {
            totals[0] += realtimePrivacyScanCounts[i]
            totals[1] += manualPrivacyScanCounts[i]
        }
        return totals
    }

    /**
     * Per-day privacy scans, oldest first, from the last 30, 14 or 7 slots; any type other than 1
     * and 2 gets the week.
     */
    @Synchronized
    fun getPrivacyCounts(timeFrameType: Int): IntArray {
        when (timeFrameType) {
            1 -> return privacyScanCounts.copyOfRange(privacyScanCounts.size - 30, privacyScanCounts.size)
            2 -> return privacyScanCounts.copyOfRange(privacyScanCounts.size - 14, privacyScanCounts.size)
            3 -> return privacyScanCounts.copyOfRange(privacyScanCounts.size - 7, privacyScanCounts.size)
        }
        return privacyScanCounts.copyOfRange(privacyScanCounts.size - 7, privacyScanCounts.size)
    }

    /**
     * Per-day privacy threats, sliced the same way as getPrivacyCounts.
     */
    @Synchronized
    fun getPrivacyThreats(timeFrameType: Int): IntArray {
        when (timeFrameType) {
            1 -> return privacyThreatCounts.copyOfRange(privacyThreatCounts.size - 30, privacyThreatCounts.size)
            2 -> return privacyThreatCounts.copyOfRange(privacyThreatCounts.size - 14, privacyThreatCounts.size)
            3 -> return privacyThreatCounts.copyOfRange(privacyThreatCounts.size - 7, privacyThreatCounts.size)
        }
        return privacyThreatCounts.copyOfRange(privacyThreatCounts.size - 7, privacyThreatCounts.size)
    }

    /**
     * Per-range threat totals indexed by VIRUS, PRIVACY, WTP and EVRIVO; 1 is month, 2 is two
     * weeks, anything else is week.
     */
    @Synchronized
    fun getDayExtraCounts(timeFrameType: Int): IntArray {
        when (timeFrameType) {
            1 -> return monthThreatCounts.copyOf()
            2 -> return twoWeeksThreatCounts.copyOf()
            3 -> return weekThreatCounts.copyOf()
            else -> return weekThreatCounts.copyOf()
        }
    }

    /**
     * Manual app scan records (types 2 and 3), filtered by range start the same way as
     * getManualScans.
     */
    @Synchronized
    fun getAppScanRecordsAlt(timeFrameType: Int): ArrayList<AppScanRecord> {
        val filtered = ArrayList<AppScanRecord>()
        if (timeFrameType == 1) {
            for (record in manualAppScanRecords) {
                filtered.add(record)
            }
        } else if (timeFrameType == 2) {
            for (record in manualAppScanRecords) {
                if (record.time >= twoWeeksStart) filtered.add(record)
            }
        } else {
            for (record in manualAppScanRecords) {
                if (record.time >= weekStart) filtered.add(record)
            }
        }
        return filtered
    }

    /**
     * Realtime app scan records (type 1), filtered by range start.
     */
    @Synchronized
    fun getAppScanRecords(timeFrameType: Int): ArrayList<AppScanRecord> {
        val filtered = ArrayList<AppScanRecord>()
        if (timeFrameType == 1) {
            for (record in realtimeAppScanRecords) {
                filtered.add(record)
            }
        } else if (timeFrameType == 2) {
            for (record in realtimeAppScanRecords) {
                if (record.time >= twoWeeksStart) filtered.add(record)
            }
        } else {
            for (record in realtimeAppScanRecords) {
                if (record.time >= weekStart) filtered.add(record)
            }
        }
        return filtered
    }

    /**
     * Same layout as getRecentPrivacyTotals, applied to virus scans: realtime in index 0, cloud
     * plus manual in index 1, and index 2 always 0.
     */
    @Synchronized
    fun getRecentVirusTotals(timeFrameType: Int): IntArray {
        val totals = IntArray(3)
        var start = 0
        when (timeFrameType) {
            1 -> start = realtimeVirusScanCounts.size - 30
            2 -> start = realtimeVirusScanCounts.size - 14
            else -> start = realtimeVirusScanCounts.size - 7
        }
        for (i in start..<realtimeVirusScanCounts.size) {
            totals[0] += realtimeVirusScanCounts[i]
            totals[1] += manualVirusScanCounts[i]
        }
        return totals
    }

    /**
     * Per-day virus scans, oldest first, from the last 30, 14 or 7 slots.
     */
    @Synchronized
    fun getVirusScanCounts(timeFrameType: Int): IntArray {
        when (timeFrameType) {
            1 -> return virusScanCounts.copyOfRange(virusScanCounts.size - 30, virusScanCounts.size)
            2 -> return virusScanCounts.copyOfRange(virusScanCounts.size - 14, virusScanCounts.size)
            3 -> return virusScanCounts.copyOfRange(virusScanCounts.size - 7, virusScanCounts.size)
            else -> return virusScanCounts.copyOfRange(virusScanCounts.size - 7, virusScanCounts.size)
        }
    }

    /**
     * Per-day virus threats, sliced like getVirusScanCounts.
     */
    @Synchronized
    fun getVirusThreatCounts(timeFrameType: Int): IntArray {
        when (timeFrameType) {
            1 -> return virusThreatCounts.copyOfRange(virusThreatCounts.size - 30, virusThreatCounts.size)
            2 -> return virusThreatCounts.copyOfRange(virusThreatCounts.size - 14, virusThreatCounts.size)
            3 -> return virusThreatCounts.copyOfRange(virusThreatCounts.size - 7, virusThreatCounts.size)
            else -> return virusThreatCounts.copyOfRange(virusThreatCounts.size - 7, virusThreatCounts.size)
        }
    }

    /**
     * Changes to the returned list leave the cached names untouched.
     */
    @Synchronized
    fun getCategories(): List<String> {
        return ArrayList<String>(categories)
    }

    /**
     * Returns a new map, but the Category values in it are the cached objects.
     */
    @Synchronized
    fun getWtpItemMap(timeFrameType: Int): HashMap<String, Category> {
        return when (timeFrameType) {
            1 -> HashMap<String, Category>(monthCategoryMap)
            2 -> HashMap<String, Category>(twoWeeksCategoryMap)
            3 -> HashMap<String, Category>(weekCategoryMap)
            else -> HashMap<String, Category>(weekCategoryMap)
        }
    }

    /**
     * Copy of the per-range key counts; the values are Int, so later changes to the cache do not
     * show through.
     */
    @Synchronized
    fun getKeyCountMap(timeFrameType: Int): HashMap<String, Int> {
        return when (timeFrameType) {
            1 -> HashMap<String, Int>(monthKeyCounts)
            2 -> HashMap<String, Int>(twoWeeksKeyCounts)
            3 -> HashMap<String, Int>(weekKeyCounts)
            else -> HashMap<String, Int>(weekKeyCounts)
        }
    }

    /**
     * Empties every accumulator and nulls the DailyStat slots, so getDailyStats returns null slots
     * until generate() refills them. Any exception is logged and swallowed, leaving whatever was
     * already cleared.
     */
    @Synchronized
    fun clearAll() {
        try {
            if (virusRecords != null) virusRecords!!.clear()
            if (scanResults != null) scanResults!!.clear()
            if (wtpRecords != null) wtpRecords!!.clear()

            resetDailyStats(dailyStats)

            resetCounts(weekScanCounts)
            resetCounts(twoWeeksScanCounts)
            resetCounts(monthScanCounts)
            resetCounts(weekThreatCounts)
            resetCounts(twoWeeksThreatCounts)
            resetCounts(monthThreatCounts)

            resetCounts(virusScanCounts)
            resetCounts(virusThreatCounts)
            resetCounts(realtimeVirusScanCounts)
            resetCounts(manualVirusScanCounts)
            resetCounts(privacyScanCounts)
            resetCounts(privacyThreatCounts)
            resetCounts(realtimePrivacyScanCounts)
            resetCounts(manualPrivacyScanCounts)

            resetCounts(evrivoScanCounts)
            resetCounts(evrivoThreatCounts)

            realtimePrivacyDetails.clear()
            manualPrivacyDetails.clear()

            realtimeAppScanRecords.clear()
            manualAppScanRecords.clear()


            categories.clear()


            categoryKeys.clear()

            weekCategoryMap.clear()
            twoWeeksCategoryMap.clear()
            monthCategoryMap.clear()


            weekKeyCounts.clear()
            twoWeeksKeyCounts.clear()
            monthKeyCounts.clear()

            weekAppUsages.clear()
            twoWeeksAppUsages.clear()
            monthAppUsages.clear()
            weekAppUsageMap.clear()
            twoWeeksAppUsageMap.clear()
            monthAppUsageMap.clear()

            resetCounts(wtpScanCounts)
            resetCounts(wtpThreatCounts)
            weekCategories.clear()
            twoWeeksCategories.clear()
            monthCategories.clear()
        } catch (t: Exception) {
            Log.d(TAG, "clean data failed")
            t.printStackTrace()
        }
    }

    /**
     * Rebuilds the whole report. It is synchronized with every getter, so reads wait until a run
     * ends rather than seeing partial figures. Order matters at the start: clearAll nulls the day
     * slots that initDailyStats then recreates, and initTimeRange sets the bounds every later step
     * reads. The data steps each write separate fields, so their order among themselves does not
     * change the result.
     */
    @Synchronized
    fun generate() {
        val start = System.currentTimeMillis()
        // Set back to true for this run; it stays true if a later step throws.
        isGenerating = true
        clearAll()
        initDailyStats()
        initTimeRange()
        initCategories()

        // Virus and privacy range totals are summed inside their own steps, after all their chunks
        // are read.
        generateVirusScanCountAfter(queryStart)
        generateScanResultData(queryStart)
        generatePrivacyScanCountAfter(queryStart)

        generatePrivacyScanData(queryStart)

        generateWtpScanCount(queryStart)
        generateEvrivoData(queryStart)


        isGenerating = false
        Log.d(TAG, "generate data cost time:" + (System.currentTimeMillis() - start))
    }

    /**
     * Per-day WTP scan counts, oldest first: 30 slots from monthOffset 0, 14 from slot 16, or 7
     * from slot 23.
     */
    @Synchronized
    fun getWtpScanCounts(timeFrameType: Int): IntArray {
        var start = 0
        when (timeFrameType) {
            1 -> start = monthOffset
            2 -> start = twoWeeksOffset
            else -> start = weekOffset
        }
        return wtpScanCounts.copyOfRange(start, dayCount)
    }

    /**
     * Per-day WTP threats, sliced the same way; with one threat per record these equal the scan
     * counts.
     */
    @Synchronized
    fun getWtpThreatCounts(timeFrameType: Int): IntArray {
        var start = 0
        when (timeFrameType) {
            1 -> start = monthOffset
            2 -> start = twoWeeksOffset
            else -> start = weekOffset
        }
        return wtpThreatCounts.copyOfRange(start, dayCount)
    }

    /**
     * A new list of the cached Category objects for the range, in creation order.
     */
    @Synchronized
    fun getWtpItems(timeFrameType: Int): ArrayList<Category> {
        return when (timeFrameType) {
            1 -> ArrayList<Category>(monthCategories)
            2 -> ArrayList<Category>(twoWeeksCategories)
            3 -> ArrayList<Category>(weekCategories)
            else -> ArrayList<Category>(weekCategories)
        }
    }

    /**
     * Copy of the day slots for the range. The DailyStat objects are shared, and the slots are
     * null after a clearAll call that generate() has not yet followed.
     */
    @Synchronized
    fun getDailyStats(timeFrameType: Int): Array<DailyStat?> {
        var start = 0
        when (timeFrameType) {
            1 -> start = monthOffset
            2 -> start = twoWeeksOffset
            else -> start = weekOffset
        }
        return dailyStats.copyOfRange(start, dayCount)
    }

    companion object {
        private const val TAG = "ReportDataManager"

        // Indexes into the per-range total arrays.
        private const val VIRUS: Int = 0
        private const val PRIVACY: Int = 1
        private const val WTP: Int = 2
        private const val EVRIVO: Int = 3

        /**
         * Values of record.type in privacy history records.
         */
        private const val RECORD_TYPE_REALTIME_PRIVACY_SCAN = 1
        private const val RECORD_TYPE_MANUAL_PRIVACY_SCAN = 2

        /**
         * Values of record.type in virus history records; 2 and 3 are both counted as manual
         * scans.
         */
        private const val RECORD_TYPE_REALTIME_VIRUS_SCAN = 1
        private const val RECORD_TYPE_CLOUD_VIRUS_SCAN = 2
        private const val RECORD_TYPE_MANUAL_VIRUS_SCAN = 3

        /**
         * The single shared instance, created lazily by getInstance.
         */
        private var instance: ReportDataManager? = null

        /**
         * Double-checked creation under the class lock. The first caller's context is kept and
         * later contexts are ignored; the method always returns the instance, creating it on the
         * first call.
         */
        @JvmStatic
        fun getInstance(context: Context): ReportDataManager? {
            if (instance == null) {
                synchronized(ReportDataManager::class.java) {
                    if (instance == null) {
                        instance = ReportDataManager(context)
                    }
                }
            }
            return instance
        }
    }
}
