/*
 * Holds an application-wide coroutine scope on a SupervisorJob, so one failed child coroutine does
 * not cancel the others.
 */
package com.pelsavio.tmmssuite.core.coroutines

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

abstract class CoroutinesScopeSupportApplication : Application() {

    private val scope = CoroutineScope(SupervisorJob())

}
