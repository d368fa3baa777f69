/*
 * Tests the slot editor in PanelAndIconSettingsActivity. PanelItemFragment shows four panels of
 * nine slots in a ViewPager2, fills them from ActionDatabase, and writes each pick, removal or
 * icon change back. Tests seed rows, open the activity, tap or long-press a slot and answer the
 * chooser through the activity shadow. They then poll with waitUntil until both the stored row and
 * the shown PanelItem change. rows() reads one panel's stored rows keyed by slot position.
 */
package com.sollazo.assistivetouch.taskcustompanel.panel

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.panel.ActionDatabase
import app.panel2.PanelItemAdapter
import app.resolve.*
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.clearSettings
import com.sollazo.assistivetouch.taskcustompanel.choose_action_app.ChooseActionAppActivity
import com.sollazo9.iconpakagereader.activity.IconPackNameActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import panel.theme.PanelThemeFragment

@RunWith(RobolectricTestRunner::class)
class PanelItemFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: PanelAndIconSettingsActivity

    /**
     * One stored row: id, name, package, activity name, type, and the icon bytes or null.
     */
    private class Row(val id: Int, val name: String?, val pkg: String?, val cls: String?, val type: Int, val icon: ByteArray?)

    @Before
    fun setUp() {
        clearSettings()
        // com.test.app's activity resolves, so it has an icon of its own.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("com.test.app", "com.test.app.Main"))
    }

    /** One panel's rows by slot. */
    private fun rows(panel: Int): Map<Int, Row> = ActionDatabase(app).run {
        // Opens a connection for each read and closes it afterwards, so each poll reads the rows
        // as they stand.
        openWritableDatabase()
        val rows = mutableMapOf<Int, Row>()
        queryByPanel(panel).use { c ->
            fun s(column: String) = c.getString(c.getColumnIndex(column))
            fun i(column: String) = c.getInt(c.getColumnIndex(column))
            while (c.moveToNext()) {
                val icon = c.getColumnIndex("icon").let { if (c.isNull(it)) null else c.getBlob(it) }
                // Keyed by positionOnPanel, so a second row with the same position replaces the
                // first in the map.
                rows[i("positionOnPanel")] = Row(i("_id"), s("appName"), s("packageName"), s("activityName"), i("appType"), icon)
            }
        }
        close()
        rows
    }

    /** The panel and icon settings screen, with the editor's four pages laid out. */
    private fun start() {
        activity = Robolectric.buildActivity(PanelAndIconSettingsActivity::class.java).setup().get()
        // slot(3, 8) throws until the last slot of the last page exists, which means all four
        // grids are laid out.
        waitUntil("panel pages") { runCatching { slot(3, 8) }.isSuccess }
    }

    /**
     * The editor sits in PanelThemeFragment's child fragment manager, in the panelSettingsFragment
     * container.
     */
    private fun editor() = activity.supportFragmentManager.fragments.filterIsInstance<PanelThemeFragment>().first()
        .childFragmentManager.findFragmentById(R.id.panelSettingsFragment) as PanelItemFragment

    private fun pager() = editor().requireView().findViewById<ViewPager2>(R.id.viewPager)!!

    private fun grid(page: Int) =
        (pager().getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(page)!!.itemView as RecyclerView

    private fun slot(page: Int, position: Int): View = grid(page).findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * The item held by the grid's adapter, which can change before the view is rebound.
     */
    private fun shown(page: Int, position: Int) = (grid(page).adapter as PanelItemAdapter).getPanelItem(position)

    /** Taps the slot and answers the chooser it opens with the pick. */
    private fun pick(page: Int, position: Int, name: String, type: Int, pkg: String, cls: String? = null) {
        slot(page, position).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ChooseActionAppActivity::class.java.name, started.component!!.className)
        // The chooser is told the slot's panel, which decides the actions it offers.
        assertEquals(page, started.getIntExtra("EXTRA_REQUEST_PANEL_NUMBER", -1))
        val result = Intent().putExtra("appName", name).putExtra("appType", type)
            .putExtra("packageName", pkg).putExtra("activityName", cls)
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result)
    }

    private fun longPressMenu(position: Int, index: Int) {
        slot(0, position).performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The app slot menu holds three items: restore icon at 0, icon from a pack at 1, and
        // remove at 2.
        assertEquals(3, dialog.listView.adapter.count)
        dialog.listView.performItemClick(null, index, index.toLong())
    }

    @Test
    fun slotEditorShowsFourPanelsOfNineAndEditsTheirSlots() {
        insertTestApp(0, 2)
        // The second seeded row names a package that is not installed.
        insertTestApp(1, 0, "com.gone")
        start()
        assertEquals(4, pager().adapter!!.itemCount)
        assertEquals(9, grid(0).adapter!!.itemCount)
        assertNotNull(editor().requireView().findViewById<View>(R.id.dotsIndicator))
        assertEquals("com.example.assistivetouch.Actions", shown(0, 1).packageName)
        // An app no longer installed loses its slot, in the database and on the page.
        assertNull(rows(1)[0])
        assertNull(shown(1, 0).packageName)

        pick(0, 0, "Volume up", 1, "com.example.assistivetouch.Volume_Up")
        // Waits for the stored row and the adapter item together, since the write and the rebind
        // happen separately.
        waitUntil("stored and shown pick") { rows(0)[0]?.pkg == "com.example.assistivetouch.Volume_Up" && shown(0, 0).appName == "Volume up" }

        // Long-pressing an action slot removes it.
        slot(0, 1).performLongClick()
        // An action slot has no menu: a long press removes it at once, and the shown item returns
        // to type 0.
        waitUntil("removed action") { rows(0)[1] == null && shown(0, 1).appType == 0 }

        // Long-pressing an app slot offers restore icon, icon from a pack, remove.
        longPressMenu(2, 1)
        val iconPick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(IconPackNameActivity::class.java.name, iconPick.component!!.className)
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // The pack's pick comes back as a Bitmap extra, which the fragment stores as the row's
        // icon bytes.
        shadowOf(activity).receiveResult(iconPick, Activity.RESULT_OK, Intent().putExtra("ICON_PACK_BITMAP_ICON_EXTRA", bitmap))
        waitUntil("icon from pack") { rows(0)[2]?.icon != null }
        longPressMenu(2, 2)
        waitUntil("removed app") { rows(0)[2] == null }
    }

    @Test
    fun aPickInsertsOrUpdatesTheSlotRowWithTheIconItNeeds() {
        // The pack maps a single component to a drawable. com.pack.app is not installed, so its
        // icon can only come from the pack.
        installTestIconPack("""<resources><item component="ComponentInfo{com.pack.app/com.pack.app.Main}" drawable="pack_icon"/></resources>""")
        clearSettings().iconPack = TEST_PACK
        start()
        val cache = PanelItemFragment::class.java.getDeclaredField("iconCache").apply { isAccessible = true }
        // The test waits for the pack to fill iconCache, because a pick made before that would not
        // find the pack icon.
        waitUntil("icon pack loaded") { (cache.get(editor()) as Map<*, *>).isNotEmpty() }

        // An app the pack maps gets the pack's icon, though its own activity does not resolve.
        pick(0, 0, "Pack App", 2, "com.pack.app", "com.pack.app.Main")
        waitUntil("pack app row") { rows(0)[0] != null }
        rows(0)[0]!!.run {
            assertEquals(listOf<Any?>("Pack App", "com.pack.app", "com.pack.app.Main", 2), listOf(name, pkg, cls, type))
            assertNotNull(icon)
        }
        // An app the pack does not map gets its activity's icon; one with neither gets none.
        pick(0, 2, "Test App", 2, "com.test.app", "com.test.app.Main")
        waitUntil("own icon app row") { rows(0)[2] != null }
        assertNotNull(rows(0)[2]!!.icon)
        pick(0, 6, "Gone", 2, "com.gone", "com.gone.Main")
        waitUntil("iconless app row") { rows(0)[6] != null }
        assertNull(rows(0)[6]!!.icon)

        // A pick into a filled slot rewrites that row in place; an action gets no icon.
        val before = rows(3)
        // Page 3 is shown first so its slots can be tapped; without smooth scrolling it moves
        // there at once.
        pager().setCurrentItem(3, false)
        pick(3, 1, "Lock screen", 1, "com.example.assistivetouch.Lock_Screen")
        waitUntil("updated row") { rows(3)[1]?.pkg == "com.example.assistivetouch.Lock_Screen" }
        val after = rows(3)
        // An equal row count and the same id show that slot 1's row was rewritten in place, not
        // added again.
        assertEquals(before.size, after.size)
        assertEquals(before[1]!!.id, after[1]!!.id)
        assertEquals(1, after[1]!!.type)
        assertNull(after[1]!!.icon)
    }
}
