/*
 * Binds an array of AppInfo panel slots to a RecyclerView, picking one of three holders by
 * appType: 1 for an action, 2 for an app, anything else for an add slot. All holders inflate the
 * same PanelItemBinding layout and differ only in icon, tint, label and click handling. In picker
 * mode a tap acts directly: it runs an action through ActionDispatcher, launches an app, or opens
 * the settings screen. Otherwise taps and long presses go to OnPanelItemListener with the position
 * and view type. Icons load in coroutines on the supplied scope, and state-changing actions
 * broadcast a delayed panel refresh.
 */
package app.panel2

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.databinding.PanelItemBinding
import app.panel.ActionDatabase
import app.panel.AppInfo
import app.util.ActivityIconLoader
import app.util.AppPreferences
import app.util.MediaFileUtils
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.taskcustompanel.panel.PanelAndIconSettingsActivity
import androidx.core.graphics.ColorUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * panelData is read by index on every bind and click, so its order is the on-panel order.
 * coroutineScope runs icon loading and the database cleanup after a failed app launch.
 */
class PanelItemAdapter(
    private val context: Context,
    val panelData: Array<AppInfo>,
    private val onClickListener: OnPanelItemListener,
    private val isFolderMode: Boolean = false,
    private val isPickerMode: Boolean = false,
    private val coroutineScope: CoroutineScope
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val settings = AppPreferences.getInstance(context)
    private val defaultColor = ContextCompat.getColor(context, R.color.touch_icon_color_default)
    /**
     * A value of 0 means no custom color is set, and action and add icons are tinted white
     * instead. refreshCustomColor is the only place this is re-read after construction.
     */
    private var customColor = settings.iconActionColor
    /**
     * This is the refresh delay for the WiFi action, longer on Android 10 (Q) and later.
     */
    private val wifiDelay = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 5000L else 2000L

    /** Opens PanelAndIconSettingsActivity and hides the dialog; used by picker mode. */
    private fun launchSettings() {
        val newIntent = Intent(context, PanelAndIconSettingsActivity::class.java)
            .putExtra("EXTRA_START_FROM_SERVICE", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        context.startActivity(newIntent)
        context.sendBroadcast(Intent("com.example.assistivetouch.HIDE_DIALOG"))
    }

    interface OnPanelItemListener {
        /**
         * viewType is the tapped item's view type: 0 add slot, 1 action, 2 app.
         */
        fun onItemLongClick(adapter: PanelItemAdapter, position: Int, viewType: Int)
        fun onItemClick(adapter: PanelItemAdapter, position: Int, viewType: Int)
    }

    /**
     * Reloads the custom icon color from settings and rebinds all items.
     */
    fun refreshCustomColor() {
        customColor = settings.iconActionColor
        // Rebinding every item makes each holder's bind reapply the tint with the new customColor.
        notifyItemRangeChanged(0, itemCount)
    }

    fun getPanelItem(position: Int): AppInfo = panelData[position]

    /**
     * Dark means relative luminance below 0.25. For example, black (0.0) and mid grey 0x808080
     * (about 0.216) count as dark, while white (1.0) does not.
     */
    fun isDarkColor(color: Int): Boolean {
        val luminance = ColorUtils.calculateLuminance(color)
        return luminance < 0.25
    }

    fun broadcastRefresh(packageNameAction: String) {
        // Maps an action's package name to the delay sent with REFRESH_ALL_PANEL. -1 marks actions
        // that need no refresh, so no broadcast is sent for them. For example,
        // "com.example.assistivetouch.WiFi" on API 29+ sends EXTRA_TIME_DELAY = 5000.
        val timeDelay = when (packageNameAction) {
            "com.example.assistivetouch.Flashlight",
            "com.example.assistivetouch.Ringer_Mode",
            "com.example.assistivetouch.Auto_Rotate" -> 0L
            "com.example.assistivetouch.Bluetooth" -> 3000L
            "com.example.assistivetouch.WiFi" -> wifiDelay
            else -> -1L
        }

        if (timeDelay != -1L) {
            val refreshIntent = Intent("com.example.assistivetouch.REFRESH_ALL_PANEL")
                .putExtra("EXTRA_TIME_DELAY", timeDelay)
            context.sendBroadcast(refreshIntent)
        }
    }

    override fun getItemCount() = panelData.size

    override fun getItemViewType(position: Int): Int {
        // Any appType other than 1 or 2 becomes view type 0, including the -1 that launchUserApp
        // writes after an app is found uninstalled.
        return when (panelData[position].appType) {
            1 -> 1      // ActionViewHolder
            2 -> 2      // AppViewHolder
            else -> 0   // AddViewHolder
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast in the else branch holds because onCreateViewHolder creates only these three
        // holder types and RecyclerView pairs each one with its own view type.
        when (holder) {
            is ActionViewHolder -> holder.bind(panelData[position])
            is AppViewHolder -> holder.bind(panelData[position])
            else -> (holder as AddViewHolder).bind(panelData[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToParent is false because RecyclerView attaches the item view itself.
        val itemBinding = PanelItemBinding.inflate(LayoutInflater.from(context), parent, false)
        return when (viewType) {
            1 -> ActionViewHolder(itemBinding)
            2 -> AppViewHolder(itemBinding)
            else -> AddViewHolder(itemBinding)
        }
    }

    // Common base for the panel item view holders
    open inner class BaseViewHolder(itemBinding: PanelItemBinding) : RecyclerView.ViewHolder(itemBinding.root)

    inner class ActionViewHolder(private val binding: PanelItemBinding) : BaseViewHolder(binding) {

        fun bind(appInfo: AppInfo) {
            // In folder mode, the slot at adapter position 4 is always drawn as a back arrow,
            // whatever AppInfo sits there.
            if (!isFolderMode) {
                bindAppInfo(appInfo)
            } else {
                if (absoluteAdapterPosition == 4) {
                    binding.imgAppIcon.setImageResource(R.drawable.ic_arrow_back_white_24dp)
                    if (customColor != 0) {
                        binding.imgAppIcon.setColorFilter(MediaFileUtils.createTintList(defaultColor, customColor))
                    } else {
                        binding.imgAppIcon.setColorFilter(MediaFileUtils.createTintList(defaultColor, Color.WHITE))
                    }
                    binding.txtAppName.visibility = View.GONE

                    // Outside picker mode the back slot clears both listeners. A recycled view
                    // therefore keeps no click handler from an earlier bind.
                    if (isPickerMode) {
                        // Picker mode: tap back → return to the main panel
                        itemView.setOnClickListener {
                            context.sendBroadcast(Intent("com.example.assistivetouch.SHOW_MAIN_PANEL"))
                        }
                    } else {
                        itemView.setOnClickListener(null)
                        itemView.setOnLongClickListener(null)
                    }
                } else {
                    bindAppInfo(appInfo)
                }
            }
        }

        private fun onAppSelected(appInfo: AppInfo) {
            // positionOnPanel -1 marks an empty slot, and tapping it in picker mode opens the
            // settings screen. A non-empty slot with a null packageName throws at the !! on the
            // refresh call.
            if (appInfo.positionOnPanel != -1) {
                ActionDispatcher.performAction(appInfo.packageName)
                broadcastRefresh(appInfo.packageName!!)
            } else {
                launchSettings()
            }
        }

        private fun bindAppInfo(appInfo: AppInfo) {
            if (appInfo.positionOnPanel != -1) {
                // The icon is set asynchronously on the supplied scope, while the label and
                // visibility below are set right away.
                coroutineScope.launch {
                    ActionDispatcher.bindAppItem(binding.imgAppIcon, binding.txtAppName, appInfo)
                }

                // For Ringer_Mode the label is not taken from appName here.
                if (appInfo.packageName != "com.example.assistivetouch.Ringer_Mode") {
                    binding.txtAppName.text = appInfo.appName
                }
                binding.txtAppName.visibility = View.VISIBLE
            } else {
                binding.imgAppIcon.setImageResource(R.drawable.ic_add_circle_outline_white_24dp)
                binding.txtAppName.visibility = View.GONE
            }

            // The same tint rule is used by the folder back arrow and by AddViewHolder.
            if (customColor != 0) {
                binding.imgAppIcon.setColorFilter(MediaFileUtils.createTintList(defaultColor, customColor))
            } else {
                binding.imgAppIcon.setColorFilter(MediaFileUtils.createTintList(defaultColor, Color.WHITE))
            }

            // Dark text is used only when the panel color is light and no custom panel image is
            // set ("default"). Any dark panel color or image gets the light text color.
            binding.txtAppName.setTextColor(
                if (!isDarkColor(settings.panelColor) && settings.savePathPanelImage == "default") {
                    ContextCompat.getColorStateList(context, R.color.panel_item_text_view_dark_color)
                } else {
                    ContextCompat.getColorStateList(context, R.color.panel_text_view_light_color)
                }
            )

            if (isPickerMode) {
                itemView.setOnClickListener { onAppSelected(appInfo) }
            } else {
                // absoluteAdapterPosition is read when the click happens, not when the item is
                // bound, so it reflects any later moves in the adapter.
                itemView.setOnClickListener {
                    onClickListener.onItemClick(this@PanelItemAdapter, absoluteAdapterPosition, 1)
                }
                itemView.setOnLongClickListener {
                    onClickListener.onItemLongClick(this@PanelItemAdapter, absoluteAdapterPosition, 1)
                    // Returning true consumes the long press, so no normal click follows it.
                    true
                }
            }
        }
    }

    inner class AppViewHolder(private val binding: PanelItemBinding) : BaseViewHolder(binding) {

        private fun onAppSelected(appInfo: AppInfo) {
            // Empty slots do nothing here. A slot whose appType is not 2 is treated as an action.
            if (appInfo.positionOnPanel != -1) {
                if (appInfo.appType == 2) {
                    launchUserApp(appInfo)
                } else {
                    ActionDispatcher.performAction(appInfo.packageName)
                    broadcastRefresh(appInfo.packageName!!)
                }
            }
        }

        /**
         * Builds an explicit launcher intent for the stored package and activity.
         * FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity.
         */
        private fun launchUserApp(appInfo: AppInfo) {
            try {
                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_LAUNCHER)
                intent.component = ComponentName(appInfo.packageName!!, appInfo.activityName!!)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                context.startActivity(intent)
            } catch (e: Exception) {
                // The app could not be launched; if it is no longer installed, clear its panel slot
                if (appInfo.packageName != null && !MediaFileUtils.isPackageInstalled(appInfo.packageName!!)) {
                    // The slot is cleared only when the launch failed and the package is no longer
                    // installed. Any other launch error leaves the slot unchanged.
                    coroutineScope.launch {
                        withContext(Dispatchers.IO) {
                            // The database is opened before the update and closed after it, all on
                            // the IO dispatcher.
                            val dao = ActionDatabase(context)
                            dao.openWritableDatabase()
                            val data = ContentValues().apply {
                                put("positionOnPanel", -1)
                            }
                            dao.updateById(data, appInfo.id)
                            dao.close()
                        }
                        // Changing appType to -1 makes getItemViewType return 0, so the rebind
                        // shows this slot as an add slot.
                        appInfo.appType = -1
                        notifyItemChanged(absoluteAdapterPosition)
                    }
                }
            }
            // The dialog is hidden after every launch attempt, whether it succeeded or failed.
            context.sendBroadcast(Intent("com.example.assistivetouch.HIDE_DIALOG"))
        }

        fun bind(appInfo: AppInfo) {
            if (appInfo.positionOnPanel != -1) {
                coroutineScope.launch {
                    // A cached icon on the AppInfo is used as is. Otherwise ActivityIconLoader
                    // loads one. Unlike action and add items, no color filter is applied, so app
                    // icons keep their own colors.
                    val icon = appInfo.icon ?: ActivityIconLoader.getActivityIcon(context, appInfo)
                    binding.imgAppIcon.setImageDrawable(icon)
                }
                binding.txtAppName.text = appInfo.appName
                binding.txtAppName.visibility = View.VISIBLE
            } else {
                binding.imgAppIcon.setImageResource(R.drawable.ic_add_circle_outline_white_24dp)
                binding.txtAppName.visibility = View.GONE
            }

            binding.txtAppName.setTextColor(
                if (!isDarkColor(settings.panelColor) && settings.savePathPanelImage == "default") {
                    ContextCompat.getColorStateList(context, R.color.panel_item_text_view_dark_color)
                } else {
                    ContextCompat.getColorStateList(context, R.color.panel_text_view_light_color)
                }
            )

            if (isPickerMode) {
                itemView.setOnClickListener { onAppSelected(appInfo) }
            } else {
                itemView.setOnClickListener {
                    onClickListener.onItemClick(this@PanelItemAdapter, absoluteAdapterPosition, 2)
                }
                itemView.setOnLongClickListener {
                    onClickListener.onItemLongClick(this@PanelItemAdapter, absoluteAdapterPosition, 2)
                    true
                }
            }
        }
    }

    inner class AddViewHolder(private val binding: PanelItemBinding) : BaseViewHolder(binding) {

        fun bind(@Suppress("UNUSED_PARAMETER") appInfo: AppInfo) {
            // In picker mode add slots are hidden, and the method returns before any image or
            // listener is set.
            if (isPickerMode) {
                itemView.visibility = View.GONE
                return
            }
            itemView.visibility = View.VISIBLE
            binding.imgAppIcon.setImageResource(R.drawable.ic_add_circle_outline_white_24dp)
            if (customColor != 0) {
                binding.imgAppIcon.setColorFilter(MediaFileUtils.createTintList(defaultColor, customColor))
            } else {
                binding.imgAppIcon.setColorFilter(MediaFileUtils.createTintList(defaultColor, Color.WHITE))
            }
            binding.txtAppName.visibility = View.GONE

            if (isPickerMode) {
                itemView.setOnClickListener { launchSettings() }
            } else {
                // View type 0 tells the listener that an add slot was tapped.
                itemView.setOnClickListener {
                    onClickListener.onItemClick(this@PanelItemAdapter, absoluteAdapterPosition, 0)
                }
                itemView.setOnLongClickListener {
                    onClickListener.onItemLongClick(this@PanelItemAdapter, absoluteAdapterPosition, 0)
                    true
                }
            }
        }
    }
}
