/*
 * Main screen that turns call locking on and off by starting or stopping PhoneStateService from a
 * switch. Turning the switch on runs a chain of gates: the phone-state permission, then the
 * overlay permission, then a chosen security type, and only then the service start. Each gate can
 * hand off to a system dialog or another screen, and the chain resumes in handleActivityResult or
 * onRequestPermissionsResult. The switch state, the cached securityType and the "is_switch_enable"
 * preference move together through these steps. The screen also schedules a one-time notification
 * job, shows a banner ad, and offers the ad-free purchase and rating dialogs.
 */
package com.jalsavan.incomingcalllock.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import androidx.work.OneTimeWorkRequest
import com.common.module.storage.AppPref
import com.jalsavan.incomingcalllock.R
import com.jalsavan.incomingcalllock.datalayers.serverad.OnAdLoaded
import com.jalsavan.incomingcalllock.notification.workmanager.NotificationWorkStart
import com.jalsavan.incomingcalllock.service.PhoneStateService
import com.module.activities.ExitActivity
import com.module.utils.showDialogBuyAdFree
import com.module.utils.showRateAppDialog
import app.callback.AdCallback
import app.ui.dialog.AdManager
import app.ui.dialog.PermissionHelper
import app.ui.dialog.getMinutesUntilWindow
import app.ui.dialog.isNetworkAvailable
import app.ui.dialog.openAppSettings
import app.ui.dialog.rateApp
import app.ui.dialog.showBuyAdFreePendingDialog
import app.ui.dialog.showInternetConnectionDialog
import app.ui.dialog.showTwoOptionsDialog
import com.jalsavan.incomingcalllock.billing.startPurchase
import java.util.concurrent.TimeUnit

class MainActivity : BaseActivity(), AdCallback, OnAdLoaded, View.OnClickListener {


    /**
     * Set in init from whether the launch intent carries a "comeFromDemo" extra; when true, adLoad
     * never redirects to DemoActivity.
     */
    private var comeFromDemo = false
    /**
     * Read from "FINAL_SECURITY_TYPE" in init and read again after SecurityTypeActivity returns
     * OK. Null or empty means no type has been chosen, so enabling goes to openSecurityType
     * instead of starting the service.
     */
    private var securityType: String? = null
    private val phoneStatePermissions = arrayOf(Manifest.permission.READ_PHONE_STATE)
    /**
     * Passed to the permission request and matched in onRequestPermissionsResult;
     * overlayRequestCode and the literal 1000 are only used inside this class to route launcher
     * results.
     */
    private val phoneStateRequestCode = 22
    private val overlayRequestCode = 20
    /**
     * Read only in init, as the starting checked state of the switch.
     */
    private var switchEnabled: Boolean? = false

    /**
     * Each of these getters calls findViewById on every read, so nothing is cached and each access
     * is a fresh lookup.
     */
    private val switchEnableLock get() = findViewById<SwitchCompat>(R.id.switchEnableLock)
    private val ivInApp get() = findViewById<AppCompatImageView>(R.id.ivInApp)
    private val ivSettings get() = findViewById<AppCompatImageView>(R.id.ivSettings)
    private val ivRateHome get() = findViewById<AppCompatImageView>(R.id.ivRateHome)
    private val ivEnd get() = findViewById<AppCompatImageView>(R.id.ivEnd)
    private val ivMainTop get() = findViewById<AppCompatImageView>(R.id.ivMainTop)
    private val ivMainTopAdFree get() = findViewById<AppCompatImageView>(R.id.ivMainTopAdFree)
    private val tvToolbarTitle get() = findViewById<AppCompatTextView>(R.id.tvToolbarTitle)
    private val tvAppTitle get() = findViewById<AppCompatTextView>(R.id.tvAppTitle)
    private val tbMain get() = findViewById<Toolbar>(R.id.tbMain)
    private val rlAds get() = findViewById<RelativeLayout>(R.id.rlAds)
    private val clSecurityType get() = findViewById<ConstraintLayout>(R.id.clSecurityType)
    private val clCallSetting get() = findViewById<ConstraintLayout>(R.id.clCallSetting)

