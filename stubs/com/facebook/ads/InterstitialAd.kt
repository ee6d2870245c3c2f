// Stand-in for the Facebook Audience Network SDK, an ad service that can't be had here:
// only the members that FbAdManager calls. An ad loads at once; showing it logs its placement id.
package com.facebook.ads

import android.content.Context
import android.util.Log

interface Ad

abstract class AbstractAdListener {
    open fun onAdLoaded(ad: Ad?) {}
}

class InterstitialAd(context: Context, private val placementId: String) : Ad {
    fun buildLoadAdConfig() = InterstitialLoadAdConfig()

    /**
     * Calls onAdLoaded at once, whereas the real SDK loads over the network first.
     */
    fun loadAd(config: InterstitialLoadAdConfig) {
        config.listener?.onAdLoaded(this)
    }

    fun show(): Boolean {
        Log.i("InterstitialAd", "shown: $placementId")
        return true
    }

    class InterstitialLoadAdConfig {
        var listener: AbstractAdListener? = null
        fun withAdListener(listener: AbstractAdListener) = apply { this.listener = listener }
        fun build() = this
    }
}
