/*
 * Stores the app's settings in one private SharedPreferences file, assistive_touch_preference, and
 * exposes them as typed Kotlin properties. The settings cover the floating touch icon, the panel,
 * gesture actions, screen recording, facecam, storage and on-screen button positions. Every getter
 * reads its key on each access and passes a fixed or resource-derived default. The only value this
 * object caches is the lazily computed default video resolution. Setters open a new editor for
 * each write; most use apply, and a few use commit. A shared instance comes from getInstance,
 * which keeps the first Context it receives.
 */
package app.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Environment
import android.util.DisplayMetrics
import androidx.core.content.ContextCompat
import com.sollazo.assistivetouch.R
import app.log.Logger
import java.io.File

/**
 * Can be built directly or through getInstance. The constructor's context opens the preferences
 * file and is also kept in the context property, which getters use to resolve resource, string and
 * display defaults when they are read.
 */
class AppPreferences(context: Context) {

    /**
     * MODE_PRIVATE limits the file to this app. Every property below shares this one file, so each
     * key must be unique in the class and must always be stored with one value type; getInt on a
     * key that holds a String, for example, throws ClassCastException.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences("assistive_touch_preference", Context.MODE_PRIVATE)

    /**
     * The setter goes through putOpacity, which uses commit, so the value has reached disk by the
     * time the setter returns.
     */
    var opacity: Int
        get() = preferences.getInt("OPACITY", 222)
        set(value) = putOpacity(value)

    var brightness: Int
        get() = preferences.getInt("SET_BRIGHTNESS", 2)
        set(value) = putBrightness(value)

    var brushSize: Int
        get() = preferences.getInt("BRUSH_SIZE", 3)
        set(value) = putBrushSize(value)

    /**
     * The default argument is evaluated before getInt runs, so Color.parseColor is called on every
     * read, even when a colour is already stored.
     */
    var paintColor: Int
        get() = preferences.getInt("PAINT_COLOR", Color.parseColor("#FF1744"))
        set(value) = putPaintColor(value)

    var iconActionColor: Int
        get() = preferences.getInt("ICON_ACTION_COLOR", Color.WHITE)
        set(value) = putIconActionColor(value)

    private fun putOpacity(value: Int) {
        val editor = preferences.edit()
        editor.putInt("OPACITY", value)
        editor.commit()
    }

    private fun putBrightness(value: Int) {
        val editor = preferences.edit()
        editor.putInt("SET_BRIGHTNESS", value)
        editor.commit()
        editor.apply()
    }

    private fun putBrushSize(value: Int) {
        val editor = preferences.edit()
        editor.putInt("BRUSH_SIZE", value)
        editor.apply()
    }

    private fun putPaintColor(value: Int) {
        val editor = preferences.edit()
        editor.putInt("PAINT_COLOR", value)
        editor.apply()
    }

    private fun putIconActionColor(value: Int) {
        val editor = preferences.edit()
        editor.putInt("ICON_ACTION_COLOR", value)
        editor.apply()
    }

    var panelColor: Int
        get() = preferences.getInt("PANEL_COLOR", Color.BLACK)
        set(panelColor) {
            // Each setter of this form opens its own editor and touches only its own key. apply
            // makes the new value visible to the next get at once, while the disk write finishes
            // in the background.
            val editor = preferences.edit()
            editor.putInt("PANEL_COLOR", panelColor)
            editor.apply()
        }

    var panelCornerSize: Float
        get() = preferences.getFloat("PANEL_CORNER_SIZE", 16f)
        set(cornerSizeDp) {
            val editor = preferences.edit()
            editor.putFloat(
                "PANEL_CORNER_SIZE",
                cornerSizeDp
            )
            editor.apply()
        }

    var touchTransparent: Int
        get() = preferences.getInt("TOUCH_TRANSPARENT", 50)
        set(percent) {
            val editor = preferences.edit()
            editor.putInt("TOUCH_TRANSPARENT", percent)
            editor.apply()
        }

