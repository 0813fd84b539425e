/*
 * Drives a four-dot keypad screen that either creates a new PIN or checks the stored one before a
 * new PIN is chosen. Each key goes through onClick to onDigitPressed, which appends to pinBuffer
 * or confirmBuffer depending on isConfirming. At the fourth digit of a confirming pass, verifyPin
 * checks the entry, and 500 ms later resetPinAfterDelay picks the next phase from which buffer is
 * filled and from isPinSet. State is kept in the AppPref keys "pin_password", "is_pin_set" and
 * "is_master_password_set". pinWasReset links the flag cleared in resetPinAfterDelay to the
 * write-back in onStop and onBackPressed.
 */
package com.jalsavan.incomingcalllock.activities

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.jalsavan.incomingcalllock.R.id as ViewIds
import app.callback.AdCallback
import app.ui.dialog.AdManager
import app.ui.dialog.vibrate
import app.ui.dialog.AppConfig
import com.common.module.storage.AppPref
import com.jalsavan.incomingcalllock.R

/**
 * Acts as its own click listener for every key and as its own ad callback, since getAdCallback
 * returns this.
 */
class PinActivity : BaseActivity(), AdCallback, View.OnClickListener {
    /**
     * Matches the four when branches and the four dots ivPin1 to ivPin4, so changing it alone adds
     * no dots or buffer slots.
     */
    private val pinLength = 4
    /**
     * Counts digits in the current pass and picks which dot to fill or empty; extra presses during
     * the 500 ms reset delay push it past 4.
     */
    private var pinCount = 0
    /**
     * First entry of a new PIN; resetPinAfterDelay treats it being non-empty as the signal to move
     * to the confirm pass.
     */
    private val pinBuffer = StringBuilder()
    /**
     * Receives digits whenever isConfirming is true, holding either the confirmation of a new PIN
     * or the old PIN being checked.
     */
    private val confirmBuffer = StringBuilder()
    /**
     * Loaded from "is_pin_set"; verifyPin clears it once the old PIN matches, which turns the rest
     * of the flow into creating a new PIN.
     */
    private var isPinSet = false
    /**
     * Selects the buffer that appendDigit, removeDigitAt and clearPin act on; starts true when a
     * PIN is already stored.
     */
    private var isConfirming = false
    /**
     * Comes from the resetPasswordKey extra and is read only in onBackPressed.
     */
    private var isFromReset = false
    /**
     * Set when a stored PIN's "is_pin_set" is written false, so onBackPressed can write it back
     * to true.
     */
    private var pinWasReset = false

    /**
     * Read once in loadPinState; decides whether a confirmed PIN ends this screen or leads on to
     * MasterPasswordActivity.
     */
    private var isMasterPasswordSet = false

    /**
     * index is pinCount - 1, the last char of the active buffer while the two stay in step. After
     * a wrong PIN the buffers are already empty while the reset is pending, so nothing is deleted.
     */
    private fun removeDigitAt(index: Int) {
        if (isConfirming) {
            if (index < confirmBuffer.length) confirmBuffer.deleteCharAt(index)
        } else if (index < pinBuffer.length) {
            pinBuffer.deleteCharAt(index)
        }
    }

