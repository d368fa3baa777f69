/*
 * Keeps the full app list and a separately shown, filtered list for a grid of apps, and splits
 * filtering so the diff can be computed apart from applying it. submitList replaces both lists and
 * redraws everything. filter matches names case-insensitively against allApps and diffs the result
 * against shownApps without changing any state. show then swaps in that list and dispatches its
 * updates. Each bound row sets its icon inside the supplied coroutine scope and reports clicks
 * through OnAppClickListener.
 */
package com.sollazo.assistivetouch.taskcustompanel.choose_action_app.apps

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.sollazo.assistivetouch.binding.ItemAppDrawerLayoutBinding
import com.sollazo.assistivetouch.data.AppInfo
import com.sollazo.assistivetouch.utils.setTextAsync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ApplicationAdapter(
    private val iconSize: Int,
    private val onClickListener: OnAppClickListener,
    private val coroutineScope: CoroutineScope
) : RecyclerView.Adapter<ApplicationAdapter.ViewHolder>() {

    /**
     * Only filter reads allApps, while getItemCount and onBindViewHolder read shownApps, so the
     * two lists can differ between a filter and its show.
     */
    private val allApps = ArrayList<AppInfo>()
    private var shownApps = emptyList<AppInfo>()

    fun submitList(data: List<AppInfo>) {
        this.shownApps = data
        // allApps keeps the last list and is always the source for filtering.
        allApps.clear()
        allApps.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * The shown list is unchanged until the caller hands the result to show on the main thread.
     */
    fun filter(s: String?): Pair<List<AppInfo>, DiffUtil.DiffResult> {
        // A blank query such as "  " counts as no query and yields every app.
        val newData = if (s.isNullOrEmpty() || s.isBlank())
            allApps
        else
            allApps.filter { it.appName!!.contains(s, true) }

        // The old side is shownApps: with 10 apps shown and a query matching 3, the diff describes
        // removing the other 7.
        return newData to DiffUtil.calculateDiff(DiffCallback(newData, shownApps))
    }

    fun show(result: Pair<List<AppInfo>, DiffUtil.DiffResult>) {
        // shownApps must change before dispatching, because the adapter notifications that follow
        // read the new list's size and items.
        shownApps = result.first
        result.second.dispatchUpdatesTo(this)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(shownApps[position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(
        ItemAppDrawerLayoutBinding.inflate(LayoutInflater.from(parent.context), parent, false)
    )

    override fun getItemCount(): Int = shownApps.size

    inner class ViewHolder(private val itemBinding: ItemAppDrawerLayoutBinding) : RecyclerView.ViewHolder(itemBinding.root) {

        fun bind(appInfo: AppInfo) {
            // The icon is resized to a square of iconSize pixels before being set as the top
            // drawable of the name view.
            coroutineScope.launch {
                appInfo.icon?.setBounds(0, 0, iconSize, iconSize)
                itemBinding.txtAppNameDrawer.setCompoundDrawables(null, appInfo.icon, null, null)
            }
            itemBinding.txtAppNameDrawer.setTextAsync(appInfo.appName)
            // The listener is set again on every bind so a recycled row reports the app it now
            // shows.
            itemView.setOnClickListener { onClickListener.onAppClick(appInfo) }
        }
    }

    interface OnAppClickListener {
        fun onAppClick(appInfo: AppInfo)
    }

    /**
     * The constructor takes the new list first, and filter passes its arguments in that order.
     */
    private class DiffCallback(
        private val newList: List<AppInfo>?,
        private val oldList: List<AppInfo>?
    ) : DiffUtil.Callback() {

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList!![oldItemPosition]
            val newItem = newList!![newItemPosition]
            return oldItem.appName == newItem.appName && oldItem.packageName == newItem.packageName
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList!![oldItemPosition]
            val newItem = newList!![newItemPosition]
            return oldItem == newItem
        }

        override fun getNewListSize(): Int {
            // A null list counts as empty, so the diff treats it as having no items.
            return newList?.size ?: 0
        }

        override fun getOldListSize(): Int {
            return oldList?.size ?: 0
        }
    }
}
