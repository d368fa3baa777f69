/*
 * Shows a painting overlay: a full-screen DrawView window plus a small floating menu window, both
 * added to the WindowManager by showOverlay and removed by hideOverlay. The menu's undo, close and
 * colour buttons go through handleClick. The colour button opens a Material dialog whose colour
 * wheel and brush-size slider write straight to AppPreferences and to the live DrawView.
 * DragListener moves the menu window by its touch deltas and saves the last position, which the
 * next showOverlay reads back. Every private helper dereferences drawView with !!, so they rely on
 * showOverlay having run and hideOverlay not yet.
 */
package app.floating

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.customview.simpledawer.DrawView
import com.larswerkman.holocolorpicker.ColorPicker
import com.larswerkman.holocolorpicker.OpacityBar
import com.larswerkman.holocolorpicker.SaturationBar
import com.larswerkman.holocolorpicker.ValueBar
import app.util.AppPreferences
import app.util.MediaFileUtils
import app.util.ViewUtils
import kotlin.math.abs
import kotlin.math.roundToInt

@SuppressLint("ClickableViewAccessibility")
class PaintOverlay(
    val context: Context,
    val windowManager: WindowManager,
    val appSettings: AppPreferences
) : OverlayWindowBase() {

    /**
     * These four are filled in by showOverlay; hideOverlay resets drawView and menuLayout to null,
     * while changeColorButton and menuParams keep their last values.
     */
    private var changeColorButton: View? = null
    private var drawView: DrawView? = null
    private var menuLayout: LinearLayout? = null
    private var menuParams: WindowManager.LayoutParams? = null

    /**
     * Both picker callbacks end here, so every colour change is saved and shown at once on the
     * menu button, the stroke and the preview dot.
     */
    private fun applyColor(color: Int, brushSizePreview: View) {
        appSettings.paintColor = color
        changeColorButton!!.setBackgroundColor(color)
        drawView!!.setStrokeColor(color)
        (brushSizePreview.background as GradientDrawable).setColor(color)
    }

    /**
     * Matches the clicked view by id against the three buttons, so the ids must differ; if two
     * were equal, the first matching branch would win.
     */
    private fun handleClick(btnUndo: View, btnClose: View, view: View) {
        when (view.id) {
            btnUndo.id -> drawView!!.undo()
            btnClose.id -> hideOverlay()
            changeColorButton!!.id -> showColorPicker()
        }
    }

    private fun showColorPicker() {
        // Wrapping in R.style.AppTheme gives the inflated Material widgets and the dialog that
        // theme, whatever theme the incoming context carries.
        val contextThemeWrapper = ContextThemeWrapper(context, R.style.AppTheme)
        val view =
            LayoutInflater.from(contextThemeWrapper).inflate(R.layout.color_picker_draw_layout, null, false)
        val picker = view.findViewById<ColorPicker>(R.id.picker)
        val opacityBar = view.findViewById<OpacityBar>(R.id.opacitybar)
        val saturationBar = view.findViewById<SaturationBar>(R.id.saturationbar)
        val valueBar = view.findViewById<ValueBar>(R.id.valuebar)
        val txtBrushSize = view.findViewById<TextView>(R.id.txtBrushSize)
        val seekBarBrushSize = view.findViewById<Slider>(R.id.seekBarBrushSize)
        val brushSizePreview = view.findViewById<View>(R.id.brushSizePreview)
        // The size is stored in dp; the label shows it as is, and the preview dot is sized by
        // converting it to pixels.
        val brushSize = appSettings.brushSize
        txtBrushSize.text = context.getString(R.string.dp_value, brushSize)
        brushSizePreview.apply {
            val params = layoutParams
            val pxWidthAndHeight = ViewUtils.dpToPx(brushSize.toFloat()).toInt()
            params.height = pxWidthAndHeight
            params.width = pxWidthAndHeight
            layoutParams = params
            (background as GradientDrawable).setColor(appSettings.paintColor)
        }

        seekBarBrushSize.apply {
            // The slider value is set before the listener is attached, so restoring the saved size
            // does not trigger a write back to preferences.
            value = brushSize.toFloat()
            addOnChangeListener { _, value, _ ->
                onBrushSizeChanged(
                    txtBrushSize,
                    brushSizePreview,
                    value
                )
            }
        }

        picker.apply {
            addOpacityBar(opacityBar)
            addSaturationBar(saturationBar)
            addValueBar(valueBar)
            // Both the live change and the final selection call applyColor, so the stroke follows
            // the wheel while it is being dragged.
            onColorChangedListener = ColorPicker.OnColorChangedListener { onColorChanged(brushSizePreview, it) }
            onColorSelectedListener = ColorPicker.OnColorSelectedListener { onColorSelected(brushSizePreview, it) }
            // Seeds the picker's old-colour centre with the saved colour for comparison.
            oldCenterColor = appSettings.paintColor
        }

        val alertDialog = MaterialAlertDialogBuilder(contextThemeWrapper).apply {
            setView(view)
            // The dialog has only a dismiss button; changes have already been applied by the
            // listeners, so there is nothing to confirm.
            setNegativeButton(android.R.string.cancel, null)
        }.create()
        alertDialog.window?.apply {
            val lp = attributes
            lp.gravity = Gravity.CENTER
            // An overlay window type is needed because the dialog is shown without an activity
            // window; show is called only when the dialog has a window.
            setType(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_SYSTEM_ERROR)
        }?.let { alertDialog.show() }
    }

    /**
     * The preference, stroke width and label use the truncated integer (12.7 becomes 12), while
     * the preview dot is sized from the unrounded float.
     */
    private fun onBrushSizeChanged(txtBrushSize: TextView, brushSizePreview: View, value: Float) {
        val brushSize = value.toInt()
        appSettings.brushSize = brushSize
        drawView!!.setStrokeWidth(brushSize)
        txtBrushSize.text = context.getString(R.string.dp_value, brushSize)
        brushSizePreview.apply {
            val params = layoutParams
            val pxWidthAndHeight = ViewUtils.dpToPx(value).toInt()
            params.height = pxWidthAndHeight
            params.width = pxWidthAndHeight
            layoutParams = params
        }
    }

    private fun onColorChanged(brushSizePreview: View, color: Int) {
        applyColor(color, brushSizePreview)
    }

    private fun onColorSelected(brushSizePreview: View, color: Int) {
        applyColor(color, brushSizePreview)
    }

    fun showOverlay() {
        // Showing twice while the surface is still attached is a no-op, so the windows are never
        // added twice.
        if (drawView != null && ViewCompat.isAttachedToWindow(drawView!!)) return

        // Fresh views are inflated on every show, because hideOverlay drops the previous ones.
        drawView = LayoutInflater.from(context).inflate(R.layout.draw_layout, null, false) as DrawView
        menuLayout =
            LayoutInflater.from(context).inflate(R.layout.floating_draw_main_menu, null, false) as LinearLayout
        menuLayout!!.apply {
            val btnUndo = findViewById<ImageButton>(R.id.btnUndo)
            val btnClosePaint = findViewById<ImageButton>(R.id.btnClosePaint)
            changeColorButton = findViewById<View>(R.id.btnChangeColor)
            val currentColor = appSettings.paintColor
            // The new surface starts from the saved colour and width before any picker
            // interaction.
            drawView!!.apply {
                setStrokeColor(currentColor)
                setStrokeWidth(appSettings.brushSize)
            }
            changeColorButton!!.setBackgroundColor(currentColor)
            val onClickListener = View.OnClickListener {
                handleClick(btnUndo, btnClosePaint, it)
            }
            btnUndo.setOnClickListener(onClickListener)
            btnClosePaint.setOnClickListener(onClickListener)
            changeColorButton!!.setOnClickListener(onClickListener)
        }
        // Overlay windows use TYPE_APPLICATION_OVERLAY from Oreo onward and the older system type
        // below it; both windows share this type.
        val windowType = if (MediaFileUtils.isOreoOrLater())
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
        // Full-screen drawing surface
        val windowManagerLayoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            windowType,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
        }
        // Kept in the inherited layoutParams and passed to addView below.
        layoutParams = windowManagerLayoutParams

        // Floating menu, placed at its last saved position
        val localLayoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            windowType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            // Saved positions are floats, so they are rounded to the window's integer x and y.
            x = appSettings.lastXPositionOfDraw.roundToInt()
            y = appSettings.lastYPositionOfDraw.roundToInt()
        }
        menuParams = localLayoutParams

        // Drag handling is attached to the menu container only; the drawing surface keeps its own
        // touches.
        menuLayout!!.setOnTouchListener(DragListener())

        windowManager.apply {
            // The surface is added first so the menu window, added second, sits above it and stays
            // reachable.
            addView(drawView, layoutParams)
            addView(menuLayout, menuParams)
        }
    }

    fun hideOverlay() {
        // Each window is removed only when present, so a second call finds both null and does
        // nothing.
        drawView?.let { windowManager.removeView(it) }
        drawView = null

        menuLayout?.let { windowManager.removeView(it) }
        menuLayout = null
    }

    private inner class DragListener : View.OnTouchListener {
        /**
         * Read once per listener, in pixels for this device.
         */
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

        private var startParamX = 0
        private var startParamY = 0
        private var downRawX = 0f
        private var downRawY = 0f

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (v == null || event == null) return false

            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Records the window origin and finger position at touch-down; every later
                    // move is measured from these, not from the previous event.
                    startParamX = menuParams!!.x
                    startParamY = menuParams!!.y
                    downRawX = event.rawX
                    downRawY = event.rawY
                }

                MotionEvent.ACTION_MOVE -> {
                    // Move only once the drag passes the touch slop on either axis
                    if (!appSettings.lockPositionMagicButton && (abs((event.rawX - downRawX)) > touchSlop || abs((event.rawY - downRawY)) > touchSlop)) {
                        // Position is origin plus total finger offset, e.g. start x 40 with a
                        // finger moved from 100 to 130 gives x 70.
                        menuParams!!.x = (startParamX + event.rawX - downRawX).toInt()
                        menuParams!!.y = (startParamY + event.rawY - downRawY).toInt()
                        windowManager.updateViewLayout(menuLayout, menuParams)
                    }
                }

                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    // The position is saved on every release or cancel, even when the lock setting
                    // blocked the move.
                    appSettings.lastXPositionOfDraw = menuParams!!.x.toFloat()
                    appSettings.lastYPositionOfDraw = menuParams!!.y.toFloat()
                }
            }

            // Returning true claims the gesture from ACTION_DOWN on, so MOVE and UP events keep
            // reaching this listener.
            return true
        }
    }
}
