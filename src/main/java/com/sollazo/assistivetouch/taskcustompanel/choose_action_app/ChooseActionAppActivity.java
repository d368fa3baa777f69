/*
 * Screen with a tabbed pager for choosing an action or an app. It reads from the intent which
 * panel made the request, binds the toolbar and tab layouts from the inflated root, and wires the
 * pager, tabs and titles together.
 */
package com.sollazo.assistivetouch.taskcustompanel.choose_action_app;

import android.os.Bundle;

import com.google.android.material.tabs.TabLayoutMediator;
import com.sollazo.assistivetouch.R;
import com.sollazo.assistivetouch.activity.BaseActivity;
import com.sollazo.assistivetouch.binding.ActivityChooseActionAppBinding;
import com.sollazo.assistivetouch.binding.TabLayoutBinding;
import com.sollazo.assistivetouch.binding.ToolbarLayoutBinding;

public final class ChooseActionAppActivity extends BaseActivity {
    private boolean isTaskPanel;

    private ToolbarLayoutBinding toolbarBinding;
    private TabLayoutBinding tabLayoutBinding;
    private ActivityChooseActionAppBinding binding;

    private void setupViewPager() {
        // The title array needs an entry for each page, since titles are indexed by page position.
        String[] tabString = getResources().getStringArray(R.array.tab_app_action);
        ActionPagerAdapter pagerAdapter = new ActionPagerAdapter(this, isTaskPanel);
        binding.viewPager.setAdapter(pagerAdapter);
        new TabLayoutMediator(tabLayoutBinding.tabs, binding.viewPager, new TabTitleBinder(tabString)).attach();
        binding.viewPager.setCurrentItem(0);
    }

    private void readPanelNumber() {
        // A missing extra defaults to 1; only panel 3 turns on single-page mode, which leaves just
        // the actions tab.
        isTaskPanel = getIntent().getIntExtra("EXTRA_REQUEST_PANEL_NUMBER", 1) == 3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setupViewPager, which passes isTaskPanel to the adapter.
        readPanelNumber();

        binding = ActivityChooseActionAppBinding.inflate(getLayoutInflater());
        toolbarBinding = ToolbarLayoutBinding.bind(binding.getRoot());
        tabLayoutBinding = TabLayoutBinding.bind(binding.getRoot());

        setContentView(binding.getRoot());

        setSupportActionBar(toolbarBinding.toolbar);
        setupViewPager();
    }
}
