package app.panel

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActionDatabaseTest {

    private fun slots(database: ActionDatabase, panel: Int): List<Pair<Int, String>> =
        database.queryByPanel(panel).use { cursor ->
            val rows = mutableListOf<Pair<Int, String>>()
            while (cursor.moveToNext()) {
                assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("appType")))
                rows.add(
                    cursor.getInt(cursor.getColumnIndexOrThrow("positionOnPanel")) to
                            cursor.getString(cursor.getColumnIndexOrThrow("packageName")).substringAfterLast('.')
                )
            }
            rows.sortedBy { it.first }
        }

    @Test
    fun aNewDatabaseSeedsTheMainPageAndTheActionFolder() {
        val database = ActionDatabase(RuntimeEnvironment.getApplication()).also { it.openWritableDatabase() }

        assertEquals(
            listOf(1 to "Actions", 3 to "WiFi", 4 to "App_Drawer", 5 to "Flashlight", 7 to "Home_Button"),
            slots(database, 0)
        )
        assertEquals(
            listOf(1 to "Home_Button", 3 to "Lock_Screen", 5 to "Phone_Settings", 7 to "Auto_Rotate"),
            slots(database, 3)
        )
        assertEquals(emptyList<Pair<Int, String>>(), slots(database, 1) + slots(database, 2))
        database.close()
    }
}
