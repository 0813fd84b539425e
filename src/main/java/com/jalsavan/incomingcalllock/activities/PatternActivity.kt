/*
 * Runs the screen where a user draws a lock pattern, either to set a new one or to check the
 * stored one before replacing it. loadPatternState picks the mode from the "is_pattern_set"
 * preference. The Lock9View callback then either compares a drawing with the stored "password" or
 * walks the draw-then-repeat steps. Confirm saves the pattern and returns RESULT_OK, or first
 * routes through MasterPasswordActivity and finishes only when that returns OK. Back and onStop
 * put the flag back after a successful check, because the check clears it.
 */
package com.jalsavan.incomingcalllock.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import app.ui.dialog.AdManager
import app.ui.dialog.AppConfig
import app.ui.dialog.vibrate
import app.callback.AdCallback
import com.common.module.storage.AppPref
import com.jalsavan.incomingcalllock.R
import com.takwolf.android.lock9.Lock9View

class PatternActivity : BaseActivity(), AdCallback, View.OnClickListener {
    /**
     * Holds the first valid drawing until it is repeated; Confirm writes it to the "password"
     * preference.
     */
    private var pattern: String? = null
    /**
     * With confirmingPattern this tracks the setup step: true/false before the first drawing,
     * false/true while waiting for the repeat.
     */
    private var isFirstDraw = true
    /**
     * Read once at start; when true, Confirm saves without asking for a master password.
     */
    private var masterPasswordSet = false
    /**
     * Comes from the AppConfig.resetPasswordKey extra; it lets Confirm save directly and lets Back
     * restore the flag.
     */
    private var isFromReset = false
    private var confirmingPattern = false
    /**
     * Set only after the stored pattern was drawn correctly, which is also when "is_pattern_set"
     * was cleared here.
     */
    private var passwordVerified = false

    override fun getLayoutId(): Int? = R.layout.activity_pattern
    override fun getAdCallback(): AdCallback = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun loadAds() {
        AdManager.loadBannerAd(this, findViewById<RelativeLayout>(R.id.rlAds))
        AdManager.loadInterstitialAd(this)
    }

    override fun onStop() {
        super.onStop()
        // Left another way than Back (Home, or the process ended later), the old pattern stays set.
        if (passwordVerified) AppPref.getInstance().setValue("is_pattern_set", true)
    }

    override fun onBackPressed() {
        // A first-time setup left with Back is neither verified nor a reset, so the flag stays
        // false.
        if (passwordVerified || isFromReset) {
            AppPref.getInstance().setValue("is_pattern_set", true)
        }
        super.onBackPressed()
        // The interstitial is requested after super.onBackPressed, which normally finishes this
        // screen.
        AdManager.showInterstitialAd(this)
    }

    private fun init() {
        AdManager.loadBannerAd(this, findViewById<RelativeLayout>(R.id.rlAds))
        AdManager.loadInterstitialAd(this)
        bindClickListeners()
        setUpToolbar()
        loadPatternState()
        setupPatternView()
    }

    private fun bindClickListeners() {
        findViewById<AppCompatImageView?>(R.id.ivEnd)?.setOnClickListener(this)
        findViewById<AppCompatTextView?>(R.id.btnConfirm)?.setOnClickListener(this)
        findViewById<AppCompatTextView?>(R.id.btnRetry)?.setOnClickListener(this)
        findViewById<AppCompatTextView?>(R.id.btnForgotPattern)?.setOnClickListener(this)
    }

    private fun loadPatternState() {
        // A missing key reads as false, so a first run opens in setup mode.
        val isSet = AppPref.getInstance().sharedPreferences.getBoolean("is_pattern_set", false)
        isFromReset = intent.getBooleanExtra(AppConfig.resetPasswordKey, false)
        masterPasswordSet = AppPref.getInstance().sharedPreferences.getBoolean("is_master_password_set", false)

        if (isSet) {
            findViewById<AppCompatTextView>(R.id.tvSetNewPattern).visibility = View.INVISIBLE
            findViewById<AppCompatTextView>(R.id.tvMsgText).setText(R.string.draw_old_pattern_unlock)
            findViewById<AppCompatTextView>(R.id.btnForgotPattern).visibility = View.VISIBLE
            // The visibility of llRetryConfirm acts as the mode switch: the draw callback treats
            // GONE as verify mode and VISIBLE as setup mode.
            findViewById<LinearLayout>(R.id.llRetryConfirm).visibility = View.GONE
        } else {
            showSetupUi()
        }
    }

