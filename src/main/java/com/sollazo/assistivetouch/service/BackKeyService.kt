/*
 * Accessibility service that publishes its connected instance through getInstance for other code
 * to use. It ignores every event and interruption it receives.
 */
package com.sollazo.assistivetouch.service

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

class BackKeyService : AccessibilityService() {

    companion object {
        private var instance: BackKeyService? = null
        fun getInstance(): BackKeyService? {
            return instance
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onInterrupt() {

    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {

    }

}
