/*
 * Receives the consent dialog's taps and its closing; the two ad choices carry an AdCallback.
 */
package app.callback

import com.common.module.model.Consent

interface ConsentClickListener {
    fun onContinueClick(adCallback: AdCallback)
    fun onNonPersonalizeClick(adCallback: AdCallback)
    fun onInAppClick()
    fun onLearnMoreClick(consent: Consent)
    fun onConsentDismiss()
}
