/*
 * Tests ChooseActionAppActivity, the chooser a panel slot opens: its tabs, the actions it offers
 * for each panel number, and the result it returns. start() launches it with the panel number
 * extra, as the slot editor does. list() waits until ViewPager2 has made the page's fragment and
 * its RecyclerView has laid out a row. names() binds a fresh holder for every position, so it also
 * reads rows that are off screen. Results are read from the activity shadow: appType 1 for an
 * action and 2 for an app.
 */
package com.sollazo.assistivetouch.taskcustompanel.choose_action_app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.list.AppListFragment
import app.resolve.waitUntil
import com.google.android.material.tabs.TabLayout
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.taskcustompanel.choose_action_app.actions.ActionsFragment
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChooseActionAppActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /** The listed name of an action id, from the same arrays the grid reads. */
    private fun nameOf(id: String): String {
        val ids = app.resources.getStringArray(R.array.action_package_name)
        // Finds the id in the package-name array and takes the name at the same index, so the two
        // arrays must stay in step. An unknown id gives index -1, and the lookup throws.
        return app.resources.getStringArray(R.array.action_names)[ids.indexOf("com.example.assistivetouch.$id")]
    }

    /** Started as the slot editor starts it, for a slot of the given panel. */
    private fun start(panel: Int): ChooseActionAppActivity = Robolectric.buildActivity(
        ChooseActionAppActivity::class.java,
        Intent(app, ChooseActionAppActivity::class.java).putExtra("EXTRA_REQUEST_PANEL_NUMBER", panel)
    ).setup().get()

    /** The list on one page of the chooser, once it shows items. */
    private fun ChooseActionAppActivity.list(page: Int): RecyclerView {
        // FragmentStateAdapter tags each fragment "f" followed by its item id, which here is the
        // position.
        waitUntil("page $page") { supportFragmentManager.findFragmentByTag("f$page")?.view != null }
        val list = supportFragmentManager.findFragmentByTag("f$page")!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)!!
        waitUntil("list items") { list.findViewHolderForAdapterPosition(0) != null }
        return list
    }

    /** The names the actions grid offers, read by binding each row. */
    private fun RecyclerView.names(): List<String> {
        @Suppress("UNCHECKED_CAST")
        val adapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Binding into holders created here, not the attached ones, reaches positions the
        // RecyclerView has not laid out.
        return (0 until adapter.itemCount).map { position ->
            val holder = adapter.createViewHolder(this, adapter.getItemViewType(position))
            adapter.bindViewHolder(holder, position)
            holder.itemView.findViewById<TextView>(R.id.txtAppName).text.toString()
        }
    }

    @Test
    fun actionsTabReturnsThePickedActionToTheSlot() {
        val activity = start(0)
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        // The tab titles must match the tab_app_action array, in order.
        assertEquals(app.resources.getStringArray(R.array.tab_app_action).toList(), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        assertTrue(activity.supportFragmentManager.findFragmentByTag("f0") is ActionsFragment)
        val grid = activity.list(0)
        val names = grid.names()
        // The gesture-only entries are not offered for a panel slot.
        assertFalse(names.contains(nameOf("Open_Panel")) || names.contains(nameOf("Hide_Touch_Icon")))
        assertTrue(names.containsAll(listOf(nameOf("Home_Button"), nameOf("Actions"), nameOf("WiFi"))))
        // The two columns' rows stand the spacing apart
        assertEquals(app.resources.getDimensionPixelSize(R.dimen.dimen_16dp),
            grid.findViewHolderForAdapterPosition(2)!!.itemView.top - grid.findViewHolderForAdapterPosition(0)!!.itemView.bottom)

        // An index in names equals the adapter position, since names() walked the positions in
        // order.
        grid.findViewHolderForAdapterPosition(names.indexOf(nameOf("Home_Button")))!!.itemView.performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals(nameOf("Home_Button"), result.getStringExtra("appName"))
        // appType 1 marks an action; the action's id travels in packageName.
        assertEquals(1, result.getIntExtra("appType", 0))
        assertEquals("com.example.assistivetouch.Home_Button", result.getStringExtra("packageName"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun panelThreeOffersOnlyActionsWithoutTheFolderItself() {
        val activity = start(3)
        // Panel 3 gets a single tab and a single page, actions only.
        assertEquals(1, activity.findViewById<TabLayout>(R.id.tabs).tabCount)
        assertEquals(1, activity.findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)
        val names = activity.list(0).names()
        assertFalse(names.contains(nameOf("Actions")))
        assertTrue(names.contains(nameOf("Home_Button")))
    }

    @Test
    fun appsTabIsTheAppListInPickerModeAndReturnsTheApp() {
        // Registered with a launcher filter so the apps list includes it.
        val component = ComponentName("com.test.app", "com.test.app.Main")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(component)
            addIntentFilterForActivity(
                component,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
            )
        }
        val activity = start(1)
        // Moving to page 1 makes ViewPager2 create the apps fragment.
        activity.findViewById<ViewPager2>(R.id.viewPager)!!.currentItem = 1
        val list = activity.list(1)
        val page = activity.supportFragmentManager.findFragmentByTag("f1") as AppListFragment
        // A false flag puts the apps page in picker mode, so a tap returns the app instead of
        // launching it.
        assertFalse(page.requireArguments().getBoolean("EXTRA_LAUNCH_APP"))
        // the list also holds this app's own launcher entry: tap the test app's row
        (0 until list.adapter!!.itemCount).first {
            // Clicks rows in order until the result names the test app; first() throws if no row
            // does.
            list.findViewHolderForAdapterPosition(it)!!.itemView.performClick()
            shadowOf(activity).resultIntent?.getStringExtra("packageName") == "com.test.app"
        }

        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // appType 2 marks an app, which is returned with its package and its launcher activity.
        assertEquals(2, result.getIntExtra("appType", 0))
        assertEquals("com.test.app", result.getStringExtra("packageName"))
        assertEquals("com.test.app.Main", result.getStringExtra("activityName"))
    }
}
