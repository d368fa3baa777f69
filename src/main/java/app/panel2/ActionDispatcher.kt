/*
 * Maps panel action keys, which are fixed strings, to icons and to system side effects. A view
 * binder calls bindAppItem to draw an item, and a click handler calls performAction with the same
 * key. Stateful items (ringer, flashlight, Bluetooth, Wi-Fi, GPS, auto-rotate) read the live
 * system state each time they are bound, and every other key gets a fixed icon. Most actions
 * finish by broadcasting a hide request. Global actions such as back, home, recents and lock go
 * through the accessibility service, and when that service is off a system-overlay dialog asks the
 * user to enable it.
 */
package app.panel2

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.annotation.SuppressLint
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.sollazo.assistivetouch.MyApplication
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.activity.AppDrawerActivity
import com.sollazo.assistivetouch.activity.LockScreenAssistActivity
import com.sollazo.assistivetouch.activity.PermissionHelperActivity
import com.sollazo.assistivetouch.customview.TintableImageView
import com.sollazo.assistivetouch.service.BackKeyService
import com.sollazo.assistivetouch.service.CameraService
import com.sollazo.assistivetouch.service.TouchIconService
import com.sollazo.assistivetouch.taskscreenrecorder.activity.ScreenRecordSupportActivity
import com.sollazo.assistivetouch.taskscreenrecorder.service.ScreenRecorderService
import app.log.Logger
import app.panel.AppInfo
import app.util.AppPreferences
import app.util.MediaFileUtils
import app.util.isNougatOrLater
import app.util.isPieOrLater
import app.util.showToast

/**
 * Performs the panel-item actions (Wi-Fi / Bluetooth / GPS / brightness / media / screenshot /
 * screen-record / flashlight / accessibility actions, …) and binds their icons and labels.
 */
object ActionDispatcher {

    /**
     * Read once, when the object is first touched, and then shared by every helper here. Later
     * changes to the application field are not seen.
     */
    private val app: MyApplication = MyApplication.myApplication

