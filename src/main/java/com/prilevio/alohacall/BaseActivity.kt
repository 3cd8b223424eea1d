package com.prilevio.alohacall

import android.app.Activity
import android.os.Bundle
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

/**
 * Base of the app's screens: the preferences, the ads and the call statistics.
 */
open class BaseActivity : Activity() {
    companion object {
        /**
         * The activity created last. MainActivity's background contact query reads through it.
         */
        lateinit var activity: Activity
    }

    var spHelper: SPHelper? = null
    lateinit var mInterstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = this
        spHelper = SPHelper(this)
        // Loaded now so that it is ready when a call shows it.
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.interstitial_ad_unit_id)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    fun loadBannerAds(adView: AdView) {
        adView.loadAd(AdRequest.Builder().build())
    }

    /**
     * Counts one more connection placed; the stored total starts at 0.
     */
    fun setTotalConnectionData() {
        spHelper?.run { save("totalConnection", get("totalConnection", 0) + 1) }
    }
}
