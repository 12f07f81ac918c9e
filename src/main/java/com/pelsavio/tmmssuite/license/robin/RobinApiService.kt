/*
 * Declares the Retrofit endpoints of the Robin server: three GET lookups and one POST that uploads
 * app usage. Every call sends the token and application ID as headers. Each call returns an
 * unstarted Call<RobinApiResponse> for the caller to enqueue, and the parsed body can then be
 * given to RobinApiResult.getResultCodeOf.
 */
package com.pelsavio.tmmssuite.license.robin

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.GET as o_2
import retrofit2.http.POST as p_2
import retrofit2.Call

interface RobinApiService {

    @o_2("/v1/util/device-id")
    fun getDeviceId(
            @Header("X-ROBIN-TOKEN") idToken: String,
            @Header("X-ROBIN-APPLICATION-ID") applicationId: String
    ): Call<RobinApiResponse>

    /**
     * p_2 is Retrofit's POST imported under that alias, and the usages object is serialized as the
     * request body.
     */
    @p_2("/v1/app-usages")
    fun sendAppUsages(
            @Header("X-ROBIN-TOKEN") idToken: String,
            @Header("X-ROBIN-APPLICATION-ID") applicationId: String,
            @Body usages: VirusBlockUsages
    ): Call<RobinApiResponse>

    @GET("/v1/util/acst")
    fun getAcst(
            @Header("X-ROBIN-TOKEN") idToken: String,
            @Header("X-ROBIN-APPLICATION-ID") applicationId: String
    ): Call<RobinApiResponse>

    @GET("/v1/util/smartpass")
    fun getSmartpassStatus(
            @Header("X-ROBIN-TOKEN") idToken: String,
            @Header("X-ROBIN-APPLICATION-ID") applicationId: String
    ): Call<RobinApiResponse>
}
