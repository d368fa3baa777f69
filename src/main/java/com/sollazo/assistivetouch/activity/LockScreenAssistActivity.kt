/*
 * Locks the screen at once if the app is an active device admin. Otherwise it launches the system
 * prompt to enable admin rights. When the prompt returns OK, the lock is attempted again; any
 * other result shows a toast. The activity sets no content view and finishes after a successful
 * lock or after handling the prompt result.
 */
package com.sollazo.assistivetouch.activity

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import app.admin.AdminHelper
import app.util.showToast
import com.sollazo.assistivetouch.R

class LockScreenAssistActivity : Activity() {

    private val admin: AdminHelper by lazy { AdminHelper(this) }
    /**
     * This request code is matched in onActivityResult to recognise the admin prompt's result.
     */
    private val requestCode = 200

    private fun requestAdminPermission(requestCode: Int) {
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        // The extras tell the system which admin component to enable and what explanation text to
        // show the user.
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin.getComponentName())
        intent.putExtra(
            DevicePolicyManager.EXTRA_ADD_EXPLANATION,
            getString(R.string.must_activate_admin_explain)
        )
        startActivityForResult(intent, requestCode)
    }

    private fun lockOrRequestAdmin() {
        if (admin.isActive()) {
            //Lock Screen
            try {
                admin.getDevicePolicyManager().lockNow()
                finish()
            } catch (ignored: Exception) {
            }
        } else {
            //Ask for admin
            requestAdminPermission(requestCode)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == this.requestCode) {
                // Admin rights should now be active, so this call locks the screen. If they are
                // still inactive, the prompt is launched again.
                lockOrRequestAdmin()
            }
        } else {
            showToast(R.string.must_activate_admin, Toast.LENGTH_LONG)
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lockOrRequestAdmin()
    }
}
