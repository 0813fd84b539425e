/*
 * Shows a screen for choosing one of five lock types (pattern, pin, password, finger lock, swipe).
 * On creation it reads each type's "set" flag and the stored final type from shared preferences,
 * then marks the matching row. Tapping a row moves the check mark and highlight to it. If that
 * type is not configured yet, its setup screen is launched for a result; otherwise the type is
 * saved at once as the final type. The shared awaitingResult flag links the launch paths,
 * handleSetupResult and onBackPressed. onBackPressed shows an interstitial only while
 * awaitingResult is false.
 */
package com.jalsavan.incomingcalllock.activities

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.ui.dialog.AdManager
import app.callback.AdCallback
import com.common.module.storage.AppPref
import com.jalsavan.incomingcalllock.R
import com.jalsavan.incomingcalllock.R.id as ViewIds

/**
 * Acts as its own click listener and ad callback. Its five isXxxSet flags mirror shared
 * preferences, and the visible check icon marks the current choice.
 */
class SecurityTypeActivity : BaseActivity(), AdCallback, View.OnClickListener {

    override fun getLayoutId(): Int? {
        return R.layout.activity_security_type
    }

    /**
     * Raw value of FINAL_SECURITY_TYPE, read once in loadSecuritySettings and then only tested
     * with contains().
     */
    private var securityType: String? = null

