/*
 * Lets the user set a new password, or check the stored one before replacing it, keeping the value
 * and its flags in AppPref's shared preferences. onCreate runs init, which loads ads, wires
 * listeners and the toolbar, reads the stored flags and then picks which field group to show. The
 * Confirm button and the keyboard Done action on any field both go through submitPassword. When
 * isPasswordSet is true it checks the old password and, on a match, switches to new-password mode.
 * Otherwise it checks the new and confirm fields, saves the value, and either finishes with a
 * result or continues to MasterPasswordActivity. passwordVerified and isFromReset decide whether
 * leaving the screen writes is_password_set back to true.
 */
package com.jalsavan.incomingcalllock.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.jalsavan.incomingcalllock.R.id as ViewIds
import app.callback.AdCallback
import app.ui.dialog.AdManager
import app.ui.dialog.vibrate
import app.ui.dialog.AppConfig
import com.common.module.storage.AppPref
import com.google.android.material.textfield.TextInputLayout
import com.jalsavan.incomingcalllock.R

/**
 * Acts as its own AdCallback and as the single click listener for the toolbar end icon and the
 * three buttons, which onClick tells apart by view id.
 */
class PasswordActivity : BaseActivity(), AdCallback, View.OnClickListener {

    /**
     * Filled from the fields only inside submitPassword, after the length check passes, and read
     * only there.
     */
    private var password: String? = null
    private var confirmPassword: String? = null
    /**
     * Starts as the stored "is_password_set" flag. When true, the old-password group is shown and
     * submitPassword verifies instead of saving; it becomes false after a successful verification.
     */
    private var isPasswordSet = false
    /**
     * Decides whether a saved password finishes this screen at once or continues to
     * MasterPasswordActivity first.
     */
    private var isMasterPasswordSet = false

    /**
     * Set once the old password has matched. From then on, leaving by Back or onStop writes
     * is_password_set back to true, even though verifyOldPassword wrote false.
     */
    private var passwordVerified = false
    /**
     * Read from the launching intent; like passwordVerified, it makes Back write is_password_set
     * as true.
     */
    private var isFromReset = false

