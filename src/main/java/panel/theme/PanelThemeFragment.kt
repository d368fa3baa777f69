/*
 * Lets the user style the floating panel (corner radius, background colour or cropped image, page
 * transformer, icon pack, action colour, and app drawer style and search type) and shows the
 * result on an in-screen preview. Every choice is written to AppPreferences first. It is then
 * pushed to the child PanelItemFragment under panelSettingsFragment and to
 * TouchIconService.instance, which is skipped while it is null. Colour, image pick and crop
 * screens return through onActivityResult, which routes by request code 11, 12, Crop.REQUEST_PICK
 * or Crop.REQUEST_CROP. Icon changes rewrite stored icons in ActionDatabase on the IO dispatcher,
 * then reload the preview and the live panel.
 */
package panel.theme

import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.BaseAdapter
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import app.databinding.ActionSettingsBinding
import app.panel.ActionDatabase
import app.panel.AppInfo
import app.panel.IconConverter
import app.resolve.AppItem
import app.resolve.IconPackHelper
import app.search.IconPackRepository
import app.util.ActivityIconLoader
import app.util.AppPreferences
import app.util.MediaFileUtils
import app.util.createAlertDialogBuilder
import app.util.getAppIcon

import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.activity.ColorPickerActivity
import com.sollazo.assistivetouch.service.TouchIconService
import com.sollazo.assistivetouch.taskcustompanel.panel.PanelAndIconSettingsActivity
import com.sollazo.assistivetouch.taskcustompanel.panel.PanelItemFragment

import com.soundcloud.android.crop.Crop

