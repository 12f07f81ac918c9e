/*
 * Turns a RobinApiResponse into one of the integer RESULT_* codes and builds Intent extras that
 * carry the server's error code and subcode. getResultCodeOf checks the response fields in a fixed
 * priority order: smartpass status, then device ID, then result "ok", then acst, and last the
 * error code. The first field that matches decides the result, so a response holding both a device
 * ID and an error reports success. isTokenInvalidError is the same 2002-plus-subcode test that
 * getResultCodeOf uses for its token branch.
 */
package com.pelsavio.tmmssuite.license.robin

import android.content.Intent
import android.util.Log
import com.pelsavio.tmmssuite.core.app.BaseApplication
import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI
import com.pelsavio.tmmssuite.license.LicenseManager

object RobinApiResult {
    private val TAG = RobinApiResult::class.java.simpleName

    /**
     * Intent extra keys written by getExtraErrorInfoIntent.
     */
    const val KEY_ROBIN_ERROR_CODE = "key.robin.error.code"
    const val KEY_ROBIN_ERROR_SUBCODE = "key.robin.error.subcode"
    const val ROBIN_ERROR_NETWORK = "RBN-ERROR-NETWORK"
    const val ROBIN_ERROR_SERVER_RESPONSE = "RBN-ERROR-RESP"
    const val ROBIN_ERROR_1001 = "RBN-ERROR-1001"
    const val ROBIN_ERROR_1002 = "RBN-ERROR-1002"
    const val ROBIN_ERROR_1003 = "RBN-ERROR-1003"
    const val ROBIN_ERROR_1004 = "RBN-ERROR-1004"
    const val ROBIN_ERROR_1005 = "RBN-ERROR-1005"
    const val ROBIN_ERROR_1006 = "RBN-ERROR-1006"
    const val ROBIN_ERROR_1007 = "RBN-ERROR-1007"
    const val ROBIN_ERROR_1008 = "RBN-ERROR-1008"
    const val ROBIN_ERROR_2001 = "RBN-ERROR-2001"
    const val ROBIN_ERROR_2002 = "RBN-ERROR-2002"
    const val ROBIN_ERROR_2003 = "RBN-ERROR-2003"
    const val ROBIN_ERROR_2004 = "RBN-ERROR-2004"
    const val ROBIN_ERROR_2005 = "RBN-ERROR-2005"
    const val ROBIN_ERROR_2006 = "RBN-ERROR-2006"
    const val ROBIN_ERROR_2007 = "RBN-ERROR-2007"
    const val ROBIN_ERROR_3001 = "RBN-ERROR-3001"
    const val ROBIN_ERROR_3002 = "RBN-ERROR-3002"
    const val ROBIN_ERROR_3003 = "RBN-ERROR-3003"

    /**
     * Conditions: [smartpass status] is "1" or "2"
     * Meaning: The user is a KDDI SmartPass customer
     */
    val ROBIN_SMARTPASS_JOINED = listOf("1", "2")

    /**
     * Conditions: [smartpass status] is "9" or "99"
     * Meaning: The user is not a KDDI SmartPass customer
     */
    val ROBIN_SMARTPASS_NOT_JOINED = listOf("9", "99")

    /**
     * Conditions: [error code] is "RBN-ERROR-2002" and [error subcode] is one of the followings:
     *     * "HNY14003"
     *     * "HNY14005"
     *     * "HNY14007"
     * Meaning: The token is invalid
     */
    val ROBIN_SUBCODE_TOKEN_INVALID = setOf("HNY14003", "HNY14005", "HNY14007")

    /**
     * Negative values are failures and positive values are membership or success outcomes.
     */
    const val RESULT_ERROR_GENERIC = -1000         // general failures
    const val RESULT_ERROR_TEMPORARY = -1         // temporary errors

    const val RESULT_ERROR_NEED_REFRESH_TOKEN = -2
    const val RESULT_ERROR_TOKEN_REFRESH_FAILED = -3
    const val RESULT_ERROR_MAINTENANCE = -4
    const val RESULT_ERROR_NETWORK = -5
    const val RESULT_ERROR_ACST = -6

    const val RESULT_SMARTPASS_JOINED = 1
    const val RESULT_SMARTPASS_NOT_JOINED = 2
    const val RESULT_SUCCESS = 3