    /**
     * The default is taken from a colour resource through the kept context on each read. Until a
     * colour is stored, it follows whatever that resource resolves to for the current
     * configuration.
     */
    var touchIconColor: Int
        get() = preferences.getInt(
            "TOUCH_ICON_COLOR",
            ContextCompat.getColor(context, R.color.touch_icon_color_default)
        )
        set(color) {
            val editor = preferences.edit()
            editor.putInt("TOUCH_ICON_COLOR", color)
            editor.apply()
        }

    var rememberPositionX: Int
        get() {
            // This default right-aligns the icon: real display width minus the current
            // touchIconSize minus the dimen_2dp resource. With a 1080 px wide display, a 150 px
            // icon and that resource at 6 px, the default is 1080 - 150 - 6 = 924. Display metrics
            // are fetched on every read, even when a stored value exists.
            val dm = DisplayMetrics()
            // getRealMetrics reports the full display size in the current rotation, so the default
            // X differs between portrait and landscape.
            context.getDefaultDisplay().getRealMetrics(dm)
            return preferences.getInt(
                "REMEMBER_POSITION_X",
                dm.widthPixels - touchIconSize - context.resources.getDimensionPixelSize(R.dimen.dimen_2dp)
            )
        }
        set(remember_position_x) {
            val editor = preferences.edit()
            editor.putInt(
                "REMEMBER_POSITION_X",
                remember_position_x
            )
            editor.apply()
        }

    var rememberPositionY: Int
        get() {
            val dm = DisplayMetrics()
            context.getDefaultDisplay().getRealMetrics(dm)
            // The default is half the real display height; a 2400 px tall display gives 1200. Like
            // X, it is recomputed from the current rotation on each read until a value is stored.
            return preferences.getInt(
                "REMEMBER_POSITION_Y",
                dm.heightPixels / 2
            )
        }
        set(remember_position_y) {
            val editor = preferences.edit()
            editor.putInt(
                "REMEMBER_POSITION_Y",
                remember_position_y
            )
            editor.apply()
        }

