/*
 * Reads the stored ad data into AppConfig.consent, then either shows the consent dialog or goes
 * straight on. Continue and Non-personalize save ADS_CONSENT_SET_KEY and load an interstitial, so
 * later launches skip the dialog. Every dismissal of the dialog opens MainActivity and finishes
 * this screen.
 */
package com.jalsavan.incomingcalllock.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import app.callback.AdCallback
import app.callback.ConsentClickListener
import app.ui.dialog.AdManager
import app.ui.dialog.AppConfig
import app.ui.dialog.AppUtils
import app.ui.dialog.isInstalledFromStore
import app.ui.dialog.showUserConsentDialog
import app.ui.dialog.storeScreenSize

import com.common.module.model.AdDataResponse
import com.common.module.model.Consent
import com.common.module.storage.AppPref
import com.google.gson.Gson
import com.jalsavan.incomingcalllock.R
import com.jalsavan.incomingcalllock.billing.startPurchase

/**
 * Launcher screen: stores the screen size and the store-install flag, asks for ad consent once,
 * then opens the main screen.
 */
class SplashActivity : BaseActivity(), AdCallback, ConsentClickListener {

    override fun getLayoutId(): Int? {
        return R.layout.activity_splash
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs first so that dialogs sized from AppConfig.screenWidth get a real width.
        storeScreenSize()
        AppPref.getInstance().setValue("IS_FROM_PLAY_STORE", isInstalledFromStore())
        AppUtils.readAdData(this)?.let {
            // Empty JSON text makes fromJson return null and sets consent to null; when there is
            // no file, the earlier value stays.
            AppConfig.consent = Gson().fromJson(it, AdDataResponse::class.java)?.consent
        }
        val consent = AppConfig.consent
        // Consent present and the key still false shows the dialog; a missing consent or an
        // already-saved key opens the main screen at once.
        if (consent != null && !AppPref.getInstance().sharedPreferences.getBoolean("ADS_CONSENT_SET_KEY", false)) {
            // Not cancelable, so back can't skip the choice; this screen serves as both the ad
            // callback and the click listener.
            showUserConsentDialog(false, this, consent, this)
        } else {
            openMain()
        }
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish takes the splash screen off the back stack.
        finish()
    }

    override fun loadAds() {
        if (AppPref.getInstance().sharedPreferences.getBoolean("ADS_CONSENT_SET_KEY", false)) {
            // Checks the key again, so ads load only after a saved choice; the click handlers save
            // the key before calling loadAds.
            AdManager.loadInterstitialAd(this)
        }
    }

    override fun onContinueClick(adCallback: AdCallback) {
        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
        adCallback.loadAds()
    }

    override fun onNonPersonalizeClick(adCallback: AdCallback) {
        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
        adCallback.loadAds()
    }

    override fun onInAppClick() {
        startPurchase()
    }

    override fun onLearnMoreClick(consent: Consent) {
        // Without a privacy URL, Learn more does nothing.
        consent.data?.account?.privacyPolicyUrl?.let {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
        }
    }

    override fun onConsentDismiss() {
        openMain()
    }
}
