package com.jalsavan.incomingcalllock.service

import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import app.ui.dialog.AppConfig

import com.common.module.storage.AppPref
import com.jalsavan.incomingcalllock.R
import com.jalsavan.incomingcalllock.receiver.BootCompletedReceiver
import com.jalsavan.incomingcalllock.roomdatabse.AppDatabase
import com.jalsavan.incomingcalllock.roomdatabse.settings.CallLockSettings

import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class PhoneStateServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val telephony get() = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views

    private fun startService(type: Int, selectedType: Int) {
        ShadowSettings.setCanDrawOverlays(true)
        AppPref.getInstance().setValue("FINAL_SECURITY_TYPE", app.getString(type))
        AppPref.getInstance().setValue("CALL_SELECTED_TYPE", app.getString(selectedType))
        AppPref.getInstance().setValue("pin_password", "1234")
        val service = Robolectric.buildService(PhoneStateService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached)
    }

    private fun ring(number: String) = shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number)

    private fun press(overlay: View, vararg keys: Int) = keys.forEach { overlay.findViewById<View>(it).performClick() }

    @Test
    fun ringingCallIsLockedUntilTheRightPin() {
        startService(R.string.pin, R.string.all_contact)
        ring("+911234567890")
        val overlay = windows.single()
        assertEquals(View.VISIBLE, overlay.findViewById<View>(R.id.layoutPin).visibility)
        press(overlay, R.id.tvKey4, R.id.tvKey3, R.id.tvKey2, R.id.tvKey1)
        assertEquals(app.getString(R.string.pin_not_match), overlay.findViewById<TextView>(R.id.tvMsgInCorrect).text)
        assertEquals(1, windows.size)
        press(overlay, R.id.tvKey1, R.id.tvKey2, R.id.tvKey3, R.id.tvKey4)
        assertTrue(windows.isEmpty())
        assertEquals(AppConfig.actionFinishActivity, shadowOf(app).broadcastIntents.last().action)
    }

    @Test
    fun onlySavedContactsAreLockedWhenContactsAreChosen() {
        AppDatabase.getDatabase().callLockDao().insert(CallLockSettings().apply { lastCallNumber = "9876543210" })
        startService(R.string.pin, R.string.select_contact)
        ring("+15550001111")
        assertTrue(windows.isEmpty())
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "")
        ring("+919876543210")
        assertEquals(1, windows.size)
        // Answered elsewhere: the overlay goes.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+919876543210")
        assertTrue(windows.isEmpty())
    }

    @Test
    fun bootSchedulesTheJobThatRestartsTheServiceOnlyWhenSwitchedOn() {
        BootCompletedReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val scheduler = app.getSystemService(android.app.job.JobScheduler::class.java)
        assertEquals(CallLockJobService::class.java.name, scheduler.allPendingJobs.single().service.className)
        val job = Robolectric.buildService(CallLockJobService::class.java).create().get()
        val params = JobParameters(null, null, 0, null, null, null, 0, false, false, false, null, null, null)
        AppPref.getInstance().setValue("FINAL_SECURITY_TYPE", app.getString(R.string.pin))
        ShadowSettings.setCanDrawOverlays(true)
        job.onStartJob(params)
        assertNull(shadowOf(app).nextStartedService)
        AppPref.getInstance().setValue("is_switch_enable", true)
        ShadowSettings.setCanDrawOverlays(false)
        job.onStartJob(params)
        assertNull(shadowOf(app).nextStartedService)
        ShadowSettings.setCanDrawOverlays(true)
        job.onStartJob(params)
        assertEquals(PhoneStateService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
