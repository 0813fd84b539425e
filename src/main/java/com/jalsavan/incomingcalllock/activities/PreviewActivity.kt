/*
 * Shows a read-only preview of the lock screen. It reads the saved background image path and the
 * chosen security type from shared preferences, then reveals only the layout that matches that
 * type. onCreate calls init, which loads the banner and interstitial ads, wires the close icon and
 * prepares the toolbar. init then runs loadPreview before showSecurityLayout, because loadPreview
 * is what fills securityType. Leaving by the close icon or by back shows the interstitial ad.
 */
package com.jalsavan.incomingcalllock.activities

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar

import app.callback.AdCallback
import app.ui.dialog.AdManager
import app.ui.dialog.styleWhiteText

import com.common.module.storage.AppPref
import com.google.android.material.textfield.TextInputLayout
import com.jalsavan.incomingcalllock.R
import com.jalsavan.incomingcalllock.R.id as ViewIds
import com.takwolf.android.lock9.Lock9View

class PreviewActivity : BaseActivity(), AdCallback, View.OnClickListener {

    override fun getAdCallback(): AdCallback? = this
    override fun getLayoutId(): Int? = R.layout.activity_preview
    /**
     * Filled by loadPreview from "FINAL_SECURITY_TYPE", and empty when nothing is saved. If it is
     * null or matches none of the five security strings, showSecurityLayout changes no view.
     */
    private var securityType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun loadAds() {
        AdManager.loadBannerAd(this@PreviewActivity, findViewById<RelativeLayout>(ViewIds.rlAds))
        AdManager.loadInterstitialAd(this@PreviewActivity)
    }

    /**
     * Only the close icon is handled. It goes through onBackPressed so that it shows the same
     * interstitial as the system back action.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivEnd -> {
                onBackPressed()
            }
        }
    }

    private fun init() {
        AdManager.loadBannerAd(this@PreviewActivity, findViewById<RelativeLayout>(ViewIds.rlAds))
        AdManager.loadInterstitialAd(this@PreviewActivity)
        setUpClickListeners()
        setUpToolbar()
        loadPreview()
        showSecurityLayout()
    }

    /**
     * super.onBackPressed() runs first, so the activity has already started closing when the
     * interstitial is requested.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        AdManager.showInterstitialAd(this@PreviewActivity)
    }

    private fun setUpClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this@PreviewActivity)
    }

    /**
     * The status bar is made transparent, so the toolbar is padded at the top by the status bar
     * height to keep its contents below the bar.
     */
    private fun setUpToolbar() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.visibility = View.VISIBLE
        setTransparentStatusBar()
        findViewById<Toolbar>(ViewIds.tbMain).setPadding(0, getStatusBarHeight(this), 0, 0)
    }

    private fun loadPreview() {

        // A missing key comes back as the default "", which is the case the equals("") check below
        // handles.
        val imgPath =
            AppPref.getInstance().sharedPreferences.getString("image_path", "")
        securityType =
            AppPref.getInstance().sharedPreferences.getString("FINAL_SECURITY_TYPE", "")

        // No saved image: the title shows the default theme name, and no image is set on
        // ivPreviewImage here. A resource URI built from the package name and the numeric drawable
        // id is saved, so later reads of "image_path" find a non-empty value.
        if (imgPath.equals("")) {
            findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.default_theme)
            // No image chosen yet: store the bundled default theme drawable
            val drawableImg =
                Uri.parse("android.resource://" + packageName + "/drawable/" + R.drawable.img_theme_default)
            AppPref.getInstance().setValue("image_path", drawableImg.toString())
        } else {
            // A saved image: its path string is parsed as a URI and shown in the preview image
            // view.
            findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.preview)
            findViewById<AppCompatImageView>(ViewIds.ivPreviewImage).setImageURI(Uri.parse(imgPath))
        }
    }

    private fun showSecurityLayout() {
        // The match is against string resources, so the stored type must equal one of these
        // resource texts exactly, or no branch runs.
        if (securityType.equals(getString(R.string.pattern))) {

            // Pattern: the "set new pattern" prompt becomes INVISIBLE, so it keeps its space. The
            // preview Lock9View is shown and the interactive one is removed from the layout.
            findViewById<View>(ViewIds.layoutPattern).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvSetNewPattern).visibility = View.INVISIBLE
            findViewById<Lock9View>(ViewIds.lvPatternPreview).visibility = View.VISIBLE
            findViewById<Lock9View>(ViewIds.lvPattern).visibility = View.GONE
            findViewById<AppCompatTextView>(ViewIds.tvMsgText).let {
                styleWhiteText(
                    it,
                    this@PreviewActivity,
                    18f
                )
            }
        } else if (securityType.equals(getString(R.string.pin))) {

            // PIN: the prompt reuses the old-PIN text, and the prompt and clear key get white
            // styling at 20 and 15.
            findViewById<AppCompatTextView>(ViewIds.tvEnterPincode).text = getString(R.string.enter_old_pin)
            findViewById<View>(ViewIds.layoutPin).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvEnterPincode)?.let {
                styleWhiteText(
                    it,
                    this@PreviewActivity,
                    20f
                )
            }

            findViewById<AppCompatTextView>(ViewIds.tvKeyClear)?.let {
                styleWhiteText(
                    it,
                    this@PreviewActivity,
                    15f
                )
            }
        } else if (securityType.equals(getString(R.string.password))) {

            // Password: the overlay confirm field is shown but disabled, so the preview takes no
            // typing. The entry and confirm fields for a new password are hidden with GONE.
            findViewById<AppCompatEditText>(ViewIds.edtConfirmPasswordOverlay).isEnabled = false
            findViewById<View>(ViewIds.layoutPassword).visibility = View.VISIBLE
            findViewById<RelativeLayout>(ViewIds.layoutOverlayPassword).visibility = View.VISIBLE
            findViewById<TextInputLayout>(ViewIds.tilConfirmPasswordOverlay).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvNewPassword).visibility = View.GONE
            findViewById<TextInputLayout>(ViewIds.tilEnterPassword).visibility = View.GONE
            findViewById<AppCompatTextView>(ViewIds.tvConfirmPassword).visibility = View.GONE
            findViewById<TextInputLayout>(ViewIds.tilConfirmPassword).visibility = View.GONE

        } else if (securityType.equals(getString(R.string.swipe))) {

            // Swipe: only the swipe layout and its text are made visible.
            findViewById<View>(ViewIds.layoutSwipe).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvSwipeTxt).visibility = View.VISIBLE

        } else if (securityType.equals(getString(R.string.finger_lock))) {

            // Fingerprint: the layout and its label are shown, with the label styled at 20 and the
            // message at 12.
            findViewById<View>(ViewIds.layoutFingerLock).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.tvFingerLockTxt).visibility = View.VISIBLE

            findViewById<AppCompatTextView>(ViewIds.tvFingerLockTxt).let {
                styleWhiteText(
                    it,
                    this@PreviewActivity,
                    20f
                )
            }

            findViewById<AppCompatTextView>(ViewIds.tvFingerLockMsgText)?.let {
                styleWhiteText(
                    it,
                    this@PreviewActivity,
                    12f
                )
            }
        }
    }
}
