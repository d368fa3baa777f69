/*
 * Device admin receiver that shows a short toast when the app's admin rights are enabled or
 * disabled.
 */
package com.sollazo.assistivetouch.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.sollazo.assistivetouch.R;
import com.sollazo.assistivetouch.utils.DeviceUtils;

public final class AdminReceiver extends DeviceAdminReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Overriding onReceive handles these two actions directly; any other admin broadcast is
        // ignored, and the base class callbacks are not run.
        if (ACTION_DEVICE_ADMIN_DISABLED.equals(intent.getAction())) {
            DeviceUtils.showToast(context, R.string.assistive_touch_deactivated_admin, Toast.LENGTH_SHORT);
        } else if (ACTION_DEVICE_ADMIN_ENABLED.equals(intent.getAction())) {
            DeviceUtils.showToast(context, R.string.assistive_touch_activated_admin, Toast.LENGTH_SHORT);
        }
    }
}
