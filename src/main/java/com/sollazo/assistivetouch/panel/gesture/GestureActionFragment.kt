/*
 * Shows a dialog with a grid of selectable actions and reports the tapped one to a registered
 * listener. onCreateDialog inflates the layout and calls initView, which attaches the adapter and
 * then fills it from three parallel resource arrays read off the main thread. Taps come back
 * through onAppSelected and are forwarded along with the fragment itself. setListener has to be
 * called before a tap for that tap to reach anyone.
 */
package com.sollazo.assistivetouch.panel.gesture

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.sollazo.assistivetouch.R
import app.databinding.FragmentActionsBinding
import com.sollazo.assistivetouch.customview.GridSpacingDecoration
import app.panel.AppInfo
import com.sollazo.assistivetouch.taskcustompanel.choose_action_app.actions.AppActionAdapter
import app.util.createAlertDialogBuilder
import com.sollazo.assistivetouch.utils.isScreenshotSupported
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GestureActionFragment : DialogFragment(), AppActionAdapter.OnAppClickListener {

    private lateinit var binding: FragmentActionsBinding
    /**
     * Stays null until setListener is called. While it is null, taps are silently dropped.
     */
    private var listener: ActionSelectListener? = null

    /**
     * Entry i of the name, package and icon arrays together form one action. The name array sets
     * the loop length, so a shorter package array would throw ArrayIndexOutOfBoundsException.
     */
    private fun loadActions(): MutableList<AppInfo> {
        val appList = mutableListOf<AppInfo>()
        val actionIconArray = resources.obtainTypedArray(R.array.action_drawable_on)
        val actionNameArray = resources.getStringArray(R.array.action_names)
        val actionPackageArray = resources.getStringArray(R.array.action_package_name)
        for (i in actionNameArray.indices) {
            val actionPackageName = actionPackageArray[i]

            val item = AppInfo()
            item.appType = 1
            // iconResId carries the icon's drawable resource id, or -1 when the icon array has no
            // resource at that index.
            item.iconResId = actionIconArray.getResourceId(i, -1)
            item.appName = actionNameArray[i]
            item.packageName = actionPackageName

            // The screenshot action is only offered where it is supported
            if (actionPackageName == "com.example.assistivetouch.Take_Screenshot") {
                if (isScreenshotSupported()) {
                    appList.add(item)
                }
            } else {
                appList.add(item)
            }
        }
        // Releases the TypedArray after the loop, so it must not be read after this point.
        actionIconArray.recycle()
        return appList
    }

    private fun initView() {
        val adapter = AppActionAdapter(this)

        val spacingPixels = resources.getDimensionPixelSize(R.dimen.dimen_16dp)
        binding.recyclerView.apply {
            setHasFixedSize(true)
            addItemDecoration(GridSpacingDecoration(2, spacingPixels, true))
            this.adapter = adapter
        }

        // withContext returns to the lifecycleScope dispatcher, so addData runs back on the main
        // thread. The load is cancelled if the fragment's lifecycle is destroyed first.
        lifecycleScope.launch {
            val actionList = withContext(Dispatchers.IO) {
                loadActions()
            }
            adapter.addData(actionList)
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflates with no parent because the dialog builder supplies the container, which is why
        // the InflateParams lint warning is suppressed.
        binding = FragmentActionsBinding.inflate(LayoutInflater.from(requireContext()), null, false)
        initView()

        return requireContext().createAlertDialogBuilder()
            .setView(binding.root)
            .create()
    }

    override fun onAppSelected(appInfo: AppInfo) {
        listener?.onActionSelected(appInfo, this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A dialog restored from saved state is closed
        if (savedInstanceState != null) dismiss()
    }

    fun setListener(listener: ActionSelectListener) {
        this.listener = listener
    }

    fun interface ActionSelectListener {
        fun onActionSelected(appInfo: AppInfo, fragment: GestureActionFragment)
    }
}
