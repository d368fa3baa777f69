/*
 * Hosts the screen recorder tabs and decides when interstitial ads are loaded and shown. A pager
 * adapter supplies the pages, and a tab mediator titles each tab from a string array by position.
 * A purchase helper connected in onCreate reports the premium state through onPremiumChanged. That
 * callback stores the state and loads an ad only for non-premium users. Back and Up navigation
 * show the ad, if one was loaded, before the screen closes.
 */
package com.sollazo.assistivetouch.taskscreenrecorder.activity

import android.os.Bundle
import android.view.MenuItem
import adapter.ScreenRecorderPagerAdapter
import base.BaseActivity
import com.android.billingclient.api.SkuDetails
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.utils.AdManager
import app.databinding.ScreenRecorderBinding
import app.databinding.TabsLayoutBinding
import app.util.AppPreferences
import app.util.PurchaseHelper

class ScreenRecorderActivity : BaseActivity(), PurchaseHelper.Listener {

    private lateinit var binding: ScreenRecorderBinding
    private lateinit var tabLayoutBinding: TabsLayoutBinding
    /**
     * Stays null until onPremiumChanged reports a non-premium user, so no ad is loaded or shown
     * before the purchase state arrives.
     */
    private var interstitialAd: AdManager? = null

    private fun setupTabs() {
        val tabTitles = resources.getStringArray(R.array.tab_screen_recorder)
        val pagerAdapter = ScreenRecorderPagerAdapter(this)
        binding.viewPager.adapter = pagerAdapter
        // Titles are looked up by tab position, so the string array needs at least as many entries
        // as the adapter has pages; a shorter array throws ArrayIndexOutOfBoundsException here.
        TabLayoutMediator(tabLayoutBinding.tabs, binding.viewPager) { tab, position ->
            configureTab(tabTitles, tab, position)
        }.attach()
        binding.viewPager.setCurrentItem(0)
    }

    private fun configureTab(tabTitles: Array<String>, tab: TabLayout.Tab, position: Int) {
        tab.text = tabTitles[position]
    }

    private fun loadInterstitialAd() {
        // Repeated non-premium callbacks reuse the existing AdManager instead of creating and
        // requesting another one.
        if (interstitialAd == null) {
            interstitialAd = AdManager(this).apply {
                interstitialAdUnitId = "ca-app-pub-0000000000000000/0000000000"
                checkConsentStatus(AdManager.AdsType.INTERSTITIAL)
            }
        }
    }

    private fun showInterstitialAd() {
        interstitialAd?.let {
            // Premium is read again at show time because the stored flag may have changed after
            // the ad was loaded.
            if (!AppPreferences.getInstance(this).premiumVersion) {
                it.showInterstitialAd()
            }
        }
    }

    override fun onPremiumChanged(premium: Boolean) {
        // Persisted first so that showInterstitialAd, which reads the preference rather than this
        // argument, sees the latest state.
        AppPreferences.getInstance(this).premiumVersion = premium
        if (!premium) {
            loadInterstitialAd()
        }
    }

    val progressBar: LinearProgressIndicator get() = binding.progressBar

    override fun onBackPressed() {
        showInterstitialAd()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ScreenRecorderBinding.inflate(layoutInflater)
        // Binds to views already inside the inflated root instead of inflating a second hierarchy,
        // so the tabs are part of the screen layout.
        tabLayoutBinding = TabsLayoutBinding.bind(binding.root)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        setupTabs()
        // The activity is passed as the listener, so the purchase state comes back later through
        // onPremiumChanged, not from this call.
        PurchaseHelper(this, this, true).connect()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar Up arrow is handled like Back: the ad is shown first, then the activity
            // finishes.
            android.R.id.home -> {
                showInterstitialAd()
                finish()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }
}
