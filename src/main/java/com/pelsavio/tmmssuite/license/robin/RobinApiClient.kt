package com.pelsavio.tmmssuite.license.robin

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.pelsavio.tmmssuite.core.app.BaseApplication
import com.pelsavio.tmmssuite.util.RobinUtils
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response
import retrofit2.Retrofit
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * One call of the data service ("Robin"), made with Retrofit on the base URL given (the one
 * RobinConfigurationPreference selects). A subclass sends its request in makeRequestImpl and reads
 * the answer in onResponseImpl; the result goes to the callback once. With the debug fake-local
 * setting on, the calls are answered by FakeLocalRobinUtils instead of a server.
 *
 * @param robinServerUrl base URL of the data service
 * @param mRetryMaxCount how many times a call that failed with a specific error is sent again
 * @param mRetryIntervalMillis the wait before each such retry
 */
abstract class RobinApiClient(
    private val robinServerUrl: String,
    callback: RobinApiCallback,
    private val mRetryMaxCount: Int = 0,
    private val mRetryIntervalMillis: Long = 0
) : Callback<RobinApiResponse> {

    /**
     * Gets the result code of a call (see RobinApiResult) and, for a failure, an intent with the
     * error code and subcode as extras.
     */
    interface RobinApiCallback {
        fun onApiResult(result: Int, intent: Intent? = null)
    }

    companion object {
        private val TAG = RobinApiClient::class.java.simpleName
        private const val TIMEOUT_SECONDS = 30L
        private val gson = Gson()
    }

    private val resultCallback = callback
    private var latch: CountDownLatch? = null
    private var isFirstRequest = true
    private var retryCount = 0

    /**
     * Hands the result on, then releases makeRequest's latch. A token the service refused on the
     * first request asks the caller to refresh it (-2); on a later request the refresh failed (-3).
     */
    protected val callback = object : RobinApiCallback {
        override fun onApiResult(result: Int, intent: Intent?) {
            val code = if (result == RobinApiResult.RESULT_ERROR_TOKEN_REFRESH_FAILED && isFirstRequest)
                RobinApiResult.RESULT_ERROR_NEED_REFRESH_TOKEN else result
            try {
                resultCallback.onApiResult(code, intent)
            } finally {
                latch?.countDown()
            }
        }
    }

    /**
     * The application id sent with every call.
     */
    protected val applicationId: String = BaseApplication.getInstance().packageName

    protected val apiService: RobinApiService by lazy { createService() }

    private fun createService(): RobinApiService {
        if (RobinUtils.isSelectedDefault(BaseApplication.getInstance())) {
            Log.d(TAG, "Use fake local robin")
            return Proxy.newProxyInstance(
                RobinApiService::class.java.classLoader,
                arrayOf(RobinApiService::class.java)
            ) { _, method, args ->
                if (method.declaringClass == Any::class.java) {
                    method.invoke(this, *(args ?: arrayOf()))
                } else {
                    FakeLocalRobinUtils.getFakeLocalCall(this)
                }
            } as RobinApiService
        }
        val client = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
        return Retrofit.Builder()
            .baseUrl(robinServerUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory)
            .build()
            .create(RobinApiService::class.java)
    }

    /**
     * Sends the request.
     *
     * @param idToken the au ID token sent as X-ROBIN-TOKEN
     * @param isFirstRequest false when the request is sent again after a token refresh
     * @param data the body of calls that send one
     * @return a latch released once the result has gone to the callback
     */
    fun makeRequest(idToken: String?, context: Context, isFirstRequest: Boolean, data: Any? = null): CountDownLatch? {
        this.isFirstRequest = isFirstRequest
        val countDown = CountDownLatch(1)
        latch = countDown
        try {
            makeRequestImpl(idToken, data)
        } catch (e: RuntimeException) {
            Log.e(TAG, "Request failed: ${e.message}")
            callback.onApiResult(
                RobinApiResult.RESULT_ERROR_GENERIC,
                RobinApiResult.getExtraErrorInfoIntent(null, null)
            )
        }
        return countDown
    }

    protected abstract fun makeRequestImpl(acst: String?, ignore: Any?)

    protected abstract fun onResponseImpl(call: Call<RobinApiResponse>, response: RobinApiResponse?)

    /**
     * The errors that are worth sending the same call again; none by default.
     */
    protected open fun isSpecificError(lastRobinError: String?): Boolean {
        return false
    }

    /**
     * Sends the call again when the error is a specific one and retries are left.
     *
     * @return true when a retry was sent; its answer comes to onResponse again.
     */
    protected fun doRetry(call: Call<RobinApiResponse>, lastRobinError: String?): Boolean {
        if (!isSpecificError(lastRobinError) || retryCount >= mRetryMaxCount) {
            return false
        }
        retryCount++
        Log.d(TAG, "Retry $retryCount/$mRetryMaxCount for $lastRobinError")
        val retry = Runnable { call.clone().enqueue(this) }
        val looper = Looper.myLooper()
        if (looper != null && mRetryIntervalMillis > 0) {
            Handler(looper).postDelayed(retry, mRetryIntervalMillis)
        } else {
            if (mRetryIntervalMillis > 0) {
                Thread.sleep(mRetryIntervalMillis)
            }
            retry.run()
        }
        return true
    }

    /**
     * An answer with an error status still carries the errors object in its body.
     */
    override fun onResponse(call: Call<RobinApiResponse>, response: Response<RobinApiResponse>) {
        val body = if (response.isSuccessful) {
            response.body()
        } else {
            Log.e(TAG, "HTTP ${response.code()}")
            try {
                response.errorBody()?.string()?.let {
                    if (it.isBlank()) null else gson.fromJson(it, RobinApiResponse::class.java)
                }
            } catch (e: RuntimeException) {
                null
            }
        }
        onResponseImpl(call, body)
    }

    override fun onFailure(call: Call<RobinApiResponse>, t: Throwable) {
        Log.e(TAG, "Network failure: ${t.message}")
        callback.onApiResult(
            RobinApiResult.RESULT_ERROR_NETWORK,
            RobinApiResult.getExtraErrorInfoIntent(RobinApiResult.ROBIN_ERROR_NETWORK, null)
        )
    }

    /**
     * JSON bodies through Gson, both ways.
     */
    private object GsonConverterFactory : Converter.Factory() {
        private val json = "application/json; charset=UTF-8".toMediaType()

        override fun responseBodyConverter(
            type: Type, annotations: Array<out Annotation>, retrofit: Retrofit
        ): Converter<ResponseBody, *> {
            return Converter<ResponseBody, Any?> { body -> body.use { gson.fromJson(it.charStream(), type) } }
        }

        override fun requestBodyConverter(
            type: Type, parameterAnnotations: Array<out Annotation>,
            methodAnnotations: Array<out Annotation>, retrofit: Retrofit
        ): Converter<*, RequestBody> {
            return Converter<Any?, RequestBody> { value -> gson.toJson(value, type).toRequestBody(json) }
        }
    }
}
