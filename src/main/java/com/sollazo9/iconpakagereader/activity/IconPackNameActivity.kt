/*
 * Lets the user pick an icon from an installed icon pack and returns it as a bitmap result.
 * showIconPacks loads the pack list off the main thread and fills the one grid; tapping a pack
 * that has a package name makes showIcons replace that grid's adapter and click listener with the
 * pack's drawables. Tapping an icon scales it to the system app icon size, sets it as the
 * RESULT_OK extra and finishes. Both loads run in lifecycleScope, so they stop if the activity is
 * destroyed.
 */
package com.sollazo9.iconpakagereader.activity

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.lifecycleScope
import app.resolve.IconPackHelper
import app.resolve.ThemeFinder
import com.sollazo.assistivetouch.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the installed icon packs, then the icons of the pack picked. The icon picked goes back
 * as a Bitmap in ICON_PACK_BITMAP_ICON_EXTRA.
 */
class IconPackNameActivity : AppCompatActivity() {

    private lateinit var gridView: GridView
    /**
     * Resolved on first use, after resources exist, and it sizes every part of the grid: for
     * example, 48 px gives 96 px columns, 12 px cell padding, and 48 x 48 drawables and result
     * bitmaps.
     */
    private val iconSize by lazy { resources.getDimensionPixelSize(android.R.dimen.app_icon_size) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.icon_pack_name_activity_title)
        gridView = GridView(this).apply {
            numColumns = GridView.AUTO_FIT
            columnWidth = iconSize * 2
        }
        setContentView(gridView)
        showIconPacks()
    }

    private fun showIconPacks() {
        lifecycleScope.launch {
            val packs = withContext(Dispatchers.IO) {
                ThemeFinder.findThemes(this@IconPackNameActivity).values.toList()
            }
            // The lambdas capture packs and read entries by position, so the adapter holds no list
            // of its own.
            gridView.adapter = IconAdapter(packs.size, { packs[it].icon }, { packs[it].label })
            gridView.setOnItemClickListener { _, _, position, _ ->
                packs[position].packageName?.let { showIcons(it) }
            }
        }
    }

    private fun showIcons(packageName: String) {
        lifecycleScope.launch {
            val helper = IconPackHelper().apply { setIconPack(packageName) }
            // Loading and listing the names run on the IO dispatcher, and only the names list
            // comes back to the main thread.
            val names = withContext(Dispatchers.IO) {
                helper.load(this@IconPackNameActivity)
                helper.drawableNames()
            }
            // Labels are null here, so only icons show, and each drawable is fetched from the
            // helper again on every bind and every tap.
            gridView.adapter = IconAdapter(names.size, { helper.getDrawable(names[it]) }, { null })
            gridView.setOnItemClickListener { _, _, position, _ ->
                helper.getDrawable(names[position])?.let { icon ->
                    setResult(
                        RESULT_OK,
                        Intent().putExtra("ICON_PACK_BITMAP_ICON_EXTRA", icon.toBitmap(iconSize, iconSize))
                    )
                    finish()
                }
            }
        }
    }

    /**
     * One cell per entry: the icon above its label (packs) or alone (icons).
     */
    private inner class IconAdapter(
        private val size: Int,
        private val icon: (Int) -> Drawable?,
        private val label: (Int) -> CharSequence?
    ) : BaseAdapter() {

        override fun getCount() = size

        override fun getItem(position: Int): Any? = null

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A recycled view is reused only when it is a TextView; a new one is centred with
            // quarter-icon padding.
            val view = convertView as? TextView ?: TextView(this@IconPackNameActivity).apply {
                gravity = Gravity.CENTER
                setPadding(iconSize / 4, iconSize / 4, iconSize / 4, iconSize / 4)
            }
            // setCompoundDrawables draws with the drawable's own bounds, so they are set here to
            // make each icon iconSize square whatever its intrinsic size.
            val drawable = icon(position)?.apply { setBounds(0, 0, iconSize, iconSize) }
            view.setCompoundDrawables(null, drawable, null, null)
            view.text = label(position)
            return view
        }
    }
}
