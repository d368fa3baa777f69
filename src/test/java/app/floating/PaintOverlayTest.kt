/*
 * Checks PaintOverlay. showOverlay adds a full-screen DrawView and a menu window, and strokes
 * dragged on the canvas are counted through the shadow canvas. The menu's undo removes one stroke.
 * The colour dialog edits brush size and colour, writes both to the preferences and shows the
 * colour on the menu. Dragging the menu stores its place as floats, and the close button removes
 * both windows.
 */
package app.floating

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import app.floating.OverlayTestSupport.app
import app.floating.OverlayTestSupport.drag
import app.floating.OverlayTestSupport.idle
import app.floating.OverlayTestSupport.params
import app.floating.OverlayTestSupport.prefs
import app.floating.OverlayTestSupport.windowManager
import app.floating.OverlayTestSupport.windows
import app.util.AppPreferences
import com.google.android.material.slider.Slider
import com.larswerkman.holocolorpicker.ColorPicker
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.customview.simpledawer.DrawView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Legacy graphics mode lets shadowOf(canvas) record each path drawn, which drawnPaths counts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class PaintOverlayTest {

    /** Paths DrawView paints: each kept stroke plus the stroke in progress. */
    private fun drawnPaths(view: View): Int {
        // The bitmap's size does not matter, since only the number of path paints is read.
        val canvas = Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        return shadowOf(canvas).pathPaintHistoryCount
    }

    @Test
    fun canvasDrawsUndoesClosesAndItsColourDialogIsStoredAndApplied() {
        // The menu's place is stored as floats, unlike the integer places of the other overlays.
        prefs().edit().putFloat("LAST_X_POSITION_OF_DRAW", 12f).putFloat("LAST_Y_POSITION_OF_DRAW", 34f)
            .putInt("PAINT_COLOR", Color.RED).putInt("BRUSH_SIZE", 3).commit()
        val overlay = PaintOverlay(app, windowManager(), AppPreferences(app))
        overlay.showOverlay()
        idle()
        val (canvas, menu) = windows()
        assertTrue(canvas is DrawView)
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params(canvas).width)
        assertEquals(12 to 34, params(menu).x to params(menu).y)

        drag(canvas, 50f, 50f, 100f, 80f)
        drag(canvas, 200f, 50f, -60f, 120f)
        // Two finished strokes plus the stroke counted as in progress make 3.
        assertEquals(3, drawnPaths(canvas))
        menu.findViewById<View>(R.id.btnUndo).performClick()
        // Undo drops one kept stroke, which leaves 2 paths.
        assertEquals(2, drawnPaths(canvas))

        val colourButton = menu.findViewById<View>(R.id.btnChangeColor)
        assertEquals(Color.RED, (colourButton.background as ColorDrawable).color)
        colourButton.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val slider = dialog.findViewById<Slider>(R.id.seekBarBrushSize)
        // The slider starts at the stored brush size 3.
        assertEquals(3f, slider.value)
        slider.value = 7f
        assertEquals(7, prefs().getInt("BRUSH_SIZE", 0))
        // Moving the slider stores the new size at once and updates the dp label.
        assertEquals(app.getString(R.string.dp_value, 7), dialog.findViewById<TextView>(R.id.txtBrushSize).text.toString())
        val picker = dialog.findViewById<ColorPicker>(R.id.picker)
        picker.color = Color.BLUE
        // The picker may settle on a colour other than exact BLUE, so later checks compare against
        // picker.color. It only has to differ from the stored red.
        assertNotEquals(Color.RED, picker.color)
        assertEquals(picker.color, prefs().getInt("PAINT_COLOR", 0))
        assertEquals(picker.color, (colourButton.background as ColorDrawable).color)
        dialog.dismiss()

        // Dragged by its edge: the buttons take their own touches.
        drag(menu, 1f, 1f, 40f, 50f)
        assertEquals(52f, prefs().getFloat("LAST_X_POSITION_OF_DRAW", 0f))
        assertEquals(84f, prefs().getFloat("LAST_Y_POSITION_OF_DRAW", 0f))

        menu.findViewById<View>(R.id.btnClosePaint).performClick()
        assertTrue(windows().isEmpty())
    }
}
