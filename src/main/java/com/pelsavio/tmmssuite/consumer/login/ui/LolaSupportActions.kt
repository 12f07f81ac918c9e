/*
 * Declares the actions the support screen can ask its host to perform.
 */
package com.pelsavio.tmmssuite.consumer.login.ui

interface LolaSupportActions {
    fun openUri(url: String)
    fun onCollectLogRequested()
}