    private fun showSetupUi() {
        findViewById<AppCompatTextView>(R.id.tvSetNewPattern).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tvMsgText).setText(R.string.draw_pattern)
        findViewById<AppCompatTextView>(R.id.tvSetNewPattern).setText(R.string.setup_new_pattern)

        findViewById<AppCompatTextView>(R.id.btnForgotPattern).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llRetryConfirm).visibility = View.VISIBLE
        // Confirm and Retry stay hidden and disabled until a valid first drawing arrives.
        findViewById<AppCompatTextView>(R.id.btnConfirm).isEnabled = false
        findViewById<AppCompatTextView>(R.id.btnRetry).isEnabled = false
        findViewById<AppCompatTextView>(R.id.btnRetry).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.btnConfirm).visibility = View.GONE
    }

    private fun setupPatternView() {
        findViewById<Lock9View>(R.id.lvPattern).setCallBack { drawnPattern: String ->
            if (drawnPattern.length >= 4) {
                // Setup mode. Example: drawing "1235" is stored; redrawing "1235" shows Confirm,
                // while redrawing "1236" returns to the first step.
                if (findViewById<LinearLayout>(R.id.llRetryConfirm).visibility == View.VISIBLE) {
                    findViewById<AppCompatTextView>(R.id.btnRetry).isEnabled = true
                    findViewById<AppCompatTextView>(R.id.btnRetry).visibility = View.VISIBLE
                    if (isFirstDraw) {
                        pattern = drawnPattern
                        isFirstDraw = false
                        confirmingPattern = true
                        findViewById<AppCompatTextView>(R.id.tvSetNewPattern).setText(R.string.setup_new_pattern)
                        findViewById<AppCompatTextView>(R.id.tvMsgText).setText(R.string.redraw_pattern)
                    } else if (confirmingPattern) {
                        // After a match confirmingPattern stays true, so each later drawing is
                        // compared again with the same stored first drawing.
                        if (pattern == drawnPattern) {
                            findViewById<AppCompatTextView>(R.id.btnConfirm).isEnabled = true
                            findViewById<AppCompatTextView>(R.id.btnConfirm).visibility = View.VISIBLE
                            findViewById<AppCompatTextView>(R.id.tvSetNewPattern).text = ""
                            findViewById<AppCompatTextView>(R.id.tvMsgText).setText(R.string.pattern_confirmed)
                        } else {
                            // The old value of pattern is kept but is overwritten by the next
                            // first drawing, because isFirstDraw is reset here.
                            showMessage(getString(R.string.both_password_not_match), true)
                            isFirstDraw = true
                            confirmingPattern = false
                            findViewById<AppCompatTextView>(R.id.tvMsgText).setText(R.string.draw_pattern)
                            findViewById<AppCompatTextView>(R.id.tvSetNewPattern).setText(R.string.setup_new_pattern)
                            findViewById<AppCompatTextView>(R.id.btnRetry).isEnabled = false
                            findViewById<AppCompatTextView>(R.id.btnRetry).visibility = View.GONE
                            findViewById<AppCompatTextView>(R.id.btnConfirm).visibility = View.GONE
                        }
                    }
                } else {
                    // Verify mode. A missing preference reads as "", and the null-safe equals
                    // compares the whole strings.
                    val storedPattern: String? = AppPref.getInstance().sharedPreferences.getString("password", "")
                    if (storedPattern.equals(drawnPattern)) {
                        passwordVerified = true
                        // The flag is cleared as soon as the check passes; onStop and
                        // onBackPressed set it back if the user leaves without confirming.
                        AppPref.getInstance().setValue("is_pattern_set", false)
                        // isFirstDraw and confirmingPattern are still at their initial values
                        // here, so the next drawing starts a fresh setup.
                        showSetupUi()
                    } else {
                        showMessage(getString(R.string.wrong_pattern_try_again), true)
                    }
                }
            } else {
                // A duration of 0 is Toast.LENGTH_SHORT.
                showMessage(getString(R.string.please_connect_min_4_dots), true, 0)
            }
        }
    }

    // The pattern messages are short toasts; an error also vibrates.
    private fun showMessage(message: String, isError: Boolean, duration: Int = Toast.LENGTH_LONG) {
        if (isError) vibrate(this)
        Toast.makeText(this, message, duration).show()
    }

    /**
     * Retry returns to the first setup step without touching the preferences; the next drawing
     * replaces pattern.
     */
    private fun resetPatternEntry() {
        isFirstDraw = true
        confirmingPattern = false
        findViewById<AppCompatTextView>(R.id.tvMsgText).setText(R.string.draw_pattern)
        findViewById<AppCompatTextView>(R.id.tvSetNewPattern).setText(R.string.setup_new_pattern)
        findViewById<AppCompatTextView>(R.id.btnConfirm).isEnabled = false
        findViewById<AppCompatTextView>(R.id.btnRetry).isEnabled = false
        findViewById<AppCompatTextView>(R.id.btnRetry).visibility = View.GONE
        findViewById<AppCompatTextView>(R.id.btnConfirm).visibility = View.GONE
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> {
                // The toolbar close icon goes through onBackPressed, so it gets the same flag
                // restore and interstitial.
                onBackPressed()
            }

            R.id.btnConfirm -> {
                onConfirmClicked()
            }

            R.id.btnRetry -> {
                resetPatternEntry()
            }

            R.id.btnForgotPattern -> {
                onForgotPatternClicked()
            }
        }
    }

    private fun onConfirmClicked() {
        // Saving directly is allowed after a successful check, on a reset, or when a master
        // password already exists.
        if (passwordVerified || isFromReset || masterPasswordSet) {
            AppPref.getInstance().setValue("is_pattern_set", true)
            val returnIntent = Intent().apply { putExtra("actionDone", true) }
            setResult(RESULT_OK, returnIntent)
            // The flag, the result and the pattern are all written before finish.
            AppPref.getInstance().setValue("password", pattern)
            finish()
        } else {
            // No master password exists yet, so one must be created first; this screen stays open
            // until resultLauncher reports back.
            val intent = Intent(this, MasterPasswordActivity::class.java).putExtra(AppConfig.fromPatternKey, true)
            resultLauncher.launch(intent)
            // The new pattern is stored now, but "is_pattern_set" is not set in this branch.
            AppPref.getInstance().setValue("password", pattern)
        }
    }

    private fun onForgotPatternClicked() {
        // This screen finishes right away, so no result is set here for its caller.
        val intent = Intent(this, MasterPasswordActivity::class.java).putExtra(AppConfig.forgotPatternKey, true)
        openActivity(intent)
        finish()
    }

    /**
     * Registering in a property initializer happens during construction, which
     * registerForActivityResult requires before the activity starts.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onMasterResult(result) }

    private fun onMasterResult(result: ActivityResult?) {
        // The code passed is fixed at 1010, so the check in handleMasterSetResult always passes.
        handleMasterSetResult(1010, result)
    }

    private fun handleMasterSetResult(requestCode: Int, result: ActivityResult?) {
        if (requestCode == 1010) {
            if (result?.resultCode == RESULT_OK) {
                // A missing "actionDone" extra defaults to true, so any OK result counts as done.
                val isActionDone = result.data?.getBooleanExtra("actionDone", true)!!
                if (isActionDone) {
                    val returnIntent = Intent().apply {
                        putExtra("actionDone", true)
                        // Only this path also reports firstTimeMasterSet as true.
                        putExtra("firstTimeMasterSet", true)
                    }
                    setResult(RESULT_OK, returnIntent)
                    finish()
                }
            }
        }
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView?>(R.id.tvToolbarTitle)?.text = getString(R.string.pattern)
        findViewById<AppCompatImageView?>(R.id.ivEnd)?.visibility = View.VISIBLE
        setTransparentStatusBar()
        // The status bar is made transparent first, so the toolbar is padded down by its height to
        // stay below it.
        findViewById<Toolbar>(R.id.tbMain).setPadding(0, getStatusBarHeight(this), 0, 0)
    }
}
