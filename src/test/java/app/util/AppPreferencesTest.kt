/*
 * Checks AppPreferences against the raw shared preferences file. It covers the gesture defaults,
 * the keys the setters write, the default video size derived from the screen, and the file-name
 * pattern FileNameFormatter builds from the prefix and format. Reading the file directly pins the
 * key names that other readers use.
 */
package app.util

import android.content.Context
import com.sollazo.assistivetouch.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The same file AppPreferences writes, read directly so key names are checked and not just
     * round trips.
     */
    private val store = context.getSharedPreferences("assistive_touch_preference", Context.MODE_PRIVATE)

    @Test
    fun gestureDefaultsAreTheActionIdsAndLabelsThePanelDispatches() {
        val settings = AppPreferences(context)
        assertEquals("com.example.assistivetouch.Open_Panel", settings.actionSingleTap)
        assertEquals(context.getString(R.string.open_panel), settings.actionSingleTapName)
        assertEquals("com.example.assistivetouch.Hide_Touch_Icon", settings.actionLongPress)
        assertEquals("com.example.assistivetouch.Open_Panel", settings.actionSwipeLeft)
        assertEquals(2, settings.nightMode)
        assertEquals(true, settings.showNotification)
    }

    @Test
    fun writesLandUnderTheKeysTheOtherReadersUse() {
        val settings = AppPreferences(context)
        settings.brightness = 4
        settings.opacity = 120
        settings.showNotification = false
        settings.externalStorageUri = "content://com.android.externalstorage.documents/tree/primary%3ADCIM"
        settings.lastSimpleMagicButtonY = 77
        // Each read uses a default unlike the value written, so a missing key fails the assert.
        assertEquals(4, store.getInt("SET_BRIGHTNESS", -1))
        assertEquals(120, store.getInt("OPACITY", -1))
        assertEquals(false, store.getBoolean("SHOW_NOTIFICATION", true))
        assertEquals(
            "content://com.android.externalstorage.documents/tree/primary%3ADCIM",
            store.getString("EXTERNAL_STORAGE_URI", null)
        )
        assertEquals(77, store.getInt("LAST_SIMPLE_MAGIC_BUTTON_Y", -1))
    }

    /**
     * xxhdpi is 3 px per dp, so 360x800 dp is 1080x2400 px. The short side 1080 is scaled to 720,
     * the long side is scaled by the same factor, and the long side is written first.
     */
    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    fun videoSizeDefaultScalesALargeScreenToA720ShortSide() {
        // 1080 x 2400 px: 720 / 0.45 = 1600
        assertEquals("1600:720", AppPreferences(context).videoSize)
    }

    @Test
    @Config(qualifiers = "w321dp-h481dp-mdpi")
    fun videoSizeDefaultKeepsASmallScreenRoundedUpToEvenSides() {
        assertEquals("482:322", AppPreferences(context).videoSize)
    }

    @Test
    fun fileNamePatternQuotesThePrefixAndEndsInMp4() {
        // The prefix holds a quote, which must come out literally and not act as a pattern quote.
        store.edit().putString("SAVE_FILE_PREFIX", "Rec'x").putString("FILE_NAME_FORMAT", "yyyy").commit()
        val settings = AppPreferences(context)
        // The epoch's year in the default zone may be 1969 or 1970, so it is computed rather than
        // fixed.
        val year = java.text.SimpleDateFormat("yyyy", java.util.Locale.US).format(Date(0))
        assertEquals("Rec'x_$year.mp4", FileNameFormatter.createFormat(settings).format(Date(0)))
        // The trim form adds _trim before the extension.
        assertEquals("Rec'x_${year}_trim.mp4", FileNameFormatter.createFormat(settings, true).format(Date(0)))
        store.edit().remove("SAVE_FILE_PREFIX").commit()
        // The same settings object sees the removal, and with no prefix there is no leading
        // underscore.
        assertEquals("$year.mp4", FileNameFormatter.createFormat(settings).format(Date(0)))
    }
}