    /**
     * Built on first use only, so reading the brightness state is the first thing that creates the
     * preferences object.
     */
    private val preferences: Lazy<AppPreferences> = lazy { AppPreferences(app) }
    /**
     * Created lazily and then reused by the ringer-mode binding and by cycleRingerMode. The volume
     * helpers fetch their own AudioManager instead.
     */
    private val audioManager: Lazy<AudioManager> =
        lazy { app.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    fun getApp(): MyApplication = app

    /**
     * Reports whether the user has granted Do Not Disturb policy access. cycleRingerMode checks
     * this on Nougat and later before it changes the ringer mode.
     */
    fun isDndAccessGranted(): Boolean {
        val notificationManager = app.getSystemService(NotificationManager::class.java)
        return notificationManager.isNotificationPolicyAccessGranted
    }

    /**
     * Draws one panel item. For stateful keys the icon reflects the current system state at bind
     * time, so an item must be rebound after its action to show the change. Only the ringer item
     * also sets the label text. Any key not handled here falls through to setIconForAction, which
     * requires appInfo.packageName to be non-null; a null name throws at that point.
     */
    fun bindAppItem(imageView: TintableImageView, txtAppName: AppCompatTextView, appInfo: AppInfo) {
        // The ringer branch covers the three modes AudioManager reports. Silent shows the bell-off
        // icon, vibrate shows the vibration icon, and normal shows the bell icon, each with a
        // matching string.
        when (appInfo.packageName) {
            "com.example.assistivetouch.Ringer_Mode" -> when (getAudioManager().ringerMode) {
                AudioManager.RINGER_MODE_SILENT -> {
                    imageView.setImageResource(R.drawable.ic_bell_off_outline_black_24dp)
                    txtAppName.text = app.getString(R.string.ringer_silent)
                }
                AudioManager.RINGER_MODE_VIBRATE -> {
                    imageView.setImageResource(R.drawable.ic_vibration_black_24dp)
                    txtAppName.text = app.getString(R.string.ringer_vibrate)
                }
                AudioManager.RINGER_MODE_NORMAL -> {
                    imageView.setImageResource(R.drawable.ic_bell_outline_black_24dp)
                    txtAppName.text = app.getString(R.string.ringer_normal)
                }
            }
            "com.example.assistivetouch.Mobile_Data" -> imageView.setImageResource(R.drawable.ic_swap_vert_black_24dp)
            "com.example.assistivetouch.Actions" -> imageView.setImageResource(R.drawable.ic_widgets_black_24dp)
            "com.example.assistivetouch.Volume_Down" -> imageView.setImageResource(R.drawable.ic_volume_down_black_24dp)
            "com.example.assistivetouch.Flashlight" -> {
                // The flashlight counts as on whenever a CameraService instance exists, so the
                // icon follows the service's lifetime rather than the torch hardware.
                val cameraIsOn = CameraService.getInstance() != null
                if (cameraIsOn) imageView.setImageResource(R.drawable.ic_flash_on_black_24dp)
                else imageView.setImageResource(R.drawable.ic_flash_off_black_24dp)
            }
            "com.example.assistivetouch.Bluetooth" -> {
                if (isBluetoothEnabled()) imageView.setImageResource(R.drawable.ic_bluetooth_connected_black_24dp)
                else imageView.setImageResource(R.drawable.ic_bluetooth_disabled_black_24dp)
            }
            "com.example.assistivetouch.Volume_Up" -> imageView.setImageResource(R.drawable.ic_volume_up_black_24dp)
            "com.example.assistivetouch.WiFi" -> {
                if (isWifiEnabled()) imageView.setImageResource(R.drawable.ic_signal_wifi_4_bar_black_24dp)
                else imageView.setImageResource(R.drawable.ic_signal_wifi_off_black_24dp)
            }
            "com.example.assistivetouch.GPS" -> {
                if (isGpsEnabled()) imageView.setImageResource(R.drawable.ic_gps_fixed_black_24dp)
                else imageView.setImageResource(R.drawable.ic_gps_off_black_24dp)
            }
            "com.example.assistivetouch.Auto_Rotate" -> {
                if (isAutoRotateEnabled()) imageView.setImageResource(R.drawable.ic_screen_rotation_black_24dp)
                else imageView.setImageResource(R.drawable.ic_screen_lock_rotation_black_24dp)
            }
            else -> setIconForAction(imageView, appInfo.packageName!!)
        }
    }

    /**
     * Runs the action for a key. A null or unknown key matches the empty else branch and does
     * nothing. Volume, ringer, brightness, back and screenshot keys send no plain hide broadcast,
     * so the panel stays up after them. The screenshot key only broadcasts the hide action with a
     * true screenshot flag and leaves the capture to the receiver. The Actions key broadcasts a
     * request to show the action panel.
     */
    fun performAction(packageName: String?) = when (packageName) {
        "com.example.assistivetouch.Volume_Up" -> increaseVolume()
        "com.example.assistivetouch.Volume_Down" -> decreaseVolume()
        "com.example.assistivetouch.WiFi" -> {
            toggleWifi()
            hideDialog()
        }
        "com.example.assistivetouch.Ringer_Mode" -> cycleRingerMode()
        "com.example.assistivetouch.Bluetooth" -> {
            toggleBluetooth()
            hideDialog()
        }
        "com.example.assistivetouch.GPS" -> {
            openLocationSettings()
            hideDialog()
        }
        "com.example.assistivetouch.Auto_Rotate" -> {
            toggleAutoRotate()
            hideDialog()
        }
        "com.example.assistivetouch.Phone_Settings" -> {
            openSettings()
            hideDialog()
        }
        "com.example.assistivetouch.Mobile_Data" -> {
            openDataRoamingSettings()
            hideDialog()
        }
        "com.example.assistivetouch.Battery_Usage" -> {
            openPowerUsage()
            hideDialog()
        }
        "com.example.assistivetouch.Quick_SMS" -> {
            composeSms()
            hideDialog()
        }
        "com.example.assistivetouch.Flashlight" -> {
            // Without the camera permission the permission helper screen opens instead, and the
            // flashlight is not touched on this press. NEW_TASK is needed here and in the other
            // launches because the context is the application, not an Activity.
            if (ContextCompat.checkSelfPermission(app, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                val flashlightIntent = Intent(app, PermissionHelperActivity::class.java)
                flashlightIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                app.startActivity(flashlightIntent)
            } else {
                val flashlightIntent = Intent(app, CameraService::class.java)
                // When no instance exists, the service starts as a foreground service to turn the
                // light on. When an instance exists, it is stopped and the dialog is hidden.
                // Starting the service does not hide the dialog.
                if (CameraService.getInstance() == null) {
                    ContextCompat.startForegroundService(app, flashlightIntent)
                } else {
                    app.stopService(flashlightIntent)
                    hideDialog()
                }
            }
        }
        "com.example.assistivetouch.Recent_Task" -> {
            performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS)
            hideDialog()
        }
        "com.example.assistivetouch.App_Drawer" -> {
            val drawerIntent = Intent(app, AppDrawerActivity::class.java)
            drawerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            app.startActivity(drawerIntent)
            hideDialog()
        }
        "com.example.assistivetouch.Power_Dialog" -> {
            performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG)
            hideDialog()
        }
        "com.example.assistivetouch.Take_Screenshot" ->
            app.sendBroadcast(Intent("com.example.assistivetouch.HIDE_DIALOG").putExtra("EXTRA_TAKE_SCREEN_SHOT", true))
        "com.example.assistivetouch.Brightness" -> cycleBrightness()
        "com.example.assistivetouch.Lock_Screen" -> {
            // Pie added the lock-screen global action. Earlier versions open
            // LockScreenAssistActivity instead.
            if (isPieOrLater()) {
                performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN)
            } else {
                openLockScreenAssist()
            }
            hideDialog()
        }
        "com.example.assistivetouch.Back_Key" -> performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK)
        "com.example.assistivetouch.Notification" -> {
            performGlobalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS)
            hideDialog()
        }
        "com.example.assistivetouch.Record_Screen" -> hideDialogAndTouchIcon(toggleScreenRecording())
        "com.example.assistivetouch.Home_Button" -> {
            goHome()
            hideDialog()
        }
        "com.example.assistivetouch.Actions" -> app.sendBroadcast(Intent("com.example.assistivetouch.SHOW_ACTION_PANEL"))
        else -> { }
    }

    // region Helpers

    /**
     * Sets image resource for action to image view
     */
    private fun setIconForAction(imgApp: TintableImageView, packageName: String) {
        // Gives each key a fixed icon, whatever the current state. A key not listed leaves the
        // image view unchanged.
        when (packageName) {
            "com.example.assistivetouch.Volume_Up" -> imgApp.setImageResource(R.drawable.ic_volume_up_black_24dp)
            "com.example.assistivetouch.Volume_Down" -> imgApp.setImageResource(R.drawable.ic_volume_down_black_24dp)
            "com.example.assistivetouch.WiFi" -> imgApp.setImageResource(R.drawable.ic_signal_wifi_4_bar_black_24dp)
            "com.example.assistivetouch.Bluetooth" -> imgApp.setImageResource(R.drawable.ic_bluetooth_connected_black_24dp)
            "com.example.assistivetouch.GPS" -> imgApp.setImageResource(R.drawable.ic_gps_fixed_black_24dp)
            "com.example.assistivetouch.Auto_Rotate" -> imgApp.setImageResource(R.drawable.ic_screen_rotation_black_24dp)
            "com.example.assistivetouch.Phone_Settings" -> imgApp.setImageResource(R.drawable.ic_settings_black_24dp)
            "com.example.assistivetouch.Mobile_Data" -> imgApp.setImageResource(R.drawable.ic_swap_vert_black_24dp)
            "com.example.assistivetouch.Take_Screenshot" -> imgApp.setImageResource(R.drawable.ic_cellphone_screenshot_black_24dp)
            "com.example.assistivetouch.Brightness" -> imgApp.setImageResource(R.drawable.ic_brightness_7_black_24dp)
            "com.example.assistivetouch.Battery_Usage" -> imgApp.setImageResource(R.drawable.ic_battery_std_black_24dp)
            "com.example.assistivetouch.Flashlight" -> imgApp.setImageResource(R.drawable.ic_flash_on_black_24dp)
            "com.example.assistivetouch.Quick_SMS" -> imgApp.setImageResource(R.drawable.ic_sms_black_24dp)
            "com.example.assistivetouch.Recent_Task" -> imgApp.setImageResource(R.drawable.ic_crop_square_black_24dp)
            "com.example.assistivetouch.Power_Dialog" -> imgApp.setImageResource(R.drawable.ic_power_settings_new_black_24dp)
            "com.example.assistivetouch.App_Drawer" -> imgApp.setImageResource(R.drawable.ic_apps_black_24dp)
            "com.example.assistivetouch.Back_Key" -> imgApp.setImageResource(R.drawable.ic_action_back_black_24dp)
            "com.example.assistivetouch.Lock_Screen" -> imgApp.setImageResource(R.drawable.ic_lock_black_24dp)
            "com.example.assistivetouch.Notification" -> imgApp.setImageResource(R.drawable.ic_notifications_black_24dp)
            "com.example.assistivetouch.Record_Screen" -> imgApp.setImageResource(R.drawable.ic_videocam_white_24dp)
            "com.example.assistivetouch.Home_Button" -> imgApp.setImageResource(R.drawable.ic_home_black_24dp)
            "com.example.assistivetouch.Actions" -> imgApp.setImageResource(R.drawable.ic_widgets_black_24dp)
        }
    }

    /**
     * Both getters force their Lazy fields, so the AudioManager and preferences are created on the
     * first call only.
     */
    private fun getAudioManager() = audioManager.value

    private fun getPreferences() = preferences.value

    /**
     * Uses the application context's WifiManager and reports only whether Wi-Fi is switched on,
     * not whether it is connected.
     */
    private fun isWifiEnabled(): Boolean {
        val wifiManager =
            app.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.isWifiEnabled
    }

    /**
     * Doubles as a gate and a prompt. On Marshmallow and later without WRITE_SETTINGS, it opens
     * the system page for this package and returns false, and the caller skips its write, so the
     * user must press again after granting. Below Marshmallow it always returns true.
     */
    private fun canWriteSettings(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(app)) {
                val intent =
                    Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                // The package: URI scopes the settings page to this app's own entry.
                intent.data = Uri.parse("package:" + getApp().packageName)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                app.startActivity(intent)
                return false
            }
        }
        return true
    }

    private fun isGpsEnabled(): Boolean {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * A null default adapter means the device has no Bluetooth, which is reported as disabled. The
     * Bluetooth icon then shows the disabled state.
     */
    private fun isBluetoothEnabled(): Boolean {
        val mAdapter = BluetoothAdapter.getDefaultAdapter()
        return if (mAdapter != null) {
            mAdapter.isEnabled
        } else {
            false
        }
    }

    /**
     * A value of 1 in ACCELEROMETER_ROTATION means auto-rotate is on. A missing setting defaults
     * to 0, which counts as off.
     */
    private fun isAutoRotateEnabled(): Boolean {
        return Settings.System.getInt(
            app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
    }

    /**
     * Flips the adapter between enabled and disabled based on its current state. With no adapter
     * it does nothing.
     */
    private fun toggleBluetooth() {
        val mAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
        if (mAdapter != null) {
            if (!mAdapter.isEnabled) {
                mAdapter.enable()
            } else {
                mAdapter.disable()
            }
        }
    }

    private fun toggleAutoRotate() {
        // Returns without changing anything when write access is missing, because canWriteSettings
        // has already sent the user to grant it.
        if (!canWriteSettings()) return
        // Reads the flag and writes its opposite, 1 to 0 or 0 to 1. Any exception from the
        // settings provider is printed and the setting is left as it was.
        try {
            if (Settings.System.getInt(
                    app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
            } else {
                Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * SCREEN_BRIGHTNESS takes values from 0 to 255. The callers pass 1, 70, 125 or 255.
     */
    private fun setScreenBrightness(brightness: Int) {
        if (!canWriteSettings()) return
        Settings.System.putInt(
            app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness)
    }

    // The stored state 1..4 steps through the brightness levels, each press moving to the next one.
    private fun cycleBrightness() {
        // The stored step, not the live screen brightness, decides the next level, so a change
        // made elsewhere does not reset the cycle.
        val brightness = getPreferences().brightness
        try {
            // Each press writes one level and stores the next step. With a stored 4, the code
            // writes 255 and stores 1. The next press writes 1 and stores 2, then 70 and stores 3,
            // then 125 and stores 4, and the cycle repeats. A stored value outside 1..4 matches no
            // branch, so nothing changes.
            when (brightness) {
                4 -> {
                    setScreenBrightness(255)
                    app.showToast(R.string.brightness_set_to_height)
                    getPreferences().brightness = 1
                }
                1 -> {
                    setScreenBrightness(1)
                    getPreferences().brightness = 2
                    app.showToast(R.string.brightness_set_to_auto)
                }
                2 -> {
                    setScreenBrightness(70)
                    getPreferences().brightness = 3
                    app.showToast(R.string.brightness_set_to_low)
                }
                3 -> {
                    setScreenBrightness(125)
                    getPreferences().brightness = 4
                    app.showToast(R.string.brightness_set_to_medium)
                }
            }
        } catch (e: Exception) {
            Logger.d(e, "Error adjust brightness -> ")
        }
    }

    /**
     * On Android 10 and later this opens the system Wi-Fi panel for the user to switch it. Earlier
     * versions flip the current enabled state directly through WifiManager.
     */
    private fun toggleWifi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val panelIntent = Intent(Settings.Panel.ACTION_WIFI)
            panelIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            app.startActivity(panelIntent)
        } else {
            val wifiManager =
                app.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiManager.setWifiEnabled(!wifiManager.isWifiEnabled)
        }
    }

    /**
     * Stops a running recording, or starts a new one.
     * @return true when a recording is being started
     */
    private fun toggleScreenRecording(): Boolean {
        // The return value feeds hideDialogAndTouchIcon. Stopping a recording gives false, and
        // launching the recording activity gives true.
        return if (ScreenRecorderService.isRecording()) {
            ScreenRecorderService.stop()
            false
        } else {
            // Starting a recording goes through ScreenRecordSupportActivity, with
            // EXTRA_KEY_TAKE_ACTION set to 1, rather than calling the service directly.
            val recordIntent =
                Intent(app, ScreenRecordSupportActivity::class.java).putExtra(
                    "EXTRA_KEY_TAKE_ACTION",
                    1
                )
            recordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            app.startActivity(recordIntent)
            true
        }
    }

    private fun openSettings() {
        val intent = Intent(Settings.ACTION_SETTINGS)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        app.startActivity(intent)
    }

    private fun openLockScreenAssist() {
        val assistIntent = Intent(app, LockScreenAssistActivity::class.java)
        assistIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        app.startActivity(assistIntent)
    }

    private fun openPowerUsage() {
        val powerUsageIntent = Intent(Intent.ACTION_POWER_USAGE_SUMMARY)
        powerUsageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        app.startActivity(powerUsageIntent)
    }

    /**
     * Positive-button handler of the accessibility prompt. It opens the system accessibility
     * settings in a new task.
     */
    private fun openAccessibilitySettings(dialog: DialogInterface?, which: Int) {
        val openAccessibilityServiceIntent =
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            )
        getApp().startActivity(openAccessibilityServiceIntent)
    }

    /**
     * The smsto: URI carries no recipient, so the messaging app opens with an empty recipient and
     * the sms_body extra prefilled. CLEAR_TOP is combined with NEW_TASK.
     */
    private fun composeSms() {
        val sendIntent = Intent(Intent.ACTION_SENDTO)
        sendIntent.data = Uri.parse("smsto:")
        sendIntent.putExtra("compose_mode", true)
        sendIntent.putExtra("sms_body", "Body of Message")
        sendIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        app.startActivity(sendIntent)
    }

    /**
     * GPS is not toggled here. The user is sent to the location source settings, and the GPS icon
     * reflects the provider state on the next bind.
     */
    private fun openLocationSettings() {
        val locationIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK)
        app.startActivity(locationIntent)
    }

    /**
     * The mobile data item opens the data roaming settings screen.
     */
    private fun openDataRoamingSettings() {
        val mobileDataIntent = Intent(Settings.ACTION_DATA_ROAMING_SETTINGS).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK)
        app.startActivity(mobileDataIntent)
    }

    /**
     * Lowers the music stream by one step. FLAG_SHOW_UI makes the system show its volume slider.
     */
    private fun decreaseVolume() {
        val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
    }

    /**
     * Raises the music stream by one step, with the same system slider shown.
     */
    private fun increaseVolume() {
        val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
    }

    /**
     * Performs a global action to emulate a button press, or asks for the accessibility service
     * when it is not enabled.
     */
    fun performGlobalAction(action: Int) {
        // When the accessibility service is off, only the prompt is shown and the requested action
        // is dropped, so the user must repeat it after enabling. The dialog is built from the
        // application context, so it cannot attach to an Activity window and needs a system window
        // type.
        if (!MediaFileUtils.isAccessibilityServiceEnabled(app)) {
            val builder = MaterialAlertDialogBuilder(ContextThemeWrapper(app, R.style.AlertDialogThemeService))
            builder.setTitle(R.string.request_accessibility_service_title)
                .setMessage(R.string.request_accessibility_service_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    openAccessibilitySettings(dialog, which)
                }
            val alertDialog = builder.create()
            // Overlay windows use TYPE_APPLICATION_OVERLAY from Oreo onward and TYPE_SYSTEM_ERROR
            // before it. The dialog is centred on the screen.
            alertDialog.window?.let {
                val lp = it.attributes
                lp.gravity = Gravity.CENTER
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    it.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                } else {
                    it.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR)
                }
            }
            alertDialog.show()
        } else {
            // The panel's root view is hidden first, so the global action acts on the screen
            // beneath it. With no TouchIconService, no panel or no root view, nothing happens.
            TouchIconService.instance?.let { service ->
                service.panel?.rootView?.let {
                    it.visibility = View.GONE
                    // doOnLayout runs the block once the view has been laid out, deferring the
                    // action until the hidden panel has gone through layout. With no
                    // BackKeyService instance the action is skipped.
                    it.doOnLayout {
                        BackKeyService.getInstance()?.performGlobalAction(action)
                    }
                }
            }
        }
    }

    @SuppressLint("SwitchIntDef")
    private fun cycleRingerMode() {
        // Changing the ringer mode needs notification policy access from Nougat on, so without it
        // the policy access screen opens and the mode stays unchanged.
        if (isNougatOrLater() && !isDndAccessGranted()) {
            val mPermissionIntent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            app.startActivity(mPermissionIntent)
        } else {
            // Cycles silent to vibrate, vibrate to normal, and normal to silent, one step per
            // press.
            when (getAudioManager().ringerMode) {
                AudioManager.RINGER_MODE_SILENT -> getAudioManager().ringerMode = AudioManager.RINGER_MODE_VIBRATE
                AudioManager.RINGER_MODE_VIBRATE -> getAudioManager().ringerMode = AudioManager.RINGER_MODE_NORMAL
                AudioManager.RINGER_MODE_NORMAL -> getAudioManager().ringerMode = AudioManager.RINGER_MODE_SILENT
            }
        }
    }

    /**
     * Prefers the accessibility global action when BackKeyService is running.
     */
    private fun goHome() {
        // With no BackKeyService, the panel is hidden and a home-category intent is launched after
        // layout. EXCLUDE_FROM_RECENTS keeps that launch out of the recents list.
        if (BackKeyService.getInstance() != null) {
            performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)
        } else {
            TouchIconService.instance?.let { service ->
                service.panel?.rootView?.let {
                    it.visibility = View.GONE
                    it.doOnLayout {
                        try {
                            val intent = Intent(Intent.ACTION_MAIN)
                            intent.addCategory(Intent.CATEGORY_HOME)
                            intent.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                        or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            )
                            getApp().startActivity(intent)
                        } catch (e: Exception) {
                            // If launching the home intent throws, it falls back to the global
                            // action. That path shows the accessibility prompt instead if the
                            // service is off.
                            performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)
                        }
                    }
                }
            }
        }
    }

    /**
     * Plain hide request with no extras. Most actions in performAction send it after acting.
     */
    private fun hideDialog() {
        app.sendBroadcast(Intent("com.example.assistivetouch.HIDE_DIALOG"))
    }

    /**
     * Requests that both the dialog and the floating touch icon hide. The screen-record path
     * passes its start flag through the EXTRA_TAKE_SCREEN_SHOT extra.
     */
    private fun hideDialogAndTouchIcon(takeScreenShot: Boolean) {
        app.sendBroadcast(Intent("com.example.assistivetouch.HIDE_DIALOG_AND_TOUCH_ICON").putExtra("EXTRA_TAKE_SCREEN_SHOT", takeScreenShot))
    }

    // endregion
}
