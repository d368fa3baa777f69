/*
 * Shows a toast when the device admin grant for the app is switched on or off; any other broadcast
 * reaching onReceive shows nothing.
 */
package com.sollazo.assistivetouch.receiver

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import app.util.showToast
import com.sollazo.assistivetouch.R

class AdminReceiver : DeviceAdminReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when {
            intent.action == DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED ->
                context.showToast(R.string.assistive_touch_deactivated_admin)

            intent.action == DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED ->
                context.showToast(R.string.assistive_touch_activated_admin)
        }
    }
}
