/*
 * Checks that IconPackHelper reads an icon pack's appfilter into a component-to-drawable map and
 * resolves drawables from the pack. It also checks that IconPackNameActivity lists installed
 * packs, then a pack's icons, and returns the picked icon as a bitmap. Both tests install the same
 * pack through installTestIconPack, whose resources serve the appfilter text below and hold only
 * pack_icon.
 */
package app.resolve

import android.app.Activity
import android.graphics.Bitmap
import android.view.ViewGroup
import android.widget.GridView
import com.sollazo9.iconpakagereader.activity.IconPackNameActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IconPackHelperTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Two items name drawables, the :CALENDAR item has an empty drawable, and iconback and scale
     * are not items.
     */
    private val appfilter = """
        <resources>
            <iconback img1="back"/>
            <item component="ComponentInfo{com.a/com.a.Main}" drawable="pack_icon"/>
            <item component="ComponentInfo{com.b/com.b.Start}" drawable="b_icon"/>
            <item component=":CALENDAR" drawable=""/>
            <scale factor="0.8"/>
        </resources>
    """.trimIndent()

    @Test
    fun appfilterGivesComponentToDrawableMapAndThePackResolvesItsDrawables() {
        installTestIconPack(appfilter)

        // The editor's call form: the map handed over after load is filled in place.
        val helper = IconPackHelper().apply {
            setIconPack(TEST_PACK)
            load(app)
        }
        val cache = mutableMapOf("kept" to "x")
        // Assigning the cache after load copies the parsed entries into the given map and keeps
        // what it already held.
        helper.iconCache = cache
        // Only the two ComponentInfo items land in the map; the :CALENDAR item, iconback and scale
        // add nothing.
        assertEquals(
            mapOf(
                "kept" to "x",
                "ComponentInfo{com.a/com.a.Main}" to "pack_icon",
                "ComponentInfo{com.b/com.b.Start}" to "b_icon"
            ),
            cache
        )
        // pack_icon resolves because the pack's resources map it to a real drawable id.
        assertNotNull(helper.getDrawable("pack_icon"))
        // Named by the appfilter but missing from the pack.
        assertNull(helper.getDrawable("b_icon"))

        // A pack that is not installed gives no entries and no icons.
        IconPackHelper().apply {
            setIconPack("com.not.installed")
            load(app)
            val none = mutableMapOf<String, String>()
            iconCache = none
            assertTrue(none.isEmpty())
            assertNull(getDrawable("pack_icon"))
        }
    }

    @Test
    fun iconPackActivityListsPacksThenTheirIconsAndReturnsThePickedOne() {
        installTestIconPack(appfilter)
        val activity = Robolectric.buildActivity(IconPackNameActivity::class.java).setup().get()
        val grid = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as GridView
        // Packs load in the background, so the grid is polled until the one installed pack shows.
        waitUntil("packs") { grid.adapter?.count == 1 }
        grid.performItemClick(null, 0, 0)
        // Both drawables the appfilter names are offered; only the one the pack holds can be picked.
        waitUntil("icons") { grid.adapter.count == 2 }
        // Position 1 is b_icon, which the pack lacks, so picking it keeps the screen open.
        grid.performItemClick(null, 1, 1)
        assertFalse(activity.isFinishing)
        // Position 0 is pack_icon; picking it returns OK with the bitmap and finishes the screen.
        grid.performItemClick(null, 0, 0)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertNotNull(shadowOf(activity).resultIntent.getParcelableExtra<Bitmap>("ICON_PACK_BITMAP_ICON_EXTRA"))
        assertTrue(activity.isFinishing)
    }
}
