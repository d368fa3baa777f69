/*
 * Accessibility service that ignores all events and only publishes its connected instance through
 * a static getter, which is also reachable through Companion.
 */
package com.sollazo.assistivetouch.service;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

public final class BackKeyService extends AccessibilityService {

    public final static BackKeyAccessor Companion = new BackKeyAccessor();

    private static BackKeyService instance = null;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // The instance is set only once the system connects the service, so getInstance returns
        // null until the user enables it.
        instance = this;
    }

    public static final class BackKeyAccessor {
        private BackKeyAccessor() {
        }

        public BackKeyService getInstance() {
            return BackKeyService.getInstance();
        }
    }

    public static BackKeyService getInstance() {
        return instance;
    }
}
