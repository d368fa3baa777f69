/*
 * Lets the user edit four panels of nine shortcut slots, shown as pages of a horizontal pager with
 * a dot indicator. Slots are read from the action database into four in-memory arrays on a
 * background thread, and only then is the pager built, with each page creating a PanelItemAdapter
 * over its array. A tap opens a chooser activity for the slot. A long press either opens a menu to
 * reset the icon, pick one from an icon pack or remove the item, or it removes the item directly.
 * Each edit writes the database on the IO dispatcher, updates the slot, notifies the page's
 * adapter and asks the running TouchIconService to rebuild the panel. positionSelected and
 * panelSelected carry the slot and page from the click to the result callbacks.
 */
package com.sollazo.assistivetouch.taskcustompanel.panel

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.annotation.ColorInt
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.databinding.IndicatorBinding
import app.databinding.PanelActionAppItemBinding
import app.databinding.ViewPagerLayoutBinding
import app.panel.ActionDatabase
import app.panel.AppInfo
import app.panel.IconConverter
import app.panel2.PanelItemAdapter
import app.resolve.IconPackHelper
import app.util.ActivityIconLoader
import app.util.AppPreferences
import app.util.MediaFileUtils
import app.util.createAction
import app.util.createAlertDialogBuilder
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.service.TouchIconService
import com.sollazo.assistivetouch.taskcustompanel.choose_action_app.ChooseActionAppActivity
import com.sollazo9.iconpakagereader.activity.IconPackNameActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the click listener for every page adapter, so both callbacks receive the adapter that
 * raised them and use it to find the tapped slot.
 */
