package app.admin

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import com.sollazo.assistivetouch.receiver.AdminReceiver

/**
 * The app's device admin: its policy manager and the AdminReceiver component it is enabled for.
 */
class AdminHelper(context: Context) {

    val devicePolicyManager =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    val componentName = ComponentName(context, AdminReceiver::class.java)

    fun isActive() = devicePolicyManager.isAdminActive(componentName)
}
