// Stand-in for the ad network, which is not rebuilt here (see README).
package app.ui.dialog

import android.app.Activity
import android.view.View
import android.view.ViewGroup

import com.jalsavan.incomingcalllock.datalayers.serverad.OnAdLoaded

/**
 * Stand-in for the ad network, which is not rebuilt here: no ad is ever served. A banner request
 * hides its container and answers the caller that nothing loaded; interstitials show nothing.
 */
object AdManager {
    fun loadBannerAd(activity: Activity, container: ViewGroup?, onAdLoaded: OnAdLoaded? = null) {
        container?.visibility = View.GONE
        onAdLoaded?.adLoad(false)
    }

    fun loadInterstitialAd(activity: Activity) {}

    fun showInterstitialAd(activity: Activity) {}
}