class PanelItemFragment : Fragment(R.layout.fragment_custom_panel_item),
    PanelItemAdapter.OnPanelItemListener {

    private lateinit var binding: ViewPagerLayoutBinding
    private lateinit var viewpagerIndicatorBinding: IndicatorBinding

    /**
     * Slot index from the last tap or long press. Result callbacks arrive later and read it to
     * know which slot to fill, so it must be set before a chooser or picker is launched.
     */
    private var positionSelected = 0
    /**
     * Index of the page on screen, kept current by the pager callback; it picks the adapter and
     * array an edit touches and the panel number sent to the chooser.
     */
    private var panelSelected = 0

    private lateinit var pagerAdapter: PanelPagerAdapter

    /**
     * Each stays null until the pager binds its page and is replaced on every rebind, so callers
     * reach them with safe calls.
     */
    private var adapter0: PanelItemAdapter? = null
    private var adapter1: PanelItemAdapter? = null
    private var adapter2: PanelItemAdapter? = null
    private var adapter3: PanelItemAdapter? = null

    /**
     * Nine slots per panel, indexed by positionOnPanel. Loading writes stored rows into these same
     * arrays, and edits change the slot objects in place so the adapters built over them see the
     * change.
     */
    private var panelItems0: Array<AppInfo> = Array(9) { AppInfo() }
    private var panelItems1: Array<AppInfo> = Array(9) { AppInfo() }
    private var panelItems2: Array<AppInfo> = Array(9) { AppInfo() }
    private var panelItems3: Array<AppInfo> = Array(9) { AppInfo() }

    /**
     * Lazy because requireContext() only works once the fragment is attached.
     */
    private val settings by lazy { AppPreferences.getInstance(requireContext()) }
    /**
     * Platform launcher icon size in pixels; icon bitmaps are scaled to this square before being
     * stored.
     */
    private val iconSize by lazy { resources.getDimensionPixelSize(android.R.dimen.app_icon_size) }
    /**
     * Null when no icon pack is set, and then refreshPanelData falls back to the activity's own
     * icon.
     */
    private var iconPackHelper: IconPackHelper? = null

    /**
     * Fills items from the rows of one panel and runs on a background thread from initData and
     * reloadDataAndRefresh. Each row's positionOnPanel is used as the array index, so it must be
     * -1 or lie in 0..8. Slots without a row keep the object they already hold.
     */
    private fun loadPanelItemsInto(panelNumber: Int, items: Array<AppInfo>) {
        val context = requireContext().applicationContext
        // A new database handle is opened for each call and closed after the cursor has been
        // consumed and closed by use.
        val action = ActionDatabase(context).also { it.openWritableDatabase() }
        action.queryByPanel(panelNumber)?.use { actions ->
            val columnId = actions.getColumnIndex("_id")
            val columnName = actions.getColumnIndex("appName")
            val columnPackageName = actions.getColumnIndex("packageName")
            val columnActivityName = actions.getColumnIndex("activityName")
            val columnAppType = actions.getColumnIndex("appType")
            val columnPanelNumber = actions.getColumnIndex("panelNumber")
            val columnPositionOnPanel = actions.getColumnIndex("positionOnPanel")
            val columnIcon = actions.getColumnIndex("icon")

            while (actions.moveToNext()) {
                val appInfo = AppInfo().apply {
                    id = actions.getInt(columnId)
                    appName = actions.getString(columnName)
                    packageName = actions.getString(columnPackageName)
                    activityName = actions.getString(columnActivityName)
                    appType = actions.getInt(columnAppType)
                    this.panelNumber = actions.getInt(columnPanelNumber)
                    positionOnPanel = actions.getInt(columnPositionOnPanel)
                }

                // A null icon column leaves the AppInfo's icon at its default value.
                val icon = if (!actions.isNull(columnIcon)) {
                    actions.getBlob(columnIcon)
                } else {
                    null
                }
                if (icon != null) {
                    val iconBitmap = IconConverter.toBitmap(icon)
                    appInfo.icon = BitmapDrawable(resources, iconBitmap)
                }

                // An app whose package is no longer installed loses its place in the database
                var putDefault = false
                // Example: an app row at position 3 whose package is no longer installed gets
                // positionOnPanel -1 written back. Slot 3 is then not filled from that row, either
                // now or on later loads.
                if (appInfo.appType == 2) {
                    if (appInfo.positionOnPanel != -1 && appInfo.packageName != null) {
                        if (MediaFileUtils.isPackageInstalled(appInfo.packageName!!)) {
                            items[appInfo.positionOnPanel] = appInfo
                            putDefault = true
                        }
                    }

                    // This is also reached when packageName is null. Only rows that still hold a
                    // position are written, so later loads do not rewrite a row that already holds
                    // -1.
                    if (!putDefault && appInfo.positionOnPanel != -1) {
                        val value = ContentValues().apply {
                            put("positionOnPanel", -1)
                        }
                        action.updateById(value, appInfo.id)
                        appInfo.positionOnPanel = -1
                    }
                }
                // Rows of any type that still have a position are placed here; rows set to -1
                // above are skipped.
                if (appInfo.positionOnPanel != -1) {
                    items[appInfo.positionOnPanel] = appInfo
                }
            }
        }
        action.close()
    }

    /**
     * Registered as a property initializer, so registration happens while the fragment is being
     * created, which the Activity Result API requires before the fragment starts.
     */
    private val chooseActionLauncher = registerForActivityResult(
        StartActivityForResult(),
    ) { result ->
        if (result == null || result.resultCode != Activity.RESULT_OK) {
            return@registerForActivityResult
        }
        // The chooser returns the choice as extras. The panel and slot come from fields set when
        // the chooser was opened, not from the result.
        val bundle = result.data?.extras ?: return@registerForActivityResult
        val appInfo = AppInfo().apply {
            appName = bundle.getString("appName")
            appType = bundle.getInt("appType")
            packageName = bundle.getString("packageName")
            activityName = bundle.getString("activityName")
            panelNumber = panelSelected
            positionOnPanel = positionSelected
        }
        // Update panel item
        refreshPanelData(appInfo)
    }

    /**
     * Saves a chosen item into the slot at positionSelected of the panel on screen. Icon loading
     * and the database write run on the IO dispatcher. The adapter notify and the service call run
     * afterwards, back in the lifecycle scope on the main thread.
     */
    private fun refreshPanelData(appInfo: AppInfo) {
        viewLifecycleOwner.lifecycleScope.launch {
            // Any page number above 2 maps to panel 3.
            val adapter = when (panelSelected) {
                0 -> adapter0
                1 -> adapter1
                2 -> adapter2
                else -> adapter3
            }
            val items = when (panelSelected) {
                0 -> panelItems0
                1 -> panelItems1
                2 -> panelItems2
                else -> panelItems3
            }
            withContext(Dispatchers.IO) {
                val action = ActionDatabase(requireContext()).also { it.openWritableDatabase() }
                var bitmap: Bitmap? = null
                // Only app items get an icon. For other types no icon column is written, so an
                // update leaves the row's stored icon unchanged.
                if (appInfo.appType == 2) {
                    // Prefer the icon from the icon pack, else the activity's own icon
                    val key = "ComponentInfo{${appInfo.packageName}/${appInfo.activityName}}"
                    val iconName = iconCache[key]
                    val iconPackBitmap = if (!iconName.isNullOrEmpty()) {
                        iconPackHelper?.getDrawable(iconName)?.toBitmap()
                    } else {
                        null
                    }
                    bitmap = iconPackBitmap
                        ?: ActivityIconLoader.getActivityIcon(requireContext(), appInfo)?.toBitmap()
                    if (bitmap != null) {
                        // The icon is scaled to an iconSize square without filtering, so a large
                        // pack icon is stored at launcher size.
                        bitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false)
                    }
                }
                val value = ContentValues()
                value.put("appName", appInfo.appName)
                value.put("packageName", appInfo.packageName)
                value.put("activityName", appInfo.activityName)
                value.put("appType", appInfo.appType)
                value.put("positionOnPanel", appInfo.positionOnPanel)
                value.put("panelNumber", appInfo.panelNumber)
                if (bitmap != null) {
                    value.put("icon", IconConverter.toPngBytes(bitmap))
                }
                // The slot's current state decides the write. A slot already on the panel keeps
                // its row id and is updated. An empty slot (-1) gets a new row, and its id is
                // stored back so later edits update that row.
                val appInfoSelected = items[positionSelected]
                if (appInfoSelected.positionOnPanel != -1) {
                    action.updateById(value, appInfoSelected.id)
                } else {
                    appInfoSelected.id = action.insertAction(value).toInt()
                }
                action.close()

                // Fields are copied into the existing slot object instead of replacing it, so the
                // array the adapter was built over shows the change.
                appInfoSelected.appName = appInfo.appName
                appInfoSelected.packageName = appInfo.packageName
                appInfoSelected.activityName = appInfo.activityName
                appInfoSelected.appType = appInfo.appType
                appInfoSelected.panelNumber = appInfo.panelNumber
                appInfoSelected.positionOnPanel = appInfo.positionOnPanel
                if (bitmap != null) {
                    appInfoSelected.icon = BitmapDrawable(resources, bitmap)
                }
                appInfoSelected
            }
            // Refresh adapter
            adapter?.notifyItemChanged(positionSelected)
            // Tells the running service, if there is one, to rebuild the edited panel.
            TouchIconService.instance?.setPanelMode(appInfo.panelNumber)
        }
    }

    /**
     * Takes the item off the panel by setting its row's positionOnPanel to -1 rather than deleting
     * the row. The slot is replaced with a blank AppInfo only if the update changed a row, but the
     * adapter is notified either way.
     */
    private fun removeItemOnPanel(adapter: PanelItemAdapter, appInfo: AppInfo) {
        viewLifecycleOwner.lifecycleScope.launch {
            // Read before the IO work, so the notified position is the one the item held.
            val position = appInfo.positionOnPanel
            withContext(Dispatchers.IO) {
                val action = ActionDatabase(requireContext()).also { it.openWritableDatabase() }
                val value = ContentValues().apply {
                    put("positionOnPanel", -1)
                }
                action.updateById(value, appInfo.id).takeIf { it != 0 }?.let {
                    adapter.panelData[position] = AppInfo()
                }
                action.close()
            }
            adapter.notifyItemChanged(position)
            TouchIconService.instance?.setPanelMode(panelSelected)
        }
    }

    /**
     * Stores a bitmap chosen from an icon pack as the icon of the slot at positionSelected on the
     * panel on screen. The in-memory icon changes only when the database update touched a row.
     */
    private fun updateIconApp(bitmap: Bitmap) {
        viewLifecycleOwner.lifecycleScope.launch {
            val adapter = when (panelSelected) {
                0 -> adapter0
                1 -> adapter1
                2 -> adapter2
                else -> adapter3
            }
            val appInfo = adapter?.getPanelItem(positionSelected)

            if (appInfo != null) {
                withContext(Dispatchers.IO) {
                    val action = ActionDatabase(requireContext()).also { it.openWritableDatabase() }

                    val value =
                        ContentValues().apply { put("icon", IconConverter.toPngBytes(bitmap)) }
                    action.updateById(value, appInfo.id).takeIf { it != 0 }?.let {
                        appInfo.icon = BitmapDrawable(resources, bitmap)
                    }
                    action.close()
                }
            }
            // Update icon current app
            adapter?.notifyItemChanged(positionSelected)
            TouchIconService.instance?.setPanelMode(panelSelected)
        }
    }

    /**
     * Receives the icon chosen in the icon pack picker as a Bitmap extra and applies it to the
     * selected slot. A cancelled pick or a missing extra changes nothing.
     */
    private val iconPackLauncher = registerForActivityResult(
        StartActivityForResult(),
    ) { result ->
        if (result == null || result.resultCode != Activity.RESULT_OK || result.data == null) {
            return@registerForActivityResult
        }

        val bitmap = result.data!!.getParcelableExtra<Bitmap>("ICON_PACK_BITMAP_ICON_EXTRA")
        if (bitmap != null) {
            updateIconApp(bitmap)
        }
    }

    /**
     * Maps component keys to icon names for the current icon pack. It is handed to the helper in
     * preloadIconPack and read in refreshPanelData.
     */
    private val iconCache: MutableMap<String, String> = LinkedHashMap()

    /**
     * Menu for a long-pressed app. Row 0 restores the activity's own icon, row 1 opens the icon
     * pack picker whose result goes to iconPackLauncher, and row 2 removes the item. These row
     * numbers follow the order of PanelMenuAdapter's titles and icons.
     */
    private fun showCustomAppIconDialog(adapter: PanelItemAdapter, appInfo: AppInfo) {
        requireContext().createAlertDialogBuilder()
            .setAdapter(PanelMenuAdapter()) { _, which ->
                when (which) {
                    // The database stores a PNG scaled to iconSize, while the slot in memory takes
                    // the drawable as loaded.
                    0 -> viewLifecycleOwner.lifecycleScope.launch {
                        // getDrawable to bitmap
                        withContext(Dispatchers.IO) {
                            val draw =
                                ActivityIconLoader.getActivityIcon(requireContext(), appInfo)
                            if (draw != null) {
                                // Scale to the launcher icon size
                                val bitmap =
                                    Bitmap.createScaledBitmap(
                                        draw.toBitmap(),
                                        iconSize,
                                        iconSize,
                                        false
                                    )

                                val action =
                                    ActionDatabase(requireContext()).also { it.openWritableDatabase() }

                                val value =
                                    ContentValues().apply {
                                        put("icon", IconConverter.toPngBytes(bitmap!!))
                                    }
                                action.updateById(value, appInfo.id).takeIf { it != 0 }?.let {
                                    appInfo.icon = draw
                                }
                                action.close()
                            }
                        }
                        // Update icon default
                        adapter.notifyItemChanged(appInfo.positionOnPanel)
                        TouchIconService.instance?.setPanelMode(panelSelected)
                    }

                    1 -> {
                        val icon =
                            Intent(requireContext(), IconPackNameActivity::class.java)
                        iconPackLauncher.launch(icon)
                    }

                    2 -> removeItemOnPanel(adapter, appInfo)
                }
            }.show()
    }

    /**
     * Builds the four-page pager after the slot arrays are loaded; binding each page creates that
     * page's adapter.
     */
    private fun setupViewPager() {
        // Setup adapter
        pagerAdapter = PanelPagerAdapter()
        binding.viewPager.adapter = pagerAdapter
        binding.viewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        // With four pages, a limit of 4 keeps every page attached, so all four pages are bound and
        // their adapters created without the user swiping.
        binding.viewPager.offscreenPageLimit = 4

        binding.viewPager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {

            // Keeps panelSelected in step with the visible page, which decides the adapter and
            // array later edits touch and the panel number the chooser receives.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                // Save panel selected
                panelSelected = position
            }
        })

        // The transformer and indicator color are read from settings here and can be reapplied
        // later through the public methods.
        updatePageTransformer()
        updateIndicatorColor()
        viewpagerIndicatorBinding.run { dotsIndicator.setViewPager2(binding.viewPager) }
    }

    /**
     * Example: pure black has luminance 0 and counts as dark, while pure white has luminance 1.0
     * and does not.
     */
    private fun isDarkColor(@ColorInt color: Int): Boolean =
        ColorUtils.calculateLuminance(color) < 0.25

    /**
     * Uses white dots over a dark panel color or over any panel image other than the "default"
     * path, and black otherwise; dots and their stroke get the same color.
     */
    fun updateIndicatorColor() {
        val color = if (isDarkColor(settings.panelColor)
            || settings.savePathPanelImage != "default"
        ) Color.WHITE
        else Color.BLACK
        viewpagerIndicatorBinding.run {
            // set point indicator dot color
            dotsIndicator.setDotIndicatorColor(color)

            // set stroke ( background border) color of indicator
            dotsIndicator.setStrokeDotsIndicatorColor(color)
        }
    }

    fun updatePageTransformer() {
        // Rebuilds the transformer from the saved swipe setting, so calling this after the setting
        // changes applies the new effect.
        binding.viewPager.setPageTransformer(settings.swipeTransformer.createAction())
    }

    /**
     * Loads the configured icon pack on the IO dispatcher and links its helper to iconCache. A
     * null or empty setting clears both the cache and the helper, so later icons come from the
     * activities.
     */
    fun preloadIconPack() {
        val scopeContext = viewLifecycleOwner.lifecycleScope.coroutineContext
        // Cancel work still running in the view's scope
        if (scopeContext.isActive) {
            // cancelChildren cancels every coroutine launched in the view's lifecycle scope,
            // including pending edits and refreshes, not only an earlier preload.
            scopeContext.cancelChildren()
        }
        val iconPack = settings.iconPack
        if (!iconPack.isNullOrEmpty()) {
            viewLifecycleOwner.lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    // The cache is cleared before the new pack loads, so names from a previous
                    // pack are not looked up.
                    if (iconCache.isNotEmpty()) {
                        iconCache.clear()
                    }
                    iconPackHelper = IconPackHelper().apply {
                        setIconPack(iconPack)
                        load(requireContext())
                        iconCache = this@PanelItemFragment.iconCache
                    }
                }
            }
        } else {
            iconCache.clear()
            iconPackHelper = null
        }
    }

    /**
     * Reloads panels 0, 1 and 2 from the database into their existing arrays, then redraws every
     * page.
     */
    fun reloadDataAndRefresh() {
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // Reload data panel item
                loadPanelItemsInto(0, panelItems0)
                loadPanelItemsInto(1, panelItems1)
                loadPanelItemsInto(2, panelItems2)
            }
            // Notify data change all panel item
            notifyAllAdapters()
        }
    }

    /**
     * Each panel has nine slots, so the range 0..8 redraws a whole page; adapters not yet created
     * are skipped.
     */
    fun notifyAllAdapters() {
        adapter0?.notifyItemRangeChanged(0, 9)
        adapter1?.notifyItemRangeChanged(0, 9)
        adapter2?.notifyItemRangeChanged(0, 9)
        adapter3?.notifyItemRangeChanged(0, 9)
    }

    /**
     * Forwards a color change to every page adapter created so far.
     */
    fun refreshCustomColor() {
        adapter0?.refreshCustomColor()
        adapter1?.refreshCustomColor()
        adapter2?.refreshCustomColor()
        adapter3?.refreshCustomColor()
    }

    /**
     * Called from onViewCreated. It fills all four arrays off the main thread and only then builds
     * the pager, so the first bind already sees the stored items.
     */
    private fun initData() {
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // Init data panel item
                loadPanelItemsInto(0, panelItems0)
                loadPanelItemsInto(1, panelItems1)
                loadPanelItemsInto(2, panelItems2)
                loadPanelItemsInto(3, panelItems3)
            }
            setupViewPager()
        }
    }

    /**
     * Each page is one panel, and each view holder hosts that panel's grid.
     */
    inner class PanelPagerAdapter : RecyclerView.Adapter<PanelItemViewHolder>() {

        override fun onBindViewHolder(holder: PanelItemViewHolder, position: Int) {
            holder.bindItem(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PanelItemViewHolder {
            val binding = PanelActionAppItemBinding
                .inflate(LayoutInflater.from(parent.context), parent, false)
            return PanelItemViewHolder(binding)
        }

        /**
         * Fixed at four, matching the four adapter fields and slot arrays.
         */
        override fun getItemCount() = 4
    }

    inner class PanelItemViewHolder(
        private val itemBinding: PanelActionAppItemBinding,
    ) : RecyclerView.ViewHolder(itemBinding.root) {

        init {
            // Item animations are off for each grid, so notifyItemChanged on a slot redraws it
            // without an animation.
            itemBinding.rvPanelApp.itemAnimator = null
        }

        /**
         * Creates a new PanelItemAdapter for the page and stores it in the matching field,
         * replacing any earlier one, so the fields point at the adapters now bound.
         */
        fun bindItem(position: Int) {
            when (position) {
                0 -> {
                    adapter0 = PanelItemAdapter(
                        requireContext(),
                        panelItems0,
                        this@PanelItemFragment,
                        coroutineScope = viewLifecycleOwner.lifecycleScope
                    )
                    itemBinding.rvPanelApp.adapter = adapter0
                }
                1 -> {
                    adapter1 = PanelItemAdapter(
                        requireContext(),
                        panelItems1,
                        this@PanelItemFragment,
                        coroutineScope = viewLifecycleOwner.lifecycleScope
                    )
                    itemBinding.rvPanelApp.adapter = adapter1
                }
                2 -> {
                    adapter2 = PanelItemAdapter(
                        requireContext(),
                        panelItems2,
                        this@PanelItemFragment,
                        coroutineScope = viewLifecycleOwner.lifecycleScope
                    )
                    itemBinding.rvPanelApp.adapter = adapter2
                }
                3 -> {
                    // Before its adapter is built, panel 3 has slot 4 forced to appType 1, and its
                    // adapter is put in folder mode.
                    panelItems3[4].appType = 1
                    adapter3 = PanelItemAdapter(
                        requireContext(),
                        panelItems3,
                        this@PanelItemFragment,
                        isFolderMode = true,
                        coroutineScope = viewLifecycleOwner.lifecycleScope
                    )
                    itemBinding.rvPanelApp.adapter = adapter3
                }
            }
        }
    }

    /**
     * Supplies the long-press menu rows; a row's index is the "which" value handled in
     * showCustomAppIconDialog.
     */
    @SuppressLint("WrongConstant")
    private inner class PanelMenuAdapter : BaseAdapter() {
        private val titles = resources.getStringArray(R.array.custom_app_menu)
        /**
         * Indexed in parallel with titles, so the string array and this list must keep the same
         * order.
         */
        private val icons = intArrayOf(
            R.drawable.ic_undo_black_24dp, R.drawable.ic_android_black_24dp,
            R.drawable.ic_delete_black_24dp
        )

        override fun getCount(): Int {
            return titles.size
        }

        override fun getItem(i: Int): Any? = null

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * Inflates a row only when no recycled view is given; the title and its left icon are set
         * on every call.
         */
        override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View {
            var view = view
            if (view == null) {
                view =
                    LayoutInflater.from(requireContext())
                        .inflate(R.layout.menu_item_layout, viewGroup, false)
            }
            val holder = MenuItemHolder(view!!)

            holder.titleView.text = titles[i]
            AppCompatResources.getDrawable(requireContext(), icons[i])?.let {
                // setCompoundDrawables needs explicit bounds, so the drawable's intrinsic size is
                // used.
                it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
                holder.titleView.setCompoundDrawables(it, null, null, null)
            }
            return view
        }

        inner class MenuItemHolder(view: View) {
            val titleView: AppCompatTextView = view.findViewById(R.id.txtMenu)
        }
    }

    /**
     * preloadIconPack runs before initData, so its cancelChildren cannot cancel the initial load
     * started next.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding = ViewPagerLayoutBinding.bind(view)
        viewpagerIndicatorBinding = IndicatorBinding.bind(binding.root)

        preloadIconPack()
        initData()
    }

    /**
     * Empty slots (positionOnPanel -1) ignore the long press, and items with an appType other than
     * 1 or 2 are left alone.
     */
    override fun onItemLongClick(adapter: PanelItemAdapter, position: Int, viewType: Int) {
        positionSelected = position

        val appInfo = adapter.panelData[position]

        // check positionOnPanel
        if (appInfo.positionOnPanel != -1) {
            // An app may get a custom icon, an action is removed directly
            if (appInfo.appType == 2) {
                showCustomAppIconDialog(adapter, appInfo)
            } else if (appInfo.appType == 1) {
                removeItemOnPanel(adapter, appInfo)
            }
        }
    }

    /**
     * Any slot, empty or not, opens the chooser. The result goes to chooseActionLauncher, which
     * saves it into this slot of panelSelected.
     */
    override fun onItemClick(adapter: PanelItemAdapter, position: Int, viewType: Int) {
        positionSelected = position
        val intent = Intent(requireContext(), ChooseActionAppActivity::class.java)
            .putExtra("EXTRA_REQUEST_PANEL_NUMBER", panelSelected)
        chooseActionLauncher.launch(intent)
    }
}