    /**
     * expectedPin is pinBuffer for a new PIN, or the stored PIN in old-PIN mode. confirmBuffer
     * holds what was just typed.
     */
    private fun verifyPin(expectedPin: String) {
        if (expectedPin == confirmBuffer.toString()) {
            // New PIN confirmed with a master password already present: both the PIN and its flag
            // are saved, and actionDone is returned to the caller.
            if (!isPinSet && isMasterPasswordSet) {
                AppPref.getInstance().setValue("pin_password", confirmBuffer.toString())
                AppPref.getInstance().setValue("is_pin_set", true)
                val intent = Intent()
                intent.putExtra("actionDone", true)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else if (!isMasterPasswordSet) {
                AppPref.getInstance().setValue("pin_password", confirmBuffer.toString())
                val intent = Intent(this, MasterPasswordActivity::class.java)
                    .putExtra(AppConfig.fromPinKey, true)
                pinResultLauncher.launch(intent)
            } else if (isPinSet) {
                isPinSet = false
            }
        } else {
            // Mismatch shows the error text, shakes the dot row and vibrates; onDigitPressed hides
            // the text again on the next key.
            findViewById<AppCompatTextView>(ViewIds.tvMsgInCorrect).visibility = View.VISIBLE
            findViewById<LinearLayout>(ViewIds.llDigitNumber)?.startAnimation(
                AnimationUtils.loadAnimation(
                    this,
                    R.anim.shake
                )
            )
            vibrate(this)

            findViewById<AppCompatTextView>(ViewIds.tvMsgInCorrect).text =
                resources.getString(R.string.incorrect_pin)
            // Emptying both buffers sends resetPinAfterDelay to a retry. With a stored PIN it asks
            // for the old PIN again; otherwise 1234 confirmed as 1243 goes back to the first
            // entry.
            confirmBuffer.clear()
            pinBuffer.clear()
            isConfirming = false
        }
    }

    /**
     * Registered as a property initializer, so registration happens while the activity is being
     * constructed, before it starts, as registerForActivityResult requires.
     */
    private val pinResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onMasterPasswordResult(1020, result)
        }

