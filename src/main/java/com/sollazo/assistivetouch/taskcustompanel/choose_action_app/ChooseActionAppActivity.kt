/*
 * Shows a tabbed pager for choosing an action, set up from the launching intent and the saved
 * app-drawer style. onCreate has to read the intent extras before it builds the pager, because the
 * adapter receives fromPanelThree when it is constructed and is never rebuilt. The tab strip
 * belongs to the same inflated layout and takes its labels by position.
 */
package com.sollazo.assistivetouch.taskcustompanel.choose_action_app

import android.os.Bundle
import com.google.android.material.tabs.TabLayoutMediator
import com.sollazo.assistivetouch.R
import app.databinding.ActivityChooseActionBinding
import app.databinding.TabsLayoutBinding
import app.util.AppPreferences
import base.BaseActivity
import adapter.ChooseActionPagerAdapter

class ChooseActionAppActivity : BaseActivity() {

    private lateinit var binding: ActivityChooseActionBinding
    private lateinit var tabLayoutBinding: TabsLayoutBinding
    private var fromPanelThree = false

    private fun setupViewPager() {

        val tabTitles = resources.getStringArray(R.array.tab_app_action)

        val isDefaultStyle = AppPreferences.getInstance(this).appDrawerStyle == 0
        val pagerAdapter = ChooseActionPagerAdapter(this, fromPanelThree, isDefaultStyle)
        binding.viewPager.adapter = pagerAdapter

        // Each tab takes the title at its own position, so R.array.tab_app_action needs at least
        // as many entries as the adapter has pages.
        TabLayoutMediator(tabLayoutBinding.tabs, binding.viewPager) { tab, position ->
            tab.text = tabTitles[position]
        }.attach()

        binding.viewPager.setCurrentItem(0)
    }

    private fun readIntentExtras() {

        // A missing extra falls back to 1, so only an explicit 3 sets fromPanelThree.
        val intentPanelNumber = intent.getIntExtra("EXTRA_REQUEST_PANEL_NUMBER", 1)
        fromPanelThree = intentPanelNumber == 3
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        readIntentExtras()

        binding = ActivityChooseActionBinding.inflate(layoutInflater)
        tabLayoutBinding = TabsLayoutBinding.bind(binding.root)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)

        setupViewPager()
    }

}
