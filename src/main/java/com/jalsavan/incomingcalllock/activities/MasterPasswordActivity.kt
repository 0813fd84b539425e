/*
 * Lets the user create a four-digit master PIN on a keypad, or prove they know the stored one
 * before a forgotten lock is reset. Intent extras read in readExtras pick the mode. Setup mode
 * takes a first entry into passcode and then a confirmation into confirmPasscode. Forgot mode
 * starts straight at confirmation and compares the entry with the saved master_password.
 * onDigitPressed fills the dots, calls verifyPasscode on the fourth digit and schedules a 500 ms
 * reset that picks the next stage. Success writes preferences and then either finishes with a
 * result or opens that lock's setup screen. A mismatch clears both buffers and shakes the dots.
 */
package com.jalsavan.incomingcalllock.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import app.callback.AdCallback
import app.ui.dialog.AdManager
import app.ui.dialog.vibrate
import app.ui.dialog.AppConfig
import app.ui.dialog.showDiscardDialog

import com.common.module.storage.AppPref
import com.jalsavan.incomingcalllock.R

class MasterPasswordActivity : BaseActivity(), AdCallback, View.OnClickListener {
    /**
     * The three forgot flags switch the screen to checking the stored master password. The lock
     * flags choose which "is set" preference is written or cleared.
     */
    private var isForgotPattern = false

    private var isForgotPin = false

    private var isForgotPassword = false

    private var isPatternLock = false

    private var isPinLock = false

    private var isPasswordLock = false

    private var isSwipeLock = false

    /**
     * This is the number of dots currently filled, normally 0 to 4. It selects which dot a key
     * press or backspace changes.
     */
    private var digitCount = 0
    /**
     * The direction is saved under SWIPE_DIRECTION only when a swipe lock is confirmed. It is null
     * when the extra was not passed.
     */
    private var swipeDirection: String? = null

    /**
     * While false, digits go into passcode. While true, they go into confirmPasscode, and forgot
     * mode starts in that state.
     */
    private var isConfirming = false

    private var isFingerLock = false

    /**
     * This must match the four dot views and the four cases in onDigitPressed and removeLastDigit.
     * Changing it alone would leave digits with no dot and no buffer entry.
     */
    private val pinLength = 4
    private var passcode = StringBuilder()
    private var confirmPasscode = StringBuilder()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun getAdCallback(): AdCallback? {
        return this
    }

    override fun getLayoutId(): Int? {
        return R.layout.activity_master_password
    }

    override fun loadAds() {
        AdManager.loadBannerAd(this@MasterPasswordActivity, findViewById<RelativeLayout>(R.id.rlAds))
    }

    /**
     * Confirming the discard dialog reports RESULT_OK with actionDone = true, the same result
     * extra as a successful save.
     */
    override fun onBackPressed() {
        showDiscardDialog(this) {
            val resultIntent = Intent()
            resultIntent.putExtra("actionDone", true)
            setResult(Activity.RESULT_OK, resultIntent)
            super.onBackPressed()
        }
    }

    private fun init() {
        AdManager.loadBannerAd(this@MasterPasswordActivity, findViewById<RelativeLayout>(R.id.rlAds))
        bindKeys()
        setUpToolbar()
        // readExtras runs during onCreate, so the mode flags and the starting label are set before
        // any key can be pressed.
        readExtras()
    }


