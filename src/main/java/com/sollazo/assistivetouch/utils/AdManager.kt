/*
 * Loads and shows interstitial and native ads, first deciding whether ad requests should be
 * personalized from the stored consent status. checkConsentStatus asks ConsentInformation for an
 * update, sets the personalized flag (showing a consent form when consent is unknown and the
 * request location is in the EEA or unknown), and then calls loadAds. loadAds picks interstitial
 * loading, native loading or both by AdsType. Every request goes through buildAdRequest, which
 * reads the personalized flag at the moment of the call. A loaded interstitial is held until it is
 * shown and dismissed, and a native ad is bound into a NativeAdView taken from the Activity
 * layout.
 */
package com.sollazo.assistivetouch.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.button.MaterialButton
import com.sollazo.assistivetouch.R
import app.log.Logger
import java.net.MalformedURLException
import java.net.URL

/**
 * context must be an Activity for showInterstitialAd and loadNativeAd, which both cast it.
 */
class AdManager(private val context: Context) {

    /**
     * BOTH has no branch of its own in loadAds; it takes the else branch, which loads the native
     * ad and then the interstitial.
     */
    enum class AdsType {
        INTERSTITIAL,
        BOTH,
        NATIVE_BANNER_ADS
    }

    companion object ConnectivityHelper {
        /**
         * Returns false when there is no active network or when anything in the lookup throws.
         */
        fun isNetworkConnected(ctx: Context): Boolean {
            return try {
                val cm: ConnectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.activeNetworkInfo?.isConnected ?: false
            } catch (e: Exception) {
                false
            }
        }
    }

    var nativeAd: NativeAd? = null
        private set

    private var consentForm: ConsentForm? = null
    /**
     * Starts true and is overwritten on every consent path before loadAds runs, so the last path
     * to finish decides the next request.
     */
    private var personalized = true
    /**
     * Null before the first load, after a failed load and after the ad is dismissed.
     */
    private var interstitialAd: InterstitialAd? = null
    var interstitialAdUnitId = "ca-app-pub-0000000000000000/0000000000"
    /**
     * Empty until setNativeAdUnitId runs; loadNativeAd uses whatever is set when it is called.
     */
    private var nativeAdUnitId = ""

    fun setNativeAdUnitId(adsId: String) {
        nativeAdUnitId = adsId
    }

    /**
     * The public var already generates a JVM setter named setInterstitialAdUnitId, so this
     * function needs another JVM name to avoid a signature clash.
     */
    @JvmName("setInterstitialAdsId") fun setInterstitialAdUnitId(id: String) {
        interstitialAdUnitId = id
    }

    private fun createAdRequestBuilder(): AdRequest.Builder = AdRequest.Builder()

    private fun buildAdRequest(): AdRequest {
        return if (personalized) {
            buildPersonalizedRequest()
        } else {
            buildNonPersonalizedRequest()
        }
    }

    private fun buildNonPersonalizedRequest(): AdRequest {
        val extras = Bundle()
        // The "npa" extra set to "1" asks AdMob for non-personalized ads.
        extras.putString("npa", "1")

        return createAdRequestBuilder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()
    }

    private fun buildPersonalizedRequest(): AdRequest {
        return createAdRequestBuilder()
            .build()
    }

