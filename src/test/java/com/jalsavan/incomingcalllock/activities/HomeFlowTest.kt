/*
 * Walks the home flow under Robolectric: launcher splash to main, consent, the lock switch and the
 * service it starts or stops, toolbar actions, buying ad-free, the daily notification work, the
 * promo screen, settings and exit. Each screen is built from the intent the previous screen
 * recorded on its shadow. Dialog buttons are clicked on the latest shown dialog, followed by a
 * main-looper idle. Billing answer, consent and the task flag are statics, so reset restores them
 * after every test.
 */
package com.jalsavan.incomingcalllock.activities

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView

import androidx.appcompat.widget.SwitchCompat
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl

import app.ui.dialog.AppConfig

import com.common.module.storage.AppPref
import com.jalsavan.incomingcalllock.R
import com.jalsavan.incomingcalllock.billing.Billing
import com.jalsavan.incomingcalllock.notification.workmanager.NotificationWorkStart
import com.jalsavan.incomingcalllock.service.PhoneStateService
import com.module.activities.ExitActivity

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeFlowTest {
    /**
     * Read on each use, because each test gets a new application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPref.getInstance().sharedPreferences

    @After
    fun reset() {
        // These statics outlive a test, so they go back to their defaults and the next test starts
        // unpaid, with no consent and no finished task.
        Billing.answer = Billing.Answer.UNPAID
        AppConfig.consent = null
        TaskShadowActivity.taskFinished = false
    }

    /**
     * setClass fills in the component, so a bare intent or a recorded one opens the given class.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get()

    /**
     * Removes and returns the oldest recorded start, so successive calls read successive starts,
     * and null when none is left.
     */
    private fun nextStarted(activity: Activity) = shadowOf(activity).nextStartedActivity

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    private fun clickInDialog(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        // Idles so the work the button posts runs before the test checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Written before a screen starts, so that screen finds the file in the app's files directory.
     */
    private fun writeAdData(json: String) = File(app.filesDir, AppConfig.adDataFileName).writeText(json)

    @Test
    fun launcherStoresScreenAndOpensMainWithLockSwitch() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = start(SplashActivity::class.java, launch)
        assertTrue(AppConfig.screenWidth > 0 && AppConfig.screenHeight > 0)
        // Sideloaded here, so the store-install flag is stored false.
        assertTrue(prefs.contains("IS_FROM_PLAY_STORE"))
        // With no ad data file, no consent dialog stops the move to the main screen.
        assertNull(ShadowDialog.getLatestDialog())
        val next = nextStarted(splash)
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val main = start(MainActivity::class.java, next)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.switchEnableLock).visibility)
        // The buy button stays hidden for an install the installer check does not recognize.
        assertEquals(View.GONE, main.findViewById<View>(R.id.ivInApp).visibility)
    }

    @Test
    fun consentContinueStoresItAndGoesOn() {
        // Only button1 has text; the consent dialog shows with its in-app card hidden.
        writeAdData("""{"consent":{"data":{"account":{"title":"Ads","button1":"Yes","button2":"","button3":"","learnMore":"Policy#Read"}}}}""")
        val splash = start(SplashActivity::class.java)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.cvInApp).visibility)
        // Nothing starts while the dialog is up; moving on waits for Continue.
        assertNull(nextStarted(splash))
        clickInDialog(R.id.tvContinue)
        assertTrue(prefs.getBoolean("ADS_CONSENT_SET_KEY", false))
        assertEquals(MainActivity::class.java.name, nextStarted(splash).component?.className)
    }

    @Test
    fun switchOnStartsServiceWhenAllowedAndOffStopsIt() {
        // All three preconditions are met: phone permission, overlay permission and a stored
        // security type.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        ShadowSettings.setCanDrawOverlays(true)
        AppPref.getInstance().setValue("FINAL_SECURITY_TYPE", app.getString(R.string.pin))
        val main = start(MainActivity::class.java)
        val switch = main.findViewById<SwitchCompat>(R.id.switchEnableLock)
        switch.performClick()
        assertTrue(switch.isChecked)
        assertTrue(prefs.getBoolean("is_switch_enable", false))
        // The shadow only records the start; the service itself does not run here.
        assertEquals(PhoneStateService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        switch.performClick()
        assertFalse(prefs.getBoolean("is_switch_enable", true))
        assertEquals(PhoneStateService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun switchOnAsksWhatIsMissing() {
        val main = start(MainActivity::class.java)
        val switch = main.findViewById<SwitchCompat>(R.id.switchEnableLock)
        // No phone permission: it is asked for and the switch stays off.
        switch.performClick()
        // The switch stays off until the permission is granted.
        assertFalse(switch.isChecked)
        assertNotNull(shadowOf(main).lastRequestedPermission)
        // No overlay permission: the overlay dialog opens the overlay settings.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        ShadowSettings.setCanDrawOverlays(false)
        switch.performClick()
        clickInDialog(R.id.tvOk)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted(main).action)
        // Overlay allowed but no security type: the type screen opens.
        ShadowSettings.setCanDrawOverlays(true)
        switch.performClick()
        assertEquals(SecurityTypeActivity::class.java.name, nextStarted(main).component?.className)
        // The switch is not stored as enabled while setup is incomplete.
        assertFalse(prefs.getBoolean("is_switch_enable", false))
    }

    @Test
    fun homeToolbarRateSettingsAndBackToExit() {
        val main = start(MainActivity::class.java)
        click(main, R.id.ivRateHome)
        clickInDialog(R.id.tvOk)
        // Confirming the rate dialog opens a market URI with this package's id.
        assertEquals("market://details?id=" + app.packageName, nextStarted(main).dataString)
        click(main, R.id.ivSettings)
        assertEquals(SettingActivity::class.java.name, nextStarted(main).component?.className)
        main.onBackPressed()
        // Back on the home screen opens the exit prompt instead of closing.
        assertEquals(ExitActivity::class.java.name, nextStarted(main).component?.className)
    }

    @Test
    fun buyAdFreeChecksInternetAndBillingAnswers() {
        // Installed from the store, so the launcher start shows the buy button.
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        // A fresh splash start reads the installer again, and the main screen built from its
        // intent uses it.
        val splash = start(SplashActivity::class.java)
        var main = start(MainActivity::class.java, nextStarted(splash))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ivInApp).visibility)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Saved so the network can be restored after the offline check.
        val network = connectivity.activeNetworkInfo
        // With no active network, the buy tap shows the no-internet dialog, recognized by its
        // close button.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        click(main, R.id.ivInApp)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.ivClose))
        shadowOf(connectivity).setActiveNetworkInfo(network)
        // The stand-in store answers unpaid: ads stay.
        click(main, R.id.ivInApp)
        clickInDialog(R.id.tvOk)
        assertFalse(prefs.getBoolean("REMOVE_ADS_KEY", false))
        Billing.answer = Billing.Answer.PENDING
        click(main, R.id.ivInApp)
        clickInDialog(R.id.tvOk)
        clickInDialog(R.id.tvBuy)
        // Still pending at the next start: one pending dialog says so.
        val shown = ShadowDialog.getShownDialogs().size
        main = start(MainActivity::class.java)
        // Pending dialogs are the ones with a buy button. Exactly one shows that the restart did
        // not stack copies.
        val pending = ShadowDialog.getShownDialogs().drop(shown).filter { it.findViewById<View>(R.id.tvBuy) != null }
        assertEquals(1, pending.size)
        clickInDialog(R.id.tvBuy)
        assertFalse(pending.single().isShowing)
        Billing.answer = Billing.Answer.PAID
        click(main, R.id.ivInApp)
        clickInDialog(R.id.tvOk)
        // Once paid, the flag is stored, the buy button is hidden and the title is shown.
        assertTrue(prefs.getBoolean("REMOVE_ADS_KEY", false))
        assertEquals(View.GONE, main.findViewById<View>(R.id.ivInApp).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tvAppTitle).visibility)
    }

    @Test
    fun dailyNotificationOpensSplash() {
        start(MainActivity::class.java)
        // The work is tagged with the worker's class name, and last takes the most recent enqueue.
        val work = WorkManager.getInstance(app).getWorkInfosByTag(NotificationWorkStart::class.java.name).get().last()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // Runs it now instead of after the delay until the notification window.
        WorkManagerImpl.getInstance(app).startWork(work.id.toString())
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The work runs on a background executor, so the main looper is idled in 100 ms steps for
        // up to 20 s until a notification is posted.
        val deadline = System.currentTimeMillis() + 20000
        while (notifications.allNotifications.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        // The notification's pending intent holds the splash intent with the from-notification
        // flag.
        val intent = shadowOf(notifications.allNotifications.first().contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra(AppConfig.launchedFromNotifKey, false))
    }

    @Test
    fun promoScreenShownWhenStatusChanged() {
        // "##" splits the button text: "Call Lock##Install" gives the name "Call Lock" and the
        // button "Install".
        writeAdData("""{"changeStatus":{"description":"New app","buttonText":"Call Lock##Install","playStoreUrl":"market://details?id=x"}}""")
        // Consent is already set, so no consent dialog gets in the way.
        AppPref.getInstance().setValue("ADS_CONSENT_SET_KEY", true)
        AppPref.getInstance().setValue("isStatusChanged", true)
        val main = start(MainActivity::class.java)
        // Opened once: no second copy under the home screen.
        val next = generateSequence { nextStarted(main) }.single { it.component?.className == DemoActivity::class.java.name }
        val demo = start(DemoActivity::class.java, next)
        assertEquals("Call Lock", demo.findViewById<android.widget.TextView>(R.id.tvName).text)
        assertEquals("Install", demo.findViewById<android.widget.TextView>(R.id.tvNavigate).text)
        click(demo, R.id.tvNavigate)
        assertEquals("market://details?id=x", nextStarted(demo).dataString)
        click(demo, R.id.tvSkip)
        // Skip moves on with the comeFromDemo extra.
        assertTrue(nextStarted(demo).hasExtra("comeFromDemo"))
    }

    @Test
    fun settingsOpenLicencesShareAndUpdate() {
        val settings = start(SettingActivity::class.java)
        click(settings, R.id.tvLicense)
        val licence = start(LicenseDetailActivity::class.java, nextStarted(settings))
        assertEquals(
            "file:///android_asset/license/license.html",
            shadowOf(licence.findViewById<WebView>(R.id.wvAll)).lastLoadedUrl
        )
        click(settings, R.id.tvShareApp)
        // The share tap starts a chooser whose EXTRA_INTENT is the actual send.
        val share = nextStarted(settings).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        click(settings, R.id.tvCheckUpdate)
        clickInDialog(R.id.tvUpdateNow)
        assertEquals("market://details?id=" + app.packageName, nextStarted(settings).dataString)
    }

    @Test
    @Config(shadows = [TaskShadowActivity::class])
    fun exitConfirmLeavesAndCancelReturns() {
        val main = start(MainActivity::class.java)
        main.onBackPressed()
        val exitIntent = nextStarted(main)
        val exit = start(ExitActivity::class.java, exitIntent)
        click(exit, R.id.tvCancel)
        assertTrue(exit.isFinishing)
        assertFalse(main.isFinishing)
        // Cancel finishes the prompt alone and leaves the task running.
        assertFalse(TaskShadowActivity.taskFinished)
        // A second prompt from the same intent checks the confirm path.
        val confirm = start(ExitActivity::class.java, exitIntent)
        click(confirm, R.id.tvOk)
        assertTrue(TaskShadowActivity.taskFinished)
    }
}

/**
 * Robolectric has no task: its own finishAffinity only finishes the one screen. This records that
 * the whole task was asked to finish.
 */
@Implements(Activity::class)
class TaskShadowActivity : ShadowActivity() {
    @Implementation
    override fun finishAffinity() {
        taskFinished = true
        super.finishAffinity()
    }

    companion object {
        /**
         * Static because a shadow is created for each activity; HomeFlowTest resets it after every
         * test.
         */
        var taskFinished = false
    }
}
