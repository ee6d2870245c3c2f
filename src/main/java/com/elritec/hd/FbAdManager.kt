/*
 * Each call makes a new ad for the given placement id and keeps no reference to it outside the
 * listener's closure.
 */
package com.elritec.hd

import android.content.Context
import com.facebook.ads.AbstractAdListener
import com.facebook.ads.Ad
import com.facebook.ads.InterstitialAd

class FbAdManager(private val context: Context) {
    // Loads an interstitial ad and shows it once it has loaded
    fun createInterstitial(placementId: String) {
        val interstitialAd = InterstitialAd(context, placementId)
        // Only onAdLoaded is overridden, so other ad events get the base listener's handling.
        val listener = object : AbstractAdListener() {
            override fun onAdLoaded(ad: Ad?) {
                interstitialAd.show()
            }
        }
        interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(listener).build())
    }
}
