/*
 * Declares the close and log-token callbacks a support screen host provides.
 */
package com.pelsavio.tmmssuite.consumer.login.ui

interface LolaSupportCallbacks {
    fun onClose()

    fun getLogToken(): String
}
