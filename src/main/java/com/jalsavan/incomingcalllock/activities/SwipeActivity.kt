/*
 * Lets the user record, check or reset a swipe direction by flinging a card, and returns a result
 * to the screen that opened it. init loads the saved flags and direction into fields and starts a
 * looping hint animation; a touch listener on cvMain feeds a GestureDetector. A fling goes through
 * SwipeGestureListener.onFling, then runSwipeAnimation, then onSwipeDetected, which branches on
 * the two saved flags. When no master password is saved, MasterPasswordActivity is opened, and
 * handleActivityResult passes its result on to this screen's caller.
 */
package com.jalsavan.incomingcalllock.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.common.module.storage.AppPref
import com.jalsavan.incomingcalllock.R
import app.callback.AdCallback
import app.ui.dialog.AdManager
import app.ui.dialog.AppConfig
import app.ui.dialog.styleRedText
import app.ui.dialog.showMessageDialog
import kotlin.math.abs

class SwipeActivity : BaseActivity(), AdCallback, View.OnClickListener {

    /**
     * Saved direction read in loadPreferences; onSwipeDetected compares swipes against it, and
     * onBackPressed writes it back after an unfinished reset.
     */
    private var swipeDirection = ""
    /**
     * Nullable and compared with == true or != true, so null behaves like false.
     */
    private var isMasterPasswordSet: Boolean? = false
    private var isSwipeSet: Boolean? = false
    /**
     * Index 0..3 of the next hint shown by hintRunnable.
     */
    private var currentStep = 0
    /**
     * Set only when a matching swipe has cleared the saved direction; onBackPressed then restores
     * the saved values.
     */
    private var swipeSetPending = false
    /**
     * Only stopSwipeHint removes posts from this handler, and it removes only hintRunnable; the
     * delayed posts in runSwipeAnimation and onSwipeDetected use their own Handler instances.
     */
    private var handler = Handler(Looper.getMainLooper())

