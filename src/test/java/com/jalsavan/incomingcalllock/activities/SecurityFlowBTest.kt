/*
 * Covers the text password, swipe direction and fingerprint setup screens under Robolectric,
 * checking their messages, stored preferences and started intents. Activities are built with
 * setup() and without visible(). Input reaches them through setText, onEditorAction and touch
 * events sent straight to a view. Fingerprint results are scripted through ShadowBiometricPrompt,
 * and whether the lock screen is secure is set through the KeyguardManager shadow. Whether a
 * master PIN is already stored decides whether a completed setup is saved at once or handed on to
 * MasterPasswordActivity.
 */
package com.jalsavan.incomingcalllock.activities

import android.app.Activity
import android.app.KeyguardManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import app.ui.dialog.AppConfig
import com.common.module.storage.AppPref
import com.jalsavan.incomingcalllock.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SecurityFlowBTest {

    private val prefs get() = AppPref.getInstance().sharedPreferences

    @Before
    fun setUp() {
        AppConfig.screenWidth = 1080
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * setText sends no key events, but any text listeners the screen has registered still run,
     * just as they do for typed input.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<AppCompatEditText>(id).setText(text)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun passwordRejectsShortAndMismatchedThenStores() {
        // With a master PIN already present, a valid pair is saved directly and does not go on to
        // MasterPasswordActivity.
        AppPref.getInstance().setValue("is_master_password_set", true)
        val activity = Robolectric.buildActivity(PasswordActivity::class.java).setup().get()

        activity.type(R.id.edtPassword, "abc")
        activity.type(R.id.edtConfirmPassword, "abc")
        activity.findViewById<View>(R.id.btnConfirm).performClick()
        // "abc" has three characters, below the five-character minimum, so the screen reports the
        // length before it compares the two fields.
        assertEquals(activity.getString(R.string.enter_min_5_digits), activity.text(R.id.tvErrorMsg))

        activity.type(R.id.edtPassword, "secret1")
        activity.type(R.id.edtConfirmPassword, "secret2")
        activity.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals(activity.getString(R.string.incorrect_both_password), activity.text(R.id.tvErrorMsg))

        // Only the confirm field is retyped; the password field still holds "secret1", so the pair
        // now matches.
        activity.type(R.id.edtConfirmPassword, "secret1")
        activity.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals("secret1", prefs.getString("digits_password", ""))
        assertTrue(prefs.getBoolean("is_password_set", false))
        assertTrue(activity.isFinishing)
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("actionDone", false))
    }

    @Test
    fun passwordChangeNeedsOldOneAndFirstTimeAsksMasterPin() {
        AppPref.getInstance().setValue("is_password_set", true)
        AppPref.getInstance().setValue("digits_password", "secret1")
        val controller = Robolectric.buildActivity(PasswordActivity::class.java).setup()
        val activity = controller.get()
        // An existing password makes the screen show the old-password field first.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tilEnterOldPassword).visibility)

        val old = activity.findViewById<AppCompatEditText>(R.id.edtEnterOldPassword)
        old.setText("wrong12")
        // Typing in the old-password field makes the confirm button visible.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnConfirm).visibility)
        activity.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals(activity.getString(R.string.old_not_match_with_saved), activity.text(R.id.tvErrorMsg))

        old.setText("secret1")
        // onEditorAction with IME_ACTION_DONE submits the old password the way the keyboard's Done
        // key would, without the confirm button.
        old.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tilEnterPassword).visibility)
        // Accepting the old password clears is_password_set while the new one is chosen; the
        // default of true makes the check depend on a value actually written.
        assertFalse(prefs.getBoolean("is_password_set", true))
        // Left by Home instead of Back, the old password stays set.
        controller.pause().stop()
        assertTrue(prefs.getBoolean("is_password_set", false))
        // The screen is returned to the resumed state so that the clicks below are handled as
        // usual.
        controller.start().resume()

        // No master PIN yet: a matching pair goes on to MasterPasswordActivity.
        activity.type(R.id.edtPassword, "newpass")
        activity.type(R.id.edtConfirmPassword, "newpass")
        activity.findViewById<View>(R.id.btnConfirm).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MasterPasswordActivity::class.java.name, next.component?.className)
        // This extra tells MasterPasswordActivity that it was started from password setup.
        assertTrue(next.getBooleanExtra(AppConfig.fromPasswordKey, false))
    }

    /**
     * Swipes on the card: press at (500, 500), move halfway, and lift at the full offset within 20
     * ms; for example, dy = -300 ends at (500, 200), an upward swipe. The idle afterwards runs any
     * work the screen posts.
     */
    private fun fling(activity: Activity, dx: Float, dy: Float) {
        val card = activity.findViewById<CardView>(R.id.cvMain)
        val t = SystemClock.uptimeMillis()
        val events = listOf(
            MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500f, 500f, 0),
            MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 500f + dx / 2, 500f + dy / 2, 0),
            MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 500f + dx, 500f + dy, 0),
        )
        events.forEach { card.dispatchTouchEvent(it) }
        idle(600)
    }

    @Test
    fun swipeSetThenMatchedBeforeReset() {
        // First time, without a master PIN, the direction goes to MasterPasswordActivity.
        var activity = Robolectric.buildActivity(SwipeActivity::class.java).setup().get()
        fling(activity, 0f, -300f)
        val master = shadowOf(activity).nextStartedActivity
        assertEquals(MasterPasswordActivity::class.java.name, master.component?.className)
        // The chosen direction is passed on as the text of R.string.swipe_top.
        assertEquals(activity.getString(R.string.swipe_top), master.getStringExtra(AppConfig.swipeDirectionMasterKey))

        AppPref.getInstance().setValue("is_master_password_set", true)
        val controller = Robolectric.buildActivity(SwipeActivity::class.java).setup()
        activity = controller.get()
        fling(activity, 0f, -300f)
        assertTrue(prefs.getBoolean("IS_SWIPE_SET", false))
        assertEquals(activity.getString(R.string.swipe_top), prefs.getString("SWIPE_DIRECTION", ""))
        // With a master PIN present, the direction is stored and the screen finishes at once.
        assertTrue(activity.isFinishing)
        // Once the screen is gone its hints stop moving.
        controller.pause().stop().destroy()
        // A lambda, so each call reads the current visibility of the four direction hints.
        val hints = { listOf(R.id.lvTop, R.id.lvLeft, R.id.lvDown, R.id.lvRight).map { activity.findViewById<View>(it).visibility } }
        val shown = hints()
        // Advancing the clock 4 s would run any hint animation still posted; equal lists show that
        // nothing changed after destroy.
        idle(4000)
        assertEquals(shown, hints())

        activity = Robolectric.buildActivity(SwipeActivity::class.java).setup().get()
        fling(activity, -300f, 0f)
        // The stored direction is top, so a left swipe shows the mismatch message and leaves the
        // stored value as it was.
        assertEquals(activity.getString(R.string.swipe_direction_not_matched), activity.text(R.id.tvSwipeErrorTxt))
        assertEquals(activity.getString(R.string.swipe_top), prefs.getString("SWIPE_DIRECTION", ""))

        fling(activity, 0f, -300f)
        // Swiping the stored direction again clears IS_SWIPE_SET, so a new direction can be
        // chosen.
        assertFalse(prefs.getBoolean("IS_SWIPE_SET", true))
        // tvOk closes the dialog shown at that point, and the next swipe is taken as the new
        // choice.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvOk).performClick()
        fling(activity, 0f, 300f)
        // A positive dy is a downward swipe, stored as the text of R.string.swipe_bottom.
        assertEquals(activity.getString(R.string.swipe_bottom), prefs.getString("SWIPE_DIRECTION", ""))
        assertTrue(prefs.getBoolean("IS_SWIPE_SET", false))
    }

    private fun keyguardSecure(secure: Boolean) {
        // setIsKeyguardSecure decides what KeyguardManager.isKeyguardSecure returns inside the
        // test.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(secure)
    }

    @Test
    fun fingerprintSuccessStoresFingerLock() {
        AppPref.getInstance().setValue("is_master_password_set", true)
        keyguardSecure(true)
        val activity = Robolectric.buildActivity(FingerLockActivity::class.java).setup().get()

        ShadowBiometricPrompt.failCurrentSessionOnce()
        // idle(0) runs the callback the shadow posted without moving the clock.
        idle(0)
        assertEquals(activity.getString(R.string.auth_failed), activity.text(R.id.tvErrorText))

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle(0)
        assertEquals(activity.getString(R.string.auth_success), activity.text(R.id.tvErrorText))
        // Advancing 2 s lets the delayed step that saves the setting and finishes run.
        idle(2000)
        assertTrue(prefs.getBoolean("IS_FINGER_LOCK", false))
        assertTrue(activity.isFinishing)
        // actionDone in the result intent signals a completed setup to the screen that opened this
        // one.
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("actionDone", false))
    }

    @Test
    fun fingerprintWithoutSecureLockScreenOffersEnrolment() {
        keyguardSecure(false)
        val activity = Robolectric.buildActivity(FingerLockActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        // The title view comes from com.module.R, because the dialog's layout belongs to that
        // module.
        assertEquals(activity.getString(R.string.enroll_fingerprint),
            dialog.findViewById<TextView>(com.module.R.id.tvTitle).text.toString())

        dialog.findViewById<View>(R.id.tvOk).performClick()
        val enrol = shadowOf(activity).nextStartedActivity
        // The OK button starts the system biometric enrolment action.
        assertEquals("android.settings.BIOMETRIC_ENROLL", enrol.action)
        // Back from enrolment with no secure lock screen: the screen closes without success.
        shadowOf(activity).receiveResult(enrol, Activity.RESULT_CANCELED, null)
        assertTrue(activity.isFinishing)
        // RESULT_CANCELED is both the result sent back and the result this screen gives its own
        // caller.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertFalse(prefs.getBoolean("IS_FINGER_LOCK", false))
    }
}
