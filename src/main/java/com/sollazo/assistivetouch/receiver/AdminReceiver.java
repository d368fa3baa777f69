package com.sollazo.assistivetouch.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.sollazo.assistivetouch.R;
import com.sollazo.assistivetouch.utils.DeviceUtils;

import kotlin.jvm.internal.Intrinsics;

public final class AdminReceiver extends DeviceAdminReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Action strings are compared null-safely, so a null or other action shows no toast.
        if (Intrinsics.areEqual(intent.getAction(), "android.app.action.DEVICE_ADMIN_DISABLED")) {
            DeviceUtils.showToast(context, R.string.assistive_touch_deactivated_admin, 0, 2, null);
        } else if (Intrinsics.areEqual(intent.getAction(), "android.app.action.DEVICE_ADMIN_ENABLED")) {
            DeviceUtils.showToast(context, R.string.assistive_touch_activated_admin, 0, 2, null);
        }
    }
}
