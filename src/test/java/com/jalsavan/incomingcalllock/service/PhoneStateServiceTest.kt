/*
 * Robolectric tests that drive PhoneStateService from the outside. Each test writes its settings
 * into AppPref, starts the service, feeds call states through the shadow TelephonyManager and
 * judges locking by the views the shadow WindowManager holds: one overlay means locked, none means
 * unlocked. startService has to run before ring, because the fake call only matters once the
 * service is running. The last test covers the restart path instead: the boot receiver's scheduled
 * job, and CallLockJobService deciding from the switch and the overlay permission whether to start
 * the service.
 */
package com.jalsavan.incomingcalllock.service

import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import app.ui.dialog.AppConfig

import com.common.module.storage.AppPref
import com.jalsavan.incomingcalllock.R
import com.jalsavan.incomingcalllock.notification.workmanager.NotificationWorkStart
import com.jalsavan.incomingcalllock.receiver.BootCompletedReceiver
import com.jalsavan.incomingcalllock.roomdatabse.AppDatabase
import com.jalsavan.incomingcalllock.roomdatabse.settings.CallLockSettings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PhoneStateServiceTest {
    /**
     * These are getters rather than stored values, so each read sees the current application and
     * the current list of added windows that the assertions count.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val telephony get() = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views

    /**
     * Grants overlay permission and writes the lock type, the callers it applies to and the PIN
     * 1234 before the service is created, so they are in place when it starts.
     */
    private fun startService(type: Int, selectedType: Int) {
        ShadowSettings.setCanDrawOverlays(true)
        AppPref.getInstance().setValue("FINAL_SECURITY_TYPE", app.getString(type))
        AppPref.getInstance().setValue("CALL_SELECTED_TYPE", app.getString(selectedType))
        AppPref.getInstance().setValue("pin_password", "1234")
        val service = Robolectric.buildService(PhoneStateService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached)
    }

    /**
     * Moves the fake telephony to RINGING with this caller number, which is the event the running
     * service reacts to.
     */
    private fun ring(number: String) = shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number)

    /**
     * Clicks each key view by id in the order given, e.g. press(o, tvKey1, tvKey2) types 1 then 2.
     */
    private fun press(overlay: View, vararg keys: Int) = keys.forEach { overlay.findViewById<View>(it).performClick() }

    @Test
    fun ringingCallIsLockedUntilTheRightPin() {
        startService(R.string.pin, R.string.all_contact)
        ring("+911234567890")
        val overlay = windows.single()
        assertEquals(View.VISIBLE, overlay.findViewById<View>(R.id.layoutPin).visibility)
        // Typing 4321 against the saved 1234 must leave the overlay up and show the mismatch text.
        press(overlay, R.id.tvKey4, R.id.tvKey3, R.id.tvKey2, R.id.tvKey1)
        val message = overlay.findViewById<TextView>(R.id.tvMsgInCorrect)
        assertEquals(View.VISIBLE, message.visibility)
        assertEquals(app.getString(R.string.pin_not_match), message.text)
        // Del takes back the mistyped 9.
        press(overlay, R.id.tvKey1, R.id.tvKey2, R.id.tvKey9, R.id.ivPinRemove, R.id.tvKey3)
        // After 1, 2, 9, Del, 3 the entry is 123, one digit short, so the overlay is still there.
        assertEquals(1, windows.size)
        // The fourth digit completes 1234: the overlay is removed and a finish-activity broadcast
        // goes out.
        press(overlay, R.id.tvKey4)
        assertTrue(windows.isEmpty())
        assertEquals(AppConfig.actionFinishActivity, shadowOf(app).broadcastIntents.last().action)
    }

    @Test
    fun swipeFlungOnTheCardUnlocks() {
        AppPref.getInstance().setValue("SWIPE_DIRECTION", app.getString(R.string.swipe_right))
        startService(R.string.swipe, R.string.all_contact)
        ring("+911234567890")
        val overlay = windows.single()
        // Runs pending main-thread work so the card is laid out and has a size and position before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle()
        val card = overlay.findViewById<View>(R.id.cvSwipe)
        // The centre of the card in window coordinates, where the gesture starts.
        val at = IntArray(2).also { card.getLocationInWindow(it) }
        val x = at[0] + card.width / 2f
        val y = at[1] + card.height / 2f
        val t = SystemClock.uptimeMillis()
        // Down, then a move of 75 px and an up at 150 px to the right within 20 ms: a fast
        // rightward fling over the card.
        listOf(
            MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0),
            MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + 75f, y, 0),
            MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + 150f, y, 0),
        ).forEach { overlay.dispatchTouchEvent(it) }
        // Advances the main looper by 600 ms so any delayed work after the fling runs before the
        // window list is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(windows.isEmpty())
    }

    @Test
    fun onlySavedContactsAreLockedWhenContactsAreChosen() {
        startService(R.string.pin, R.string.select_contact)
        // The picker was left with nobody saved: every caller is locked.
        ring("+15550001111")
        assertEquals(1, windows.size)
        // Back to IDLE between calls, so the next RINGING is a new call.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "")
        AppDatabase.getDatabase().callLockDao().insert(CallLockSettings().apply { nationalNumber = "9876543210" })
        // With one saved contact and the select-contact flag set, only saved numbers should be
        // locked from here on.
        AppPref.getInstance().setValue("IS_SELECT_CALL_TYPE", true)
        ring("+15550001111")
        assertTrue(windows.isEmpty())
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "")
        // The contact is saved as national number 9876543210; the incoming number carries the +91
        // prefix and is still locked.
        ring("+919876543210")
        assertEquals(1, windows.size)
        // Answered elsewhere: the overlay goes.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+919876543210")
        assertTrue(windows.isEmpty())
    }

    @Test
    fun bootSchedulesTheJobThatRestartsTheServiceOnlyWhenSwitchedOn() {
        // Boot must leave exactly one pending job, and it must be for CallLockJobService.
        BootCompletedReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val scheduler = app.getSystemService(android.app.job.JobScheduler::class.java)
        assertEquals(CallLockJobService::class.java.name, scheduler.allPendingJobs.single().service.className)
        // The daily notification's work takes another job id and leaves the call-lock job in place.
        val work = OneTimeWorkRequest.Builder(NotificationWorkStart::class.java).setInitialDelay(1, TimeUnit.HOURS).build()
        // result.get() blocks until WorkManager has finished the enqueue, so the job list below
        // includes its job.
        WorkManager.getInstance(app).enqueue(work).result.get()
        assertEquals(2, scheduler.allPendingJobs.map { it.id }.distinct().size)
        assertTrue(scheduler.allPendingJobs.any { it.service.className == CallLockJobService::class.java.name })
        val job = Robolectric.buildService(CallLockJobService::class.java).create().get()
        // A bare JobParameters with null, zero and false fields, since the test only needs an
        // object to pass to onStartJob.
        val params = JobParameters(null, null, 0, null, null, null, 0, false, false, false, null, null, null)
        AppPref.getInstance().setValue("FINAL_SECURITY_TYPE", app.getString(R.string.pin))
        ShadowSettings.setCanDrawOverlays(true)
        // The switch is not on yet, so no service starts even with a PIN set and overlay
        // permission granted.
        job.onStartJob(params)
        assertNull(shadowOf(app).nextStartedService)
        AppPref.getInstance().setValue("is_switch_enable", true)
        ShadowSettings.setCanDrawOverlays(false)
        // The switch is on but overlay permission is withdrawn, so still no service starts.
        job.onStartJob(params)
        assertNull(shadowOf(app).nextStartedService)
        ShadowSettings.setCanDrawOverlays(true)
        // With both conditions met, PhoneStateService is started and onStartJob returns false, so
        // the job reports that no work is left running.
        assertFalse(job.onStartJob(params))
        assertEquals(PhoneStateService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
