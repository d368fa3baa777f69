/*
 * Robolectric tests cover the floating icon tab, the second page of PanelAndIconSettingsActivity.
 * Each slider and button must save to AppPreferences and update the floatingIconDemo preview. When
 * TouchIconService is running, it must also restyle the service's icon window. start() switches
 * the pager and waits for the fragment to resume before handing it out. Gallery and icon-pack
 * images arrive as activity results, and the test waits for the saved file to appear. Preferences
 * are cleared before each test, and a service that a test creates is destroyed afterwards.
 */
package panel.theme

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import app.resolve.answerColorPicker
import app.resolve.answerImagePickAndCrop
import app.resolve.waitUntil
import app.util.AppPreferences
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.slider.Slider
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.clearSettings
import com.sollazo.assistivetouch.service.TouchIconService
import com.sollazo.assistivetouch.taskcustompanel.panel.PanelAndIconSettingsActivity
import com.sollazo9.iconpakagereader.activity.IconPackNameActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class TouchIconFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var settings: AppPreferences
    /**
     * Only the first test builds the service; in the others this stays null, so tearDown does
     * nothing.
     */
    private var service: ServiceController<TouchIconService>? = null

    @Before
    fun setUp() {
        settings = clearSettings()
    }

    @After
    fun tearDown() {
        // Destroys the service so that its icon window does not carry into the next test.
        service?.destroy()
    }

    /** The settings screen, switched to its second tab. */
    private fun start(): Pair<PanelAndIconSettingsActivity, TouchIconFragment> {
        val activity = Robolectric.buildActivity(PanelAndIconSettingsActivity::class.java).setup().get()
        // Selecting page 1 creates the fragment lazily, so the test waits until a
        // TouchIconFragment is resumed.
        activity.findViewById<ViewPager>(R.id.viewPager)!!.currentItem = 1
        waitUntil("icon tab") { activity.supportFragmentManager.fragments.any { it is TouchIconFragment && it.isResumed } }
        return activity to activity.supportFragmentManager.fragments.filterIsInstance<TouchIconFragment>().first()
    }

    private fun <T : View> TouchIconFragment.find(id: Int): T = requireView().findViewById(id)!!

    /**
     * Reads the drawable's solid fill; !! fails if no colour was set.
     */
    private fun GradientDrawable.colour() = color!!.defaultColor

    @Test
    fun sizeTransparencyCornerColourAndResetAreSavedShownAndAppliedToTheRunningIcon() {
        // The service is created before the screen opens, so its icon window exists to receive
        // each change.
        service = Robolectric.buildService(TouchIconService::class.java).create()
        val (activity, fragment) = start()
        val preview = fragment.find<ShapeableImageView>(R.id.floatingIconDemo)
        // Among the views the service added to its window manager, the icon window is the one that
        // contains btnMoveView.
        val iconWindow = Shadow.extract<ShadowWindowManagerImpl>(service!!.get().getSystemService(WindowManager::class.java))
            .views.first { it.findViewById<View>(R.id.btnMoveView) != null }
        val runningIcon = iconWindow.findViewById<ShapeableImageView>(R.id.btnMoveView)!!

        // The slider value is an offset above the minimum size in pixels: a value of 20 gives the
        // minimum plus 20 for the setting, the preview width and the window width.
        val size = app.resources.getDimensionPixelSize(R.dimen.touch_icon_min_size) + 20
        fragment.find<Slider>(R.id.seekBarIconSize).value = 20f
        assertEquals(size, settings.touchIconSize)
        assertEquals(size, preview.layoutParams.width)
        assertEquals(size, (iconWindow.layoutParams as WindowManager.LayoutParams).width)

        // Transparency 30 gives alpha 1 - 30/100 = 0.7. It is applied asynchronously, so the test
        // polls within a small tolerance.
        fragment.find<Slider>(R.id.seekBarTransparent).value = 30f
        assertEquals(30, settings.touchTransparent)
        assertEquals(app.getString(R.string.transparent_value, 30), fragment.find<TextView>(R.id.txtTransparentValue).text.toString())
        waitUntil("alpha") { abs(preview.alpha - 0.7f) < 0.001f && abs(runningIcon.alpha - 0.7f) < 0.001f }

        // The corner is a percentage of half the icon size: 50 on a 100 px icon gives 0.5 * 100 /
        // 2 = 25 px.
        fragment.find<Slider>(R.id.seekBarCorner).value = 50f
        assertEquals(50f, settings.floatingTouchIconCornerSize)
        for (icon in listOf(preview, runningIcon)) {
            assertEquals(0.5f * size / 2, icon.shapeAppearanceModel.topLeftCornerSize.getCornerSize(RectF()), 0.01f)
        }

        fragment.find<View>(R.id.btnChangeFloatingIconColor).performClick()
        // Red is saved before the picker is answered, so both icons turning red shows that the
        // fragment applies the stored colour.
        settings.touchIconColor = Color.RED
        answerColorPicker(activity, 13)
        assertEquals(Color.RED, (preview.background as GradientDrawable).colour())
        assertEquals(Color.RED, (runningIcon.background as GradientDrawable).colour())

        // A non-default path shows that reset rewrites it to "default".
        settings.savePathIconImage = "/elsewhere"
        fragment.find<View>(R.id.btnResetDefault).performClick()
        assertEquals("default", settings.savePathIconImage)
        // Reset restores the resource default colour in settings and on the running icon.
        val defaultColor = ContextCompat.getColor(app, R.color.touch_icon_color_default)
        assertEquals(defaultColor, settings.touchIconColor)
        assertEquals(defaultColor, (runningIcon.background as GradientDrawable).colour())
    }

    @Test
    fun aMissingIconFileDoesNotCrashTheScreen() {
        // Exceptions from any thread are collected here, so a crash during a background load is
        // recorded instead of lost.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // The folder exists but has no floating icon file in it, so the screen's image load
            // has nothing to read.
            settings.savePathIconImage = app.cacheDir.path
            start()
            val start = System.currentTimeMillis()
            // Waits a full 300 ms so that background loading finishes and any crash reaches the
            // handler.
            waitUntil("load done") { System.currentTimeMillis() - start > 300 }
        } finally {
            // The previous handler is restored even if start() throws.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun galleryImageAndIconPackIconBecomeTheSavedFloatingIcon() {
        val (activity, fragment) = start()
        val preview = fragment.find<ShapeableImageView>(R.id.floatingIconDemo)

        fragment.find<View>(R.id.btnFromGallery).performClick()
        answerImagePickAndCrop(activity)
        // The saved image replaces the default shape on the preview.
        waitUntil("gallery icon saved") { settings.savePathIconImage != "default" && preview.background == null }
        // The gallery crop is written as floating_icon.png in the folder stored in settings.
        val saved = File(settings.savePathIconImage!!, "floating_icon.png")
        assertTrue(saved.exists())

        // Deleting the file lets the icon pack step be detected when the same file reappears.
        saved.delete()
        fragment.find<View>(R.id.btnFromIconPack).performClick()
        // The icon pack button starts IconPackNameActivity for a result.
        val iconPick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(IconPackNameActivity::class.java.name, iconPick.component!!.className)
        val icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        // The chosen bitmap comes back under this extra, and the fragment saves it to the same
        // file.
        shadowOf(activity).receiveResult(iconPick, Activity.RESULT_OK, Intent().putExtra("ICON_PACK_BITMAP_ICON_EXTRA", icon))
        waitUntil("pack icon saved") { saved.exists() }
    }
}
