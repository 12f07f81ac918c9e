/*
 * Adapts the IMAccessibility base for multi-window use by returning the service's own window list
 * as the active windows. A companion check matches the device model against a list of fold models.
 */
package com.pelsavio.tmmssuite.wtp.accessibility

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.os.Build
import android.view.accessibility.AccessibilityWindowInfo
import app.util2.LogTag

class IMAccessibilityForMultiWindow(service: AccessibilityService,
                                    config: AccessibilityServiceInfo)
    : IMAccessibility(service, config) {
    companion object {
        private val logTag = LogTag.buildTag(IMAccessibilityForMultiWindow::class.java)
        private val foldModels = listOf("Pixel Fold")

        @JvmStatic
        fun isPixelFoldDevice(): Boolean {
            return foldModels.contains(
                Build.MODEL)
        }
    }

    override fun getActiveWindows(): MutableList<AccessibilityWindowInfo> {
        return service.windows
    }
}
