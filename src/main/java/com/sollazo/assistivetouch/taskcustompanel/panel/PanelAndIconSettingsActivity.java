/*
 * Settings screen with two tabbed pages that checks the premium status and shows an interstitial
 * ad on leaving only for non-premium users. onCreate inflates one layout, binds the toolbar and
 * tab views against the same root, and then builds the pager. Unless the screen was started with
 * EXTRA_START_FROM_SERVICE set, it connects a BillingHelper. The helper reports back through
 * onPremiumStatusChanged, which stores the status and loads an ad when the user is not premium.
 * Back and up navigation then show that ad if one was loaded and the stored status is still
 * non-premium.
 */
package com.sollazo.assistivetouch.taskcustompanel.panel;

import android.os.Bundle;
import android.view.MenuItem;

import com.android.billingclient.api.SkuDetails;
import com.sollazo.assistivetouch.R;
import com.sollazo.assistivetouch.activity.BaseActivity;
import com.sollazo.assistivetouch.binding.ActivityPanelSettingsBinding;
import com.sollazo.assistivetouch.binding.TabLayoutBinding;
import com.sollazo.assistivetouch.binding.ToolbarLayoutBinding;
import com.sollazo.assistivetouch.utils.AdManager;
import com.sollazo.assistivetouch.utils.AppPreferences;
import com.sollazo.assistivetouch.utils.AsTouchPref;
import com.sollazo.assistivetouch.utils.BillingHelper;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class PanelAndIconSettingsActivity extends BaseActivity implements BillingHelper.BillingCallback {

    /**
     * Lazy, so the AppPreferences object is created on the first getValue call, not while the
     * activity is being constructed.
     */
    private final Lazy<AppPreferences> preferences = LazyKt.lazy(new Function0<AppPreferences>() {
        @Override
        public final AppPreferences invoke() {
            return AsTouchPref.asTouchPref(PanelAndIconSettingsActivity.this);
        }
    });

    /**
     * Assigned only in loadInterstitialAd, which only onPremiumStatusChanged(false) calls. It
     * stays null, and no ad is shown, until a non-premium status is reported.
     */
    private AdManager adManager;

    private ActivityPanelSettingsBinding binding;
    private ToolbarLayoutBinding toolbarLayoutBinding;
    private TabLayoutBinding tabLayoutBinding;

    private void setupViewPager() {
        // The pager's page count is fixed at 2, so this array needs at least two titles or
        // getPageTitle goes out of bounds.
        String[] stringArray = getResources().getStringArray(R.array.tab_panel_name);
        PanelPagerAdapter panelPagerAdapter = new PanelPagerAdapter(getSupportFragmentManager(), stringArray);
        this.binding.viewPager.setAdapter(panelPagerAdapter);
        this.tabLayoutBinding.tabs.setupWithViewPager(this.binding.viewPager);
        this.binding.viewPager.setCurrentItem(0);
    }

    private AppPreferences getPreferences() {
        return (AppPreferences) this.preferences.getValue();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.binding = ActivityPanelSettingsBinding.inflate(getLayoutInflater());
        this.toolbarLayoutBinding = ToolbarLayoutBinding.bind(this.binding.getRoot());
        this.tabLayoutBinding = TabLayoutBinding.bind(this.binding.getRoot());
        setContentView(this.binding.getRoot());
        setSupportActionBar(this.toolbarLayoutBinding.toolbar);
        setupViewPager();

        // When launched from the service no billing check runs, so the stored premium flag keeps
        // its earlier value and no ad manager is created.
        if (!getIntent().getBooleanExtra("EXTRA_START_FROM_SERVICE", false)) {
            new BillingHelper(this, this, true).connect();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the toolbar's up button is handled here. It shows the ad, then finishes the
        // activity as back does.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        showInterstitialAd();
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        showInterstitialAd();
        super.onBackPressed();
    }

    private void loadInterstitialAd() {
        // This guard makes repeated non-premium reports reuse one manager, so only one
        // interstitial load happens.
        if (this.adManager == null) {
            AdManager newAdManager = new AdManager(this);
            newAdManager.loadAd(AdManager.AdType.INTERSTITIAL);
            this.adManager = newAdManager;
        }
    }

    private void showInterstitialAd() {
        // The premium flag is read again at show time because it may have changed since the ad was
        // loaded.
        if (this.adManager != null && !getPreferences().isPremiumVersion()) {
            AdManager adManager = this.adManager;
            adManager.showAd();
        }
    }

    public final void hideProgress() {
        this.binding.progressBar.hide();
    }

    public final void showProgress() {
        this.binding.progressBar.show();
    }

    @Override
    public void onPremiumStatusChanged(boolean isPremium) {
        getPreferences().setPremiumVersion(isPremium);
        if (!isPremium) {
            loadInterstitialAd();
        }
    }

    @Override
    public void onSkuDetailsReceived(List<? extends SkuDetails> skuDetailsList) {
        // Defers to the callback interface's default implementation.
        BillingHelper.BillingCallback.DefaultImpls.onSkuDetailsReceived(this, skuDetailsList);
    }
}
