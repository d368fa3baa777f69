/*
 * Checks ApplicationAdapter's search over four named apps. filterApps computes a result without
 * touching the shown list, and showFiltered applies it, so itemCount changes only after the second
 * call. A true flag matches by prefix and false by substring, both ignoring case.
 */
package app.list

import app.panel.AppInfo
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApplicationAdapterTest {

    private val adapter = ApplicationAdapter(48, object : ApplicationAdapter.OnAppClickListener {
        override fun onAppClick(appInfo: AppInfo) {}
    }, MainScope(), false).apply {
        // Each app's package name is the same as its name.
        setApps(listOf("Calculator", "Calendar", "Local Cam", "Maps").map { AppInfo(appName = it, packageName = it) })
    }

    @Test
    fun searchMatchesByPrefixOrBySubstringIgnoringCaseAndABlankQueryShowsAll() {
        // Filtering, which runs off the main thread, leaves the shown list until showFiltered
        val result = adapter.filterApps("CA", true)
        assertEquals(4, adapter.itemCount)
        adapter.showFiltered(result)
        // The prefix "CA" matches Calculator and Calendar but not Local Cam.
        assertEquals(2, adapter.itemCount)
        assertEquals("Calculator", adapter.getFirstApp()!!.appName)

        adapter.showFiltered(adapter.filterApps("ca", false))
        // As a substring, "ca" also matches Local Cam, which gives 3.
        assertEquals(3, adapter.itemCount)

        // A query of only a space counts as blank and shows all four.
        adapter.showFiltered(adapter.filterApps(" ", false))
        assertEquals(4, adapter.itemCount)

        // A refreshed list is what later searches run over
        adapter.setApps(listOf("Camera", "Maps").map { AppInfo(appName = it, packageName = it) })
        adapter.showFiltered(adapter.filterApps("ca", true))
        assertEquals("Camera", adapter.getFirstApp()!!.appName)
        adapter.showFiltered(adapter.filterApps("", false))
        assertEquals(2, adapter.itemCount)
    }
}
