/*
 * Shows the installed apps in a searchable grid and either launches the tapped app or returns it
 * to the hosting activity as a result. onCreate reads the launch flag from the arguments.
 * onViewCreated builds the grid and adapter, starts the search flow, then loads apps. This order
 * matters, because the search flow and the loader both use adapter with !!. Search text is
 * debounced and filtered on Dispatchers.Default. The result is shown on the collector's context
 * and the list scrolls back to the top.
 */
package com.sollazo.assistivetouch.taskcustompanel.choose_action_app.apps

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.binding.FragmentAllAppBinding
import com.sollazo.assistivetouch.customview.GridSpacingItemDecoration
import com.sollazo.assistivetouch.data.AppInfo
import library.flow.widget.search.SearchViewFlow
import me.zhanghai.android.fastscroll.FastScrollerBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

/**
 * This fragment is used to show all installed app
 */
class ApplicationFragment : Fragment(R.layout.fragment_all_app), ApplicationAdapter.OnAppClickListener {

    private lateinit var binding: FragmentAllAppBinding
    private var adapter: ApplicationAdapter? = null

    /**
     * When true, a tap starts the app; when false, it returns the app's details as the activity
     * result.
     */
    private var launchApp = false

    private fun setupRecyclerView() {
        // Five columns in portrait, seven in landscape or any other orientation.
        val spanCount = when (resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> 5
            else -> 7
        }
        val iconSize = resources.getDimensionPixelSize(android.R.dimen.app_icon_size)
        val layoutManager = GridLayoutManager(requireContext(), spanCount)
        val spacingHorizontal = resources.getDimensionPixelSize(R.dimen.horizontal_spacing)
        val spacingVertical = resources.getDimensionPixelSize(R.dimen.vertical_spacing)
        binding.recyclerView.apply {
            itemAnimator = null
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            addItemDecoration(GridSpacingItemDecoration(spanCount, spacingHorizontal, spacingVertical, true))

            // Inside recyclerView.apply a bare adapter resolves to the RecyclerView's own
            // property, so this assigns the view's adapter.
            adapter = ApplicationAdapter(
                iconSize,
                this@ApplicationFragment,
                this@ApplicationFragment.viewLifecycleOwner.lifecycleScope
            ).apply {
                // Scroll position restore waits until the adapter has items, which happens only
                // once loadApps submits a list.
                stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
                // Qualified so it stores the fragment's field rather than the RecyclerView
                // property.
                this@ApplicationFragment.adapter = this
            }
        }

        attachFastScroller()
    }

    private fun configureSearchView() {
        binding.searchView.apply {
            // Starts the search view collapsed, empty and unfocused, so the keyboard does not open
            // on entry.
            onActionViewCollapsed()
            setQuery("", false)
            isFocusable = false
            clearFocus()

            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    // With debounce, only a query that stays unchanged for 100 ms is filtered, so
                    // typing "map" quickly runs one filter, not three.
                    SearchViewFlow.queryTextChangesFlow(this@apply)
                        .debounce(100L)
                        .map {
                            // This runs on Dispatchers.Default through flowOn, so the diff is
                            // computed off the main thread; show switches the shown list on the
                            // main thread together with its updates.
                            adapter!!.filter(it)
                        }
                        .flowOn(Dispatchers.Default)
                        .collect {
                            adapter!!.show(it)
                            // Every shown result resets the list to its first item.
                            scrollToTop()
                        }
                } catch (ex: Exception) {
                    // Any exception ends the search collection for this view after being printed.
                    ex.printStackTrace()
                }
            }
        }
    }

    private fun attachFastScroller() {
        FastScrollerBuilder(binding.recyclerView).build()
    }

    @SuppressLint("WrongConstant")
    private fun loadApps() {
        binding.progressIndicator.show()
        // Each list the loader emits replaces both adapter lists and redraws the grid.
        AppsLoader.instance.loadApps()
            .onEach {
                adapter!!.submitList(it)
            }
            .onCompletion { binding.progressIndicator.hide() }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun scrollToTop() {
        val rv = binding.recyclerView
        // The scroll is skipped while a layout pass runs or the list is still moving.
        if (!rv.isComputingLayout && rv.scrollState == RecyclerView.SCROLL_STATE_IDLE)
            try {
                rv.smoothScrollToPosition(0)
            } catch (ex: Exception) {
                // Ignore
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding = FragmentAllAppBinding.bind(view)
        setupRecyclerView()
        configureSearchView()
        loadApps()
    }

    override fun onAppClick(appInfo: AppInfo) {
        if (launchApp) {
            // Starts whatever launchIntent the app entry holds.
            startActivity(appInfo.launchIntent)
        } else {
            val intent = Intent()
            intent.putExtra("appName", appInfo.appName)
            intent.putExtra("appType", 2)
            intent.putExtra("packageName", appInfo.packageName)
            intent.putExtra("activityName", appInfo.activityName)

            requireActivity().apply {
                // The result is set before finish so the calling activity receives RESULT_OK with
                // these extras.
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    companion object Factory {

        fun newInstance(launchApp: Boolean): ApplicationFragment {
            val args = Bundle().also {
                // Stored under the key that onCreate reads back.
                it.putBoolean("EXTRA_LAUNCH_APP", launchApp)
            }

            return ApplicationFragment().also {
                it.arguments = args
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments at all the flag defaults to true. If arguments exist but lack the key,
        // getBoolean returns false.
        launchApp = arguments?.getBoolean("EXTRA_LAUNCH_APP") ?: true
    }
}
