/*
 * Builds the panel actions a slot may hold from three parallel resource arrays and shows them in a
 * grid. onViewCreated binds the layout and sets up the adapter, then loads the list on the IO
 * dispatcher and hands it to the adapter back on the main thread. newInstance stores the folder
 * flag in the arguments that onViewCreated reads with requireArguments. Picking an item finishes
 * the host activity with an OK result carrying the item's fields as extras.
 */
package com.sollazo.assistivetouch.taskcustompanel.choose_action_app.actions

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.databinding.FragmentActionsBinding
import app.panel.AppInfo
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.customview.GridSpacingDecoration
import com.sollazo.assistivetouch.utils.isScreenshotSupported
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The actions page of the slot chooser: a two-column grid of the panel actions. A tap returns the
 * action to the calling activity as its result.
 */
class ActionsFragment : Fragment(R.layout.fragment_actions), AppActionAdapter.OnAppClickListener {

    /**
     * Set in onViewCreated; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentActionsBinding

    companion object {
        /**
         * fromPanelThree: the slot belongs to the actions folder, which cannot hold itself.
         */
        fun newInstance(fromPanelThree: Boolean) = ActionsFragment().apply {
            // The same key is read back in onViewCreated.
            arguments = Bundle().apply { putBoolean("EXTRA_FROM_PANEL_THREE", fromPanelThree) }
        }
    }

    /**
     * Same arrays as the gesture picker, without the two gesture-only entries (open panel, hide
     * icon) that a panel slot cannot run.
     */
    private fun loadActions(fromPanelThree: Boolean): MutableList<AppInfo> {
        val appList = mutableListOf<AppInfo>()
        val actionIconArray = resources.obtainTypedArray(R.array.action_drawable_on)
        val actionNameArray = resources.getStringArray(R.array.action_names)
        val actionPackageArray = resources.getStringArray(R.array.action_package_name)
        // The three arrays are read with the same index, so they must match in length and order; a
        // shorter package array throws ArrayIndexOutOfBoundsException.
        for (i in actionNameArray.indices) {
            val actionPackageName = actionPackageArray[i]
            val skip = when (actionPackageName) {
                "com.example.assistivetouch.Open_Panel",
                "com.example.assistivetouch.Hide_Touch_Icon" -> true
                "com.example.assistivetouch.Take_Screenshot" -> !isScreenshotSupported()
                "com.example.assistivetouch.Actions" -> fromPanelThree
                else -> false
            }
            if (skip) continue
            appList.add(AppInfo().apply {
                // Every entry built here gets appType 1, which travels back in the result extras.
                appType = 1
                // Gives -1 when the icon array has no resource at this index.
                iconResId = actionIconArray.getResourceId(i, -1)
                appName = actionNameArray[i]
                packageName = actionPackageName
            })
        }
        actionIconArray.recycle()
        return appList
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = FragmentActionsBinding.bind(view)

        val adapter = AppActionAdapter(this)
        val spacingPixels = resources.getDimensionPixelSize(R.dimen.dimen_16dp)
        binding.recyclerView.apply {
            setHasFixedSize(true)
            addItemDecoration(GridSpacingDecoration(2, spacingPixels, true))
            this.adapter = adapter
        }

        // requireArguments throws IllegalStateException if the fragment was not created through
        // newInstance.
        val fromPanelThree = requireArguments().getBoolean("EXTRA_FROM_PANEL_THREE")
        // The view lifecycle scope cancels the load when the view is destroyed, so addData does
        // not run against a dead view.
        viewLifecycleOwner.lifecycleScope.launch {
            val actionList = withContext(Dispatchers.IO) { loadActions(fromPanelThree) }
            adapter.addData(actionList)
        }
    }

    override fun onAppSelected(appInfo: AppInfo) {
        val result = Intent().apply {
            putExtra("appName", appInfo.appName)
            putExtra("appType", appInfo.appType)
            putExtra("packageName", appInfo.packageName)
            // loadActions never sets activityName, so this extra carries whatever AppInfo holds by
            // default.
            putExtra("activityName", appInfo.activityName)
        }
        requireActivity().apply {
            // setResult has to come before finish for the caller to receive the result.
            setResult(Activity.RESULT_OK, result)
            finish()
        }
    }
}
