/*
 * Shows AppInfo entries in a RecyclerView as horizontal or vertical rows, chosen once per adapter,
 * with a square icon and clicks forwarded to a listener. setApps replaces both the master copy and
 * the displayed list. filterApps filters the master copy and diffs the result against the
 * displayed list, and showFiltered applies the new list and its diff together.
 */
package app.list

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import app.databinding.ItemAppDrawerBinding
import app.databinding.ItemAppDrawerVerticalBinding
import app.panel.AppInfo
import app.util.applyTextAsync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

open class ApplicationAdapter(
    private val iconSize: Int,
    private val onClickListener: OnAppClickListener,
    private val coroutineScope: CoroutineScope,
    private val vertical: Boolean
) : RecyclerView.Adapter<ApplicationAdapter.AppViewHolder>() {
    /**
     * The last list given to setApps; filtering always runs over it.
     */
    private val allApps: MutableList<AppInfo> = mutableListOf()
    /**
     * The list the RecyclerView currently shows, and the one every position refers to; only this
     * class reassigns it.
     */
    protected var apps: List<AppInfo> = emptyList()
        private set

    interface OnAppClickListener {
        fun onAppClick(appInfo: AppInfo)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setApps(data: List<AppInfo>) {
        // Every row is rebound, because no diff is computed against the previous list.
        apps = data
        allApps.clear()
        allApps.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * A null or blank query restores the full list. Otherwise matching ignores case, by prefix or
     * by substring. Every appName must be non-null here. The displayed list is unchanged until the
     * caller hands the result to showFiltered on the main thread.
     */
    fun filterApps(query: String?, startsWith: Boolean): Pair<List<AppInfo>, DiffUtil.DiffResult> {
        // With query "ca" and startsWith true, "Camera" matches but "Music Cam" does not; with
        // startsWith false, both match.
        val newAppList: List<AppInfo> =
            if (query.isNullOrEmpty() || query.isBlank()) {
                allApps
            } else {
                allApps.filter { app ->
                    if (startsWith) {
                        app.appName!!.startsWith(
                            query,
                            ignoreCase = true
                        )
                    } else {
                        app.appName!!.contains(query, ignoreCase = true)
                    }
                }
            }

        // Calculate the difference between the current list and the filtered list
        val diffResult = DiffUtil.calculateDiff(DiffIcon(newAppList, apps))

        // The diff is taken against apps as it is now. If apps changes before showFiltered runs,
        // the dispatched updates no longer match the list.
        return newAppList to diffResult
    }

    /**
     * On the main thread: shows a filterApps result, the list and its updates together.
     */
    fun showFiltered(result: Pair<List<AppInfo>, DiffUtil.DiffResult>) {
        // apps must be replaced before dispatching, because the notify calls make RecyclerView
        // read getItemCount and bind rows from the new list.
        apps = result.first
        result.second.dispatchUpdatesTo(this)
    }

    /**
     * Null when no app is displayed.
     */
    fun getFirstApp() = apps.firstOrNull()

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        holder.bind(apps[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        // getItemViewType is not overridden, so every holder uses the single layout chosen by
        // vertical.
        return if (vertical) {
            ItemAppDrawerVerticalBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            ).let {
                ViewHolderVertical(it)
            }
        } else {
            ItemAppDrawerBinding.inflate(LayoutInflater.from(parent.context), parent, false).let {
                ViewHolder(it)
            }
        }
    }

    override fun getItemCount(): Int = apps.size

    abstract class AppViewHolder(viewBinding: ViewBinding) :
        RecyclerView.ViewHolder(viewBinding.root) {
        abstract fun bind(appInfo: AppInfo)
    }

    inner class ViewHolder(val itemBinding: ItemAppDrawerBinding) :
        AppViewHolder(itemBinding) {
        override fun bind(appInfo: AppInfo) {
            // Bounds are set first because setCompoundDrawables draws at the drawable's existing
            // bounds. When this runs depends on the scope's dispatcher, and the text is set
            // separately.
            coroutineScope.launch {
                val icon = appInfo.icon
                icon?.setBounds(0, 0, iconSize, iconSize)
                itemBinding.textView.setCompoundDrawables(
                    null,
                    appInfo.icon,
                    null,
                    null
                )

            }
            itemBinding.textView.applyTextAsync(appInfo.appName)
            // The listener is replaced on every bind, so a recycled view reports the app it now
            // shows.
            itemView.setOnClickListener { onClickListener.onAppClick(appInfo) }
        }
    }

    inner class ViewHolderVertical(val itemBinding: ItemAppDrawerVerticalBinding) :
        AppViewHolder(itemBinding) {
        override fun bind(appInfo: AppInfo) {
            // The same as ViewHolder.bind, except that the icon sits to the left of the text
            // instead of above it.
            coroutineScope.launch {
                val icon = appInfo.icon
                icon?.setBounds(0, 0, iconSize, iconSize)
                itemBinding.textView.setCompoundDrawables(
                    appInfo.icon,
                    null,
                    null,
                    null
                )
            }
            itemBinding.textView.applyTextAsync(appInfo.appName)
            itemView.setOnClickListener { onClickListener.onAppClick(appInfo) }
        }
    }

    /**
     * Identity is the app name plus the package name, and contents use AppInfo equality. An app
     * with the same name and package but other changed fields is reported as changed, not removed
     * and reinserted. A null list counts as size zero.
     */
    private inner class DiffIcon(
        private var newList: List<AppInfo>?,
        private var oldList: List<AppInfo>?
    ) : DiffUtil.Callback() {
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldApp = oldList!![oldItemPosition]
            val newApp = newList!![newItemPosition]
            return oldApp.appName == newApp.appName && oldApp.packageName == newApp.packageName
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList!![oldItemPosition] == newList!![newItemPosition]
        }

        override fun getOldListSize(): Int {
            return oldList?.size ?: 0
        }

        override fun getNewListSize(): Int {
            return newList?.size ?: 0
        }
    }
}
