/*
 * Runs the app's settings screen. Each switch starts out showing a stored value from
 * AppPreferences and writes back to it when toggled. Gesture buttons open a picker; the chosen app
 * is saved, the button label is updated and the running TouchIconService is told to reload.
 * Turning on the floating icon first needs overlay permission, which is requested through a result
 * launcher. At setup a PurchaseHelper reports whether ads are bought, and onAdsChanged then shows
 * ads or hides the remove-ads button. Pressing back may first run the in-app review flow.
 */
package com.sollazo.assistivetouch.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.SkuDetails
import com.google.android.gms.ads.MobileAds
import com.google.android.play.core.ktx.launchReview
import com.google.android.play.core.review.ReviewManagerFactory
import com.sollazo.assistivetouch.MyApplication
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.service.TouchIconService
import com.sollazo.assistivetouch.taskcustompanel.panel.PanelAndIconSettingsActivity
import com.sollazo.assistivetouch.taskscreenrecorder.activity.ScreenRecorderActivity
import com.sollazo.assistivetouch.utils.AdManager
import com.sollazo.assistivetouch.utils.ReviewViewModel
import com.sollazo.assistivetouch.panel.gesture.GestureActionFragment
import app.databinding.SettingsBinding
import app.panel.AppInfo
import app.util.AppPreferences
import app.util.AppShareHelper
import app.util.ColorPicker
import app.admin.AdminHelper
import app.util.PurchaseHelper
import app.util.ReviewViewModelFactory
import app.util.createAlertDialogBuilder
import app.util.isMarshmallowOrLater
import app.util.showToast
import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity(), PurchaseHelper.Listener {

    /**
     * Set in onCreate before setupViews runs, so any view access before that point throws.
     */
    private lateinit var binding: SettingsBinding
    /**
     * Stays null until onAdsChanged reports no purchase and showAds creates it, so every ad call
     * goes through ?. and does nothing for premium users.
     */
    private var adManager: AdManager? = null
    /**
     * Set only by the remove-ads click; onSkuDetailsLoaded reaches it through ?., so that call
     * does nothing while it is null.
     */
    private var billingHelper: PurchaseHelper? = null

    /**
     * These are plain Lazy objects rather than delegates, so each use reads .value; each object is
     * built on first access, once the activity is a usable Context.
     */
    private val appHelper = lazy { AppShareHelper(this) }
    private val settings = lazy { AppPreferences.getInstance(this) }
    private val deviceAdminHelper = lazy { AdminHelper(applicationContext) }

    /**
     * The factory hands the ReviewManager to the view model, which is kept across configuration
     * changes such as the recreate done after a night-mode change.
     */
    private val reviewViewModel: ReviewViewModel by viewModels {
        ReviewViewModelFactory(ReviewManagerFactory.create(this))
    }

    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * is started. The result code is ignored and the permission is checked again instead; setting
     * the switch back to off fires its listener, which only stops a service that was never
     * started.
     */
    private val overlayPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (Settings.canDrawOverlays(this)) {
                startFloatingService()
            } else {
                binding.btnSwitchEasyTouch.isChecked = false
            }
        }

    /**
     * One listener serves every button and dispatches on view id; the numbers passed to
     * chooseAction are the gesture codes that applyAppInfo maps to preference fields, from 1 for
     * single tap to 7 for swipe down.
     */
    private val clickListener = View.OnClickListener {
        when (it.id) {
            binding.btnCustomPanel.id -> {
                startActivity(Intent(this, PanelAndIconSettingsActivity::class.java))
            }

            binding.btnChangeLog.id -> {
                showChangeLog()
            }

            binding.btnMoreApp.id -> {
                appHelper.value.openDeveloperPage()
            }

            binding.btnRateApp.id -> {
                appHelper.value.openStoreListing(packageName)
            }

            binding.btnShareApp.id -> {
                appHelper.value.shareApp(packageName)
            }

            binding.btnUninstall.id -> {
                showUninstallDialog()
            }

            binding.btnSingleTap.id -> {
                chooseAction(1)
            }

            binding.btnDoubleTap.id -> {
                chooseAction(2)
            }

            binding.btnLongPress.id -> {
                chooseAction(3)
            }

            // Swipe gestures can be assigned only while the icon's position is locked; otherwise a
            // toast is shown and no picker opens or interstitial loads.
            binding.btnSwipeLeft.id -> {
                if (!settings.value.lockPositionTouchIcon) {
                    showToast(R.string.request_enable_lock_touch_icon, Toast.LENGTH_LONG)
                } else {
                    chooseAction(4)
                }
            }

            binding.btnSwipeRight.id -> {
                if (!settings.value.lockPositionTouchIcon) {
                    showToast(R.string.request_enable_lock_touch_icon, Toast.LENGTH_LONG)
                } else {
                    chooseAction(5)
                }
            }

            binding.btnSwipeUp.id -> {
                if (!settings.value.lockPositionTouchIcon) {
                    showToast(R.string.request_enable_lock_touch_icon, Toast.LENGTH_LONG)
                } else {
                    chooseAction(6)
                }
            }

            binding.btnSwipeDown.id -> {
                if (!settings.value.lockPositionTouchIcon) {
                    showToast(R.string.request_enable_lock_touch_icon, Toast.LENGTH_LONG)
                } else {
                    chooseAction(7)
                }
            }

            binding.btnNightMode.id -> {
                showDarkModeDialog()
            }
        }
    }

    private fun hideAds() {
        binding.btnRemoveAds.isVisible = false
    }

    /**
     * Initializes the Mobile Ads SDK, then builds an AdManager that checks consent before any
     * native banner is shown.
     */
    private fun showAds() {
        MobileAds.initialize(this) {}
        adManager = AdManager(this).apply {
            setNativeAdUnitId("YOUR_NATIVE_AD_UNIT_ID")
            checkConsentStatus(AdManager.AdsType.NATIVE_BANNER_ADS)
        }
    }

    private fun updateNightModeText() {
        // nightMode is used as an index into the same night_modes array that the dark-mode dialog
        // lists, so stored values stay within its bounds.
        binding.btnNightMode.text = resources.getStringArray(R.array.night_modes)[settings.value.nightMode]
    }

    /**
     * Each label shows the gesture name followed by the assigned app in parentheses, for example
     * "Double tap (Camera)"; the concatenation is why the i18n lint is suppressed.
     */
    @SuppressLint("SetTextI18n")
    private fun updateDoubleTapText() {
        binding.btnDoubleTap.text =
            getString(R.string.double_tap) + " (" + settings.value.actionDoubleTapName + ")"
    }

    @SuppressLint("SetTextI18n")
    private fun updateLongPressText() {
        binding.btnLongPress.text =
            getString(R.string.long_press) + " (" + settings.value.actionLongPressName + ")"
    }

    @SuppressLint("SetTextI18n")
    private fun updateSingleTapText() {
        binding.btnSingleTap.text =
            getString(R.string.single_tap) + " (" + settings.value.actionSingleTapName + ")"
    }

    @SuppressLint("SetTextI18n")
    private fun updateSwipeDownText() {
        binding.btnSwipeDown.text =
            getString(R.string.swipe_down) + " (" + settings.value.actionSwipeDownName + ")"
    }

    @SuppressLint("SetTextI18n")
    private fun updateSwipeLeftText() {
        binding.btnSwipeLeft.text =
            getString(R.string.swipe_left) + " (" + settings.value.actionSwipeLeftName + ")"
    }

    @SuppressLint("SetTextI18n")
    private fun updateSwipeRightText() {
        binding.btnSwipeRight.text =
            getString(R.string.swipe_right) + " (" + settings.value.actionSwipeRightName + ")"
    }

    @SuppressLint("SetTextI18n")
    private fun updateSwipeUpText() {
        binding.btnSwipeUp.text =
            getString(R.string.swipe_up) + " (" + settings.value.actionSwipeUpName + ")"
    }

    @SuppressLint("InflateParams")
    private fun showChangeLog() {
        // The change-log button opens ColorPicker.show, passing the button's current text color.
        ColorPicker.show(this, currentTextColor = binding.btnChangeLog.currentTextColor)
    }

    /**
     * Suspends until review info is obtained; when it is null nothing is shown and nothing is
     * marked done, so a later back press can try again.
     */
    private suspend fun showInAppRating() {
        val reviewInfo = reviewViewModel.obtainReviewInfo()
        if (reviewInfo != null) {
            reviewViewModel.reviewManager.launchReview(this, reviewInfo)
            // Runs only after launchReview returns, once the review flow has finished.
            reviewViewModel.markReviewDone()
        }
    }

    private fun showDarkModeDialog() {
        this.createAlertDialogBuilder()
            .setTitle(R.string.dark_mode)
            .setSingleChoiceItems(R.array.night_modes, settings.value.nightMode) { dialog, which ->
                dialog.dismiss()
                // The picked position is stored as the index into night_modes; the mode is then
                // applied app-wide, and the activity is recreated so its resources reload and
                // every label is rebuilt.
                settings.value.nightMode = which
                MyApplication.myApplication.applyNightMode()
                ActivityCompat.recreate(this)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflation must come before setupViews, which reads and wires every view through binding.
        binding = SettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupViews()
    }

    private fun startFloatingService() {
        val icon = Intent(this, TouchIconService::class.java)

        // With the notification option on, the service is started as a foreground service, which
        // Android requires to call startForeground promptly; otherwise it is started as a plain
        // service.
        if (settings.value.showNotification) {
            ContextCompat.startForegroundService(this, icon)
        } else {
            startService(icon)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setupViews() {
        setSupportActionBar(binding.toolbar)

        binding.txtVersionName.text =
            binding.txtVersionName.text.toString() + ' ' + AppShareHelper.getVersionName(this)

        // Whether the service runs is judged by its static instance. The checked state is set
        // before the listener is attached, so this first assignment does not start or stop
        // anything; every switch below follows the same order.
        val service = TouchIconService.instance
        binding.btnSwitchEasyTouch.isChecked = service != null
        binding.btnSwitchEasyTouch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Before Marshmallow there is no runtime overlay permission, so the service starts
                // at once.
                if (!isMarshmallowOrLater()) {
                    startFloatingService()
                } else {
                    if (Settings.canDrawOverlays(this)) {
                        startFloatingService()
                    } else {
                        // Opens the system overlay-permission screen for this package; the answer
                        // comes back through overlayPermissionLauncher.
                        overlayPermissionLauncher.launch(
                            Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:$packageName")
                            )
                        )
                    }
                }
            } else {
                stopFloatingService()
            }
        }

        binding.btnCustomPanel.setOnClickListener(clickListener)

        binding.btnKeepService.isChecked = settings.value.showNotification
        binding.btnKeepService.setOnCheckedChangeListener { _, isChecked ->
            settings.value.showNotification = isChecked

            // A running service is restarted so that it switches between foreground and background
            // mode; a stopped one is left alone.
            TouchIconService.instance?.let {
                stopFloatingService()
                startFloatingService()
            }
        }

        binding.btnLockFloatingIconPosition.isChecked = settings.value.lockPositionTouchIcon
        binding.btnLockFloatingIconPosition.setOnCheckedChangeListener { _, isChecked ->
            settings.value.lockPositionTouchIcon = isChecked
        }

        binding.btnStartOnBoot.isChecked = settings.value.startOnBoot
        binding.btnStartOnBoot.setOnCheckedChangeListener { _, isChecked ->
            settings.value.startOnBoot = isChecked
        }

        binding.btnVibrate.isChecked = settings.value.vibrateWhenTouch
        binding.btnVibrate.setOnCheckedChangeListener { _, isChecked ->
            settings.value.vibrateWhenTouch = isChecked
            // The running service reloads the vibration setting at once rather than at its next
            // start.
            TouchIconService.instance?.refreshHapticFeedback()
        }


        binding.btnMoreApp.setOnClickListener(clickListener)
        binding.btnRateApp.setOnClickListener(clickListener)
        binding.btnChangeLog.setOnClickListener(clickListener)
        binding.btnShareApp.setOnClickListener(clickListener)
        binding.btnUninstall.setOnClickListener(clickListener)

        binding.btnSwipeDown.setOnClickListener(clickListener)
        binding.btnSingleTap.setOnClickListener(clickListener)
        binding.btnDoubleTap.setOnClickListener(clickListener)
        binding.btnLongPress.setOnClickListener(clickListener)
        binding.btnSwipeLeft.setOnClickListener(clickListener)
        binding.btnSwipeRight.setOnClickListener(clickListener)
        binding.btnSwipeUp.setOnClickListener(clickListener)
        binding.btnNightMode.setOnClickListener(clickListener)

        binding.btnRemoveAds.setOnClickListener {
            // Every click builds and connects a new one-time-purchase helper and replaces the
            // previous reference; its SKU details later arrive in onSkuDetailsLoaded.
            billingHelper = PurchaseHelper(this, this, includeSubs = false).apply { connect() }
        }

        binding.btnScreenRecorder.setOnClickListener {
            startActivity(Intent(this, ScreenRecorderActivity::class.java))
        }

        binding.btnHideTouchIconWhileRecording.isChecked =
            settings.value.hideTouchIconWhileRecording
        binding.btnHideTouchIconWhileRecording.setOnCheckedChangeListener { _, isChecked ->
            settings.value.hideTouchIconWhileRecording = isChecked
        }

        // Fills the gesture and night-mode labels from the stored values.
        updateSingleTapText()
        updateDoubleTapText()
        updateLongPressText()
        updateSwipeLeftText()
        updateSwipeRightText()
        updateSwipeUpText()
        updateSwipeDownText()
        updateNightModeText()

        // Uses the stored premium flag until the subscription-aware helper below reports the
        // current state through onAdsChanged; that helper is not kept in a field.
        binding.btnRemoveAds.isVisible = !settings.value.premiumVersion
        PurchaseHelper(this, this, includeSubs = true).connect()
    }

    private fun showUninstallDialog() {
        // Android will not uninstall a package while it is an active device admin, so the admin is
        // removed before the uninstall screen is opened.
        if (deviceAdminHelper.value.isActive()) {
            this.createAlertDialogBuilder()
                .setTitle(R.string.uninstall_this_app)
                .setMessage(R.string.uninstall_this_app_description)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    deviceAdminHelper.value.apply {
                        devicePolicyManager.removeActiveAdmin(componentName)
                        launchUninstallIntent()
                    }
                }
                .show()
        } else {
            launchUninstallIntent()
        }
    }

    private fun launchUninstallIntent() {
        val packageURI = Uri.parse("package:$packageName")
        // Asks the system uninstaller to remove this app's own package.
        val uninstallIntent = Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI)
        startActivity(uninstallIntent)
    }

    private fun stopFloatingService() {
        val icon = Intent(this, TouchIconService::class.java)
        // The explicit Intent names the same component that startFloatingService started.
        stopService(icon)
    }

    /**
     * Select actions by click to touch icon
     * @param type 1: single tap 2: double tap 3: long press
     */
    private fun chooseAction(type: Int) {
        // adManager only exists after onAdsChanged reported no purchase, so premium users never
        // load or see the interstitial.
        if (adManager != null) {
            // The interstitial loads in lifecycleScope, which is cancelled when the activity is
            // destroyed, and runs alongside the picker so the ad may be ready once the user picks.
            lifecycleScope.launch {
                adManager?.apply {
                    setInterstitialAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID")
                    loadInterstitialAd()
                }
            }
        }

        // The picker hands back the chosen app and possibly a null dialog; the choice is saved
        // first, then the dialog is closed, then any loaded interstitial is shown.
        GestureActionFragment().apply {
            setListener { app, dialog ->
                applyAppInfo(type, app)
                dialog?.dismiss()
                adManager?.showInterstitialAd()
            }
        }.show(supportFragmentManager, "Gesture_Action_Dialog")
    }

    /**
     * Writes both the package and the display name for the gesture, updates its label and tells
     * the running service to reload it. For example, code 5 with an app named Camera sets
     * actionSwipeRight to that app's package and the label to "Swipe right (Camera)". Codes
     * outside 1 to 7 change nothing.
     */
    private fun applyAppInfo(actionType: Int, appInfo: AppInfo) {
        val pkg = appInfo.packageName
        val appName = appInfo.appName

        when (actionType) {
            1 -> {
                settings.value.actionSingleTap = pkg
                settings.value.actionSingleTapName = appName
                updateSingleTapText()
                TouchIconService.instance?.refreshSingleTapAction()
            }

            2 -> {
                settings.value.actionDoubleTap = pkg
                settings.value.actionDoubleTapName = appName
                updateDoubleTapText()
                TouchIconService.instance?.refreshDoubleTapAction()
            }

            3 -> {
                settings.value.actionLongPress = pkg
                settings.value.actionLongPressName = appName
                updateLongPressText()
                TouchIconService.instance?.refreshLongPressAction()
            }

            4 -> {
                settings.value.actionSwipeLeft = pkg
                settings.value.actionSwipeLeftName = appName
                updateSwipeLeftText()
                TouchIconService.instance?.refreshSwipeLeftAction()
            }

            5 -> {
                settings.value.actionSwipeRight = pkg
                settings.value.actionSwipeRightName = appName
                updateSwipeRightText()
                TouchIconService.instance?.refreshSwipeRightAction()
            }

            6 -> {
                settings.value.actionSwipeUp = pkg
                settings.value.actionSwipeUpName = appName
                updateSwipeUpText()
                TouchIconService.instance?.refreshSwipeUpAction()
            }

            7 -> {
                settings.value.actionSwipeDown = pkg
                settings.value.actionSwipeDownName = appName
                updateSwipeDownText()
                TouchIconService.instance?.refreshSwipeDownAction()
            }
        }
    }

    /**
     * The purchase state is saved first so the next setupViews shows or hides the remove-ads
     * button correctly. Each call that reports no purchase builds a new AdManager that replaces
     * the old one.
     */
    override fun onAdsChanged(productPurchased: Boolean) {
        settings.value.premiumVersion = productPurchased
        if (!productPurchased) showAds() else hideAds()
    }

    override fun onSkuDetailsLoaded(skuDetails: List<SkuDetails>) {
        // Starts the purchase flow for the first SKU in the list.
        billingHelper?.launchBillingFlow(skuDetails[0])
    }

    override fun onDestroy() {
        // Releases the native ad held by the ad manager before the activity goes away.
        adManager?.nativeAd?.destroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Fetches review info ahead of time on each resume, so it may be ready by the time back is
        // pressed.
        reviewViewModel.preWarmReview()
    }

    override fun onBackPressed() {
        // With a network connection, finishing waits inside the coroutine until the rating flow
        // returns. Otherwise back finishes at once.
        if (AdManager.isNetworkConnected(this)) {
            // The original back handling is called from inside the coroutine, so it runs only
            // after showInAppRating has returned.
            lifecycleScope.launch {
                showInAppRating()
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

}