    /**
     * Ads load only from the form callbacks, after the form closes or fails, so a malformed URL
     * returns here without loading any ads.
     */
    private fun loadConsentForm(adsType: AdsType) {
        val privacyUrl: URL
        try {
            privacyUrl = URL("https://privacy.example/privacy-policy/")
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            return
        }

        consentForm = ConsentForm.Builder(context, privacyUrl)
                .withListener(object : ConsentFormListener() {
                    override fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {
                        // Storing the status means a later checkConsentStatus gets it back without
                        // showing the form again.
                        ConsentInformation.getInstance(context).setConsentStatus(consentStatus)

                        // A null status falls into else, so no ads are loaded.
                        when (consentStatus) {
                            ConsentStatus.PERSONALIZED -> {
                                personalized = true
                                loadAds(adsType)
                            }
                            ConsentStatus.NON_PERSONALIZED -> {
                                personalized = false
                                loadAds(adsType)
                            }
                            ConsentStatus.UNKNOWN -> {
                                // Personalized only when isRequestLocationInEeaOrUnknown returns false.
                                personalized = !ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown
                                loadAds(adsType)
                            }
                            else -> {}
                        }
                    }

                    override fun onConsentFormError(errorDescription: String?) {
                        personalized = false
                        loadAds(adsType)
                    }

                    // The form is shown only after it has finished loading; a failure to show is
                    // logged and no ads load.
                    override fun onConsentFormLoaded() {
                        if (consentForm != null) {
                            try {
                                consentForm!!.show()
                            } catch (e: Exception) {
                                Logger.d(e, "Error show the consent dialog")
                            }
                        }
                    }

                    override fun onConsentFormOpened() {}
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build()
        // load() runs asynchronously; the listener above drives everything that follows.
        consentForm!!.load()
    }

    private fun loadAds(adsType: AdsType) {
        when (adsType) {
            AdsType.INTERSTITIAL -> {
                loadInterstitialAd()
            }
            AdsType.NATIVE_BANNER_ADS -> {
                loadNativeAd()
            }
            else -> {
                loadNativeAd()
                loadInterstitialAd()
            }
        }
    }

    /**
     * Entry point for loading ads: each branch below sets personalized before calling loadAds. For
     * example, UNKNOWN with isRequestLocationInEeaOrUnknown false loads personalized ads directly.
     */
    fun checkConsentStatus(adsType: AdsType) {
        val consentInformation = ConsentInformation.getInstance(context)
        val publisherIds = arrayOf("pub-0000000000000000")
        consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                when (consentStatus) {
                    ConsentStatus.PERSONALIZED -> {
                        personalized = true
                        loadAds(adsType)
                    }
                    ConsentStatus.NON_PERSONALIZED -> {
                        personalized = false
                        loadAds(adsType)
                    }
                    ConsentStatus.UNKNOWN -> {
                        // isRequestLocationInEeaOrUnknown true takes the form path; if that throws
                        // Resources.NotFoundException, ads load non-personalized instead.
                        if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown) {
                            try {
                                loadConsentForm(adsType)
                            } catch (ignored: Resources.NotFoundException) {
                                personalized = false
                                loadAds(adsType)
                            }
                        } else {
                            personalized = true
                            loadAds(adsType)
                        }
                    }
                }
            }

            // If the consent lookup fails, ads still load, but non-personalized.
            override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                personalized = false
                loadAds(adsType)
            }
        })
    }

    /**
     * Can be called directly; it then uses whatever personalized value the consent paths last set
     * (true by default).
     */
    fun loadInterstitialAd() {
        InterstitialAd.load(context, interstitialAdUnitId, buildAdRequest(), object : InterstitialAdLoadCallback() {

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        interstitialAd = null
                    }

                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                        // An interstitial can be shown only once, so dismissal clears the
                        // reference and showInterstitialAd does nothing until the next load.
                        interstitialAd!!.setFullScreenContentCallback(object : FullScreenContentCallback() {

                            override fun onAdDismissedFullScreenContent() {
                                interstitialAd = null
                            }
                        })
                    }
                })
    }

    /**
     * Does nothing while no interstitial is loaded.
     */
    fun showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd!!.show(context as Activity)
        }
    }

    @SuppressLint("InflateParams")
    private fun loadNativeAd() {
        // The Activity layout must contain R.id.nativeAdView; both callbacks below dereference it
        // with !!.
        val adView = (context as Activity).findViewById<NativeAdView>(R.id.nativeAdView)
        val builder = AdLoader.Builder(context, nativeAdUnitId)

        builder.forNativeAd { ad -> populateNativeAdView(ad, adView!!) }

        val adLoader = builder.withAdListener(object : AdListener() {
            override fun onAdLoaded() {
                // The ad view is made visible only once an ad has arrived; until then it keeps its
                // layout visibility.
                adView!!.visibility = View.VISIBLE
            }
        }).build()

        adLoader.loadAd(buildAdRequest())
    }

    /**
     * Registers the asset views, fills them from the ad and hands the ad to the view. Any
     * exception is swallowed, which can leave the view partly filled.
     */
    private fun populateNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
        try {
            // Only the newest ad is kept; the old one gets destroy() before being replaced.
            this.nativeAd?.destroy()
            this.nativeAd = nativeAd
            adView.iconView = adView.findViewById(R.id.ad_app_icon)
            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.advertiserView = adView.findViewById(R.id.ad_advertiser)
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)

            (adView.headlineView as TextView).text = nativeAd.headline

            if (null == nativeAd.icon) {
                // GONE frees the icon's space, while a missing advertiser or call-to-action below
                // uses INVISIBLE and keeps its space.
                adView.iconView.visibility = View.GONE
            } else {
                (adView.iconView as ImageView).setImageDrawable(nativeAd.icon.drawable)
                adView.iconView.visibility = View.VISIBLE
            }

            if (null == nativeAd.advertiser) {
                adView.advertiserView.visibility = View.INVISIBLE
            } else {
                (adView.advertiserView as TextView).text = nativeAd.advertiser
                adView.advertiserView.visibility = View.VISIBLE
            }

            if (null == nativeAd.callToAction) {
                adView.callToActionView.visibility = View.INVISIBLE
            } else {
                adView.callToActionView.visibility = View.VISIBLE
                (adView.callToActionView as MaterialButton).text = nativeAd.callToAction
            }
            // Called after all asset views are assigned and filled, so the view registers them
            // with this ad.
            adView.setNativeAd(nativeAd)
        } catch (_: Exception) { }
    }
}