    var hideTouchIconWhileRecording: Boolean
        get() = preferences.getBoolean("HIDE_TOUCH_ICON_WHILE_RECORDING", true)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean("HIDE_TOUCH_ICON_WHILE_RECORDING", value)
            editor.apply()
        }

    var appDrawerStyle: Int
        get() = preferences.getInt(
            "APP_DRAWER_STYLE",
            0
        )
        set(value) {
            val editor = preferences.edit()
            editor.putInt("APP_DRAWER_STYLE", value)
            editor.apply()
        }

    var appDrawerFuzzySearch: Int
        get() = preferences.getInt("APP_DRAWER_FUZZY_SEARCH", 0)
        set(value) {
            val editor = preferences.edit()
            editor.putInt("APP_DRAWER_FUZZY_SEARCH", value)
            editor.apply()
        }

    var touchIconSize: Int
        get() = preferences.getInt(
            "TOUCH_ICON_SIZE",
            context.resources.getDimensionPixelSize(R.dimen.touch_icon_default_size)
        )
        set(size) {
            val editor = preferences.edit()
            editor.putInt("TOUCH_ICON_SIZE", size)
            editor.apply()
        }

    var floatingTouchIconCornerSize: Float
        get() = preferences.getFloat("FLOATING_TOUCH_ICON_CORNER_SIZE", 100f)
        set(cornerSizeDp) {
            val editor = preferences.edit()
            editor.putFloat(
                "FLOATING_TOUCH_ICON_CORNER_SIZE",
                cornerSizeDp
            )
            editor.apply()
        }

    var iconPack: String?
        get() = preferences.getString("ICON_PACK", "")
        set(iconPack) {
            val editor = preferences.edit()
            editor.putString("ICON_PACK", iconPack)
            editor.apply()
        }

    var nightMode: Int
        get() = preferences.getInt("NIGHT_MODE", 2)
        set(nightMode) {
            val editor = preferences.edit()
            editor.putInt("NIGHT_MODE", nightMode)
            editor.apply()
        }

    var pauseRecordingWhenScreenOff: Boolean
        get() = preferences.getBoolean(
            "PAUSE_RECORDING_WHEN_SCREEN_OFF",
            false
        )
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean("PAUSE_RECORDING_WHEN_SCREEN_OFF", value)
            editor.apply()
        }

    /**
     * This is read-only here, like the other val properties below. Nothing in this class writes
     * these keys, so they return their defaults until the same file is written by something else.
     */
    val fixAudioVideoAsync: Boolean
        get() = preferences.getBoolean("FIX_AUDIO_VIDEO_ASYNC", false)

    var recordingEngine: Int
        get() = preferences.getInt(
            "RECORDING_ENGINE",
            1
        )
        set(value) {
            val editor = preferences.edit()
            editor.putInt("RECORDING_ENGINE", value)
            editor.apply()
        }

    var videoEncoder: Int
        get() = preferences.getInt("VIDEO_ENCODER", 0)
        set(value) {
            val editor = preferences.edit()
            editor.putInt("VIDEO_ENCODER", value)
            editor.apply()
        }

    val audioEncoder: Int
        get() = preferences.getInt("AUDIO_ENCODER", 0)

    var videoSize: String
        get() = preferences.getString("VIDEO_SIZE", defaultResolution)!!
        set(value) {
            val editor = preferences.edit()
            editor.putString("VIDEO_SIZE", value)
            editor.apply()
        }

    var customVideoResolutionAspectRatio: Int
        get() = preferences.getInt("CUSTOM_VIDEO_RESOLUTION_ASPECT_RATIO", 2)
        set(value) {
            val editor = preferences.edit()
            editor.putInt("CUSTOM_VIDEO_RESOLUTION_ASPECT_RATIO", value)
            editor.apply()
        }

    var customVideoResolutionHeight: Int
        get() = preferences.getInt("CUSTOM_VIDEO_RESOLUTION_HEIGHT", 720)
        set(value) {
            val editor = preferences.edit()
            editor.putInt("CUSTOM_VIDEO_RESOLUTION_HEIGHT", value)
            editor.apply()
        }

    var lastOutputVideoUri: String?
        get() = preferences.getString("LAST_OUTPUT_VIDEO_URI", null)
        set(value) {
            val editor = preferences.edit()
            editor.putString("LAST_OUTPUT_VIDEO_URI", value)
            editor.apply()
        }

    val videoOrientation: Int
        get() = preferences.getInt("VIDEO_ORIENTATION", 0)

    var videoFrameRate: Int
        get() = preferences.getInt("VIDEO_FRAME_RATE", 60)
        set(value) {
            val editor = preferences.edit()
            editor.putInt("VIDEO_FRAME_RATE", value)
            editor.apply()
        }

    var videoBitRate: Int
        get() = preferences.getInt("VIDEO_BIT_RATE", 8)
        set(value) {
            val editor = preferences.edit()
            editor.putInt("VIDEO_BIT_RATE", value)
            editor.apply()
        }

    var videoDirectory: String
        get() = preferences.getString(
            "VIDEO_DIRECTORY",
            defaultVideoDirectory
        )!!
        set(value) {
            val editor = preferences.edit()
            editor.putString("VIDEO_DIRECTORY", value)
            editor.apply()
        }

    val audioSampleRate: Int
        get() = preferences.getInt("AUDIO_SAMPLE_RATE", 1)

    val qualitySound: Int
        get() = preferences.getInt("QUALITY_SOUND", 128)

    val audioChannel: Int
        get() = preferences.getInt("AUDIO_CHANNEL", 0)

    var audioSource: Int
        get() = preferences.getInt("AUDIO_SOURCE", 0)
        set(audioSource) {
            val editor = preferences.edit()
            editor.putInt("AUDIO_SOURCE", audioSource)
            editor.apply()
        }

    var countDownTime: Int
        get() = preferences.getInt("COUNT_DOWN_TIME", 3)
        set(value) {
            val editor = preferences.edit()
            editor.putInt("COUNT_DOWN_TIME", value)
            editor.apply()
        }

    var recordSound: Boolean
        get() = preferences.getBoolean("RECORD_SOUND", true)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean("RECORD_SOUND", value)
            editor.apply()
        }

    val cameraId: Int
        get() = preferences.getInt("CAMERA_ID", 0)

    val facecamRatio: Int
        get() = preferences.getInt("FACECAM_RATIO", 0)

    val cameraOrientation: Int
        get() = preferences.getInt("CAMERA_ORIENTATION", 0)

    val cameraOpacity: Int
        get() = preferences.getInt("CAMERA_OPACITY", 100)

    val borderFacecamWidth: Int
        get() = preferences.getInt("BORDER_FACECAM_WIDTH", 0)

    val borderFacecamColor: Int
        get() = preferences.getInt(
            "BORDER_FACECAM_COLOR",
            ContextCompat.getColor(context, R.color.colorAccent)
        )

    var locationStorageType: Int
        get() = preferences.getInt("LOCATION_STORAGE_TYPE", 0)
        set(type) {
            val editor = preferences.edit()
            editor.putInt("LOCATION_STORAGE_TYPE", type)
            editor.apply()
        }

    var externalStorageUri: String?
        get() = preferences.getString("EXTERNAL_STORAGE_URI", null)
        set(value) {
            val editor = preferences.edit()
            editor.putString("EXTERNAL_STORAGE_URI", value)
            editor.apply()
        }

    val fileNameFormat: String
        get() = preferences.getString(
            "FILE_NAME_FORMAT",
            "yyyy_MM_dd_HH_mm_ss"
        )!!

    val saveFilePrefix: String?
        get() = preferences.getString("SAVE_FILE_PREFIX", null)

    val screenshotFormatAndQuality: Int
        get() = preferences.getInt("SCREENSHOT_FORMAT_AND_QUALITY", 0)

    var lastYPositionOfCamera: Int
        get() = preferences.getInt("LAST_Y_POSITION_OF_CAMERA", -1)
        set(y) {
            val editor = preferences.edit()
            editor.putInt("LAST_Y_POSITION_OF_CAMERA", y)
            editor.apply()
        }

    var lastXPositionOfCamera: Int
        get() = preferences.getInt("LAST_X_POSITION_OF_CAMERA", -1)
        set(x) {
            val editor = preferences.edit()
            editor.putInt("LAST_X_POSITION_OF_CAMERA", x)
            editor.apply()
        }

    val magicButtonOpacity: Int
        get() = preferences.getInt("MAGIC_BUTTON_OPACITY", 80)

    val simpleMagicButtonOffsetSize: Int
        get() = preferences.getInt("SIMPLE_MAGIC_BUTTON_OFFSET_SIZE", 0)

    val simpleMagicButtonTextColor: Int get() {
        return preferences.getInt(
            "SIMPLE_MAGIC_BUTTON_TEXT_COLOR",
            Color.WHITE
        )
    }

    val simpleMagicButtonBackgroundColor: Int get() {
        // The default is resolved from the colorAccent resource on each read. The block-body
        // getter behaves the same as the expression-body getters.
        return preferences.getInt(
            "SIMPLE_MAGIC_BUTTON_BACKGROUND_COLOR",
            ContextCompat.getColor(context, R.color.colorAccent)
        )
    }


    val simpleEnableMagicButton: Boolean get() {
        return preferences.getBoolean(
            "SIMPLE_ENABLE_MAGIC_BUTTON",
            false
        )
    }

    /**
     * The setter is declared before the getter and forwards to the private put method. The getter
     * returns 300 until a value is stored.
     */
    var lastSimpleMagicButtonY: Int
        set(y) = putLastSimpleMagicButtonY(y)
        get() {
        return preferences.getInt(
            "LAST_SIMPLE_MAGIC_BUTTON_Y",
            300
        )
    }

    private fun putLastSimpleMagicButtonY(y: Int) {
        val editor = preferences.edit()
        editor.putInt("LAST_SIMPLE_MAGIC_BUTTON_Y", y)
        editor.apply()
    }

    var lastSimpleMagicButtonX: Int
        get() = preferences.getInt("LAST_SIMPLE_MAGIC_BUTTON_X", 0)
        set(x) = putLastSimpleMagicButtonX(x)

    private fun putLastSimpleMagicButtonX(x: Int) {
        val editor = preferences.edit()
        editor.putInt("LAST_SIMPLE_MAGIC_BUTTON_X", x)
        editor.apply()
    }

    val dotNotification: Boolean
        get() = preferences.getBoolean("DOT_NOTIFICATION", false)

    val darkNotification: Boolean
        get() = preferences.getBoolean("DARK_NOTIFICATION", false)

    /**
     * Uses commit, so the notification flag is on disk before the setter returns. The getter
     * defaults to showing the notification.
     */
    private fun putShowNotification(show: Boolean) {
        val editor = preferences.edit()
        editor.putBoolean("SHOW_NOTIFICATION", show)
        editor.commit()
    }

    var showNotification: Boolean
        set(show) = putShowNotification(show)
        get() {
        return preferences.getBoolean("SHOW_NOTIFICATION", true)
    }


    var actionLongPress: String?
        get() = preferences.getString(
            "ACTION_LONG_PRESS",
            "com.example.assistivetouch.Hide_Touch_Icon"
        )
        set(value) {
            val editor = preferences.edit()
            editor.putString("ACTION_LONG_PRESS", value)
            editor.apply()
        }

    var actionLongPressName: String?
        get() = preferences.getString(
            "ACTION_LONG_PRESS_NAME",
            context.getString(R.string.hide_touch_icon)
        )
        set(value) {
            val editor = preferences.edit()
            editor.putString("ACTION_LONG_PRESS_NAME", value)
            editor.apply()
        }

    var actionSingleTap: String?
        get() = preferences.getString(
            "ACTION_SINGLE_TAP",
            "com.example.assistivetouch.Open_Panel"
        )
        set(value) {
            val editor = preferences.edit()
            editor.putString("ACTION_SINGLE_TAP", value)
            editor.apply()
        }

    var actionSingleTapName: String?
        get() = preferences.getString(
            "ACTION_SINGLE_TAP_NAME",
            context.getString(R.string.open_panel)
        )
        set(value) {
            val editor = preferences.edit()
            editor.putString("ACTION_SINGLE_TAP_NAME", value)
            editor.apply()
        }

    var actionDoubleTap: String?
        get() = preferences.getString(
            "ACTION_DOUBLE_TAP",
            "com.example.assistivetouch.Recent_Task"
        )
        set(value) {
            val editor = preferences.edit()
            editor.putString("ACTION_DOUBLE_TAP", value)
            editor.apply()
        }

    var actionDoubleTapName: String?
        get() = preferences.getString(
            "ACTION_DOUBLE_TAP_NAME",
            context.getString(R.string.recent_task)
        )
        set(value) {
            val editor = preferences.edit()
            editor.putString("ACTION_DOUBLE_TAP_NAME", value)
            editor.apply()
        }

    var actionSwipeUp: String?
        get() = preferences.getString(
            "ACTION_SWIPE_UP",
            "com.example.assistivetouch.Record_Screen"
        )
        set(value) {
            val editor = preferences.edit()
            editor.putString("ACTION_SWIPE_UP", value)
            editor.apply()
        }

    var actionSwipeUpName: String?
        get() = preferences.getString(
            "ACTION_SWIPE_UP_NAME",
            context.getString(R.string.record_screen)
        )
        set(value) {
            val editor = preferences.edit()
            editor.putString("ACTION_SWIPE_UP_NAME", value)
            editor.apply()
        }

    var actionSwipeDown: String?
        get() = preferences.getString(
            "ACTION_SWIPE_DOWN",
            "com.example.assistivetouch.Take_Screenshot"
        )
        set(value) {
            val editor = preferences.edit()
            editor.putString("ACTION_SWIPE_DOWN", value)
            editor.apply()
        }

    var actionSwipeDownName: String?
        get() = preferences.getString(
            "ACTION_SWIPE_DOWN_NAME",
            context.getString(R.string.take_screenshot)
        )
        set(value) {
            val editor = preferences.edit()
            editor.putString("ACTION_SWIPE_DOWN_NAME", value)
            editor.apply()
        }

    var actionSwipeLeft: String?
        get() = preferences.getString(
            "ACTION_SWIPE_LEFT",
            "com.example.assistivetouch.Open_Panel"
        )
        set(value) {
            val editor = preferences.edit()
            editor.putString("ACTION_SWIPE_LEFT", value)
            editor.apply()
        }

    var actionSwipeLeftName: String?
        get() = preferences.getString(
            "ACTION_SWIPE_LEFT_NAME",
            context.getString(R.string.open_panel)
        )
        set(value) {
            val editor = preferences.edit()
            editor.putString("ACTION_SWIPE_LEFT_NAME", value)
            editor.apply()
        }

    var actionSwipeRight: String?
        get() = preferences.getString(
            "ACTION_SWIPE_RIGHT",
            "com.example.assistivetouch.Recent_Task"
        )
        set(value) {
            val editor = preferences.edit()
            editor.putString("ACTION_SWIPE_RIGHT", value)
            editor.apply()
        }

    var actionSwipeRightName: String?
        get() = preferences.getString(
            "ACTION_SWIPE_RIGHT_NAME",
            context.getString(R.string.recent_task)
        )
        set(value) {
            val editor = preferences.edit()
            editor.putString("ACTION_SWIPE_RIGHT_NAME", value)
            editor.apply()
        }

    var savePathIconImage: String?
        get() = preferences.getString("SAVE_PATH_ICON_IMAGE", "default")
        set(value) {
            val editor = preferences.edit()
            editor.putString("SAVE_PATH_ICON_IMAGE", value)
            editor.commit()
        }

    var savePathPanelImage: String?
        get() = preferences.getString("SAVE_PATH_PANEL_IMAGE", "default")
        set(value) {
            val editor = preferences.edit()
            editor.putString("SAVE_PATH_PANEL_IMAGE", value)
            editor.commit()
        }

    var premiumVersion: Boolean
        get() = preferences.getBoolean("PREMIUM_VERSION", false)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean("PREMIUM_VERSION", value)
            editor.apply()
        }

    var camera2PreviewWidth: Int
        get() = preferences.getInt(
            "CAMERA2_PREVIEW_WIDTH",
            context.resources.getDimensionPixelSize(R.dimen.camera_width_normal)
        )
        set(cameraPreviewWidth) {
            val editor = preferences.edit()
            editor.putInt("CAMERA2_PREVIEW_WIDTH", cameraPreviewWidth)
            editor.apply()
        }

    var camera1PreviewWidth: Int
        get() = preferences.getInt(
            "CAMERA1_PREVIEW_WIDTH",
            context.resources.getDimensionPixelSize(R.dimen.camera_width_normal)
        )
        set(cameraPreviewWidth) {
            val editor = preferences.edit()
            editor.putInt("CAMERA1_PREVIEW_WIDTH", cameraPreviewWidth)
            editor.apply()
        }

    val enableMaxFileSize: Boolean
        get() = preferences.getBoolean("ENABLE_MAX_FILE_SIZE", true)

    val maxFileSize: Long
        get() = preferences.getLong("MAX_FILE_SIZE", 3900)

    var startOnBoot: Boolean
        get() = preferences.getBoolean("START_ON_BOOT", false)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean("START_ON_BOOT", value)
            editor.apply()
        }

    val gestureSingleTap: Int
        get() = preferences.getInt("GESTURE_SINGLE_TAP", 0)

    val gestureDoubleTap: Int
        get() = preferences.getInt("GESTURE_DOUBLE_TAP", 1)

    val gestureLongPress: Int
        get() = preferences.getInt("GESTURE_LONG_PRESS", 1)

    val gestureSwipe: Int
        get() = preferences.getInt("GESTURE_SWIPE", 2)

    var vibrateWhenTouch: Boolean
        get() = preferences.getBoolean("VIBRATE_WHEN_TOUCH", false)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean("VIBRATE_WHEN_TOUCH", value)
            editor.apply()
        }

    var lastXPositionOfMagicButton: Int
        get() = preferences.getInt("LAST_X_POSITION_OF_MAGIC_BUTTON", -1)
        set(x) {
            val editor = preferences.edit()
            editor.putInt("LAST_X_POSITION_OF_MAGIC_BUTTON", x)
            editor.apply()
        }

    var lastYPositionOfMagicButton: Int
        get() = preferences.getInt("LAST_Y_POSITION_OF_MAGIC_BUTTON", -1)
        set(y) {
            val editor = preferences.edit()
            editor.putInt("LAST_Y_POSITION_OF_MAGIC_BUTTON", y)
            editor.apply()
        }

    val enableMagicButton: Boolean
        get() = preferences.getBoolean("ENABLE_MAGIC_BUTTON", false)

    var swipeTransformer: Int
        get() = preferences.getInt("SWIPE_TRANSFORMER", 0)
        set(value) {
            val editor = preferences.edit()
            editor.putInt("SWIPE_TRANSFORMER", value)
            editor.apply()
        }

    val stopByShake: Boolean
        get() = preferences.getBoolean("STOP_BY_SHAKE", false)

    val stopRecordingByNotification: Boolean
        get() = preferences.getBoolean("STOP_RECORDING_BY_NOTIFICATION", true)

    var lockPositionTouchIcon: Boolean
        get() = preferences.getBoolean("LOCK_POSITION_TOUCH_ICON", false)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean("LOCK_POSITION_TOUCH_ICON", value)
            editor.apply()
        }

    val stopWhenScreenOff: Boolean
        get() = preferences.getBoolean("STOP_WHEN_SCREEN_OFF", true)

    val enableShowCamera: Boolean
        get() = preferences.getBoolean("ENABLE_SHOW_CAMERA", false)

    val enableCamera2Api: Boolean
        get() = preferences.getBoolean("ENABLE_CAMERA2_API", false)

    val camera2ApiTemplateType: Int
        get() = preferences.getInt("CAMERA2_API_TEMPLATE_TYPE", 0)

    val lockPositionBannerText: Boolean
        get() = preferences.getBoolean("LOCK_POSITION_BANNER_TEXT", false)

    val lockPositionMagicButton: Boolean
        get() = preferences.getBoolean("LOCK_POSITION_MAGIC_BUTTON", false)

    val lockPositionCamera: Boolean
        get() = preferences.getBoolean("LOCK_POSITION_CAMERA", false)

    val lockPositionLogo: Boolean
        get() = preferences.getBoolean("LOCK_POSITION_LOGO", false)

    var lastXPositionOfDraw: Float
        get() = preferences.getFloat("LAST_X_POSITION_OF_DRAW", 0f)
        set(value) {
            val editor = preferences.edit()
            editor.putFloat("LAST_X_POSITION_OF_DRAW", value)
            editor.apply()
        }

    var lastYPositionOfDraw: Float
        get() = preferences.getFloat("LAST_Y_POSITION_OF_DRAW", ViewUtils.dpToPx(25f))
        set(value) {
            val editor = preferences.edit()
            editor.putFloat("LAST_Y_POSITION_OF_DRAW", value)
            editor.apply()
        }

    // Even-sized "long:short" resolution; larger screens are scaled to a 720 short side
    private val defaultResolution: String by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Runs once per instance, synchronized, on the first read of videoSize. Any exception
        // thrown while reading the display falls through to the catch block below.
        try {
            val dm = DisplayMetrics()
            context.getDefaultDisplay().getRealMetrics(dm)

            // The else branch handles screens smaller than 720x1280 in either orientation: width
            // under 720 with height under 1280, or width under 1280 with height under 720. A
            // 480x854 screen keeps its native size, while a 1080x2400 screen is scaled.
            if (!((dm.widthPixels < 720 && dm.heightPixels < 1280) ||
                        (dm.widthPixels < 1280 && dm.heightPixels < 720))
            ) {
                // Divides the short side by the long side, so the ratio is at most 1 in either
                // rotation; for example, 1080x2400 gives 0.45.
                val ratio = if (dm.heightPixels < dm.widthPixels) {
                    dm.heightPixels.toFloat() / dm.widthPixels
                } else {
                    dm.widthPixels.toFloat() / dm.heightPixels
                }
                // Finds the long side that keeps the aspect ratio with a 720 short side: 720 /
                // 0.45 = 1600. toInt truncates, so float rounding can yield one less than the
                // exact value.
                var width = (720 / ratio).toInt()

                // Rounds an odd long side up to the next even number; 1559 becomes 1560.
                if (width % 2 != 0) {
                    ++width
                }

                // The short side is always 720 in this branch, giving for example "1600:720".
                width.toString() + ":720"
            } else {
                // Keeps the native size but bumps each odd dimension up by one: 481x853 becomes
                // 482x854. Only the local DisplayMetrics fields change.
                if (dm.widthPixels % 2 != 0) {
                    ++dm.widthPixels
                }

                if (dm.heightPixels % 2 != 0) {
                    ++dm.heightPixels
                }

                // Puts the long side first so the result does not depend on the current rotation:
                // 854x480 and 480x854 both give "854:480".
                if (dm.widthPixels > dm.heightPixels) {
                    dm.widthPixels.toString() + ":" + dm.heightPixels
                } else {
                    dm.heightPixels.toString() + ":" + dm.widthPixels
                }
            }
        } catch (e: Exception) {
            // Logs the failure and falls back to the fixed "1280:720" string.
            Logger.d(e, "Error get the video resolution default -> ")
            "1280:720"
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: AppPreferences? = null

        /**
         * Built once when the companion is initialised, from the external storage root path, the
         * platform separator and the folder name ScreenRecorder.
         */
        private val defaultVideoDirectory: String =
            Environment.getExternalStorageDirectory().path + File.separator + "ScreenRecorder"

        /**
         * Singleton AppPreferences
         */
        fun getInstance(context: Context): AppPreferences {
            // Double-checked locking: the first unsynchronized read returns an existing instance
            // quickly. The second check inside the lock stops two threads that both saw null from
            // each creating an instance, and @Volatile makes the assignment visible to other
            // threads. The Context from the first successful call is kept for the process
            // lifetime, and later callers' context arguments are ignored.
            return instance ?: synchronized(this) {
                instance
                    ?: AppPreferences(context).also { instance = it }
            }
        }
    }

    /**
     * Holds the constructor context for getters that resolve resources, strings and display
     * metrics when they are read, and for the lazy default resolution. It is assigned in init,
     * after the preferences initializer above has already used the constructor parameter directly.
     */
    private val context: Context

    init {
        this.context = context
    }
}