    // Views of the security type screen, looked up by id on each access
    private val rlAds get() = findViewById<RelativeLayout>(ViewIds.rlAds)
    private val tbMain get() = findViewById<Toolbar>(ViewIds.tbMain)
    private val tvToolbarTitle get() = findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)
    private val ivEnd get() = findViewById<AppCompatImageView>(ViewIds.ivEnd)
    private val clPattern get() = findViewById<ConstraintLayout>(ViewIds.clPattern)
    private val clPin get() = findViewById<ConstraintLayout>(ViewIds.clPin)
    private val clPassword get() = findViewById<ConstraintLayout>(ViewIds.clPassword)
    private val clFingerLock get() = findViewById<ConstraintLayout>(ViewIds.clFingerLock)
    private val clSwipe get() = findViewById<ConstraintLayout>(ViewIds.clSwipe)
    private val ivCheckPattern get() = findViewById<AppCompatImageView>(ViewIds.ivCheckPattern)
    private val ivCheckPin get() = findViewById<AppCompatImageView>(ViewIds.ivCheckPin)
    private val ivCheckPassword get() = findViewById<AppCompatImageView>(ViewIds.ivCheckPassword)
    private val ivCheckFingerLock get() = findViewById<AppCompatImageView>(ViewIds.ivCheckFingerLock)
    private val ivCheckSwipe get() = findViewById<AppCompatImageView>(ViewIds.ivCheckSwipe)
    private val tvResetType get() = findViewById<AppCompatTextView>(ViewIds.tvResetType)


    override fun getAdCallback(): AdCallback {
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Loads ads and wires listeners before loadSecuritySettings, so the row chosen from storage is
     * marked on views that already respond to clicks.
     */
    private fun init() {
        AdManager.loadBannerAd(this, rlAds)
        AdManager.loadInterstitialAd(this)
        setUpClickListeners()
        setUpToolbar()
        loadSecuritySettings()
    }

    private fun setUpToolbar() {
        tvToolbarTitle?.text = getString(R.string.security_type)

        ivEnd?.visibility = View.VISIBLE
        setTransparentStatusBar()
        // Pads the toolbar top by the height getStatusBarHeight returns, keeping toolbar content
        // clear of the status bar made transparent on the line above.
        tbMain.setPadding(0, getStatusBarHeight(this), 0, 0)
    }

    override fun loadAds() {
        AdManager.loadBannerAd(this, rlAds)
        AdManager.loadInterstitialAd(this)
    }

    /**
     * True from the moment a setup or reset screen is opened until handleSetupResult receives a
     * RESULT_OK for it. While it is true, leaving this screen shows no interstitial.
     */
    private var awaitingResult = false

    /**
     * Persists the choice before finishing. The result intent set here replaces any intent passed
     * to setResult by the select methods, so the caller always gets actionDone = true with
     * RESULT_OK.
     */
    override fun onBackPressed() {
        saveFinalSecurityType()
        val output = Intent()
        output.putExtra("actionDone", true)
        setResult(RESULT_OK, output)
        super.onBackPressed()
        // Checked after super.onBackPressed(), so the ad is requested while the activity is
        // already finishing.
        if (!awaitingResult)
            AdManager.showInterstitialAd(this)
    }

    /**
     * Each row passes its own check icon first and the other four in any order. The trailing
     * number follows selectSecurityOption's numbering: 4 is finger lock and 5 is swipe. That is
     * the reverse of the 4/5 numbering in showResetPrompt and markResetOptionSet.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> onBackPressed()

            R.id.clPattern -> {
                selectSecurityOption(
                    ivCheckPattern,
                    ivCheckPin,
                    ivCheckPassword,
                    ivCheckFingerLock,
                    ivCheckSwipe,
                    1
                )
                // Runs after selectSecurityOption, so the row is highlighted even when a setup
                // screen has just been launched and later returns without success.
                updateLayoutBackgrounds(clPattern, clPin, clPassword, clFingerLock, clSwipe)
            }

            R.id.clPin -> {
                selectSecurityOption(
                    ivCheckPin,
                    ivCheckPattern,
                    ivCheckPassword,
                    ivCheckFingerLock,
                    ivCheckSwipe,
                    2
                )
                updateLayoutBackgrounds(clPin, clPattern, clPassword, clFingerLock, clSwipe)
            }

            R.id.clPassword -> {
                selectSecurityOption(
                    ivCheckPassword,
                    ivCheckPin,
                    ivCheckPattern,
                    ivCheckFingerLock,
                    ivCheckSwipe,
                    3
                )
                updateLayoutBackgrounds(clPassword, clPin, clPattern, clFingerLock, clSwipe)
            }

            R.id.clFingerLock -> {
                selectSecurityOption(
                    ivCheckFingerLock,
                    ivCheckPin,
                    ivCheckPassword,
                    ivCheckPattern,
                    ivCheckSwipe,
                    4
                )
                updateLayoutBackgrounds(clFingerLock, clPin, clPassword, clPattern, clSwipe)
            }

            R.id.clSwipe -> {
                selectSecurityOption(
                    ivCheckSwipe,
                    ivCheckPin,
                    ivCheckPassword,
                    ivCheckFingerLock,
                    ivCheckPattern,
                    5
                )
                updateLayoutBackgrounds(clSwipe, clPin, clPassword, clFingerLock, clPattern)
            }

            R.id.tvResetType -> {
                openResetScreen()
            }
        }
    }

    /**
     * A branch needs both the stored flag and an exact match of the label's current text to the
     * reset string. Finger lock has no branch here; its label is hidden anyway.
     */
    private fun openResetScreen() {
        // Set before the branch is chosen, so it becomes true even when no branch matches. Only
        // handleSetupResult clears it.
        awaitingResult = true
        when {
            isPatternSet && tvResetType.text == getString(R.string.reset_pattern) -> {
                openActivity(Intent(this, PatternActivity::class.java))
            }

            isPinSet && tvResetType.text == getString(R.string.reset_pin) -> {
                openActivity(Intent(this, PinActivity::class.java))
            }

            isPasswordSet && tvResetType.text == getString(R.string.reset_password) -> {
                openActivity(Intent(this, PasswordActivity::class.java))
            }

            isSwipeSet && tvResetType.text == getString(R.string.reset_swipe) -> {
                openActivity(Intent(this, SwipeActivity::class.java))
            }
        }
    }

    // selectedCheck is shown; the other four, passed in any order, are hidden.
    private fun selectSecurityOption(
        selectedCheck: AppCompatImageView,
        unselectedCheck1: AppCompatImageView,
        unselectedCheck2: AppCompatImageView,
        unselectedCheck3: AppCompatImageView,
        unselectedCheck4: AppCompatImageView,
        option: Int,
    ) {
        selectedCheck.visibility = View.VISIBLE
        unselectedCheck1.visibility = View.INVISIBLE
        unselectedCheck2.visibility = View.INVISIBLE
        unselectedCheck3.visibility = View.INVISIBLE
        unselectedCheck4.visibility = View.INVISIBLE
        // Uses 1 pattern, 2 pin, 3 password, 4 finger lock, 5 swipe. Any other value changes only
        // the check icons.
        when (option) {
            1 -> selectPattern()
            2 -> selectPin()
            3 -> selectPassword()
            4 -> selectFingerLock()
            5 -> selectSwipe()
        }
    }

    /**
     * Gives the first layout the selected drawable and the other four the plain one, fetching a
     * fresh drawable for each view. Null layouts are skipped.
     */
    private fun updateLayoutBackgrounds(
        selectedLayout: ConstraintLayout?,
        unselectedLayout1: ConstraintLayout?,
        unselectedLayout2: ConstraintLayout?,
        unselectedLayout3: ConstraintLayout?,
        unselectedLayout4: ConstraintLayout?,
    ) {
        selectedLayout?.background =
            ContextCompat.getDrawable(this, R.drawable.drawable_security_type_rectangle_selected)
        unselectedLayout1?.background =
            ContextCompat.getDrawable(this, R.drawable.drawable_security_type_rectangle)
        unselectedLayout2?.background =
            ContextCompat.getDrawable(this, R.drawable.drawable_security_type_rectangle)
        unselectedLayout3?.background =
            ContextCompat.getDrawable(this, R.drawable.drawable_security_type_rectangle)
        unselectedLayout4?.background =
            ContextCompat.getDrawable(this, R.drawable.drawable_security_type_rectangle)
    }

    /**
     * Local copies of the stored "set" flags. They are filled by loadSecuritySettings and only
     * turned true later, by markResetOptionSet.
     */
    private var isPatternSet: Boolean = false
    private var isPinSet: Boolean = false
    private var isPasswordSet: Boolean = false
    private var isSwipeSet: Boolean = false
    private var isFingerLockSet: Boolean = false

    /**
     * Registered as a property initializer, so registration happens during construction, before
     * the activity starts, as the Activity Result API requires. The other four launchers follow
     * the same pattern.
     */
    private val patternLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onPatternResult)

    /**
     * Forwards to the shared handler with 1010, the code that identifies the pattern setup. The
     * pin, password, swipe and finger lock wrappers below do the same with 1020, 1030, 1040 and
     * 1050.
     */
    private fun onPatternResult(result: ActivityResult) =
        handleSetupResult(1010, result)


    private fun loadSecuritySettings() {
        isPatternSet =
            AppPref.getInstance().sharedPreferences.getBoolean("is_pattern_set", false)
        isPinSet = AppPref.getInstance().sharedPreferences.getBoolean("is_pin_set", false)
        isPasswordSet =
            AppPref.getInstance().sharedPreferences.getBoolean("is_password_set", false)
        isSwipeSet =
            AppPref.getInstance().sharedPreferences.getBoolean("IS_SWIPE_SET", false)
        isFingerLockSet =
            AppPref.getInstance().sharedPreferences.getBoolean("IS_FINGER_LOCK", false)
        // Reads null-safely with contains() below. If no branch matches, no row starts selected
        // and the reset label keeps its layout state.
        securityType = AppPref.getInstance().sharedPreferences.getString("FINAL_SECURITY_TYPE", "")

        // Only the first matching branch runs, in the order pattern, pin, password, swipe, finger
        // lock. Each one needs its flag set and the stored type to contain that type's string.
        // Example: is_pin_set true and a stored value containing the pin string give
        // showResetPrompt(2, reset_pin, clPin, ivCheckPin).
        when {
            isPatternSet && securityType?.contains(getString(R.string.pattern)) == true -> {
                val resetText = getString(R.string.reset_pattern)
                showResetPrompt(1, resetText, clPattern, ivCheckPattern)
            }

            isPinSet && securityType?.contains(getString(R.string.pin)) == true -> {
                val resetText = getString(R.string.reset_pin)
                showResetPrompt(2, resetText, clPin, ivCheckPin)
            }

            isPasswordSet && securityType?.contains(getString(R.string.password)) == true -> {
                val resetText = getString(R.string.reset_password)
                showResetPrompt(3, resetText, clPassword, ivCheckPassword)
            }

            isSwipeSet && securityType?.contains(getString(R.string.swipe)) == true -> {
                val resetText = getString(R.string.reset_swipe)
                showResetPrompt(4, resetText, clSwipe, ivCheckSwipe)
            }

            // Passes the reset_password text. showResetPrompt then hides the label for option 5,
            // so this text is never shown.
            isFingerLockSet && securityType?.contains(getString(R.string.finger_lock)) == true -> {
                val resetText = getString(R.string.reset_password)
                showResetPrompt(5, resetText, clFingerLock, ivCheckFingerLock)
            }
        }
    }

    /**
     * Marks a stored choice on startup: highlights its layout, shows its check icon and sets the
     * reset label. It uses 4 for swipe and 5 for finger lock, and the label is GONE only for 5.
     * Other rows' icons and backgrounds are left as the layout defines them.
     */
    private fun showResetPrompt(
        optionType: Int,
        resetText: String,
        selectedLayout: ConstraintLayout,
        checkIcon: AppCompatImageView,
    ) {
        when (optionType) {
            5 -> tvResetType.visibility = View.GONE
            else -> tvResetType.visibility = View.VISIBLE
        }
        tvResetType.text = resetText
        selectedLayout.background =
            ContextCompat.getDrawable(this, R.drawable.drawable_security_type_rectangle_selected)
        checkIcon.visibility = View.VISIBLE
    }

    /**
     * Not yet configured: marks a pending result and opens PatternActivity through
     * patternLauncher. Already configured: shows the reset label and saves the choice at once. The
     * pin, password and swipe variants work the same way.
     */
    private fun selectPattern() {
        if (!isPatternSet) {
            awaitingResult = true
            val setPatternIntent = Intent(this, PatternActivity::class.java)
            // Sets this activity's own pending result to the setup intent. onBackPressed later
            // overwrites it with the actionDone intent.
            setResult(RESULT_OK, setPatternIntent)
            patternLauncher.launch(setPatternIntent)
        } else {
            tvResetType.visibility = View.VISIBLE
            tvResetType.text = getString(R.string.reset_pattern)
            // Works because selectSecurityOption has already made ivCheckPattern the only visible
            // check. saveFinalSecurityType reads that icon to decide what to store.
            saveFinalSecurityType()
        }
    }

    private val pinLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onPinResult)

    private fun onPinResult(result: ActivityResult) =
        handleSetupResult(1020, result)

    private fun selectPin() {
        if (!isPinSet) {
            awaitingResult = true
            val setPinIntent = Intent(this, PinActivity::class.java)
            setResult(RESULT_OK, setPinIntent)
            pinLauncher.launch(setPinIntent)
        } else {
            tvResetType.visibility = View.VISIBLE
            tvResetType.text = getString(R.string.reset_pin)
            saveFinalSecurityType()
        }
    }

    private val passwordLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ::onPasswordResult
        )

    private fun onPasswordResult(result: ActivityResult) =
        handleSetupResult(1030, result)

    private fun selectPassword() {
        if (!isPasswordSet) {
            awaitingResult = true
            val setPasswordIntent = Intent(this, PasswordActivity::class.java)
            setResult(RESULT_OK, setPasswordIntent)
            passwordLauncher.launch(setPasswordIntent)
        } else {
            tvResetType.visibility = View.VISIBLE
            tvResetType.text = getString(R.string.reset_password)
            saveFinalSecurityType()
        }
    }

    private val swipeLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onSwipeResult)

    private fun onSwipeResult(result: ActivityResult) =
        handleSetupResult(1040, result)

    private fun selectSwipe() {
        if (!isSwipeSet) {
            awaitingResult = true
            val setSwipeIntent = Intent(this, SwipeActivity::class.java)
            setResult(RESULT_OK, setSwipeIntent)
            swipeLauncher.launch(setSwipeIntent)
        } else {
            tvResetType.visibility = View.VISIBLE
            tvResetType.text = getString(R.string.reset_swipe)
            saveFinalSecurityType()
        }
    }

    private val fingerLockLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ::onFingerLockResult
        )

    private fun onFingerLockResult(result: ActivityResult) =
        handleSetupResult(1050, result)

    /**
     * Same flow as the others, except that when finger lock is already configured, the reset label
     * is hidden instead of shown.
     */
    private fun selectFingerLock() {
        if (!isFingerLockSet) {
            awaitingResult = true
            val setFingerLockIntent = Intent(this, FingerLockActivity::class.java)
            setResult(RESULT_OK, setFingerLockIntent)
            fingerLockLauncher.launch(setFingerLockIntent)
        } else {
            tvResetType.visibility = View.GONE
            saveFinalSecurityType()
        }
    }

    /**
     * Finds the visible check icon, testing in the order pattern, pin, password, finger lock,
     * swipe. It writes that type's string only if its flag is true. If the visible type is not
     * configured, nothing is written and the previous stored value stays, because the when stops
     * at the first visible icon.
     */
    private fun saveFinalSecurityType() {
        when {
            ivCheckPattern.visibility == View.VISIBLE -> {
                if (isPatternSet)
                    AppPref.getInstance().setValue("FINAL_SECURITY_TYPE", getString(R.string.pattern))
            }

            ivCheckPin.visibility == View.VISIBLE -> {
                if (isPinSet)
                    AppPref.getInstance().setValue("FINAL_SECURITY_TYPE", getString(R.string.pin))
            }

            ivCheckPassword.visibility == View.VISIBLE -> {
                if (isPasswordSet)
                    AppPref.getInstance().setValue("FINAL_SECURITY_TYPE", getString(R.string.password))
            }

            ivCheckFingerLock.visibility == View.VISIBLE -> {
                if (isFingerLockSet)
                    AppPref.getInstance().setValue("FINAL_SECURITY_TYPE", getString(R.string.finger_lock))
            }

            ivCheckSwipe.visibility == View.VISIBLE -> {
                if(isSwipeSet)
                    AppPref.getInstance().setValue("FINAL_SECURITY_TYPE", getString(R.string.swipe))
            }
        }
    }

    // Request codes: 1010 pattern, 1020 pin, 1030 password, 1040 swipe, 1050 finger lock
    private fun handleSetupResult(
        requestCode: Int,
        result: ActivityResult?,
    ) {
        // Acts only on RESULT_OK. A cancelled or missing result matches no branch and leaves
        // awaitingResult true. The stored flag is read again, and the row is marked configured
        // only if the setup screen left it true.
        when {
            // Example: PatternActivity returns RESULT_OK and is_pattern_set is now true.
            // markResetOptionSet(1, reset_pattern) sets isPatternSet, shows the label, and saves
            // the pattern string as the final type.
            requestCode == 1010 && result?.resultCode == RESULT_OK -> {
                if (AppPref.getInstance().sharedPreferences.getBoolean("is_pattern_set", false)) {
                    markResetOptionSet(1, getString(R.string.reset_pattern))
                }
                // Cleared even when the stored flag is still false, so a later back press can show
                // the interstitial again.
                awaitingResult = false
            }

            requestCode == 1020 && result?.resultCode == RESULT_OK -> {
                if (AppPref.getInstance().sharedPreferences.getBoolean("is_pin_set", false)) {
                    markResetOptionSet(2, getString(R.string.reset_pin))
                }
                awaitingResult = false
            }

            requestCode == 1030 && result?.resultCode == RESULT_OK -> {
                if (AppPref.getInstance().sharedPreferences.getBoolean("is_password_set", false)) {
                    markResetOptionSet(3, getString(R.string.reset_password))
                }
                awaitingResult = false
            }

            requestCode == 1040 && result?.resultCode == RESULT_OK -> {
                if (AppPref.getInstance().sharedPreferences.getBoolean("IS_SWIPE_SET", false)) {
                    markResetOptionSet(4, getString(R.string.reset_swipe))
                }
                awaitingResult = false
            }

            requestCode == 1050 && result?.resultCode == RESULT_OK -> {
                if (AppPref.getInstance().sharedPreferences.getBoolean("IS_FINGER_LOCK", false)) {
                    markResetOptionSet(5, getString(R.string.reset_password))
                }
                awaitingResult = false
            }
        }
    }

    /**
     * Uses the numbering 1 pattern, 2 pin, 3 password, 4 swipe, 5 finger lock. The text is always
     * assigned, but option 5 ends with the label GONE.
     */
    private fun markResetOptionSet(
        option: Int,
        text: String,
    ) {
        tvResetType.visibility = View.VISIBLE
        tvResetType.text = text
        // Only the local flag changes here. The stored flag was already read as true by
        // handleSetupResult.
        when (option) {
            1 -> {
                isPatternSet = true
                tvResetType.visibility = View.VISIBLE
            }

            2 -> {
                isPinSet = true
                tvResetType.visibility = View.VISIBLE
            }

            3 -> {
                isPasswordSet = true
                tvResetType.visibility = View.VISIBLE
            }

            4 -> {
                isSwipeSet = true
                tvResetType.visibility = View.VISIBLE
            }

            5 -> {
                isFingerLockSet = true
                tvResetType.visibility = View.GONE
            }
        }
        // Saving after the flag update lets saveFinalSecurityType pass its isXxxSet check for the
        // row whose icon is still visible from the earlier click.
        saveFinalSecurityType()
    }

    /**
     * Registers the same listener on the close icon, the five rows and the reset label. onClick
     * tells them apart by view id.
     */
    private fun setUpClickListeners() {
        ivEnd?.setOnClickListener(this)
        clPattern?.setOnClickListener(this)
        clPin?.setOnClickListener(this)
        clPassword?.setOnClickListener(this)
        clFingerLock?.setOnClickListener(this)
        clSwipe?.setOnClickListener(this)
        tvResetType?.setOnClickListener(this)
    }
}
