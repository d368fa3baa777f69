/*
 * Hosts the panel and icon settings in tabs and shows an interstitial ad when the user leaves by
 * Back or by the toolbar home button, unless premium is set. The ad is created lazily.
 * PurchaseHelper reports through onAdsChanged, which stores the premium flag and builds the
 * AdManager only when ads are not removed. showInterstitialAd then checks the flag again when the
 * user leaves. When EXTRA_START_FROM_SERVICE is set, no PurchaseHelper is started here.
 * interstitialAd then stays null unless onAdsChanged is reached some other way, and leaving shows
 * no ad.
 */
package com.sollazo.assistivetouch.taskcustompanel.panel

import android.os.Bundle
import android.view.MenuItem
import com.sollazo.assistivetouch.R
import com.sollazo.assistivetouch.utils.AdManager
import app.databinding.PanelSettingsBinding
import app.databinding.TabsLayoutBinding
import app.util.AppPreferences
import app.util.PurchaseHelper
import base.BaseActivity
import panel.theme.SettingsPagerAdapter

class PanelAndIconSettingsActivity : BaseActivity(), PurchaseHelper.Callback {

    private val appSettings: AppPreferences by lazy { AppPreferences.getInstance(this) }

    private lateinit var binding: PanelSettingsBinding
    private lateinit var tabLayoutBinding: TabsLayoutBinding
    private var interstitialAd: AdManager? = null

    private fun setupViewPager() {
        val tabTitles = resources.getStringArray(R.array.tab_panel_name)
        val pagerAdapter = SettingsPagerAdapter(supportFragmentManager, tabTitles)

        binding.viewPager.adapter = pagerAdapter
        tabLayoutBinding.tabs.setupWithViewPager(binding.viewPager)

        binding.viewPager.setCurrentItem(0)
    }

    private fun loadInterstitialAd() {
        // The null check keeps repeated onAdsChanged(false) calls from creating more than one
        // AdManager.
        if (interstitialAd == null) {
            /*
            * Create InterstitialAd instance
            * */
            interstitialAd = AdManager(this).apply {
                setInterstitialAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID")
                checkConsentStatus(AdManager.AdsType.INTERSTITIAL)
            }
        }
    }

    private fun showInterstitialAd() {
        interstitialAd?.let {
            // Premium is checked again here because it may have changed after the ad was loaded.
            if (!appSettings.premiumVersion) {
                it.showInterstitialAd()
            }
        }
    }

    fun hideProgress() {
        binding.progressBar.hide()
    }

    fun showProgress() {
        binding.progressBar.show()
    }

    override fun onAdsChanged(isRemoveAds: Boolean) {
        appSettings.premiumVersion = isRemoveAds
        if (!isRemoveAds) {
            /*
            * Create InterstitialAd instance
            * */
            loadInterstitialAd()
        }
    }

    override fun onBackPressed() {
        showInterstitialAd()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = PanelSettingsBinding.inflate(layoutInflater)
        tabLayoutBinding = TabsLayoutBinding.bind(binding.root)

        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        setupViewPager()

        if (!intent.getBooleanExtra("EXTRA_START_FROM_SERVICE", false)) {
            PurchaseHelper(this, this, true).start()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                showInterstitialAd()

                // Home calls finish directly instead of going through onBackPressed, so the ad has
                // to be shown here as well.
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
