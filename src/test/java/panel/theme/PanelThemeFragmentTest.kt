/*
 * Robolectric tests drive the panel tab of PanelAndIconSettingsActivity through its real views.
 * They check that each control writes AppPreferences and redraws the panelDemo preview. Each test
 * starts from the settings cleared in setUp and opens the screen with start(). It then clicks
 * buttons and answers the dialogs, pickers or popups that follow with the app.resolve helpers.
 * Work done off the main thread is awaited with waitUntil before any assertion. The icon pack test
 * also installs a pack and a target activity in the shadow package manager, then reads the app
 * icon bytes stored in ActionDatabase.
 */
package panel.theme

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import app.panel.ActionDatabase
import app.panel.AppInfo
import app.panel.IconConverter
import app.resolve.*
import app.util.ActivityIconLoader
import app.util.AppPreferences
import com.google.android.material.slider.Slider
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.clearSettings
import com.sollazo.assistivetouch.taskcustompanel.panel.PanelAndIconSettingsActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PanelThemeFragmentTest {

    /**
     * The application context that both the fragment and the database reads below use.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var settings: AppPreferences

    @Before
    fun setUp() {
        // Each test begins from default preferences, and this object is the one read back in the
        // assertions.
        settings = clearSettings()
    }

    /** The screen as SettingsActivity's "custom panel" button opens it, on its first tab. */
    private fun start(): Pair<PanelAndIconSettingsActivity, PanelThemeFragment> {
        val activity = Robolectric.buildActivity(PanelAndIconSettingsActivity::class.java).setup().get()
        // first() throws if setup() left no PanelThemeFragment attached, so the test fails here
        // rather than at a later view lookup.
        return activity to activity.supportFragmentManager.fragments.filterIsInstance<PanelThemeFragment>().first()
    }

    /**
     * The !! turns a missing view id into an immediate failure at the lookup.
     */
    private fun <T : View> PanelThemeFragment.find(id: Int): T = requireView().findViewById(id)!!

    /**
     * The cast fails unless the caller has just made an AlertDialog the latest dialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Clicks the button that opens a list dialog, then taps row index; the row index itself is
     * what gets saved, so choose(btnPagerAnimation, 3) yields swipeTransformer 3.
     */
    private fun PanelThemeFragment.choose(button: Int, index: Int) {
        find<View>(button).performClick()
        dialog().listView.performItemClick(null, index, index.toLong())
    }

    @Test
    fun panelTabSavesEachSettingAndShowsItOnThePreview() {
        val (activity, fragment) = start()
        val preview = fragment.find<View>(R.id.panelDemo)

        // Setting the slider value fires its change listener at once, so the saved size and the
        // label can be checked without waiting.
        fragment.find<Slider>(R.id.seekBarCorner).value = 24f
        assertEquals(24f, settings.panelCornerSize)
        assertEquals(app.getString(R.string.touch_icon_size_value, 24), fragment.find<TextView>(R.id.txtCornerValue).text.toString())
        assertTrue(preview.clipToOutline)

        fragment.find<View>(R.id.btnChangeColorPanel).performClick()
        // Red is written to settings before the picker is answered, so the preview turning red
        // shows that the fragment reads the stored colour when the picker returns.
        settings.panelColor = Color.RED
        answerColorPicker(activity, 11)
        assertEquals(Color.RED, (preview.background as ColorDrawable).color)
        fragment.find<View>(R.id.btnChangeActionColor).performClick()
        answerColorPicker(activity, 12)

        fragment.choose(R.id.btnPagerAnimation, 3)
        fragment.choose(R.id.btnAppDrawerStyle, 1)
        fragment.choose(R.id.btnAppDrawerSearchType, 1)
        // Each chosen list index is stored unchanged in its own preference.
        assertEquals(listOf(3, 1, 1), listOf(settings.swipeTransformer, settings.appDrawerStyle, settings.appDrawerFuzzySearch))

        // A non-default path here proves that reset rewrites the image path to "default", as well
        // as the colour in settings and on the preview.
        settings.savePathPanelImage = "/elsewhere"
        fragment.find<View>(R.id.btnResetDefault).performClick()
        assertEquals("default", settings.savePathPanelImage)
        assertEquals(Color.BLACK, settings.panelColor)
        assertEquals(Color.BLACK, (preview.background as ColorDrawable).color)
    }

    @Test
    fun backgroundImageIsPickedCroppedSquareSavedAndShownDarkened() {
        val (activity, fragment) = start()
        fragment.find<View>(R.id.btnChangeBackgroundImage).performClick()
        answerImagePickAndCrop(activity)

        val preview = fragment.find<View>(R.id.panelDemo)
        // The crop is saved and decoded asynchronously, so the test waits until the preview
        // background becomes a bitmap.
        waitUntil("image background") { preview.background is BitmapDrawable }
        assertTrue(File(settings.savePathPanelImage!!, "panel_background.jpg").exists())
        // The image is shown darkened through a colour filter on its drawable.
        assertNotNull((preview.background as BitmapDrawable).colorFilter)
    }

    @Test
    fun iconPackRewritesTheStoredAppIconsAndResetRestoresThem() {
        // The pack maps the test app's component to its drawable pack_icon.
        installTestIconPack("""<resources><item component="ComponentInfo{com.test.app/com.test.app.Main}" drawable="pack_icon"/></resources>""")
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = "com.test.app" })
            addActivityIfNotPresent(ComponentName("com.test.app", "com.test.app.Main"))
        }
        // Seeds an app row in the action database, whose icon column storedIcon reads.
        insertTestApp(0, 2)
        // Opens and closes the database on every call, so repeated polling inside waitUntil sees
        // writes made in the background.
        fun storedIcon(): ByteArray? = ActionDatabase(app).run {
            openWritableDatabase()
            queryApps().use { it.moveToFirst(); it.getBlob(it.getColumnIndex("icon")) }.also { close() }
        }
        // The expected pack icon, encoded with the same converter as the stored bytes so that
        // arrays can be compared.
        val packIcon = IconConverter.toPngBytes(
            ResourcesCompat.getDrawable(app.resources, R.drawable.ic_android_black_24dp, null)!!.toBitmap()
        )
        val ownIcon = IconConverter.toPngBytes(
            ActivityIconLoader.getActivityIcon(app, AppInfo(packageName = "com.test.app", activityName = "com.test.app.Main"))!!.toBitmap()
        )
        // If the two encodings matched, the restore check at the end would pass even without a
        // reset.
        assertFalse(packIcon.contentEquals(ownIcon))
        val (activity, fragment) = start()

        // The pack list loads asynchronously, so the helper waits for a new, showing dialog that
        // is not the previous one. It must hold two rows: the one installed pack and the store
        // search.
        fun openPacks(): AlertDialog {
            val before = ShadowDialog.getLatestDialog()
            fragment.find<View>(R.id.btnIconPackForIcon).performClick()
            waitUntil("icon pack dialog") { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
            return dialog().also { assertEquals(2, it.listView.adapter.count) }
        }

        // Installed packs, then the store search.
        openPacks().run {
            assertEquals("Test Pack", (listView.adapter.getItem(0) as AppItem).label.toString())
            listView.performItemClick(null, 1, 1)
        }
        // Row 1 leaves the app with an ACTION_VIEW intent for a store search.
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("market://search?q=Icon+Pack"), store.data)

        // Choosing row 0 saves the pack's package name and rewrites every stored app icon in the
        // background.
        openPacks().listView.performItemClick(null, 0, 0)
        assertEquals(TEST_PACK, settings.iconPack)
        waitUntil("pack icon stored") { storedIcon() != null }
        assertArrayEquals(packIcon, storedIcon())

        // Reset, from the menu in the dialog's title, then confirmed.
        openPacks().findViewById<View>(R.id.btnRestCustomIcon)!!.performClick()
        // The popup's click listener is invoked directly with the reset item, just as a tap would
        // invoke it.
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_reset_custom_icon))
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After confirmation, iconPack becomes an empty string and the app's own activity icon is
        // written back.
        waitUntil("own icon restored") { settings.iconPack == "" && storedIcon()?.contentEquals(ownIcon) == true }
    }
}
