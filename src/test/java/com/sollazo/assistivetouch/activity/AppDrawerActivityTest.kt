/*
 * Tests AppDrawerActivity under Robolectric against a fake package manager, so the drawer lists
 * only the launcher entries registered by install. Each test sets appDrawerStyle before it builds
 * the activity. Style 0 gives a one-column list backed by AlphabetAdapter, and style 1 gives a
 * five-column grid with another adapter. The list can fill after setup returns, so tests poll
 * itemCount with waitFor before reading positions, and they wait again after each SearchView
 * query. Launches are read back from the activity's shadow as the next started intent.
 */
package com.sollazo.assistivetouch.activity

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.list.AlphabetAdapter
import app.panel2.TestSupport
import app.panel2.TestSupport.idle
import app.panel2.TestSupport.waitFor
import app.util.AppPreferences
import com.sollazo.assistivetouch.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppDrawerActivityTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var settings: AppPreferences

    /**
     * The same MAIN/LAUNCHER intent is used to add and to remove fake entries, so a removal finds
     * the entries install registered.
     */
    private val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    /**
     * The package is "com.example." plus the lowercased label, and the activity is that package
     * plus ".Main". For "Maps" this gives com.example.maps and com.example.maps.Main, which are
     * the names the launch assertions compare against.
     */
    private fun install(label: String) {
        val pkg = "com.example." + label.lowercase()
        val info = ResolveInfo().apply {
            nonLocalizedLabel = label
            activityInfo = ActivityInfo().apply {
                packageName = pkg
                name = "$pkg.Main"
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            }
        }
        shadowOf(context.packageManager).addResolveInfoForIntent(launcher, info)
    }

    @Before
    fun setUp() {
        settings = TestSupport.freshState(context)
        // Two labels start with C and one with M, which the sorting and filtering checks below
        // rely on.
        for (label in listOf("Maps", "Calculator", "Calendar")) install(label)
    }

    @Test
    fun drawerListsLauncherAppsFiltersThemAndLaunchesTheTappedOrFirstMatch() {
        settings.appDrawerStyle = 0
        val activity = Robolectric.buildActivity(AppDrawerActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        val search = activity.findViewById<SearchView>(R.id.searchView)
        val adapter = list.adapter as AlphabetAdapter
        // Positions are read only once at least the three installed apps are in the adapter.
        waitFor { adapter.itemCount >= 3 }

        // One column, sorted by name, with the first letter in the fast-scroll popup
        assertEquals(1, (list.layoutManager as GridLayoutManager).spanCount)
        // Sorted by name, the list is Calculator, Calendar, Maps. The first "C" is Calculator, so
        // two positions later must be Maps with the popup "M".
        val calculator = (0 until adapter.itemCount).first { adapter.getPopupText(it) == "C" }
        assertEquals("M", adapter.getPopupText(calculator + 2))

        // "cal" keeps Calculator and Calendar, and position 1 is Calendar. The idle lets the
        // filtered rows lay out, so a view holder exists to click.
        search.setQuery("cal", false)
        waitFor { adapter.itemCount == 2 }
        idle(100)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("com.example.calendar.Main", shadowOf(activity).nextStartedActivity.component!!.className)

        // Submitting a query that matches nothing must start no activity.
        search.setQuery("zzz", false)
        waitFor { adapter.itemCount == 0 }
        search.setQuery("zzz", true)
        assertNull(shadowOf(activity).nextStartedActivity)

        // "aps" is inside "Maps" but is not its prefix, so the filter matches substrings.
        // Submitting a query with a single match launches that app.
        search.setQuery("aps", false)
        waitFor { adapter.itemCount == 1 }
        search.setQuery("aps", true)
        assertEquals("com.example.maps.Main", shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun anAppRemovedAndAnotherAddedShowOnTheNextOpening() {
        settings.appDrawerStyle = 0
        // Each call opens a new drawer and returns the first letters in list order. Before the
        // change this is C, C, M.
        fun names(): List<String> {
            val adapter = Robolectric.buildActivity(AppDrawerActivity::class.java).setup().get()
                .findViewById<RecyclerView>(R.id.recyclerView).adapter as AlphabetAdapter
            waitFor { adapter.itemCount >= 3 }
            return (0 until adapter.itemCount).map { adapter.getPopupText(it) }
        }
        val before = names()
        assertTrue("M" in before && "B" !in before)
        // After Maps is removed and Browser is added, the expected list is [C, C] plus B, sorted
        // to B, C, C, which matches the name order Browser, Calculator, Calendar.
        shadowOf(context.packageManager).removeResolveInfosForIntent(launcher, "com.example.maps")
        install("Browser")
        assertEquals((before - "M" + "B").sorted(), names())
    }

    @Test
    fun otherStylesShowAGrid() {
        settings.appDrawerStyle = 1
        val activity = Robolectric.buildActivity(AppDrawerActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)

        // Style 1 switches to five columns and drops the alphabet adapter.
        assertEquals(5, (list.layoutManager as GridLayoutManager).spanCount)
        assertTrue(list.adapter !is AlphabetAdapter)
    }
}
