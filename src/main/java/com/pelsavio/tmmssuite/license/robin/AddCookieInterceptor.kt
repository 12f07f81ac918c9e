/*
 * Adds a fixed Cookie header to every request that passes through the OkHttp chain, then sends the
 * rebuilt request on.
 */
package com.pelsavio.tmmssuite.license.robin

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal class AddCookieInterceptor(private val cookie: String) : Interceptor {

  override fun intercept(chain: Interceptor.Chain): Response {
    val builder: Request.Builder = chain.request().newBuilder()
    // addHeader appends, so a Cookie header already on the request stays and this value is added
    // as a second one.
    builder.addHeader("Cookie", cookie) // addHeader() also allows to add multiple re-occurring headers
    return chain.proceed(builder.build())
  }

}
