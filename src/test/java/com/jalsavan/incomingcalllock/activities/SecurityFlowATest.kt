/*
 * Drives the PIN and pattern setup screens under Robolectric and checks both what they show and
 * what they write to the shared preferences behind AppPref. Each test opens an activity and acts
 * on its views through the helpers below. It then takes the intent that screen started and opens
 * the next screen with it. Results go back through receiveResult, because Robolectric does not
 * deliver them on its own. The main looper is paused, so the delayed keypad work runs only when
 * idle advances the clock. Each test starts from empty preferences, and setPrefs seeds an existing
 * PIN or master PIN where a test needs one.
 */
package com.jalsavan.incomingcalllock.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.ui.dialog.AppConfig
import com.common.module.storage.AppPref
import com.jalsavan.incomingcalllock.R
import com.takwolf.android.lock9.Lock9View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SecurityFlowATest {

    /**
     * A getter rather than a stored value, so every read goes to the preferences of the current
     * AppPref instance and never to one captured when the test class was built.
     */
    private val prefs get() = AppPref.getInstance().sharedPreferences

    @Before
    fun setUp() {
        // A fixed width is set before any activity is built, so code that reads
        // AppConfig.screenWidth during creation gets the same nonzero value in every test.
        AppConfig.screenWidth = 1080
    }

    /**
     * Advances the paused main looper's clock by ms and runs everything posted up to that time;
     * for example, idle(600) covers a 500 ms delay with room to spare.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * setup() takes the activity through create, start and resume, and visible() attaches its
     * window so views are laid out and receive clicks and touches. A null intent becomes an empty
     * Intent, which is how a screen looks when it is opened without extras.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent ?: Intent()).setup().visible().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    // Taps the digits on the keypad, then lets the 500 ms keypad reset run.
    private fun Activity.typePin(pin: String) {
        // Index i holds the key for digit i, so keys[it - '0'] turns the character '3' into 3 and
        // then into R.id.tvKey3; any character other than a digit gives an index out of range and
        // throws.
        val keys = intArrayOf(R.id.tvKey0, R.id.tvKey1, R.id.tvKey2, R.id.tvKey3, R.id.tvKey4,
            R.id.tvKey5, R.id.tvKey6, R.id.tvKey7, R.id.tvKey8, R.id.tvKey9)
        pin.forEach { click(keys[it - '0']) }
        // 600 ms is longer than the 500 ms reset, so the keypad is ready for the next entry when
        // this returns.
        idle(600)
    }

    /**
     * A value of type Any lets one call mix Boolean and String entries; they are written in the
     * order given.
     */
    private fun setPrefs(vararg values: Pair<String, Any>) = values.forEach { AppPref.getInstance().setValue(it.first, it.second) }

    @Test
    fun pinChosenInSecurityTypeIsSetWithMasterPinAndStored() {
        val security = open(SecurityTypeActivity::class.java)
        security.click(R.id.clPin)
        // nextStartedActivity removes that intent from the queue, and opening PinActivity with it
        // keeps whatever extras the security screen added.
        val pinIntent = shadowOf(security).nextStartedActivity
        val pin = open(PinActivity::class.java, pinIntent)

        // On the first entry the prompt moves on to confirmation; the second, matching entry
        // completes the pair.
        pin.typePin("1234")
        assertEquals(pin.getString(R.string.confirm_pin), pin.text(R.id.tvEnterPincode))
        pin.typePin("1234")
        // First time: the master PIN is asked for before the PIN counts as set.
        val masterIntent = shadowOf(pin).nextStartedActivity
        // This extra tells MasterPasswordActivity that it was started from PIN setup.
        assertTrue(masterIntent.getBooleanExtra(AppConfig.fromPinKey, false))
        val master = open(MasterPasswordActivity::class.java, masterIntent)
        // The master PIN is also entered twice, once to enter it and once to confirm it.
        master.typePin("5678")
        master.typePin("5678")
        assertTrue(master.isFinishing)
        assertEquals("1234", prefs.getString("pin_password", ""))
        assertEquals("5678", prefs.getString("master_password", ""))
        assertTrue(prefs.getBoolean("is_pin_set", false))

        // This feeds the master screen's result intent into PinActivity's result handling, which
        // is what makes PinActivity finish; the next line passes PinActivity's own result to the
        // security screen in the same way.
        shadowOf(pin).receiveResult(masterIntent, Activity.RESULT_OK, shadowOf(master).resultIntent)
        assertTrue(pin.isFinishing)
        shadowOf(security).receiveResult(pinIntent, Activity.RESULT_OK, shadowOf(pin).resultIntent)
        // The security type is stored as the text of R.string.pin, so the check compares it with
        // getString and not with a fixed word.
        assertEquals(security.getString(R.string.pin), prefs.getString("FINAL_SECURITY_TYPE", ""))

        // Reopened, the PIN shows as chosen and the reset link reopens its setup.
        val again = open(SecurityTypeActivity::class.java)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.ivCheckPin).visibility)
        assertEquals(again.getString(R.string.reset_pin), again.text(R.id.tvResetType))
        again.click(R.id.tvResetType)
        assertEquals(PinActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
    }

    @Test
    fun forgotPinChecksMasterPinAndReopensPinSetup() {
        // Seeds an existing PIN and master PIN so that PinActivity opens in the state where the
        // forgot link is offered.
        setPrefs("is_pin_set" to true, "pin_password" to "1234",
            "is_master_password_set" to true, "master_password" to "5678")
        val pin = open(PinActivity::class.java)
        pin.click(R.id.btnForgotPin)
        val masterIntent = shadowOf(pin).nextStartedActivity
        val master = open(MasterPasswordActivity::class.java, masterIntent)

        // Back asks to discard; Keep stays on the screen.
        master.onBackPressed()
        // tvCancel is the Keep button of the discard dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvCancel).performClick()
        assertFalse(master.isFinishing)

        // Delete while the wrong entry is still shown.
        master.typePin("111")
        // The fourth digit makes "1111", which does not match the master PIN; the delete tap comes
        // before any idle, so it lands while the wrong entry is still shown.
        master.click(R.id.tvKey1)
        master.click(R.id.ivPinRemove)
        idle(600)
        assertEquals(View.VISIBLE, master.findViewById<View>(R.id.tvMsgInCorrect).visibility)
        // A wrong master PIN leaves the stored PIN untouched.
        assertTrue(prefs.getBoolean("is_pin_set", false))

        master.typePin("5678")
        // The default is true, the opposite of what is expected, so the assertion passes only if
        // false was actually written.
        assertFalse(prefs.getBoolean("is_pin_set", true))
        val setup = shadowOf(master).nextStartedActivity
        assertEquals(PinActivity::class.java.name, setup.component?.className)
        val newPin = open(PinActivity::class.java, setup)
        // Because is_pin_set is now false, the new setup starts at enter_pin and does not ask for
        // the old PIN.
        assertEquals(newPin.getString(R.string.enter_pin), newPin.text(R.id.tvEnterPincode))
    }

    // Drags across the grid dots given as 1-9, row by row.
    private fun draw(view: Lock9View, dots: String) {
        // A single down time is shared by every event, because MotionEvent ties the events of one
        // gesture to their common down time.
        val t = SystemClock.uptimeMillis()
        // Dot d gives index i = d - 1, column i % 3 and row i / 3, and the point is the centre of
        // that cell; on a 300 by 300 view, '6' gives i = 5, column 2, row 1, which is (250, 150).
        val points = dots.map { (it - '1').let { i -> view.width / 3f * (i % 3 + 0.5f) to view.height / 3f * (i / 3 + 0.5f) } }
        points.forEachIndexed { n, (x, y) ->
            val action = if (n == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + n * 10, action, x, y, 0))
        }
        val (x, y) = points.last()
        // Lifting at the last point, 100 ms after the down, ends the gesture so the grid reports
        // the drawn pattern.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun patternDrawnTwiceAndConfirmedIsStored() {
        // With a master PIN already present, confirming the pattern stores it directly and skips
        // the master PIN step.
        setPrefs("is_master_password_set" to true)
        val activity = open(PatternActivity::class.java)
        val grid = activity.findViewById<Lock9View>(R.id.lvPattern)

        draw(grid, "12")
        // Two dots are below the four-dot minimum, so only a toast appears and the prompt stays on
        // the first draw.
        assertEquals(activity.getString(R.string.please_connect_min_4_dots), ShadowToast.getTextOfLatestToast())
        draw(grid, "1235")
        assertEquals(activity.getString(R.string.redraw_pattern), activity.text(R.id.tvMsgText))
        draw(grid, "1236")
        // "1236" differs from the first draw "1235"; after this mismatch both draws are needed
        // again, which is why "1235" is drawn twice below.
        assertEquals(activity.getString(R.string.both_password_not_match), ShadowToast.getTextOfLatestToast())
        draw(grid, "1235")
        draw(grid, "1235")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnConfirm).visibility)
        activity.click(R.id.btnConfirm)

        // The pattern is stored as its dot numbers in drawing order.
        assertEquals("1235", prefs.getString("password", ""))
        assertTrue(prefs.getBoolean("is_pattern_set", false))
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("actionDone", false))

        // Changing it needs the old pattern first.
        val change = open(PatternActivity::class.java)
        val changeGrid = change.findViewById<Lock9View>(R.id.lvPattern)
        draw(changeGrid, "9876")
        // A pattern already exists, so the first draw is checked against it; a wrong one only
        // shows a toast.
        assertEquals(change.getString(R.string.wrong_pattern_try_again), ShadowToast.getTextOfLatestToast())
        draw(changeGrid, "1235")
        assertEquals(change.getString(R.string.draw_pattern), change.text(R.id.tvMsgText))
    }

    @Test
    fun backAfterMistypedConfirmSetsNoPinButBackAfterChangeKeepsIt() {
        val security = open(SecurityTypeActivity::class.java)
        security.click(R.id.clPin)
        val pin = open(PinActivity::class.java, shadowOf(security).nextStartedActivity)
        // "4071" and "4017" do not match, so the screen goes back to enter_pin with nothing
        // stored.
        pin.typePin("4071")
        pin.typePin("4017")
        assertEquals(pin.getString(R.string.enter_pin), pin.text(R.id.tvEnterPincode))
        pin.onBackPressed()
        // Leaving with Back after a failed confirmation leaves no PIN set, and the default of true
        // makes the check fail if the key was never written.
        assertFalse(prefs.getBoolean("is_pin_set", true))
        val again = open(SecurityTypeActivity::class.java)
        again.click(R.id.clPin)
        val fresh = open(PinActivity::class.java, shadowOf(again).nextStartedActivity)
        assertEquals(fresh.getString(R.string.enter_pin), fresh.text(R.id.tvEnterPincode))

        setPrefs("is_pin_set" to true, "pin_password" to "1234", "is_master_password_set" to true)
        val change = open(PinActivity::class.java)
        // The correct old PIN moves the screen on to entering a new one. Leaving at that point
        // keeps the old PIN set and unchanged, unlike the first-time case above.
        change.typePin("1234")
        change.onBackPressed()
        assertTrue(prefs.getBoolean("is_pin_set", false))
        assertEquals("1234", prefs.getString("pin_password", ""))
    }

    @Test
    fun changePinNeedsTheOldPin() {
        setPrefs("is_pin_set" to true, "pin_password" to "1234", "is_master_password_set" to true)
        val pin = open(PinActivity::class.java)
        // Because a PIN is already stored, the screen opens asking for the old one.
        assertEquals(pin.getString(R.string.enter_old_pin), pin.text(R.id.tvEnterPincode))

        pin.typePin("999")
        // The fourth digit makes "9999". The delete tap comes right away, and after the idle the
        // incorrect message shows while the prompt stays on the old PIN.
        pin.click(R.id.tvKey9)
        pin.click(R.id.ivPinRemove)
        idle(600)
        assertEquals(pin.getString(R.string.incorrect_pin), pin.text(R.id.tvMsgInCorrect))
        assertEquals(pin.getString(R.string.enter_old_pin), pin.text(R.id.tvEnterPincode))

        pin.typePin("1234")
        assertEquals(pin.getString(R.string.enter_pin), pin.text(R.id.tvEnterPincode))
        pin.typePin("4321")
        pin.typePin("4321")
        assertEquals("4321", prefs.getString("pin_password", ""))
        assertTrue(prefs.getBoolean("is_pin_set", false))
        assertTrue(pin.isFinishing)
    }
}