    // Cycles the hint animations top, left, down, right every two seconds.
    private val hintRunnable = object : Runnable {
        override fun run() {
            when (currentStep) {
                0 -> {
                    hideAllIndicators()
                    findViewById<LottieAnimationView>(R.id.lvTop).visibility = View.VISIBLE
                    currentStep++
                }

                1 -> {
                    hideAllIndicators()
                    findViewById<LottieAnimationView>(R.id.lvLeft).visibility = View.VISIBLE
                    currentStep++
                }

                2 -> {
                    hideAllIndicators()
                    findViewById<LottieAnimationView>(R.id.lvDown).visibility = View.VISIBLE
                    currentStep++
                }

                3 -> {
                    hideAllIndicators()
                    findViewById<LottieAnimationView>(R.id.lvRight).visibility = View.VISIBLE
                    currentStep = 0
                }
            }
            // Reposts itself every time, so the cycle runs until stopSwipeHint removes it (at the
            // latest in onDestroy). For example, lvTop is shown from the start and again at 2 s,
            // then left at 4 s, down at 6 s, right at 8 s and top again at 10 s.
            handler.postDelayed(this, 2000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun getLayoutId(): Int? = R.layout.activity_swipe

    /**
     * loadPreferences runs before startSwipeHint, so the fields that onSwipeDetected reads are
     * filled before the touch listener is attached.
     */
    private fun init() {
        AdManager.loadBannerAd(this, findViewById<RelativeLayout>(R.id.rlAds))
        AdManager.loadInterstitialAd(this)
        setupEndButton()
        setUpToolbar()
        loadPreferences()
        startSwipeHint()
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle)?.text = getString(R.string.swipe)
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
        setTransparentStatusBar()
        // The top padding equals the status bar height, so toolbar content sits below the
        // transparent status bar.
        findViewById<Toolbar>(R.id.tbMain).setPadding(
            0, getStatusBarHeight(this), 0, 0,
        )
    }

    private fun setupEndButton() {
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener(this)
    }

    private fun loadPreferences() {
        // Absent keys give false and an empty direction; the ?: "" also turns a null stored string
        // into "".
        isSwipeSet = AppPref.getInstance().sharedPreferences.getBoolean("IS_SWIPE_SET", false)
        isMasterPasswordSet =
            AppPref.getInstance().sharedPreferences.getBoolean("is_master_password_set", false)
        swipeDirection =
            AppPref.getInstance().sharedPreferences.getString("SWIPE_DIRECTION", "") ?: ""

        findViewById<AppCompatImageView>(R.id.ivSwipe).setImageDrawable(
            ContextCompat.getDrawable(
                this@SwipeActivity, R.drawable.img_theme1
            )
        )
        // Shows the top hint right away, because the first hintRunnable run is delayed by 2 s.
        findViewById<LottieAnimationView>(R.id.lvTop).visibility = View.VISIBLE
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun startSwipeHint() {
        handler.postDelayed(hintRunnable, 2000)
        // Runs on every startSwipeHint call, including the restart from the reset dialog, so each
        // call replaces the card's listener with one holding a new detector.
        attachTouchListener()
    }

    private fun attachTouchListener() {
        findViewById<CardView>(R.id.cvMain).setOnTouchListener(object : View.OnTouchListener {
            private val gestureDetector =
                GestureDetector(applicationContext, SwipeGestureListener(this@SwipeActivity))

            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                gestureDetector.onTouchEvent(event)
                // Consuming every event lets the detector see the whole down–move–up sequence that
                // onFling needs.
                return true
            }
        })
    }

    private fun stopSwipeHint() {
        // Leaves the current indicator visible and does not reset currentStep. For example, after
        // a stop at step 2, a restart shows lvDown 2 s later.
        handler.removeCallbacks(hintRunnable)
    }

    private fun hideAllIndicators() {
        findViewById<LottieAnimationView>(R.id.lvTop).visibility = View.GONE
        findViewById<LottieAnimationView>(R.id.lvLeft).visibility = View.GONE
        findViewById<LottieAnimationView>(R.id.lvDown).visibility = View.GONE
        findViewById<LottieAnimationView>(R.id.lvRight).visibility = View.GONE
    }

    /**
     * The card slides by the given offsets over 1000 ms and jumps back when the animation ends.
     * onSwipeDetected fires after 500 ms, about halfway through the slide.
     */
    private fun runSwipeAnimation(
        startX: Float, endX: Float, startY: Float, endY: Float, swipeDirection: String
    ) {
        val animation = TranslateAnimation(startX, endX, startY, endY).apply {
            duration = 1000
        }
        findViewById<CardView>(R.id.cvMain)?.startAnimation(animation)
        Handler(mainLooper).postDelayed({
            onSwipeDetected(swipeDirection)
        }, 500)

    }

    private fun onSwipeDetected(direction: String) {
        // Three cases: a master password but no swipe saves the direction and finishes; both saved
        // checks the swipe against swipeDirection; no master password opens the master password
        // screen, whatever isSwipeSet holds.
        if (isSwipeSet != true && isMasterPasswordSet == true) {
            AppPref.getInstance().setValue("IS_SWIPE_SET", true)
            AppPref.getInstance().setValue("SWIPE_DIRECTION", direction)
            val resultIntent = Intent().apply {
                putExtra("actionDone", true)
            }
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        } else if (isSwipeSet == true && isMasterPasswordSet == true) {
            // A match clears the saved swipe in preferences, but the swipeDirection field keeps
            // the old value so onBackPressed can restore it. Setting isSwipeSet to false makes the
            // next swipe take the first branch and save a new direction.
            if (swipeDirection.equals(direction)) {
                findViewById<AppCompatTextView>(R.id.tvSwipeErrorTxt).text = ""
                isSwipeSet = false
                swipeSetPending = true
                AppPref.getInstance().setValue("IS_SWIPE_SET", false)
                AppPref.getInstance().setValue("SWIPE_DIRECTION", "")
                // The first callback restarts the hints so a new direction can be swiped; the
                // second goes back, which restores the old direction.
                showMessageDialog(this, {
                    stopSwipeHint()
                    startSwipeHint()
                }, { onBackPressed() }, getString(R.string.reset_swipe_direction),
                    getString(R.string.reset_swipe_with_alert),
                    getString(R.string.apply),
                    getString(R.string.cancel))
            } else {
                findViewById<AppCompatTextView>(R.id.tvSwipeErrorTxt)?.let {
                    styleRedText(it, this, 12F)
                }
                findViewById<AppCompatTextView>(R.id.tvSwipeErrorTxt).text =
                    getString(R.string.swipe_direction_not_matched)
                // An earlier post can clear a newer message. For example, mismatches at 0 s and 2
                // s both clear at 3 s, so the second message shows for only 1 s.
                Handler(mainLooper).postDelayed({
                    findViewById<AppCompatTextView>(R.id.tvSwipeErrorTxt).text = ""
                }, 3000)
            }
        } else {
            // The swiped direction goes along as an extra to the master password screen.
            val intent = Intent(this, MasterPasswordActivity::class.java).putExtra(
                AppConfig.fromSwipeKey, true
            ).putExtra(AppConfig.swipeDirectionMasterKey, direction)
            swipeLauncher.launch(intent)
        }
    }

    override fun loadAds() {
        AdManager.loadBannerAd(this, findViewById<RelativeLayout>(R.id.rlAds))
        AdManager.loadInterstitialAd(this)
    }

    override fun getAdCallback(): AdCallback? = this

    /**
     * When a reset was left unfinished, the saved flag and the old direction are written back
     * before the screen closes. The interstitial is requested after super.onBackPressed.
     */
    override fun onBackPressed() {
        stopSwipeHint()
        if (swipeSetPending) {
            AppPref.getInstance().setValue("IS_SWIPE_SET", true)
            AppPref.getInstance().setValue("SWIPE_DIRECTION", swipeDirection)

        }
        super.onBackPressed()
        AdManager.showInterstitialAd(this)
    }


    override fun onDestroy() {
        // Stops hintRunnable from reposting itself and touching views after the screen is
        // destroyed.
        stopSwipeHint()
        super.onDestroy()
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.ivEnd) {
            onBackPressed()
        }
    }

    /**
     * Registered in a property initializer, so registration happens while the activity is
     * constructed, before it starts. The request code is a fixed constant, so handleActivityResult
     * always takes its 1040 branch.
     */
    private val swipeLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            handleActivityResult(requestCode = 1040, result)
        }