    @JvmStatic
    fun getResultCodeOf(status: RobinApiResponse?) : Int {
        // A missing response, such as an empty or unparsable body, counts as a general failure.
        if (status == null) return RESULT_ERROR_GENERIC
        // A present smartpass status takes priority over every other field and always returns a
        // membership result, never an error code.
        status.smartpassStatus?.let { statusCode ->
            Log.e(TAG, "Received smartpassStatus: ${status.smartpassStatus}")
            return when {
                statusCode in ROBIN_SMARTPASS_JOINED -> RESULT_SMARTPASS_JOINED
                statusCode in ROBIN_SMARTPASS_NOT_JOINED -> RESULT_SMARTPASS_NOT_JOINED
                else -> {
                    // For an unknown value such as "5", the membership is taken from the license
                    // service already stored: SMART_PASS gives JOINED, and anything else gives
                    // NOT_JOINED.
                    Log.e(TAG, "Invalid smartpass status code: ${status.smartpassStatus}, keep current license")
                    if (LicenseManager.getServices(BaseApplication.getInstance()) == LicenseAdapter4KDDI.KDDIServices.SMART_PASS) {
                        Log.e(TAG, "Assume smart pass license")
                        RESULT_SMARTPASS_JOINED
                    } else {
                        Log.e(TAG, "Assume no smart pass license")
                        RESULT_SMARTPASS_NOT_JOINED
                    }
                }
            }
        }
        // An empty device ID does not count as success and falls through to the next check.
        status.deviceId?.let { deviceId ->
            if (deviceId.isNotEmpty()) {
                return RESULT_SUCCESS
            }
        }
        // The match is exact and case-sensitive, so "OK" falls through.
        status.result?.let { result ->
            if (result == "ok") {
                return RESULT_SUCCESS
            }
        }
        status.acst?.let { acst ->
            if (acst.isNotEmpty()) {
                return RESULT_SUCCESS
            }
        }
        // Reached only when none of the success fields above matched.
        status.errors?.code?.let {
            val errorCode = status.errors?.code
            val errorSubcode = status.errors?.subcode
            Log.e(TAG, "Received error code: $errorCode")
            return when(errorCode) {
                ROBIN_ERROR_1001 -> {
                    Log.d(TAG, "Maintenance error: $errorCode")
                    RESULT_ERROR_MAINTENANCE
                }
                // These codes are grouped as retryable failures.
                ROBIN_ERROR_1002, ROBIN_ERROR_1003, ROBIN_ERROR_2001, ROBIN_ERROR_2007 -> {
                    Log.d(TAG, "Temporary error: $errorCode")
                    RESULT_ERROR_TEMPORARY
                }
                ROBIN_ERROR_2002 -> {
                    // Token related errors need special handling
                    if (isTokenInvalidError(status)) {
                        Log.d(TAG, "Token error: $errorCode/${errorSubcode}")
                        RESULT_ERROR_TOKEN_REFRESH_FAILED
                    } else {
                        Log.d(TAG, "Other error: $errorCode/${errorSubcode}")
                        RESULT_ERROR_GENERIC
                    }
                }
                ROBIN_ERROR_2003 -> {
                    Log.d(TAG, "ACST error: $errorCode")
                    RESULT_ERROR_ACST
                }
                ROBIN_ERROR_2004 -> {
                    Log.d(TAG, "ACST error: $errorCode")
                    RESULT_ERROR_ACST
                }
                else -> {
                    Log.d(TAG, "Other error: $errorCode")
                    RESULT_ERROR_GENERIC
                }
            }

        }
        // A response that has neither a recognised success field nor an error code ends here.
        Log.e(TAG, "Invalid response")
        return RESULT_ERROR_GENERIC
    }

    /**
     * A null code is recorded as ROBIN_ERROR_SERVER_RESPONSE, and any subcode is then dropped. A
     * null or empty subcode is left out, so readers must expect KEY_ROBIN_ERROR_SUBCODE to be
     * absent.
     */
    fun getExtraErrorInfoIntent(code: String?, subcode: String?) : Intent {
        return Intent().apply {
            if (code == null) {
                putExtra(KEY_ROBIN_ERROR_CODE, ROBIN_ERROR_SERVER_RESPONSE)
            } else {
                putExtra(KEY_ROBIN_ERROR_CODE, code)
                if (subcode != null && subcode.isNotEmpty()) {
                    putExtra(KEY_ROBIN_ERROR_SUBCODE, subcode)
                }
            }
        }
    }

    fun isTokenInvalidError(status: RobinApiResponse?) : Boolean {
        // A null status, errors or code makes the first test false, so the result is false rather
        // than an exception.
        return (status?.errors?.code == ROBIN_ERROR_2002) && ((status?.errors?.subcode) in ROBIN_SUBCODE_TOKEN_INVALID)
    }
}