    private fun bindKeys() {
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener(this)

        findViewById<AppCompatTextView>(R.id.tvKey1).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvKey2).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvKey3).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvKey4).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvKey5).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvKey6).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvKey7).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvKey8).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvKey9).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvKey0).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvKeyClear).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivPinRemove).setOnClickListener(this)
    }

    /**
     * Digit keys map to their number. Clear empties the current buffer, the remove icon deletes
     * one digit, and ivEnd goes through the discard dialog.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivEnd -> {
                onBackPressed()
            }
            R.id.tvKey1 -> {
                onDigitPressed(1)
            }
            R.id.tvKey2 -> {
                onDigitPressed(2)
            }
            R.id.tvKey3 -> {
                onDigitPressed(3)
            }
            R.id.tvKey4 -> {
                onDigitPressed(4)
            }
            R.id.tvKey5 -> {
                onDigitPressed(5)
            }
            R.id.tvKey6 -> {
                onDigitPressed(6)
            }
            R.id.tvKey7 -> {
                onDigitPressed(7)
            }
            R.id.tvKey8 -> {
                onDigitPressed(8)
            }
            R.id.tvKey9 -> {
                onDigitPressed(9)
            }
            R.id.tvKey0 -> {
                onDigitPressed(0)
            }
            R.id.tvKeyClear -> {
                clearPasscode()
            }
            R.id.ivPinRemove -> {
                removeLastDigit()
            }
        }
    }

    /**
     * The digit at index digitCount - 1 is removed and its dot emptied. For example, with
     * digitCount 3, index 2 is deleted, ivPin3 turns hollow and digitCount becomes 2.
     */
    private fun removeLastDigit() {
        if (digitCount > 0) {
            when (digitCount) {
                4 -> {
                    deleteDigitAt(3)
                    findViewById<AppCompatImageView>(R.id.ivPin4).setImageDrawable(ContextCompat.getDrawable(this@MasterPasswordActivity, R.drawable.drawable_round))
                }
                3 -> {
                    deleteDigitAt(2)
                    findViewById<AppCompatImageView>(R.id.ivPin3).setImageDrawable(ContextCompat.getDrawable(this@MasterPasswordActivity, R.drawable.drawable_round))
                }
                2 -> {
                    deleteDigitAt(1)
                    findViewById<AppCompatImageView>(R.id.ivPin2).setImageDrawable(ContextCompat.getDrawable(this@MasterPasswordActivity, R.drawable.drawable_round))
                }
                1 -> {
                    deleteDigitAt(0)
                    findViewById<AppCompatImageView>(R.id.ivPin1).setImageDrawable(ContextCompat.getDrawable(this@MasterPasswordActivity, R.drawable.drawable_round))
                }
            }
            digitCount--
        }
    }

    /**
     * After a wrong entry both buffers are already empty while the reset is pending, so nothing is
     * deleted.
     */
    private fun deleteDigitAt(position: Int) {
        if (isConfirming) {
            if (position < confirmPasscode.length) confirmPasscode.deleteCharAt(position)
        } else if (position < passcode.length) passcode.deleteCharAt(position)
    }

    /**
     * A press is counted before the switch, so the count names the dot to fill. Presses during the
     * 500 ms wait push digitCount past 4. No case then matches, so nothing is appended until the
     * reset sets the count back to 0.
     */
    private fun onDigitPressed(digit: Int) {
        findViewById<AppCompatTextView>(R.id.tvMsgInCorrect).visibility = View.INVISIBLE
        digitCount++
        when (digitCount) {
            1 -> {
                appendDigit(digit)
                findViewById<AppCompatImageView>(R.id.ivPin1).setImageDrawable(
                    ContextCompat.getDrawable(
                        this@MasterPasswordActivity, R.drawable.drawable_round_filled
                    )
                )
            }
            2 -> {
                appendDigit(digit)
                findViewById<AppCompatImageView>(R.id.ivPin2).setImageDrawable(
                    ContextCompat.getDrawable(
                        this@MasterPasswordActivity, R.drawable.drawable_round_filled
                    )
                )
            }
            3 -> {
                appendDigit(digit)
                findViewById<AppCompatImageView>(R.id.ivPin3).setImageDrawable(
                    ContextCompat.getDrawable(
                        this@MasterPasswordActivity, R.drawable.drawable_round_filled
                    )
                )
            }
            4 -> {
                appendDigit(digit)
                findViewById<AppCompatImageView>(R.id.ivPin4).setImageDrawable(
                    ContextCompat.getDrawable(
                        this@MasterPasswordActivity, R.drawable.drawable_round_filled
                    )
                )
            }
        }

        // Once every digit is entered: verify when confirming, then reset the keypad after a short delay
        if (digitCount == pinLength) {
            if (isConfirming) {
                when {
                    // In forgot mode the entry is compared with the stored master password. In
                    // setup mode it is compared with the first entry.
                    isForgotPattern || isForgotPin || isForgotPassword -> {
                        verifyPasscode(
                            AppPref.getInstance().sharedPreferences.getString("master_password", "").toString()
                        )
                    }
                    else -> {
                        verifyPasscode(passcode.toString())
                    }
                }
            }
            // The reset is posted even after verifyPasscode has finished the activity or reported
            // a mismatch. The 500 ms delay keeps the fourth filled dot, and on a mismatch the
            // shake, visible before the dots clear.
            val handler = Handler(mainLooper)
            handler.postDelayed({
                digitCount = 0
                findViewById<LinearLayout>(R.id.llDigitNumber)?.clearAnimation()
                when {
                    // Take setup mode with a first entry of 1234: passcode is non-empty, so the
                    // stage becomes confirm. After a mismatch, passcode is empty, so forgot mode
                    // goes back to checking the old PIN and setup mode restarts with enter_pin.
                    passcode.isNotEmpty() -> {
                        isConfirming = true
                        findViewById<AppCompatTextView>(R.id.tvEnterMasterPincode).text = getString(R.string.confirm_pin)
                    }
                    isForgotPattern || isForgotPin || isForgotPassword -> {
                        isConfirming = true
                        findViewById<AppCompatTextView>(R.id.tvEnterMasterPincode).text = getString(R.string.enter_old_pin)
                    }
                    else -> {
                        findViewById<AppCompatTextView>(R.id.tvEnterMasterPincode).text = getString(R.string.enter_pin)
                    }
                }
                refreshPinDots()
            }, 500)
        }
    }

    private fun appendDigit(digit: Int) {
        if (isConfirming) confirmPasscode.append(digit)
        else passcode.append(digit)
    }

    /**
     * Only the current buffer is cleared. In the confirm stage the first entry is kept, so the
     * user retypes just the confirmation.
     */
    private fun clearPasscode() {
        digitCount = 0
        if (isConfirming) confirmPasscode.clear()
        else passcode.clear()
        refreshPinDots()
    }

    /**
     * This resets only the dot images. The buffers and digitCount are left unchanged.
     */
    private fun refreshPinDots() {
        findViewById<AppCompatImageView>(R.id.ivPin1).setImageDrawable(ContextCompat.getDrawable(this@MasterPasswordActivity, R.drawable.drawable_round))
        findViewById<AppCompatImageView>(R.id.ivPin2).setImageDrawable(ContextCompat.getDrawable(this@MasterPasswordActivity, R.drawable.drawable_round))
        findViewById<AppCompatImageView>(R.id.ivPin3).setImageDrawable(ContextCompat.getDrawable(this@MasterPasswordActivity, R.drawable.drawable_round))
        findViewById<AppCompatImageView>(R.id.ivPin4).setImageDrawable(ContextCompat.getDrawable(this@MasterPasswordActivity, R.drawable.drawable_round))
    }

    private fun verifyPasscode(expected: String) {
        if (expected == confirmPasscode.toString()) {
            when {
                // Forgotten lock: clear it and open its setup screen again
                isForgotPattern || isForgotPin || isForgotPassword -> {
                    // The branches are checked in the order pattern, then PIN, then password, and
                    // a lock flag counts as well as a forgot flag. For example, isPatternLock
                    // together with isForgotPin opens PatternActivity. Since a forgot flag is set
                    // here, one branch always matches.
                    when {
                        isPatternLock || isForgotPattern -> {
                            AppPref.getInstance().setValue("is_pattern_set", false)
                            openActivity(
                                Intent(
                                    this@MasterPasswordActivity, PatternActivity::class.java
                                ).putExtra(AppConfig.resetPasswordKey, true)
                            )
                        }
                        isPinLock || isForgotPin -> {
                            AppPref.getInstance().setValue("is_pin_set", false)
                            openActivity(
                                Intent(this@MasterPasswordActivity, PinActivity::class.java).putExtra(
                                    AppConfig.resetPasswordKey, true
                                )
                            )
                        }
                        isPasswordLock || isForgotPassword -> {
                            AppPref.getInstance().setValue("is_password_set", false)
                            openActivity(
                                Intent(
                                    this@MasterPasswordActivity, PasswordActivity::class.java
                                ).putExtra(AppConfig.resetPasswordKey, true)
                            )
                        }
                    }
                    // No setResult is called on this path, so the caller receives the default
                    // RESULT_CANCELED.
                    finish()
                }
                else -> {
                    // Only the first true flag in this chain is saved. The master password is
                    // stored even when none of the lock flags is set.
                    if (isPatternLock) {
                        AppPref.getInstance().setValue("is_pattern_set", true)
                    } else if (isPinLock) {
                        AppPref.getInstance().setValue("is_pin_set", true)
                    } else if (isPasswordLock) {
                        AppPref.getInstance().setValue("is_password_set", true)
                    } else if (isSwipeLock) {
                        AppPref.getInstance().setValue("IS_SWIPE_SET", true)
                        AppPref.getInstance().setValue("SWIPE_DIRECTION", swipeDirection)
                    } else if (isFingerLock) {
                        AppPref.getInstance().setValue("IS_FINGER_LOCK", true)
                    }
                    // confirmPasscode equals passcode at this point, so either one holds the new
                    // PIN.
                    AppPref.getInstance().setValue("master_password", confirmPasscode.toString())
                    AppPref.getInstance().setValue("is_master_password_set", true)
                    val resultIntent = Intent()
                    resultIntent.putExtra("actionDone", true)
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }
            }
        } else {
            findViewById<AppCompatTextView>(R.id.tvMsgInCorrect).setVisibility(View.VISIBLE)
            findViewById<LinearLayout>(R.id.llDigitNumber)?.also {
                it.startAnimation(
                    AnimationUtils.loadAnimation(this@MasterPasswordActivity, R.anim.shake)
                )
            }
            vibrate(this@MasterPasswordActivity)
            findViewById<AppCompatTextView>(R.id.tvMsgInCorrect).text = getString(R.string.incorrect_pin)
            // Both buffers are cleared and the confirm stage is left, so the pending reset chooses
            // the next stage from the mode flags alone.
            confirmPasscode.clear()
            passcode.clear()
            isConfirming = false
        }
    }

    private fun readExtras() {
        isForgotPattern = intent.getBooleanExtra(AppConfig.forgotPatternKey, false)
        isForgotPin = intent.getBooleanExtra(AppConfig.forgotPinKey, false)
        isForgotPassword = intent.getBooleanExtra(AppConfig.forgotPasswordKey, false)
        isPatternLock = intent.getBooleanExtra(AppConfig.fromPatternKey, false)
        isPinLock = intent.getBooleanExtra(AppConfig.fromPinKey, false)
        isPasswordLock = intent.getBooleanExtra(AppConfig.fromPasswordKey, false)
        isSwipeLock = intent.getBooleanExtra(AppConfig.fromSwipeKey, false)
        swipeDirection = intent.getStringExtra(AppConfig.swipeDirectionMasterKey)
        isFingerLock = intent.getBooleanExtra(AppConfig.fromFingerLockKey, false)

        // Forgot mode skips the first-entry stage: digits go straight into confirmPasscode for
        // comparison with the stored PIN.
        if (isForgotPattern || isForgotPin || isForgotPassword) {
            findViewById<AppCompatTextView>(R.id.tvEnterMasterPincode).text = getString(R.string.enter_old_pin)
            isConfirming = true
        } else {
            findViewById<AppCompatTextView>(R.id.tvEnterMasterPincode).text = getString(R.string.enter_pin)
        }
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle)?.text = getString(R.string.master_password)
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
        setTransparentStatusBar()
        // The toolbar is padded by the status-bar height so that its content sits below the
        // transparent status bar.
        findViewById<Toolbar>(R.id.tbMain).setPadding(0, getStatusBarHeight(this@MasterPasswordActivity), 0, 0)
    }
}
