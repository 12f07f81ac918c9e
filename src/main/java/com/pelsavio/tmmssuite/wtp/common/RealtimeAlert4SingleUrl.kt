/*
 * Shows only the latest URL: each addUrlForPackage call clears the inherited items, adds strUrl
 * through addItem and reports true.
 */
package com.pelsavio.tmmssuite.wtp.common

import app.util2.LogTag

class RealtimeAlert4SingleUrl : RealtimeAlert4Url() {
    private val logTag = LogTag.buildTag(RealtimeAlert4SingleUrl::class.java)

    override fun addUrlForPackage(strPkg: String?,
                                  strUrl: String,
                                  extraInfo: String?): Boolean {
        items.clear()
        addItem(items, strUrl)
        return true
    }
}