    /**
     * requestCode is always 1020 from the launcher, so that check always passes.
     */
    private fun onMasterPasswordResult(requestCode: Int, result: ActivityResult?) {
        if (result != null) {
            if (requestCode == 1020) {
                if (result.resultCode == Activity.RESULT_OK) {
                    // A missing actionDone extra counts as true. On success this screen finishes
                    // with both actionDone and firstTimeMasterSet, passing first-time setup on to
                    // its own caller.
                    if (
                        result.data
                            ?.getBooleanExtra("actionDone", true)!!
                    ) {
                        val intent = Intent()
                        intent.putExtra("actionDone", true)
                        intent.putExtra("firstTimeMasterSet", true)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
            }
        }
    }

    /**
     * StringBuilder.append(Int) writes the decimal form, so each key 0 to 9 adds one character.
     */
    private fun appendDigit(digit: Int) {
        if (isConfirming) {
            confirmBuffer.append(digit)
        } else {
            pinBuffer.append(digit)
        }
    }

    /**
     * loadPinState runs last and sets the label and isConfirming before any key can be pressed.
     */
    private fun init() {
        AdManager.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        AdManager.loadInterstitialAd(this)
        setClickListeners()
        setUpToolbar()
        loadPinState()
    }

    /**
     * The button is shown only when a PIN is stored; this screen finishes once
     * MasterPasswordActivity is opened with forgotPinKey.
     */
    private fun openForgotPin() {
        val intent = Intent(this, MasterPasswordActivity::class.java)
            .putExtra(AppConfig.forgotPinKey, true)
        openActivity(intent)
        finish()
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvKey1).setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvKey2).setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvKey3).setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvKey4).setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvKey5).setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvKey6).setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvKey7).setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvKey8).setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvKey9).setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvKey0).setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvKeyClear).setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivPinRemove).setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.btnForgotPin).setOnClickListener(this)
    }

    /**
     * Only counts 1 to 4 append a digit and fill a dot; later presses only raise pinCount.
     */
    private fun onDigitPressed(digit: Int) {
        findViewById<AppCompatTextView>(ViewIds.tvMsgInCorrect).visibility = View.INVISIBLE
        pinCount++

        when (pinCount) {
            1 -> {
                appendDigit(digit)
                findViewById<AppCompatImageView>(ViewIds.ivPin1).setImageDrawable(
                    ContextCompat.getDrawable(
                        this@PinActivity,
                        R.drawable.drawable_round_filled
                    )
                )
            }

            2 -> {
                appendDigit(digit)
                findViewById<AppCompatImageView>(ViewIds.ivPin2).setImageDrawable(
                    ContextCompat.getDrawable(
                        this@PinActivity,
                        R.drawable.drawable_round_filled
                    )
                )
            }

            3 -> {
                appendDigit(digit)
                findViewById<AppCompatImageView>(ViewIds.ivPin3)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            this@PinActivity,
                            R.drawable.drawable_round_filled
                        )
                    )
            }

            4 -> {
                appendDigit(digit)
                findViewById<AppCompatImageView>(ViewIds.ivPin4)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            this@PinActivity,
                            R.drawable.drawable_round_filled
                        )
                    )
            }
        }

        // Verification runs only in a confirming pass, so the first entry of a new PIN just waits.
        // The reset is posted in every case, even after verifyPin has finished the activity.
        if (pinCount == pinLength) {
            if (isConfirming) {
                if (isPinSet) {
                    // In old-PIN mode, the entry is compared with the stored "pin_password", read
                    // with "" as the default.
                    val sp: SharedPreferences = AppPref.getInstance().sharedPreferences
                    val oldPin = sp.getString("pin_password", "")
                    verifyPin(oldPin.toString())
                } else {
                    verifyPin(pinBuffer.toString())
                }
            }
            // The 500 ms delay keeps the fourth dot and any shake visible. Digits pressed
            // meanwhile make pinCount 5 or more, match no branch and fail the equality check, so
            // they are dropped until the reset sets it to 0.
            Handler(mainLooper).postDelayed({ resetPinAfterDelay() }, 500)
        }
    }

    /**
     * Deletes at pinCount - 1, empties that dot and decrements; does nothing when no digit has
     * been entered.
     */
    private fun removeLastDigit() {
        if (pinCount > 0) {
            when (pinCount) {
                1 -> {
                    removeDigitAt(0)
                    findViewById<AppCompatImageView>(ViewIds.ivPin1)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                this@PinActivity,
                                R.drawable.drawable_round
                            )
                        )

                }

                2 -> {
                    removeDigitAt(1)
                    findViewById<AppCompatImageView>(ViewIds.ivPin2)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                this@PinActivity,
                                R.drawable.drawable_round
                            )
                        )
                }

                3 -> {
                    removeDigitAt(2)
                    findViewById<AppCompatImageView>(ViewIds.ivPin3)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                this@PinActivity,
                                R.drawable.drawable_round
                            )
                        )
                }

                4 -> {
                    removeDigitAt(3)
                    findViewById<AppCompatImageView>(ViewIds.ivPin4)
                        .setImageDrawable(
                            ContextCompat.getDrawable(
                                this@PinActivity,
                                R.drawable.drawable_round
                            )
                        )
                }
            }
            pinCount--
        }
    }

    /**
     * Picks the next phase: a filled pinBuffer means confirm the new PIN; otherwise a still-set
     * isPinSet means ask for the old PIN; otherwise start a new PIN from scratch.
     */
    private fun resetPinAfterDelay() {
        pinCount = 0
        findViewById<LinearLayout>(ViewIds.llDigitNumber)?.clearAnimation()
        if (pinBuffer.isNotEmpty()) {
            isConfirming = true
            findViewById<AppCompatTextView>(ViewIds.tvEnterPincode).text =
                getString(R.string.confirm_pin)
        } else {
            // Reached after a wrong old PIN, since verifyPin emptied pinBuffer but left isPinSet
            // true.
            if (isPinSet) {
                isConfirming = true
                findViewById<AppCompatTextView>(ViewIds.tvEnterPincode).text =
                    getString(R.string.enter_old_pin)
            } else {
                // The OR keeps a true once seen, so later passes that read the already-cleared
                // flag do not lose the fact that a stored PIN existed.
                pinWasReset = pinWasReset ||
                    AppPref.getInstance().sharedPreferences.getBoolean("is_pin_set", false)
                isConfirming = false
                confirmBuffer.clear()
                pinBuffer.clear()
                findViewById<AppCompatTextView>(ViewIds.tvEnterPincode).text =
                    getString(R.string.enter_pin)
                // From here until a new PIN is confirmed, "pin_password" may still hold the old
                // PIN while its flag is false; onStop and onBackPressed write the flag back.
                AppPref.getInstance().setValue("is_pin_set", false)
            }
        }

        // Every phase starts with all four dots empty.
        resetPinDots()
    }

    private fun resetPinDots() {
        findViewById<AppCompatImageView>(ViewIds.ivPin1)
            .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.drawable_round))
        findViewById<AppCompatImageView>(ViewIds.ivPin2)
            .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.drawable_round))
        findViewById<AppCompatImageView>(ViewIds.ivPin3)
            .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.drawable_round))
        findViewById<AppCompatImageView>(ViewIds.ivPin4)
            .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.drawable_round))
    }

    /**
     * Only the active buffer is emptied, so during confirmation pinBuffer keeps the first entry
     * and only the confirmation restarts.
     */
    private fun clearPin() {
        pinCount = 0
        if (isConfirming) {
            confirmBuffer.clear()
        } else {
            pinBuffer.clear()
        }
        resetPinDots()
    }

    /**
     * A stored PIN starts the screen in confirming mode against the old PIN and shows the
     * forgot-PIN button; otherwise a new PIN is requested and the button is removed from layout.
     */
    private fun loadPinState() {
        val sp: SharedPreferences = AppPref.getInstance().sharedPreferences
        isPinSet = sp.getBoolean("is_pin_set", false)
        isFromReset = intent.getBooleanExtra(AppConfig.resetPasswordKey, false)
        isMasterPasswordSet = sp.getBoolean("is_master_password_set", false)
        if (isPinSet) {
            findViewById<AppCompatTextView>(ViewIds.tvEnterPincode).text =
                getString(R.string.enter_old_pin)
            isConfirming = true
            findViewById<AppCompatTextView>(ViewIds.btnForgotPin).visibility = View.VISIBLE
        } else {
            findViewById<AppCompatTextView>(ViewIds.tvEnterPincode).text =
                getString(R.string.enter_pin)
            findViewById<AppCompatTextView>(ViewIds.btnForgotPin).visibility = View.GONE
        }
    }

    /**
     * The toolbar is padded by the status bar height because the status bar is made transparent.
     */
    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.pin)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.visibility = View.VISIBLE
        setTransparentStatusBar()
        val toolbar = findViewById<Toolbar>(ViewIds.tbMain)
        toolbar.setPadding(0, getStatusBarHeight(this), 0, 0)
    }

    override fun getLayoutId(): Int? {
        return R.layout.activity_pin
    }

    /**
     * Loads the same banner and interstitial as init.
     */
    override fun loadAds() {
        AdManager.loadBannerAd(this, findViewById<RelativeLayout>(ViewIds.rlAds))
        AdManager.loadInterstitialAd(this)
    }

    override fun getAdCallback(): AdCallback {
        return this
    }

    override fun onStop() {
        super.onStop()
        // Left another way than Back (Home, or the process ended later), the stored PIN stays set;
        // the next reset clears the flag again.
        if (pinWasReset) AppPref.getInstance().setValue("is_pin_set", true)
    }

    /**
     * isFromReset also forces the flag to true, even when this screen cleared nothing.
     */
    override fun onBackPressed() {
        // Writes back the flag that resetPinAfterDelay may have cleared for a stored PIN, before
        // the activity closes.
        if (pinWasReset || isFromReset) {
            AppPref.getInstance().setValue("is_pin_set", true)
        }
        super.onBackPressed()
        // The interstitial is requested after super.onBackPressed has begun closing the activity.
        AdManager.showInterstitialAd(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // The toolbar end icon runs the same path as Back, including the flag write-back.
            R.id.ivEnd -> onBackPressed()
            R.id.tvKey1 -> onDigitPressed(1)
            R.id.tvKey2 -> onDigitPressed(2)
            R.id.tvKey3 -> onDigitPressed(3)
            R.id.tvKey4 -> onDigitPressed(4)
            R.id.tvKey5 -> onDigitPressed(5)
            R.id.tvKey6 -> onDigitPressed(6)
            R.id.tvKey7 -> onDigitPressed(7)
            R.id.tvKey8 -> onDigitPressed(8)
            R.id.tvKey9 -> onDigitPressed(9)
            R.id.tvKey0 -> onDigitPressed(0)
            R.id.tvKeyClear -> clearPin()
            R.id.ivPinRemove -> removeLastDigit()
            R.id.btnForgotPin -> openForgotPin()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }
}
