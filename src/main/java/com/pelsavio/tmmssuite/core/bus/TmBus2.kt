/*
 * Runs an event bus: post launches a coroutine that emits into a shared flow, and each subscribe
 * call starts a main-thread collector for one exact event class that runs until its returned Job
 * is cancelled.
 */
package com.pelsavio.tmmssuite.core.bus

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

class TmBus2 {
    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val events = MutableSharedFlow<Any>()
    val eventFlow = events.asSharedFlow()

    companion object {
        @JvmStatic
        val default: TmBus2 by lazy { TmBus2() }
    }

    fun postEvent(event:Any){
        post(event=event)
    }
    /**
     * The flow has no replay or buffer, so emit suspends until current subscribers take the event,
     * and events posted with no subscriber are lost.
     */
    fun post(dispatcher:CoroutineDispatcher=Dispatchers.Default,event:Any){
        scope.launch(dispatcher) {
            emit(event)
        }
    }

    fun <T :Any> subscribe(eventType:Class<T>,action:(T)->Unit):Job{
        val job= Job()
        // The fresh Job replaces the scope's job, so cancelling the scope does not stop this
        // collector; cancel the returned Job instead.
        return scope.launch(job + Dispatchers.Main) {
            // only events whose runtime class is exactly eventType are delivered
            eventFlow.filter { event->event.javaClass==eventType }.cancellable()
                .collectLatest{ event->
                    @Suppress("UNCHECKED_CAST")
                    action(event as T)
                }
        }
    }

    suspend fun emit(event:Any){
        events.emit(event)
    }
}
