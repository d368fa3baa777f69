package app.resolve

import app.search.IconPackRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IconPackHelperTest {

    private val app = RuntimeEnvironment.getApplication()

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
        helper.iconCache = cache
        assertEquals(
            mapOf(
                "kept" to "x",
                "ComponentInfo{com.a/com.a.Main}" to "pack_icon",
                "ComponentInfo{com.b/com.b.Start}" to "b_icon"
            ),
            cache
        )
        assertNotNull(helper.getDrawable("pack_icon"))
        // Named by the appfilter but missing from the pack.
        assertNull(helper.getDrawable("b_icon"))

        // The settings tab's call form reads the same map.
        val other = mutableMapOf<String, String>()
        IconPackHelper().apply {
            setIconPackName(TEST_PACK)
            initialize(app)
            setCache(other)
            assertNotNull(loadIcon("pack_icon"))
        }
        assertEquals(cache - "kept", other)
    }

    @Test
    fun packNotInstalledGivesNoEntriesAndNoIcons() {
        val helper = IconPackHelper().apply {
            setIconPack("com.not.installed")
            load(app)
        }
        val cache = mutableMapOf<String, String>()
        helper.setCache(cache)
        assertTrue(cache.isEmpty())
        assertNull(helper.loadIcon("pack_icon"))
    }

    @Test
    fun repositoryListsInstalledPacksThenTheStoreEntry() {
        installTestIconPack(appfilter)
        val packs = IconPackRepository.loadIconPacks(app)
        assertEquals(listOf(TEST_PACK, "market://search?q=Icon+Pack"), packs.map { it.packageName })
        assertEquals("Test Pack", packs[0].label.toString())
    }
}