import app.log.Logger

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PanelThemeFragment : Fragment(R.layout.fragment_theme_panel_settings) {

    /**
     * Lazy, so requireContext is not called before the fragment is attached.
     */
    private val settings: AppPreferences by lazy { AppPreferences.getInstance(requireContext()) }

    /**
     * Assigned in onViewCreated; every helper that touches the preview or labels must run after
     * that, or this throws.
     */
    private lateinit var binding: ActionSettingsBinding

    /**
     * Pixel size used as both width and height when scaling a cropped background image, so the
     * saved file matches the panel's square size.
     */
    private val panelSize by lazy {
        resources.getDimensionPixelSize(R.dimen.touch_panel_size)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = ActionSettingsBinding.bind(view)

        // The preview is built from stored values before any listener is attached, so it matches
        // what is saved when the screen opens.
        applyCornerRadius(settings.panelCornerSize)
        applyPanelBackground()
        showCornerValue(settings.panelCornerSize)

        // Setting the value before adding the listener keeps this first assignment from writing
        // back to settings or calling the service.
        binding.seekBarCorner.value = settings.panelCornerSize
        binding.seekBarCorner.addOnChangeListener { _, value, _ ->
            run {
                // Each change is saved, shown in the label, applied to the preview outline and
                // sent to the live panel; with no running service, only the preferences and
                // preview change.
                settings.panelCornerSize = value
                showCornerValue(value)
                applyCornerRadius(value)
                TouchIconService.instance?.setPanelCorner(value)
            }
        }
        // "default" is the value applyPanelBackground checks to show panelColor instead of an
        // image, so reset drops the image and falls back to black.
        binding.btnResetDefault.setOnClickListener {
            settings.run {
                savePathPanelImage = "default"
                panelColor = Color.BLACK
            }
            refreshPanelTheme()
        }

        // Request code 11: panel color
        binding.btnChangeColorPanel.setOnClickListener { startColorPicker(11) }

        // The picked image comes back under Crop.REQUEST_PICK and is then handed to startCrop.
        binding.btnChangeBackgroundImage.setOnClickListener { startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Crop.REQUEST_PICK) }

        binding.btnPagerAnimation.setOnClickListener { showTransformerDialog() }

        binding.btnIconPackForIcon.setOnClickListener { showIconPackDialog() }

        // Request code 12: action color
        binding.btnChangeActionColor.setOnClickListener { startColorPicker(12) }

        binding.btnAppDrawerStyle.setOnClickListener { showStyleDialog() }

        binding.btnAppDrawerSearchType.setOnClickListener { showSearchTypeDialog() }
    }

    /**
     * Only RESULT_OK results are acted on, so a cancelled picker or crop leaves the settings and
     * preview untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == AppCompatActivity.RESULT_OK) {
            when (requestCode) {
                // The result intent is not read here; refreshPanelTheme rebuilds the preview from
                // whatever the settings now hold.
                11 -> refreshPanelTheme()
                12 -> {
                    // An action colour change recolours the item adapters and the live panel's,
                    // so neither keeps showing items in the old colour.
                    refreshPanelItemColor()
                    TouchIconService.instance?.refreshPanelAdapters()
                }
                Crop.REQUEST_PICK -> {
                    // data.data can be null; startCrop ignores a null URI.
                    if (data != null) startCrop(data.data)
                }
                Crop.REQUEST_CROP -> {
                    data?.run { handleCropResult(resultCode, this) }
                }
            }
        }
    }

    //region Application drawer settings
    private fun showSearchTypeDialog() {
        // The stored index preselects the current row, and the tapped index is saved as is; the
        // single-choice dialog does not close by itself, hence dismiss.
        requireContext().createAlertDialogBuilder()
            .setTitle(R.string.app_drawer_search_type)
            .setSingleChoiceItems(
                R.array.app_drawer_search_type,
                settings.appDrawerFuzzySearch
            ) { dialog, which ->
                settings.appDrawerFuzzySearch = which
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Same pattern as the search type dialog: the saved index is both the preselected row and the
     * stored choice.
     */
    private fun showStyleDialog() {
        requireContext().createAlertDialogBuilder()
            .setTitle(R.string.app_drawer_style)
            .setSingleChoiceItems(
                R.array.app_drawer_style,
                settings.appDrawerStyle
            ) { dialog, which ->
                settings.appDrawerStyle = which
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
    //endregion

    //region Panel items settings
    private fun showIconPackDialog() {
        // Runs in the view's lifecycle scope so the coroutine ends with the view; the icon pack
        // list is loaded on IO and the dialog is built back on the main thread.
        viewLifecycleOwner.lifecycleScope.launch {
            val iconPackList = withContext(Dispatchers.IO) {
                IconPackRepository.loadIconPacks(requireContext())
            }
            val iconPackageName = settings.iconPack
            // The current pack's own app icon decorates the title; a null or empty iconPack (the
            // value showResetDialog writes) gives no icon.
            val iconDefaultDrawable =
                if (!iconPackageName.isNullOrEmpty()) {
                    requireContext().getAppIcon(iconPackageName)
                } else {
                    null
                }

            val viewDialogTitle = LayoutInflater.from(requireContext())
                .inflate(R.layout.icon_pack_dialog_title, null, false)
            val txtTitle = viewDialogTitle.findViewById<AppCompatTextView>(R.id.txtTitleIcon)
            val btnResetCustom =
                viewDialogTitle.findViewById<AppCompatImageButton>(R.id.btnRestCustomIcon)

            txtTitle.setText(R.string.icon_pack_name_activity_title)
            iconDefaultDrawable?.apply {
                // setCompoundDrawablesRelative uses the drawable's existing bounds, so they are
                // set to the system app icon size first, or the icon would not show at a proper
                // size.
                val iconSize = resources.getDimensionPixelSize(android.R.dimen.app_icon_size)
                setBounds(0, 0, iconSize, iconSize)
            }
            txtTitle.setCompoundDrawablesRelative(iconDefaultDrawable, null, null, null)

            // The title's reset button opens a popup menu; only the reset item is handled and
            // returns true to consume the click.
            btnResetCustom.setOnClickListener { view ->
                PopupMenu(context, view).also {
                    it.menuInflater.inflate(R.menu.rest_custom_menu, it.menu)
                    it.setOnMenuItemClickListener { item: MenuItem ->
                        when (item.itemId) {
                            R.id.action_reset_custom_icon -> {
                                showResetDialog()
                                true
                            }
                            else -> false
                        }
                    }
                }.show()
            }

            requireContext().createAlertDialogBuilder()
                .setCustomTitle(viewDialogTitle)
                .apply {
                    iconDefaultDrawable?.let { setIcon(it) }
                }
                .setAdapter(IconPackAdapter(iconPackList, true)) { _: DialogInterface, which: Int ->
                    val iconPackPackageName = iconPackList[which].packageName
                    // The last entry opens the store search instead of selecting a pack
                    if (iconPackPackageName == "market://search?q=Icon+Pack") {
                        // For this entry the packageName field holds a full market URI, so it is
                        // parsed directly as the view intent's data and nothing is saved.
                        val intent = Intent(Intent.ACTION_VIEW)
                        val uri = Uri.parse(iconPackPackageName)
                        intent.data = uri
                        requireContext().startActivity(intent)
                    } else {
                        // The pack is saved before preloadIconPack and reloadIcon run, because
                        // reloadIcon reads settings.iconPack to build its helper.
                        settings.iconPack = iconPackPackageName
                        refreshPanelItemSettings()
                        reloadIcon()
                    }
                }
                .setNegativeButton(android.R.string.cancel) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                .show()
        }

    }

    /**
     * cancelChildren stops every coroutine still running in the view's lifecycle scope, including
     * an earlier reloadIcon or resetCustomIcon rewrite and any background loader launched there,
     * so only the latest rewrite continues.
     */
    private fun reloadIcon() {
        viewLifecycleOwner.lifecycleScope.run {
            if (coroutineContext.isActive) coroutineContext.cancelChildren()
            launch {
                (activity as? PanelAndIconSettingsActivity)?.showProgress()
                withContext(Dispatchers.IO) {
                    val helper = IconPackHelper().apply {
                        // The non-null assertion relies on the caller having just stored a pack
                        // name.
                        setIconPack(settings.iconPack!!)
                        load(requireContext())
                    }
                    // The map is handed to the helper and read back per row below; rows with no
                    // entry or an empty name keep the icon already stored.
                    val iconPackCache: MutableMap<String, String> = mutableMapOf()
                    helper.iconCache = iconPackCache
                    context?.let {
                        // If the fragment has lost its context by now, the database step is
                        // skipped.
                        val db = ActionDatabase(it)
                        db.openWritableDatabase()
                        db.queryApps()?.use { cursor ->
                            while (cursor.moveToNext()) {
                                val id = cursor.getInt(cursor.getColumnIndex("_id"))
                                val appPackageName = cursor.getString(cursor.getColumnIndex("packageName"))
                                val activityClass = cursor.getString(cursor.getColumnIndex("activityName"))
                                // Built in ComponentName's string form, e.g. package com.a with
                                // activity com.a.Main gives ComponentInfo{com.a/com.a.Main}.
                                val key = "ComponentInfo{${appPackageName}/${activityClass}}"

                                // Only a non-empty pack drawable name leads to an update: the
                                // drawable is turned into a bitmap, encoded as PNG and written
                                // into the icon column of row id.
                                iconPackCache[key]?.let { iconPackName ->
                                    if (iconPackName.isNotEmpty()) iconPackName else null
                                }?.let { hasName ->
                                    helper.getDrawable(hasName)?.toBitmap()?.let { bitmap ->
                                        val values = ContentValues().apply {
                                            put(
                                                "icon",
                                                IconConverter.toPngBytes(bitmap)
                                            )
                                        }
                                        db.updateById(values, id)
                                    }
                                }
                            }
                        }
                        db.close()
                    }
                }
                (activity as? PanelAndIconSettingsActivity)?.hideProgress()
                // Back on the main thread after the IO block: progress is hidden, the child
                // preview reloads its rows, and the live panel rebuilds its items from the
                // rewritten icons.
                refreshPanelItemState()

                TouchIconService.instance?.restorePanelItems()
            }
        }
    }

    /**
     * Undoes icon-pack icons by writing each row's own activity icon back into the database, then
     * refreshes the preview and live panel like reloadIcon; it cancels that scope's other
     * coroutines the same way.
     */
    private fun resetCustomIcon() {
        viewLifecycleOwner.lifecycleScope.run {
            if (coroutineContext.isActive) coroutineContext.cancelChildren()
            launch {
                withContext(Dispatchers.IO) {
                    context?.let {
                        val db = ActionDatabase(it)
                        db.openWritableDatabase()
                        // One AppInfo is reused for every row, with its package and activity
                        // overwritten before each lookup.
                        val appInfo = AppInfo()
                        db.queryApps()?.use { cursor ->
                            while (cursor.moveToNext()) {
                                val id =
                                    cursor.getInt(cursor.getColumnIndex("_id"))
                                val packageName =
                                    cursor.getString(cursor.getColumnIndex("packageName"))
                                val activityName =
                                    cursor.getString(cursor.getColumnIndex("activityName"))

                                appInfo.packageName = packageName
                                appInfo.activityName = activityName

                                val defaultAppIcon =
                                    ActivityIconLoader.getActivityIcon(requireContext(), appInfo)
                                // Rows whose activity icon cannot be loaded keep their stored
                                // icon.
                                defaultAppIcon?.let { icon ->
                                    val values = ContentValues().apply {
                                        put(
                                            "icon",
                                            IconConverter.toPngBytes(icon.toBitmap())
                                        )
                                    }
                                    db.updateById(values, id)
                                }
                            }
                        }
                        db.close()
                    }
                }
                refreshPanelItemState()
                TouchIconService.instance?.restorePanelItems()
            }
        }
    }

    private fun showResetDialog() {
        requireContext().createAlertDialogBuilder()
            .setTitle(R.string.reset_custom_icon)
            .setMessage(R.string.reset_custom_icon_description)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _: DialogInterface, _: Int ->
                settings.iconPack = ""
                refreshPanelItemSettings()
                resetCustomIcon()
            }
            .show()
    }

    /**
     * Backs the icon pack list dialog; showIcons picks the layout with room for an icon or the
     * plain menu row.
     */
    inner class IconPackAdapter(
        private val iconPackList: List<AppItem>,
        private val showIcons: Boolean
    ) : BaseAdapter() {

        private val iconSizePx =
            resources.getDimensionPixelSize(android.R.dimen.app_icon_size)

        inner class IconPackViewHolder {
            lateinit var txtMenu: TextView
        }

        override fun getCount(): Int {
            return iconPackList.size
        }

        override fun getItem(position: Int): AppItem {
            return iconPackList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * A fresh holder is made on each call rather than kept in the view's tag, so the text and
         * icon are bound again on every call, on new and reused views alike.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val holder: IconPackViewHolder = IconPackViewHolder()
            if (view == null) {
                val layoutId =
                    if (showIcons) R.layout.icon_pack_menu_item else R.layout.dialog_menu_item

                view = LayoutInflater.from(requireContext())
                    .inflate(layoutId, parent, false)
            }
            holder.txtMenu = view!!.findViewById(R.id.txtMenu)
            holder.txtMenu.text = iconPackList[position].label
            // Bounds must be set because setCompoundDrawables draws with the drawable's current
            // bounds.
            iconPackList[position].icon?.apply {
                setBounds(0, 0, iconSizePx, iconSizePx)
                holder.txtMenu.setCompoundDrawables(this, null, null, null)
            }
            return view
        }

    }
    //endregion

    private fun showTransformerDialog() {
        requireContext().createAlertDialogBuilder()
            .setTitle(R.string.select_transformer_effect)
            .setSingleChoiceItems(R.array.array_transformer, settings.swipeTransformer) { dialog, which ->
                settings.swipeTransformer = which
                // The live panel takes the transformer after the effect is saved, so the new one
                // can be seen straight away.
                TouchIconService.instance?.updatePageTransformer()
                // The child preview also takes the new transformer, so the live panel and the
                // preview move together.
                notifyPanelSettingsChanged()
                dialog.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The cast throws if no PanelItemFragment is attached under panelSettingsFragment; the other
     * child helpers below share this rule.
     */
    private fun refreshPanelItemColor() {
        (childFragmentManager.findFragmentById(R.id.panelSettingsFragment) as PanelItemFragment).refreshCustomColor()
    }

    private fun applyCornerRadius(value: Float) {
        binding.panelDemo.run {
            // The outline is computed from the view's size each time it is requested, so it
            // follows the preview after resizes; clipToOutline makes the background honour the
            // rounded corners.
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View?, outline: Outline?) {
                    view?.let { v ->
                        outline?.setRoundRect(
                            Rect(0, 0, v.width, v.height),
                            dpToPixels(value)
                        )
                    }
                }
            }
            clipToOutline = true
        }
    }

    private fun dpToPixels(dp: Float): Float {
        // Uses system display metrics: a 12 dp corner at density 2.75 becomes 33 px.
        return dp * Resources.getSystem().displayMetrics.density
    }

    private fun showCornerValue(size: Float) {
        // The value is truncated for display, so 12.7 shows as 12.
        binding.txtCornerValue.text = getString(R.string.touch_icon_size_value, size.toInt())
    }

    private fun startColorPicker(requestCode: Int) {
        // The same number goes out as the extra and as the request code, so the 11 or 12 branch in
        // onActivityResult matches the button pressed.
        startActivityForResult(
            Intent(requireContext(), ColorPickerActivity::class.java)
                .putExtra("EXTRA_REQUEST_PANEL_NUMBER", requestCode), requestCode
        )
    }

    private fun notifyPanelSettingsChanged() {
        (childFragmentManager.findFragmentById(R.id.panelSettingsFragment) as PanelItemFragment).updatePageTransformer()
    }

    private fun startCrop(uri: Uri?) {
        if (uri != null) {
            try {
                // The crop writes its output to a file named "cropped" in the external cache dir;
                // asSquare keeps the result square, matching the square scaling in
                // loadCroppedBitmap.
                val photoUri = Uri.fromFile(File(requireContext().externalCacheDir, "cropped"))
                startActivityForResult(Crop.of(uri, photoUri)
                    .asSquare()
                    .getIntent(requireContext()), Crop.REQUEST_CROP)
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * On success the output URI is loaded as the new background; on Crop.RESULT_ERROR the error
     * message, if any, is shown as a toast.
     */
    private fun handleCropResult(resultCode: Int, result: Intent) {
        when (resultCode) {
            AppCompatActivity.RESULT_OK -> {
                val uri = Crop.getOutput(result)
                uri?.let { loadCroppedBitmap(it) }
            }
            Crop.RESULT_ERROR -> {
                val crop = Crop.getError(result)
                crop.message?.let {
                    Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun loadCroppedBitmap(uri: Uri) {
        try {
            // The bitmap is decoded on the calling thread; scaling to panelSize by panelSize and
            // saving as panel_background.jpg, the name applyPanelBackground reads, happen on IO.
            MediaStore.Images.Media.getBitmap(requireContext().contentResolver, uri)?.let { it ->
                var scaled = it
                viewLifecycleOwner.lifecycleScope.launch {
                    withContext(Dispatchers.IO) {
                        scaled = Bitmap.createScaledBitmap(it, panelSize, panelSize, false)
                        MediaFileUtils.saveBitmap(scaled, "panel_background.jpg", isPng = false)
                    }
                    // Only the scaled copy is recycled, after the save has finished and before the
                    // preview is rebuilt from the saved file.
                    scaled.recycle()
                    refreshPanelTheme()
                }
            } ?: Logger.d("handleCrop: Bitmap null")
        } catch (e: IOException) {
            Logger.e(e, "handleCrop: Error save bitmap -> ")
        }
    }

    /**
     * Rebuilds the preview background, refreshes the child's item adapters and indicator colour,
     * and resets the whole live panel.
     */
    private fun refreshPanelTheme() {
        applyPanelBackground()
        refreshPanelItemDisplay()
        refreshPanelItemNotify()
        TouchIconService.instance?.resetPanelAll()
    }

    private fun refreshPanelItemNotify() {
        (childFragmentManager.findFragmentById(R.id.panelSettingsFragment) as PanelItemFragment).updateIndicatorColor()
    }

    private fun applyPanelBackground() {
        // Any value other than "default" is treated as the directory holding panel_background.jpg.
        if (settings.savePathPanelImage == "default") {
            binding.panelDemo.setBackgroundColor(settings.panelColor)
        } else {
            try {
                viewLifecycleOwner.lifecycleScope.launch {
                    val bitmap: Bitmap? = withContext(Dispatchers.IO) {
                        val imageFile =
                            File(settings.savePathPanelImage, "panel_background.jpg")
                        // A missing file yields null, and so does data that cannot be decoded;
                        // either way the preview falls back to panelColor.
                        return@withContext try {
                            FileInputStream(imageFile).use { BitmapFactory.decodeStream(it) }
                        } catch (e: FileNotFoundException) {
                            null
                        }
                    }
                    if (bitmap != null) {
                        // Darken the image with a translucent black filter
                        val drawable = BitmapDrawable(resources, bitmap).apply {
                            // 0x40000000 is black at alpha 0x40 (64 of 255, about 25%), so the
                            // image is dimmed a little.
                            colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                0x40000000,
                                BlendModeCompat.DARKEN
                            )
                        }
                        binding.panelDemo.background = drawable
                    } else {
                        binding.panelDemo.setBackgroundColor(settings.panelColor)
                    }
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Asks the child preview to preload the currently saved icon pack.
     */
    private fun refreshPanelItemSettings() {
        (childFragmentManager.findFragmentById(R.id.panelSettingsFragment) as PanelItemFragment).preloadIconPack()
    }

    /**
     * Asks the child preview to redraw all its adapters after a theme change.
     */
    private fun refreshPanelItemDisplay() {
        (childFragmentManager.findFragmentById(R.id.panelSettingsFragment) as PanelItemFragment).notifyAllAdapters()
    }

    /**
     * Asks the child preview to reload its items, so database icon rewrites appear.
     */
    private fun refreshPanelItemState() {
        (childFragmentManager.findFragmentById(R.id.panelSettingsFragment) as PanelItemFragment).reloadDataAndRefresh()
    }
}
