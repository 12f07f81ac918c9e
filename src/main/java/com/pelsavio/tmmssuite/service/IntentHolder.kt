/*
 * Wraps an Android Intent so it can be handed around as one object.
 */
package com.pelsavio.tmmssuite.service

import android.content.Intent

class IntentHolder(val intent: Intent)
