/*
 * Holds one report of a device's protection settings, scan times and blocked counts as an
 * immutable value.
 */
package com.pelsavio.tmmssuite.license.robin

/**
 * Every field but isForegroundEvent is nullable; that flag is an Int and the scan-result flag is a
 * String, not a Boolean.
 */
data class VirusBlockUsages(
    val deviceId: String?,
    val isForegroundEvent: Int,
    val osType: Int?,
    val applicationVersion: String?,
    val registeredDeviceName: String?,
    val registeredDeviceId: String?,
    val isTurnedOnAntiUnauthorizedApplication: Boolean?,
    val isTurnedOnAppPermissionCheck: Boolean?,
    val webThreatProtectionLevel: Int?,
    val isTurnedOnPaymentProtection: Boolean?,
    val isUnauthorizedApplicationScanResultOk: String?,
    val unauthorizedApplicationScanDatetime: String?,
    val blockedWebsiteCount: Int?,
    val webThreatProtectionScanDatetime: String?,
    val blockedPaymentCount: Int?,
    val paymentProtectionScanDatetime: String?)
