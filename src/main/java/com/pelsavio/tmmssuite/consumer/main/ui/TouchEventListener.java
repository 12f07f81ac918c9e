package com.pelsavio.tmmssuite.consumer.main.ui;

import android.view.MotionEvent;

/**
 * Receives touch events passed to it, either whole or for a given pointer.
 */
public interface TouchEventListener {

	// Handles a touch event.
	boolean handleTouchEvent(MotionEvent me);

	// Handles a touch event for the given pointer.
	boolean handleTouchEventForPointer(MotionEvent me, int pointer);

}