    // Views of the password screen, looked up by id on each access
    private val edtPassword get() = findViewById<AppCompatEditText>(ViewIds.edtPassword)
    private val edtConfirmPassword get() = findViewById<AppCompatEditText>(ViewIds.edtConfirmPassword)
    private val edtEnterOldPassword get() = findViewById<AppCompatEditText>(ViewIds.edtEnterOldPassword)
    private val tvErrorMsg get() = findViewById<AppCompatTextView>(ViewIds.tvErrorMsg)
    private val rlAds get() = findViewById<RelativeLayout>(ViewIds.rlAds)
    private val btnConfirm get() = findViewById<AppCompatTextView>(ViewIds.btnConfirm)
    private val btnRetry get() = findViewById<AppCompatTextView>(ViewIds.btnRetry)
    private val btnForgotPassword get() = findViewById<AppCompatTextView>(ViewIds.btnForgotPassword)
    private val tvEnterOldPassword get() = findViewById<AppCompatTextView>(ViewIds.tvEnterOldPassword)
    private val tilEnterOldPassword get() = findViewById<TextInputLayout>(ViewIds.tilEnterOldPassword)
    private val tvNewPassword get() = findViewById<AppCompatTextView>(ViewIds.tvNewPassword)
    private val tilEnterPassword get() = findViewById<TextInputLayout>(ViewIds.tilEnterPassword)
    private val tvConfirmPassword get() = findViewById<AppCompatTextView>(ViewIds.tvConfirmPassword)
    private val tilConfirmPassword get() = findViewById<TextInputLayout>(ViewIds.tilConfirmPassword)
    private val ivEnd get() = findViewById<AppCompatImageView>(ViewIds.ivEnd)
    private val tvToolbarTitle get() = findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)
    private val tbMain get() = findViewById<Toolbar>(ViewIds.tbMain)

    /**
     * Must run before setupTextWatchers, which reads isPasswordSet to choose the field group; init
     * keeps that order.
     */
    private fun loadPasswordState() {

        isPasswordSet = AppPref.getInstance().sharedPreferences
            .getBoolean("is_password_set", false)

        isMasterPasswordSet = AppPref.getInstance().sharedPreferences
            .getBoolean("is_master_password_set", false)

        isFromReset = intent.getBooleanExtra(AppConfig.resetPasswordKey, false)
    }

    private fun clearPasswordFields() {
        edtPassword.text?.clear()
        edtConfirmPassword.text?.clear()
    }

    /**
     * Compares the stored string with the typed text exactly. On a match it clears all three
     * fields and switches to new-password mode, both in memory and in preferences, so the next
     * submitPassword takes the new-password branch. On a mismatch the state is unchanged; the
     * device vibrates and an error is shown.
     */
    private fun verifyOldPassword(savedPassword: String) {

        if (savedPassword == edtEnterOldPassword.text.toString()) {

            clearPasswordFields()
            edtEnterOldPassword.text?.clear()

            isPasswordSet = false
            passwordVerified = true

            tvErrorMsg.text = ""

            showNewPasswordFields()

            // Persisting false makes the stored password count as unset until a new one is saved
            // or the flag is restored on leaving.
            AppPref.getInstance().setValue("is_password_set", false)

        } else {

            vibrate(this)

            tvErrorMsg.text =
                getString(R.string.old_not_match_with_saved)
        }
    }

    private fun submitPassword() {

        if (isPasswordSet.not()) {

            // Passes if either field has at least 5 characters. For example, password "12345" with
            // an empty confirm passes here and is then caught by the confirm == "" case. Password
            // "123" with confirm "12345" also passes, fails to match, and ends in the else case.
            if (edtPassword.length() >= 5 || edtConfirmPassword.length() >= 5) {

                password = edtPassword.text.toString()
                confirmPassword = edtConfirmPassword.text.toString()

                when {

                    // An empty confirm field is reported before an empty password field, so it
                    // wins when both checks could apply.
                    confirmPassword == "" -> {

                        vibrate(this)

                        tvErrorMsg.text =
                            getString(R.string.enter_confirm_password)
                    }

                    password == "" -> {

                        vibrate(this)

                        tvErrorMsg.text =
                            getString(R.string.enter_new_password_txt)
                    }

                    password.equals(confirmPassword) -> {

                        // With a master password already set, saving completes here and the caller
                        // receives RESULT_OK with actionDone.
                        if (isMasterPasswordSet) {

                            AppPref.getInstance()
                                .setValue("digits_password", password.toString())

                            AppPref.getInstance()
                                .setValue("is_password_set", true)

                            val intent = Intent()
                            intent.putExtra("actionDone", true)
                            setResult(RESULT_OK, intent)
                            finish()

                        } else {

                            // Only the password is written here; is_password_set is left as it
                            // was. Finishing waits for the MasterPasswordActivity result handled
                            // in onMasterPasswordResult.
                            AppPref.getInstance()
                                .setValue("digits_password", password.toString())

                            val intent =
                                Intent(this, MasterPasswordActivity::class.java)
                                    .putExtra(
                                        AppConfig.fromPasswordKey,
                                        true
                                    )

                            resultLauncher.launch(intent)
                        }
                    }

                    else -> {

                        // Reached only when the two values differ. Password "12345" with confirm
                        // "123" gives the short-confirm message; confirm "12346" gives the
                        // mismatch message.
                        if (edtConfirmPassword.length() < 5) {

                            vibrate(this)

                            tvErrorMsg.text =
                                getString(R.string.enter_min_5_digits_of_confirm)

                        } else {

                            vibrate(this)

                            tvErrorMsg.text =
                                getString(R.string.incorrect_both_password)
                        }
                    }
                }

            } else {

                vibrate(this)

                tvErrorMsg.text =
                    getString(R.string.enter_min_5_digits)
            }

        } else {

            // old password

            val savedPassword =
                AppPref.getInstance().sharedPreferences
                    .getString("digits_password", "")

            // The stored value is read with a "" default. An old-password entry shorter than 5
            // characters never reaches verifyOldPassword.
            if (edtEnterOldPassword.length() >= 5) {

                verifyOldPassword(savedPassword.toString())

            } else {

                vibrate(this)

                tvErrorMsg.text =
                    getString(R.string.enter_min_5_digits)
            }
        }
    }

    /**
     * Ads and listeners are set up first. loadPasswordState must come before setupTextWatchers,
     * which depends on isPasswordSet.
     */
    private fun init() {
        AdManager.loadBannerAd(this, rlAds)
        AdManager.loadInterstitialAd(this)
        setClickListeners()
        setUpToolbar()
        loadPasswordState()
        setupTextWatchers()
    }

    /**
     * Toggles visibility as well as the enabled state, so disabled buttons are hidden rather than
     * greyed out.
     */
    private fun setActionButtonsEnabled(isEnabled: Boolean) {

        btnConfirm.apply {
            this.isEnabled = isEnabled
        }

        btnRetry.apply {
            this.isEnabled = isEnabled
        }

        if (isEnabled) {

            btnConfirm.visibility = View.VISIBLE
            btnRetry.visibility = View.VISIBLE

        } else {

            btnConfirm.visibility = View.GONE
            btnRetry.visibility = View.GONE
        }
    }

    /**
     * Shows only the new and confirm inputs; showOldPasswordFields is its exact inverse, so only
     * one group is ever visible.
     */
    private fun showNewPasswordFields() {

        tvEnterOldPassword.visibility = View.GONE
        tilEnterOldPassword.visibility = View.GONE
        btnForgotPassword.visibility = View.GONE

        tvNewPassword.visibility = View.VISIBLE
        tilEnterPassword.visibility = View.VISIBLE
        tvConfirmPassword.visibility = View.VISIBLE
        tilConfirmPassword.visibility = View.VISIBLE
    }

    private fun showOldPasswordFields() {

        tvEnterOldPassword.visibility = View.VISIBLE
        tilEnterOldPassword.visibility = View.VISIBLE
        btnForgotPassword.visibility = View.VISIBLE

        tvNewPassword.visibility = View.GONE
        tilEnterPassword.visibility = View.GONE
        tvConfirmPassword.visibility = View.GONE
        tilConfirmPassword.visibility = View.GONE
    }

    /**
     * Registered in a property initializer so registration happens before the activity is started,
     * as the Activity Result API requires. Every result is forwarded with the fixed code 1030.
     */
    private val resultLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult? ->

            onMasterPasswordResult(
                1030,
                result
            )
        }

    private fun onMasterPasswordResult(
        requestCode: Int,
        result: ActivityResult?
    ) {

        // 1030: result of the master password screen
        if (requestCode == 1030) {

            // A null result or a non-OK code does nothing, and this screen stays open.
            if (result?.resultCode == RESULT_OK) {

                // A missing actionDone extra defaults to true, so an OK result with no extras
                // still finishes this screen.
                val actionDone =
                    result.data?.getBooleanExtra("actionDone", true)

                if (actionDone!!) {

                    val intent = Intent()

                    intent.putExtra("actionDone", true)
                    // Tells the caller that this save also went through the first master password
                    // setup.
                    intent.putExtra("firstTimeMasterSet", true)

                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
        }
    }

    private fun onConfirmClicked() {
        submitPassword()
    }

    /**
     * Opens MasterPasswordActivity in forgot mode and finishes, so Back from there does not return
     * here. No is_password_set write happens on this path.
     */
    private fun onForgotPasswordClicked() {

        openActivity(
            Intent(this, MasterPasswordActivity::class.java)
                .putExtra(AppConfig.forgotPasswordKey, true)
        )

        finish()
    }

    private fun setClickListeners() {
        ivEnd?.setOnClickListener(this)
        btnRetry?.setOnClickListener(this)
        btnConfirm?.setOnClickListener(this)
        btnForgotPassword?.setOnClickListener(this)
    }

    private fun onRetryClicked() {
        clearPasswordFields()
    }

    /**
     * The toolbar gets top padding equal to the status bar height because the status bar is made
     * transparent, which keeps its content from sitting under it.
     */
    private fun setUpToolbar() {

        tvToolbarTitle?.text = getString(R.string.password)

        ivEnd?.visibility = View.VISIBLE

        setTransparentStatusBar()

        tbMain.setPadding(0, getStatusBarHeight(this), 0, 0)
    }

    /**
     * Done on any of the three fields submits, the same as Confirm. Returning true consumes the
     * action; any other action returns false and keeps the default handling.
     */
    private fun setEditorActionListeners() {

        edtPassword.setOnEditorActionListener { _, actionId, _ ->
            onPasswordEditorAction(actionId)
        }

        edtConfirmPassword.setOnEditorActionListener { _, actionId, _ ->
            onConfirmEditorAction(actionId)
        }

        edtEnterOldPassword.setOnEditorActionListener { _, actionId, _ ->
            onOldPasswordEditorAction(actionId)
        }
    }

    private fun onPasswordEditorAction(actionId: Int): Boolean {

        if (actionId == EditorInfo.IME_ACTION_DONE) {

            submitPassword()
            return true
        }

        return false
    }

    private fun onConfirmEditorAction(actionId: Int): Boolean {

        if (actionId == EditorInfo.IME_ACTION_DONE) {

            submitPassword()
            return true
        }

        return false
    }

    private fun onOldPasswordEditorAction(actionId: Int): Boolean {

        if (actionId == EditorInfo.IME_ACTION_DONE) {

            submitPassword()
            return true
        }

        return false
    }

    /**
     * Besides attaching watchers, it picks the visible field group and starts with both action
     * buttons hidden.
     */
    private fun setupTextWatchers() {

        if (isPasswordSet) {
            showOldPasswordFields()
        } else {
            showNewPasswordFields()
        }

        setActionButtonsEnabled(false)
        setEditorActionListeners()

        edtPassword.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {

                // Buttons appear only at 2 or more characters: typing "1" keeps them hidden, "12"
                // shows them. Each watcher looks only at its own field, so the last edited field
                // decides. Any edit clears the error text.
                if (s.length > 1) {
                    setActionButtonsEnabled(true)
                } else {
                    setActionButtonsEnabled(false)
                }

                tvErrorMsg.text = ""
            }

            override fun afterTextChanged(s: Editable) {}
        })

        edtConfirmPassword.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {

                if (s.length > 1) {
                    setActionButtonsEnabled(true)
                } else {
                    setActionButtonsEnabled(false)
                }

                tvErrorMsg.text = ""
            }

            override fun afterTextChanged(s: Editable) {}
        })

        edtEnterOldPassword.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                // Same rule as the other two watchers, written as a single boolean.
                setActionButtonsEnabled(s.length > 1)

                tvErrorMsg.text = ""
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    override fun getLayoutId(): Int? {

        // FLAG_SECURE is set on the window while the layout is returned. It blocks screenshots and
        // hides the content in the recent-apps preview.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )

        return R.layout.activity_password
    }

    override fun getAdCallback(): AdCallback? {
        return this
    }

    /**
     * Repeats the banner and interstitial loads that init already performs.
     */
    override fun loadAds() {
        AdManager.loadBannerAd(this, rlAds)
        AdManager.loadInterstitialAd(this)
    }

    override fun onStop() {
        super.onStop()
        // Left another way than Back (Home, or the process ended later), the old password stays set.
        if (passwordVerified) AppPref.getInstance().setValue("is_password_set", true)
    }

    /**
     * The flag is written before super.onBackPressed finishes the activity; the interstitial is
     * requested afterwards.
     */
    override fun onBackPressed() {

        if (passwordVerified || isFromReset) {
            AppPref.getInstance()
                .setValue("is_password_set", true)
        }

        super.onBackPressed()
        AdManager.showInterstitialAd(this)
    }

    override fun onClick(v: View?) {

        when (v?.id) {

            // The toolbar end icon behaves exactly like Back, including the flag write and the
            // interstitial.
            R.id.ivEnd -> onBackPressed()

            R.id.btnRetry -> onRetryClicked()

            R.id.btnConfirm -> onConfirmClicked()

            R.id.btnForgotPassword -> onForgotPasswordClicked()
        }
    }

    /**
     * init runs after super.onCreate because every view property calls findViewById and needs the
     * layout in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }
}
