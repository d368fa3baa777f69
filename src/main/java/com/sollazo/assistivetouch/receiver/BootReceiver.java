/*
 * After boot, starts TouchIconService when the start-on-boot preference is set, as a foreground
 * service if the notification preference is on.
 */
package com.sollazo.assistivetouch.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.sollazo.assistivetouch.service.TouchIconService;
import com.sollazo.assistivetouch.utils.AppPreferences;
import com.sollazo.assistivetouch.utils.AsTouchPref;

public final class BootReceiver extends BroadcastReceiver {

    @Override
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public void onReceive(Context context, Intent intent) {
        if (context != null) {
            AppPreferences appPreferences = AsTouchPref.asTouchPref(context);
            if (appPreferences.isStartOnBoot()) {
                if (appPreferences.isShowNotification()) {
                    // A foreground start requires the service to call startForeground shortly
                    // afterwards, or the system stops it.
                    ContextCompat.startForegroundService(context, new Intent(context, TouchIconService.class));
                } else {
                    // The system can refuse a plain background start by throwing; the failure is
                    // swallowed and the service simply stays off.
                    try {
                        context.startService(new Intent(context, TouchIconService.class));
                    } catch (Exception ignore) {

                    }
                }
            }
        }
    }
}
