/*
 * Shows the installed launcher apps in a grid or a single-column list with a search field, and
 * either launches the tapped app or hands it back to the host activity as a result. onViewCreated
 * reads the two flags that newInstance stores, then builds the RecyclerView and its adapter before
 * it starts the search flow and the app-loading flow, because both of those dereference adapter
 * with !!. AppsLoader delivers the app list off the main thread and setApps receives it. Search
 * text is debounced and filtered by the adapter, and the matches are shown with a scroll back to
 * the top.
 */
package app.list

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.databinding.AppDrawerFragmentBinding
import com.sollazo.assistivetouch.customview.GridEdgeSpacingDecoration
import app.panel.AppInfo
import app.search.SearchViews
import app.util.AppPreferences
import me.zhanghai.android.fastscroll.FastScrollerBuilder
import me.zhanghai.android.fastscroll.PopupStyles
import com.sollazo.assistivetouch.R
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class AppListFragment : Fragment(R.layout.fragment_all_app),
    ApplicationAdapter.OnAppClickListener {

    private lateinit var binding: AppDrawerFragmentBinding
    /**
     * Assigned only in setupRecyclerView; every later !! relies on that method having run first.
     */
    private var adapter: ApplicationAdapter? = null
    private var launchAppOnSelect = false
    private var oneColumn = false

    companion object {
        /**
         * The keys must match the ones read in onViewCreated, where requireArguments throws if the
         * fragment was created without this bundle.
         */
        fun newInstance(launchApp: Boolean, oneColumn: Boolean): AppListFragment {
            val args = Bundle().apply {
                putBoolean("EXTRA_LAUNCH_APP", launchApp)
                putBoolean("EXTRA_APP_DRAWER_ONE_COLUMN", oneColumn)
            }
            return AppListFragment().apply { arguments = args }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        launchAppOnSelect = requireArguments().getBoolean("EXTRA_LAUNCH_APP")
        oneColumn = requireArguments().getBoolean("EXTRA_APP_DRAWER_ONE_COLUMN")

        binding = AppDrawerFragmentBinding.bind(view)

        // Status-bar padding keeps the first row from being drawn under the status bar.
        binding.recyclerView.applyInsetter {
            type(statusBars = true) {
                padding()
            }
        }

        binding.searchLayout.applyInsetter {
            type(ime = true, navigationBars = true) {
                padding()
            }
            // insetter 0.5.0 has no animated insets, so the list is not translated with the IME
        }

        setupRecyclerView()

        setupSearchView()

        loadApps()
    }

    private fun setupRecyclerView() {
        // For example, a portrait screen without oneColumn gets 5 spans, landscape gets 7, and
        // oneColumn always gets 1.
        val spanCount = when {
            oneColumn -> 1
            resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT -> 5
            else -> 7
        }

        val iconSize = resources.getDimensionPixelSize(android.R.dimen.app_icon_size)

        val layoutManager = GridLayoutManager(requireContext(), spanCount)

        binding.recyclerView.apply {
            // With no item animator, a filtered result replaces the rows without change
            // animations.
            itemAnimator = null
            setHasFixedSize(true)
            this.layoutManager = layoutManager

            // Add spacing for grid
            if (!oneColumn) {
                val horizontalSpacing = resources.getDimensionPixelSize(R.dimen.horizontal_spacing)
                val verticalSpacing = resources.getDimensionPixelSize(R.dimen.vertical_spacing)
                addItemDecoration(
                    GridEdgeSpacingDecoration(
                        spanCount,
                        horizontalSpacing,
                        verticalSpacing,
                        true
                    )
                )
            }

            // spanCount is 1 only when oneColumn is set, so AlphabetAdapter is chosen exactly for
            // the single-column mode; the adapter field's type means it is also an
            // ApplicationAdapter.
            val appAdapter = if (spanCount == 1) {
                AlphabetAdapter(iconSize, this@AppListFragment, viewLifecycleOwner.lifecycleScope, oneColumn)
            } else {
                ApplicationAdapter(iconSize, this@AppListFragment, viewLifecycleOwner.lifecycleScope, oneColumn)
            }

            // The list arrives asynchronously, so restoring the saved scroll position waits until
            // the adapter holds items.
            appAdapter.stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
            this@AppListFragment.adapter = appAdapter
            this.adapter = appAdapter
        }

        // This runs after the adapter is attached to the RecyclerView.
        setupStickyHeaders()
    }

    private fun setupStickyHeaders() {
        FastScrollerBuilder(binding.recyclerView)
            .useMd2Style()
            .setPopupStyle { headerView ->
                styleHeaderText(headerView)
            }
            .build()
    }

    private fun styleHeaderText(view: TextView) {
        // The MD2 popup style is applied first, so the white text colour set next overrides its
        // colour.
        PopupStyles.MD2.accept(view)
        view.setTextColor(Color.WHITE)
    }

    private fun setupSearchView() {
        // The preference is read once per view, so a change takes effect only the next time the
        // view is created.
        val useFuzzySearch = AppPreferences.getInstance(requireContext())
            .appDrawerFuzzySearch == 1

        binding.searchView.apply {
            // Each new view starts with a collapsed, empty and unfocused search field.
            onActionViewCollapsed()
            setQuery("", false)
            isFocusable = false
            clearFocus()
        }

        // The flow is tied to the view lifecycle, so it stops when the view is destroyed. Queries
        // typed within 100 ms of each other collapse into one, and mapLatest cancels a filter that
        // is still running once a newer query arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                SearchViews.queryFlowWithCallbacks(
                    binding.searchView,
                    { stopScrolling() },
                    { selectCurrentApp() }
                )
                    .debounce(100)
                    .mapLatest { adapter!!.filterApps(it, useFuzzySearch) }
                    .flowOn(Dispatchers.IO)
                    .collect { result ->
                        adapter!!.showFiltered(result)
                        // Each new set of matches starts from the first row.
                        scrollToTop()
                    }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @SuppressLint("WrongConstant")
    private fun loadApps() {
        // The progress bar hides in onCompletion, which also runs if the flow fails or is
        // cancelled.
        binding.progressBar.show()
        AppsLoader.loadAppsFlow()
            .onEach { list -> adapter!!.setApps(list) }
            .onCompletion { binding.progressBar.hide() }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Without launchAppOnSelect, the app's name, package and activity return as a result with
     * appType 2, and the host activity closes.
     */
    override fun onAppClick(appInfo: AppInfo) {
        if (launchAppOnSelect) {
            startActivity(appInfo.launchIntent)
        } else {
            val result = Intent().apply {
                putExtra("appName", appInfo.appName)
                putExtra("appType", 2)
                putExtra("packageName", appInfo.packageName)
                putExtra("activityName", appInfo.activityName)
            }
            requireActivity().apply {
                setResult(Activity.RESULT_OK, result)
                finish()
            }
        }
    }

    private fun selectCurrentApp() {
        // If getFirstApp returns null, for example when nothing matches, nothing happens.
        adapter!!.getFirstApp()?.let { onAppClick(it) }
    }

    private fun stopScrolling() {
        if (binding.recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            binding.recyclerView.stopScroll()
        }
    }

    private fun scrollToTop() {
        val rv = binding.recyclerView
        // Scrolling waits until pending adapter updates are applied. It also runs only when the
        // list is idle, so a fling the user is making is not interrupted.
        if (rv.hasPendingAdapterUpdates()) return
        if (rv.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            try {
                rv.scrollToPosition(0)
            } catch (e: Exception) {
            }
        }
    }
}
