package app.admin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.sollazo.assistivetouch.receiver.AdminReceiver;

/**
 * The app's device admin: its policy manager and the AdminReceiver component it is enabled for.
 * Java getters, so Kotlin callers reach them both as getComponentName() and as componentName.
 */
public final class AdminHelper {
    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName componentName;

    public AdminHelper(Context context) {
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        componentName = new ComponentName(context, AdminReceiver.class);
    }

    public DevicePolicyManager getDevicePolicyManager() {
        return devicePolicyManager;
    }

    public ComponentName getComponentName() {
        return componentName;
    }

    public boolean isActive() {
        return devicePolicyManager.isAdminActive(componentName);
    }
}
