package touchpanel

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Outline
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import app.databinding.PanelActionAppItemBinding
import app.databinding.TouchPanelBinding
import app.log.Logger
import app.panel.ActionDatabase
import app.panel.AppInfo
import app.panel.IconConverter
import app.panel2.PanelItemAdapter
import app.util.AppPreferences
import app.util.createAction
import app.util.getWindowManagerService
import app.util.isOreoOrLater
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.customview.TouchPanelView
import com.sollazo.assistivetouch.service.TouchIconService
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The floating panel opened from the touch icon: panels 0..2 as pages of the main pager and panel
 * 3 as the action folder, each a 3 x 3 grid of slots from ActionDatabase. The window is added
 * hidden by show and opened beside the icon by updatePosition; BACK or a touch outside closes it
 * and brings the icon back.
 */
class TouchPanel(
    private val service: TouchIconService,
    private val themedContext: ContextThemeWrapper,
    private val settings: AppPreferences,
    private val scope: LifecycleCoroutineScope
) : PanelItemAdapter.OnPanelItemListener {

    private val windowManager = service.getWindowManagerService()
    private val panelSize = service.resources.getDimensionPixelSize(R.dimen.touch_panel_size)

    @SuppressLint("InflateParams")
    private val binding = TouchPanelBinding.bind(
        LayoutInflater.from(themedContext).inflate(R.layout.touch_panel, null, false)
    )

    val rootView: View
        get() = binding.root

    private val panels = Array(4) { Array(9) { AppInfo() } }
    private val adapters = Array(4) { panel ->
        PanelItemAdapter(
            themedContext,
            panels[panel],
            this,
            isFolderMode = panel == 3,
            isPickerMode = true,
            coroutineScope = scope
        )
    }

    private val layoutParams = WindowManager.LayoutParams(
        panelSize,
        panelSize,
        if (isOreoOrLater()) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else WindowManager.LayoutParams.TYPE_PHONE,
        // Focusable, so BACK reaches the panel while it is shown; outside touches go on to the
        // windows below and are reported to the panel as ACTION_OUTSIDE.
        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
        PixelFormat.TRANSLUCENT
    ).apply {
        gravity = Gravity.START or Gravity.TOP
    }

    private val panelReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                ACTION_HIDE_DIALOG -> {
                    hide()
                    if (intent.getBooleanExtra(EXTRA_TAKE_SCREEN_SHOT, false)) {
                        service.doAction("com.example.assistivetouch.Take_Screenshot")
                    }
                }
                ACTION_HIDE_DIALOG_AND_TOUCH_ICON -> {
                    // The extra is true when a recording is being started: the icon then stays
                    // hidden if it is to be hidden while recording.
                    rootView.visibility = View.GONE
                    if (!(intent.getBooleanExtra(EXTRA_TAKE_SCREEN_SHOT, false) && settings.hideTouchIconWhileRecording)) {
                        service.showIcon()
                    }
                }
                ACTION_SHOW_ACTION_PANEL -> {
                    binding.mainPanel.visibility = View.GONE
                    binding.actionPanel.visibility = View.VISIBLE
                }
                ACTION_SHOW_MAIN_PANEL -> {
                    binding.actionPanel.visibility = View.GONE
                    binding.mainPanel.visibility = View.VISIBLE
                }
                ACTION_REFRESH_ALL_PANEL -> scope.launch {
                    delay(intent.getLongExtra(EXTRA_TIME_DELAY, 0L))
                    resetPanelItems()
                }
            }
        }
    }

    init {
        binding.mainPanel.adapter = MainPanelAdapter()
        binding.actionPanel.itemAnimator = null
        binding.actionPanel.adapter = adapters[3]

        binding.root.setOnEventKey(object : TouchPanelView.KeyEventListener {
            override fun onKeyEvent(keyCode: Int) {
                if (keyCode == KeyEvent.KEYCODE_BACK) hide()
            }
        })
        binding.root.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_OUTSIDE) hide()
            false
        }
    }

    /**
     * Adds the panel window at (x, y) without showing it, so it is laid out once before the first
     * open, and loads the panels and the stored look.
     */
    fun show(x: Int, y: Int) {
        rootView.visibility = View.INVISIBLE
        layoutParams.x = x
        layoutParams.y = y
        if (!ViewCompat.isAttachedToWindow(rootView)) {
            windowManager.addView(rootView, layoutParams)
        }

        val filter = IntentFilter().apply {
            addAction(ACTION_HIDE_DIALOG)
            addAction(ACTION_HIDE_DIALOG_AND_TOUCH_ICON)
            addAction(ACTION_SHOW_ACTION_PANEL)
            addAction(ACTION_SHOW_MAIN_PANEL)
            addAction(ACTION_REFRESH_ALL_PANEL)
        }
        service.registerReceiver(panelReceiver, filter)

        setPanelBackground()
        setPanelCorner(settings.panelCornerSize)
        updatePageTransformer()
        for (panel in 0..3) reloadPanelData(panel)
    }

    /**
     * Opens the panel at (x, y).
     */
    fun updatePosition(x: Int, y: Int) {
        layoutParams.x = x
        layoutParams.y = y
        windowManager.updateViewLayout(rootView, layoutParams)
        rootView.visibility = View.VISIBLE
    }

    /**
     * Closes the panel and shows the icon again. The icon also comes back when an action already
     * hid the panel itself (the accessibility actions do).
     */
    private fun hide() {
        rootView.visibility = View.GONE
        service.showIcon()
    }

    fun destroy() {
        try {
            service.unregisterReceiver(panelReceiver)
        } catch (ignore: IllegalArgumentException) {
            // show never ran
        }
        if (ViewCompat.isAttachedToWindow(rootView)) {
            try {
                windowManager.removeViewImmediate(rootView)
            } catch (e: Exception) {
                Logger.d(e, "Error remove panel -> ")
            }
        }
    }

    /**
     * Reads the slots of one panel from the database and rebinds its grid.
     */
    fun reloadPanelData(panel: Int) {
        scope.launch {
            val items = withContext(Dispatchers.IO) { loadPanelItems(panel) }
            // The folder's slot 4 is its back arrow.
            if (panel == 3) items[4].appType = 1
            items.copyInto(panels[panel])
            adapters[panel].notifyItemRangeChanged(0, 9)
        }
    }

    private fun loadPanelItems(panel: Int): Array<AppInfo> {
        // An empty slot is an action without a place: it shows the add icon and, tapped, opens
        // the customisation screen.
        val items = Array(9) { AppInfo(appType = 1) }
        val database = ActionDatabase(service.applicationContext).also { it.openWritableDatabase() }
        database.queryByPanel(panel).use { cursor ->
            while (cursor.moveToNext()) {
                val appInfo = AppInfo(
                    id = cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                    appType = cursor.getInt(cursor.getColumnIndexOrThrow("appType")),
                    panelNumber = cursor.getInt(cursor.getColumnIndexOrThrow("panelNumber")),
                    positionOnPanel = cursor.getInt(cursor.getColumnIndexOrThrow("positionOnPanel")),
                    appName = cursor.getString(cursor.getColumnIndexOrThrow("appName")),
                    packageName = cursor.getString(cursor.getColumnIndexOrThrow("packageName")),
                    activityName = cursor.getString(cursor.getColumnIndexOrThrow("activityName"))
                )
                val iconColumn = cursor.getColumnIndexOrThrow("icon")
                if (!cursor.isNull(iconColumn)) {
                    appInfo.icon = BitmapDrawable(service.resources, IconConverter.toBitmap(cursor.getBlob(iconColumn)))
                }
                if (appInfo.positionOnPanel in 0..8) {
                    items[appInfo.positionOnPanel] = appInfo
                }
            }
        }
        database.close()
        return items
    }

    /**
     * The stored panel colour, or the stored background image darkened a little.
     */
    fun setPanelBackground() {
        if (settings.savePathPanelImage == "default") {
            rootView.setBackgroundColor(settings.panelColor)
            return
        }
        scope.launch {
            val bitmap: Bitmap? = withContext(Dispatchers.IO) {
                try {
                    FileInputStream(File(settings.savePathPanelImage, "panel_background.jpg")).use { BitmapFactory.decodeStream(it) }
                } catch (e: FileNotFoundException) {
                    null
                }
            }
            if (bitmap != null) {
                rootView.background = BitmapDrawable(service.resources, bitmap).apply {
                    colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        0x40000000,
                        BlendModeCompat.DARKEN
                    )
                }
            } else {
                rootView.setBackgroundColor(settings.panelColor)
            }
        }
    }

    /**
     * Rebinds every slot, e.g. after the panel colour or an action's state changed.
     */
    fun resetPanelItems() {
        adapters.forEach { it.notifyItemRangeChanged(0, 9) }
    }

    /**
     * Rebinds every slot with the stored action colour.
     */
    fun refreshAdapters() {
        adapters.forEach { it.refreshCustomColor() }
    }

    fun updatePageTransformer() {
        binding.mainPanel.setPageTransformer(settings.swipeTransformer.createAction())
    }

    fun setPanelCorner(cornerDp: Float) {
        val radius = cornerDp * service.resources.displayMetrics.density
        rootView.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(Rect(0, 0, view.width, view.height), radius)
            }
        }
        rootView.clipToOutline = true
    }

    // Picker mode handles taps in the adapter itself.
    override fun onItemLongClick(adapter: PanelItemAdapter, position: Int, viewType: Int) {
    }

    override fun onItemClick(adapter: PanelItemAdapter, position: Int, viewType: Int) {
    }

    private inner class MainPanelAdapter : RecyclerView.Adapter<MainPanelAdapter.PageHolder>() {

        inner class PageHolder(val itemBinding: PanelActionAppItemBinding) : RecyclerView.ViewHolder(itemBinding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
            val itemBinding = PanelActionAppItemBinding.inflate(LayoutInflater.from(themedContext), parent, false)
            itemBinding.rvPanelApp.itemAnimator = null
            return PageHolder(itemBinding)
        }

        override fun onBindViewHolder(holder: PageHolder, position: Int) {
            holder.itemBinding.rvPanelApp.adapter = adapters[position]
        }

        // Panels 0..2; panel 3 is the action folder.
        override fun getItemCount() = 3
    }

    companion object {
        const val ACTION_HIDE_DIALOG = "com.example.assistivetouch.HIDE_DIALOG"
        const val ACTION_HIDE_DIALOG_AND_TOUCH_ICON = "com.example.assistivetouch.HIDE_DIALOG_AND_TOUCH_ICON"
        const val ACTION_SHOW_ACTION_PANEL = "com.example.assistivetouch.SHOW_ACTION_PANEL"
        const val ACTION_SHOW_MAIN_PANEL = "com.example.assistivetouch.SHOW_MAIN_PANEL"
        const val ACTION_REFRESH_ALL_PANEL = "com.example.assistivetouch.REFRESH_ALL_PANEL"
        const val EXTRA_TAKE_SCREEN_SHOT = "EXTRA_TAKE_SCREEN_SHOT"
        const val EXTRA_TIME_DELAY = "EXTRA_TIME_DELAY"
    }
}
