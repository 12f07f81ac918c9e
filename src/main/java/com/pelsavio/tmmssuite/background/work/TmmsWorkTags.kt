/*
 * Defines named tag strings for WorkManager requests, one per constant, and a companion property
 * that gathers every tag into a set.
 */
package com.pelsavio.tmmssuite.background.work

enum class TmmsWorkTags(val tag: String) {
    MONTHLY_REPORT_NOTIFICATION("tmms.work.monthly.report.notification"),
    SCHEDULED_EC_CHECK("tmms.work.scheduled.ec.check"),
    SCHEDULED_EC_RETRY_CHECK("tmms.work.scheduled.ec.retry.check"),
    FREE_TRIAL_DEACTIVATE_CHECK("tmms.work.free.trial.deactivate.check"),
    FREE_TRIAL_DAILY_CHECK("tmms.work.free.trial.daily.check"),
    CHECK_UPDATE("tmms.work.check.update"),
    UPDATE_PTN_AND_SCAN("tmms.work.sched.update.and.auto.scan"),
    AUTO_SCAN_AFTER_MANUAL_UPDATE("tmms.work.auto.scan.after.manual.update"),
    THREAT_SCAN("tmms.work.threat.scan"),
    REALTIME_SCAN("tmms.work.realtime.scan"),
    SEND_VIRUSBLOCK_USAGES("tmms.work.send.virusblock.usages"),
    GET_ROBIN_DEVICE_ID("tmms.work.get.robin.device.id"),
    GET_ACST("tmms.work.get.acst");

    companion object TagSetProvider {
        @JvmStatic
        val allTags : Set<String>
            get() {
                // Rebuilt from values() on each access, so it always follows the constants. The 13
                // distinct strings give a 13-element set, and two constants with the same string
                // would count once.
                return values().map { it.tag }.toSet()
            }
    }
}
