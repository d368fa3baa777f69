/*
 * Adds Context extensions that send a broadcast, show toasts and build Material dialogs, plus
 * top-level checks of the running SDK level.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * The Intent carries only the action and no package, so any registered receiver matching that
 * action gets it.
 */
fun Context.sendBroadcastAction(action: String = "com.example.assistivetouch.REFRESH_ALL_PANEL") =
        this.sendBroadcast(
                Intent(action)
        )

fun Context.showToast(resourceId: Int,length: Int = Toast.LENGTH_SHORT) = Toast.makeText(this,resourceId,length).show()

fun Context.createAlertDialogBuilder(): MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(this)

fun Context.showToastText(txtMessage: String,length: Int = Toast.LENGTH_SHORT) = Toast.makeText(this,txtMessage,length).show()

/**
 * Each check uses >=, so it stays true on every later release, not just the named one.
 */
fun isMarshmallowOrLater(): Boolean{
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
}

fun isNougatOrLater(): Boolean{
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
}

fun isOreoOrLater(): Boolean{
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
}

fun isPieOrLater(): Boolean{
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
}
