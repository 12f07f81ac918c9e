package com.pelsavio.tmmssuite.license.robin

import com.google.gson.annotations.SerializedName

/**
 * The body of every data-service answer. Each API fills its own field (smartpass status, device
 * id, result or acst); a refused call fills errors instead. RobinApiResult reads the fields in
 * that order.
 */
data class RobinApiResponse(
    @SerializedName("smartpass_status") val smartpassStatus: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("device_id") val deviceId: String?,
    @SerializedName("result") val result: String?,
    @SerializedName("acst") val acst: String?,
    @SerializedName("errors") val errors: RobinApiErrors?
)

/**
 * The error part of an answer: a code such as "RBN-ERROR-2002", its message, a subcode such as
 * "HNY14005" and any details.
 */
data class RobinApiErrors(
    @SerializedName("code") val code: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("subcode") val subcode: String?,
    @SerializedName("details") val details: String?
)