    private fun handleActivityResult(requestCode: Int, result: ActivityResult?) {
        when (requestCode) {
            1040 -> {
                if (result?.resultCode == Activity.RESULT_OK) {
                    // A missing extra counts as true, because true is the default.
                    val actionDoneFromChildActivity =
                        result.data?.getBooleanExtra("actionDone", true)!!
                    // Passes actionDone and firstTimeMasterSet back to this screen's caller; on
                    // any other outcome the screen stays open.
                    if (actionDoneFromChildActivity) {
                        val intent = Intent().apply {
                            putExtra("actionDone", true)
                            putExtra("firstTimeMasterSet", true)
                        }
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Thresholds are in pixels and pixels per second; flings below either threshold return false
     * and run nothing.
     */
    inner class SwipeGestureListener(private val activity: SwipeActivity) :
        GestureDetector.SimpleOnGestureListener() {

        private val minSwipeDistance = 100
        private val minSwipeVelocity = 100

        override fun onFling(
            e1: MotionEvent,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float,
        ): Boolean {
            return try {
                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x

                // The larger axis decides the direction. For example, diffX 150, diffY -80 and
                // velocityX 600 pass the horizontal checks, and the positive diffX gives
                // swipe_right.
                if (abs(diffX) > abs(diffY)) {
                    if (abs(diffX) > minSwipeDistance && abs(velocityX) > minSwipeVelocity) {
                        if (diffX > 0) {
                            activity.runSwipeAnimation(
                                0f, 2000f, 0f, 0f, activity.getString(
                                    R.string.swipe_right
                                )
                            )
                        } else {
                            activity.runSwipeAnimation(
                                0f, -2000f, 0f, 0f, activity.getString(R.string.swipe_left)
                            )
                        }
                        true
                    } else {
                        false
                    }
                } else {
                    if (abs(diffY) > minSwipeDistance && abs(velocityY) > minSwipeVelocity) {
                        if (diffY > 0) {
                            // Vertical slides use 4000 px offsets, horizontal ones 2000 px.
                            activity.runSwipeAnimation(
                                0f, 0f, 0f, 4000f, activity.getString(R.string.swipe_bottom)
                            )
                        } else {
                            activity.runSwipeAnimation(
                                0f, 0f, 0f, -4000f, activity.getString(R.string.swipe_top)
                            )
                        }
                        true
                    } else {
                        false
                    }
                }
            } catch (e: Exception) {
                // Any exception is printed and the fling is reported as not handled.
                e.printStackTrace()
                false
            }
        }
    }
}