    /**
     * Both launchers are registered as fields so that registration happens during construction,
     * before the activity starts, which AndroidX requires; each one tags its result with a code so
     * a single handler decides the next step.
     */
    private val securityTypeLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleActivityResult(1000, it)
        }
    private val overlayPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            handleActivityResult(overlayRequestCode, it)
        }

    /**
     * The result comes back through securityTypeLauncher under code 1000, where a confirmed choice
     * can go on to start the service.
     */
    private fun openSecurityType() {
        Intent(this@MainActivity, SecurityTypeActivity::class.java).also {
            setResult(Activity.RESULT_OK, it)
            securityTypeLauncher.launch(it)
        }
    }

    private fun checkCallPermission() {
        requestCallPermission(this@MainActivity)
    }

    private fun checkPurchasePending() {
        if (AppPref.getInstance().sharedPreferences.getBoolean("IS_PURCHASE_PENDING", false)) {
            showBuyAdFreePendingDialog(this@MainActivity)
        }
    }

    private fun setWorkManager() {
        // Delay is in minutes. The run is unique by name, so a later init keeps the one still
        // pending instead of enqueuing another.
        val timeDifference = getMinutesUntilWindow()
        val notificationWorkRequest: OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(NotificationWorkStart::class.java).setInitialDelay(timeDifference, TimeUnit.MINUTES).build()

        WorkManager.getInstance(applicationContext)
            .enqueueUniqueWork(NotificationWorkStart::class.java.name, ExistingWorkPolicy.KEEP, notificationWorkRequest)
    }


    private fun initCallPermissionCheck() {
        checkCallPermission()
    }

    /**
     * The switch is cleared first so it only shows as on once enableLockService actually starts
     * the service. If the overlay dialog is cancelled, the switch stays off. Below API 23 the
     * overlay permission needs no runtime grant, so that path goes straight to enableLockService.
     */
    private fun checkOverlayPermission() {
        switchEnableLock.isChecked = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this@MainActivity)) {
                showTwoOptionsDialog(
                    this@MainActivity,
                    {
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).also {
                            setResult(Activity.RESULT_OK, it)
                            overlayPermissionLauncher.launch(it)
                        }
                    },
                    {

                    },
                    getString(R.string.overlay_permission),
                    getString(R.string.overlay_permission_text),
                    getString(R.string.allow),
                    getString(R.string.cancel)
                )
            } else {
                if (securityType.isNullOrEmpty().not()) {
                    enableLockService()
                } else {
                    openSecurityType()
                }
            }
        } else {
            enableLockService()
        }
    }

    /**
     * Checks the overlay permission again because result handlers call this method directly.
     * Without a security type the switch is forced off; with one, the enabled flag is persisted
     * and the switch checked before the service starts.
     */
    private fun enableLockService() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this@MainActivity)) {
            if (securityType.isNullOrEmpty().not()) {
                val intent = Intent(baseContext, PhoneStateService::class.java)
                AppPref.getInstance().setValue("is_switch_enable", true)
                switchEnableLock.isChecked = true
                // From API 26 a service started this way has to go through startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(intent)
                else
                    startService(intent)
            } else {
                switchEnableLock.isChecked = false
            }
        }
    }


    override fun getLayoutId(): Int? {
        return R.layout.activity_main
    }

    /**
     * The stored switch state is applied before setSwitchListener runs, so restoring the checked
     * state does not trigger the permission chain or stop the service.
     */
    private fun init() {
        comeFromDemo = intent.hasExtra("comeFromDemo")
        switchEnabled = AppPref.getInstance().sharedPreferences.getBoolean("is_switch_enable", false)
        securityType = AppPref.getInstance().sharedPreferences.getString("FINAL_SECURITY_TYPE", "")
        switchEnableLock.isChecked = switchEnabled == true
        setClickListeners()
        setUpToolbar()
        setWorkManager()
        initCallPermissionCheck()
        checkPurchasePending()
        setSwitchListener()

        // From API 27 the activity can appear over the lock screen and turn the screen on, using
        // these calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
    }

    /**
     * On needs READ_PHONE_STATE; if it is missing, the request is made and the switch unchecked,
     * and the chain continues in onRequestPermissionsResult. Off persists false and stops the
     * service.
     */
    private fun setSwitchListener() {
        switchEnableLock.setOnCheckedChangeListener(null)
        switchEnableLock.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                if (PermissionHelper.hasPermissions(this@MainActivity, phoneStatePermissions)) {
                    checkOverlayPermission()
                } else {
                    PermissionHelper.requestPermissions(this@MainActivity, phoneStatePermissions, phoneStateRequestCode)
                    switchEnableLock.isChecked = false
                }
            } else {
                AppPref.getInstance().setValue("is_switch_enable", false)
                switchEnableLock.isChecked = false
                stopService(Intent(baseContext, PhoneStateService::class.java))
            }
        }
    }

    private fun setUpToolbar() {
        ivInApp?.visibility = View.VISIBLE
        tvToolbarTitle?.text = getString(R.string.app_name)
        ivSettings?.visibility = View.VISIBLE
        ivRateHome?.visibility = View.VISIBLE
        ivEnd?.visibility = View.INVISIBLE
        setTransparentStatusBar()
        // The status bar is made transparent, so the toolbar is padded down by its height to stay
        // below it.
        tbMain.setPadding(0, getStatusBarHeight(this@MainActivity), 0, 0)
    }

    private fun openSettings() {
        openActivity(Intent(this@MainActivity, SettingActivity::class.java))
    }

    /**
     * Routes by the code the launcher supplied, after clearing the isExternalScreenOpen flag on
     * every return. Overlay code: below API 23 nothing happens; otherwise a grant continues toward
     * the service and a refusal unchecks the switch. Code 1000: RESULT_OK continues, any other
     * result unchecks. Any other code unchecks.
     */
    private fun handleActivityResult(requestCode: Int, activityResult: ActivityResult?) {

        BaseActivity.isExternalScreenOpen = false

        if (requestCode == overlayRequestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this@MainActivity)) {
                    if (securityType.isNullOrEmpty().not()) {
                        enableLockService()
                    } else {
                        openSecurityType()
                    }
                } else {
                    switchEnableLock.isChecked = false
                }
            }
        } else if (requestCode == 1000) {
            if (activityResult?.resultCode == Activity.RESULT_OK) {
                // An absent "actionDone" extra reads as true, so an OK result without the extra
                // still counts as done.
                val doneValue = activityResult.data?.getBooleanExtra("actionDone", true)

                if (doneValue!!) {
                    // SecurityTypeActivity stores its choice in preferences, so the cached value
                    // is refreshed from there before deciding.
                    securityType = AppPref.getInstance().sharedPreferences.getString("FINAL_SECURITY_TYPE", "")
                    // The service starts here only if both permissions are already held; otherwise
                    // the switch keeps its current state.
                    if (Settings.canDrawOverlays(this@MainActivity) && PermissionHelper.hasPermissions(this@MainActivity, phoneStatePermissions)) {
                        enableLockService()
                    }
                }
            } else {
                switchEnableLock.isChecked = false
            }
        } else {
            switchEnableLock.isChecked = false
        }
    }

    private fun openCallSettings() {
        Intent(this@MainActivity, CallSettingsActivity::class.java).also {
            openActivity(it)
        }
    }

    private fun setClickListeners() {
        ivRateHome?.setOnClickListener(this)
        ivSettings?.setOnClickListener(this)
        ivInApp?.setOnClickListener(this)
        switchEnableLock?.setOnClickListener(this)
        clSecurityType?.setOnClickListener(this)
        clCallSetting?.setOnClickListener(this)
    }

    /**
     * The purchase dialog is only offered with a network connection; offline, the internet dialog
     * is shown instead.
     */
    private fun openBuyAdfree() {
        if (isNetworkAvailable()) {
            showDialogBuyAdFree(
                this@MainActivity,
                {
                    startPurchase()
                }
            )
        } else {
            showInternetConnectionDialog()
        }
    }

    private fun showRateDialog() {
        showRateAppDialog(
            this@MainActivity,
            {
                rateApp()
            }
        )
    }

    override fun getAdCallback(): AdCallback? {
        return this
    }

    /**
     * The banner loads only once ad consent is stored; otherwise its container is hidden. With
     * "REMOVE_ADS_KEY" set, the buy button and normal header are hidden and the ad-free title and
     * image shown. Ends by re-checking for a pending purchase.
     */
    override fun loadAds() {
        if (AppPref.getInstance().sharedPreferences.getBoolean("ADS_CONSENT_SET_KEY", false)) {
            AdManager.loadBannerAd(this, rlAds, this)
        } else {
            rlAds?.visibility = View.GONE
        }

        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            ivInApp?.visibility = View.GONE
            tvAppTitle.visibility = View.VISIBLE
            ivMainTopAdFree.visibility = View.VISIBLE
            ivMainTop.visibility = View.GONE
            tvToolbarTitle.visibility = View.GONE
        } else {
            tvAppTitle.visibility = View.GONE
            ivMainTopAdFree.visibility = View.GONE
        }

        checkPurchasePending()
    }

    /**
     * Called back after a banner load attempt, whatever its outcome. Example: opened without the
     * "comeFromDemo" extra while "isStatusChanged" is true, this screen starts DemoActivity and
     * finishes; with the extra present, nothing happens.
     */
    override fun adLoad(isLoaded: Boolean) {
        if (!comeFromDemo) {
            if (AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false)) {
                startActivity(Intent(this@MainActivity, DemoActivity::class.java))
                finish()
            }
        }
    }

    /**
     * Clears the same flag as handleActivityResult for results that arrive through the older
     * request-code path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        BaseActivity.isExternalScreenOpen = false
    }

    /**
     * Back opens ExitActivity instead of running the default back handling.
     */
    override fun onBackPressed() {
        openActivity(Intent(this@MainActivity, ExitActivity::class.java))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        BaseActivity.isExternalScreenOpen = false

        if (requestCode == phoneStateRequestCode) {
            // All permissions count as granted when every result is PERMISSION_GRANTED. An empty
            // result array also passes that equality (0 == 0), which is why the isNotEmpty check
            // guards continuing. Example: [GRANTED] gives 1 == 1 and goes on to the overlay check.
            if (grantResults.count { it == PackageManager.PERMISSION_GRANTED } == grantResults.size) {
                if (grantResults.isNotEmpty()) {
                    checkOverlayPermission()
                }
            } else if (!PermissionHelper.hasPermissions(this@MainActivity, phoneStatePermissions)) {
                showPermissionRationale(
                    requestCode,
                    getString(R.string.phone_permission_msg_for_phone_state),
                    ""
                )
            }
        }
        // The superclass is called after the local handling, so the overlay step has already
        // started when it runs.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Any open permission dialog is dismissed first, so only one is shown at a time.
     */
    private fun showPermissionRationale(requestCode: Int, msg: String, msg2: String?) {
        PermissionHelper.dismissDialog()
        PermissionHelper.showPermissionDialog(
            this@MainActivity,
            msg,
            msg2,
            {
                // Permanently denied permissions can only be granted from the app settings
                if (!PermissionHelper.shouldShowRationale(this@MainActivity, phoneStatePermissions))
                    this@MainActivity.openAppSettings(requestCode)
                else PermissionHelper.requestPermissions(this@MainActivity, phoneStatePermissions, requestCode)
            },
            {
            }
        )
    }

    /**
     * There is no branch for the switch, so its click does nothing here; toggling it is handled by
     * the listener from setSwitchListener.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivRateHome -> showRateDialog()
            R.id.ivSettings -> openSettings()
            R.id.ivInApp -> openBuyAdfree()
            R.id.clSecurityType -> openSecurityType()
            R.id.clCallSetting -> openCallSettings()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Repeats the banner and ad-free layout logic from loadAds, without the pending-purchase
     * check. The buy button is also hidden unless "IS_FROM_PLAY_STORE" is set. All of this runs
     * before super.onResume.
     */
    override fun onResume() {
        if (AppPref.getInstance().sharedPreferences.getBoolean("ADS_CONSENT_SET_KEY", false)) {
            AdManager.loadBannerAd(this, rlAds, this)
        } else {
            rlAds?.visibility = View.GONE
        }

        if (AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)) {
            ivInApp?.visibility = View.GONE
            tvAppTitle.visibility = View.VISIBLE
            ivMainTopAdFree.visibility = View.VISIBLE
            ivMainTop.visibility = View.GONE
            tvToolbarTitle.visibility = View.GONE
        } else {
            tvAppTitle.visibility = View.GONE
            ivMainTopAdFree.visibility = View.GONE
        }

        if (!AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)) {
            ivInApp?.visibility = View.GONE
        }
        super.onResume()
    }
}
