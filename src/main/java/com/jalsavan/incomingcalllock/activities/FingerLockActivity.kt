/*
 * Sets up a finger lock by authenticating the user once, choosing `BiometricPrompt` when
 * `DeviceChecks` reports the biometric API and `FingerprintManager` when it reports only the
 * fingerprint API. After a success it waits two seconds and then either records `IS_FINGER_LOCK`
 * and returns `RESULT_OK` with `actionDone`, or first opens `MasterPasswordActivity` when no
 * master password is stored. Enrolment and security settings screens are opened through result
 * launchers, and their results come back to `handleActivityResult`, which retries authentication
 * only when a secure lock screen now exists and otherwise finishes. `onDestroy` removes the
 * pending success runnable and cancels the latest cancellation signal.
 */
package com.jalsavan.incomingcalllock.activities

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager.Authenticators
import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.jalsavan.incomingcalllock.R.id as ViewIds
import app.callback.AdCallback
import app.ui.dialog.initKeyStore
import app.ui.dialog.isCipherReady
import app.ui.dialog.AppConfig
import app.ui.dialog.DeviceChecks
import com.jalsavan.incomingcalllock.service.FingerprintCallback
import app.ui.dialog.showTwoOptionsDialog
import com.airbnb.lottie.LottieAnimationView
import com.common.module.storage.AppPref
import com.jalsavan.incomingcalllock.R

class FingerLockActivity : BaseActivity(), AdCallback, View.OnClickListener {

    override fun getAdCallback(): AdCallback? = this

    /**
     * Each new attempt replaces this signal, so only the most recent one is cancelled in
     * `onDestroy`.
     */
    private var cancellationSignal: CancellationSignal? = null
    /**
     * It is filled by `hasSecureLockScreen` or by the fingerprint branch of `updateLockOptions`.
     * When it is still null, `handleActivityResult` treats the device as not secured.
     */
    private var keyguardManager: KeyguardManager? = null
    /**
     * Uses the main looper, so the delayed success step runs on the UI thread.
     */
    private var handler = Handler(Looper.getMainLooper())

    /**
     * Kept as a single instance so that `removeCallbacks` in `onDestroy` matches the runnable
     * posted after a success.
     */
    private val proceedRunnable = Runnable {
        completeFingerLockSetup()
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.finger_lock)
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.visibility = View.VISIBLE
        setTransparentStatusBar()
        // The status bar is transparent, so the toolbar is padded by the status bar height to sit
        // below it.
        findViewById<Toolbar>(ViewIds.tbMain).setPadding(0, getStatusBarHeight(this), 0, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(proceedRunnable)
        cancellationSignal?.cancel()
    }

    private fun showAnimation(view: LottieAnimationView) {
        view.visibility = View.VISIBLE
        view.playAnimation()
    }

    /**
     * The launchers are registered in property initialisers because the Activity Result API
     * requires registration before the activity reaches the started state.
     */
    private val masterPasswordLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleActivityResult(1050, result)
    }

    private val biometricEnrollLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        handleActivityResult(321, it)
    }

    private val securitySettingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        handleActivityResult(322, it)
    }

    /**
     * The numbers passed in only route each launcher's result to one branch here.
     */
    private fun handleActivityResult(requestCode: Int, result: ActivityResult?) {
        BaseActivity.isExternalScreenOpen = false
        when (requestCode) {
            321 -> {
                // If the lock screen is still not secure, the activity finishes with the
                // `RESULT_CANCELED` result that was set before the external screen was launched.
                val isDeviceSecured: Boolean = keyguardManager?.isKeyguardSecure?: false
                if (isDeviceSecured) {
                    findViewById<LinearLayout>(ViewIds.llSetPassword).visibility = View.VISIBLE
                    showBiometricPrompt()
                } else {
                    finish()
                }
            }

            322 -> {
                val isDeviceSecured: Boolean = keyguardManager?.isKeyguardSecure ?: false
                if (isDeviceSecured) {
                    findViewById<LinearLayout>(ViewIds.llSetPassword).visibility = View.VISIBLE
                    // With a null manager nothing starts, and the screen stays open with the
                    // password section visible.
                    fingerprintManager?.let { startFingerprintAuth(it) }
                } else {
                    finish()
                }
            }

            // Only `RESULT_OK` is handled, and a missing `actionDone` extra counts as true. Any
            // other outcome leaves this screen open.
            1050 -> { // Master password flow
                if (result?.resultCode == Activity.RESULT_OK) {
                    val wasActionDone = result.data?.getBooleanExtra("actionDone", true)!!
                    if (wasActionDone) {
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


    private fun showEnrollPrompt(){
        showTwoOptionsDialog(this,
            {
                // Asks the system enrolment screen for a strong biometric or a device credential,
                // and its result returns through request 321.
                val intent = Intent("android.settings.BIOMETRIC_ENROLL").apply {
                    putExtra(
                        "android.provider.extra.BIOMETRIC_AUTHENTICATORS_ALLOWED",
                        Authenticators.BIOMETRIC_STRONG or Authenticators.DEVICE_CREDENTIAL
                    )
                }
                BaseActivity.isExternalScreenOpen = false
                // Sets a cancelled result in advance, so the caller sees `RESULT_CANCELED` if this
                // screen finishes after enrolment.
                setResult(RESULT_CANCELED, intent)
                biometricEnrollLauncher.launch(intent)
            },
            {
                // Declining enrolment closes the screen without starting any authentication.
                finish()
            },
            getString(R.string.enroll_fingerprint), getString(R.string.fingerprint_permission_text),
            getString(R.string.allow), getString(R.string.cancel))
    }

    private fun updateLockOptions() {
        when {
            // The biometric branch is checked first, so the legacy fingerprint path runs only when
            // the biometric API is not reported.
            DeviceChecks.hasBiometricApi() -> {
                findViewById<LinearLayout>(ViewIds.llSetPassword).visibility = View.VISIBLE
                showBiometricPrompt()
            }

            DeviceChecks.hasFingerprintApi() -> {
                keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
                findViewById<LinearLayout>(ViewIds.llSetPassword).visibility = View.VISIBLE
                fingerprintManager = getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?
                checkFingerprintAvailability()
            }

            else -> {
                // When neither API is reported, the password section is hidden and no
                // authentication starts.
                findViewById<LinearLayout>(ViewIds.llSetPassword).visibility = View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init(){
        setupEndButton()
        setUpToolbar()
        // The master password flag is read before any authentication begins, and
        // `completeFingerLockSetup` later decides from it.
        loadMasterPasswordState()
        updateLockOptions()
    }

    /**
     * It is read once in `init` and not reloaded after `MasterPasswordActivity` returns.
     */
    private var masterPasswordSet = false

    private fun loadMasterPasswordState() {
        masterPasswordSet = AppPref.getInstance().sharedPreferences
            .getBoolean("is_master_password_set", false)
    }

    /**
     * Checks whether the device has a secure lock screen set up.
     */
    private fun hasSecureLockScreen(): Boolean {
        // Also stores the manager, so later result handling can recheck `isKeyguardSecure`.
        keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
        // Requires a secure lock screen
        if (!keyguardManager!!.isKeyguardSecure) return false
        return true
    }

    private fun showBiometricPrompt() {
        val callback = getAuthenticationCallback()

        // Without a secure lock screen the enrolment dialog is shown instead of the prompt.
        if (!hasSecureLockScreen()) {
            showEnrollPrompt()
        } else {
            val biometricPrompt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                BiometricPrompt.Builder(applicationContext)
                    .setTitle(getString(R.string.fingerprint_title))
                    .setDescription(getString(R.string.fingerprint_description))
                    .setNegativeButton(getString(R.string.cancel), mainExecutor) { _, _ ->
                        finish()
                    }
                    .build()
            } else {
                TODO("VERSION.SDK_INT < P")
            }
            // Each call creates and stores a new signal, so `onDestroy` can cancel the prompt that
            // is currently showing.
            biometricPrompt.authenticate(createCancellationSignal(), mainExecutor, callback)
        }
    }

    private fun getAuthenticationCallback(): BiometricPrompt.AuthenticationCallback =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // No enrolled biometrics leads back to the enrolment dialog. Any other error
                    // shows the failed animation with the system message appended.
                    if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS){
                        showEnrollPrompt()
                    }else{
                        showAnimation(findViewById<LottieAnimationView>(ViewIds.lvFingerFailed))
                        findViewById<LottieAnimationView>(ViewIds.lvFingerSuccess).visibility = View.GONE
                        // For example, a system message "Too many attempts" shows as the
                        // `auth_error` text, a new line, then " Too many attempts ".
                        findViewById<AppCompatTextView>(ViewIds.tvErrorText).text = getString(R.string.auth_error) + "\n $errString "
                    }
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    showAnimation(findViewById<LottieAnimationView>(ViewIds.lvFingerFailed))
                    findViewById<LottieAnimationView>(ViewIds.lvFingerSuccess).visibility = View.GONE
                    findViewById<AppCompatTextView>(ViewIds.tvErrorText).text = getString(R.string.auth_failed)
                    //..error is auth not recognized
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    //..authentication is ok
                    showAnimation(findViewById<LottieAnimationView>(ViewIds.lvFingerSuccess))
                    findViewById<LottieAnimationView>(ViewIds.lvFingerFailed).visibility = View.GONE
                    findViewById<AppCompatTextView>(ViewIds.tvErrorText).setTextColor(getColor(R.color.color_finger_sucess))
                    findViewById<AppCompatTextView>(ViewIds.tvErrorText).text = getString(R.string.auth_success)
                    // The two-second delay lets the success animation and text show before setup
                    // continues.
                    handler.postDelayed(proceedRunnable, 2000)
                }
            }
        } else {
            TODO("VERSION.SDK_INT < P")
        }

    private fun createCancellationSignal(): CancellationSignal {
        cancellationSignal = CancellationSignal()
        // The previous signal is replaced without being cancelled.
        return cancellationSignal!!
    }

    private var fingerprintManager: FingerprintManager? = null

    /* Checks hardware, permission, enrollment and lock screen before starting fingerprint authentication. */
    private fun checkFingerprintAvailability() {
        // A null manager or an API level below M skips every check, and nothing is shown.
        fingerprintManager?.let { fm ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Check if hardware is available
                if (!fm.isHardwareDetected) {
                    findViewById<AppCompatTextView>(ViewIds.tvErrorText).text = getString(R.string.hardware_not_detected)
                }
                // Check permission
                else if (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.USE_FINGERPRINT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    findViewById<AppCompatTextView>(ViewIds.tvErrorText).text = getString(R.string.permission_fingerprint)
                }
                // Check if fingerprints are enrolled
                else if (!fm.hasEnrolledFingerprints()) {
                    // The password section is hidden while the dialog asks the user to enrol a
                    // fingerprint.
                    findViewById<LinearLayout>(ViewIds.llSetPassword).visibility = View.GONE
                    showTwoOptionsDialog(this,
                                {
                                    BaseActivity.isExternalScreenOpen = false
                                    val intent = Intent(Settings.ACTION_SECURITY_SETTINGS)
                                    // As with biometric enrolment, the cancelled result is preset,
                                    // and the settings result returns through request 322.
                                    setResult(RESULT_CANCELED, intent)
                                    securitySettingsLauncher.launch(intent)
                                },
                                {
                                    finish()
                                },
                                getString(R.string.enroll_fingerprint), getString(R.string.fingerprint_permission_text),
                                getString(R.string.allow), getString(R.string.cancel))
                }
                // Check if device is secure
                else {
                    // A null `keyguardManager` makes this comparison false, so authentication
                    // still starts.
                    if (keyguardManager?.isKeyguardSecure == false) {
                        findViewById<AppCompatTextView>(ViewIds.tvErrorText).text = getString(R.string.security_not_enabled)
                    } else {
                        startFingerprintAuth(fingerprintManager!!)
                    }
                }
            }
        }
    }

    /**
     * Shows the scanning text, prepares the key store and cipher, and then hands authentication to
     * `FingerprintCallback`.
     */
    private fun startFingerprintAuth(fingerprintManager: FingerprintManager) {
        // Update UI to show scanning state
        findViewById<AppCompatTextView>(ViewIds.tvErrorText).text = getString(R.string.fingerprit_is_available)
        // Initialize KeyStore and Cipher first
        initKeyStore(this)

        // If the cipher is not ready, the method returns and the scanning text stays on screen
        // with no authentication running.
        if (!isCipherReady()) {
            // Cipher not initialized - handle error
            return
        }

        // Create fingerprint authenticator
        val authenticator = FingerprintCallback(this)
        // The callback's own signal is kept here, so `onDestroy` cancels the fingerprint scan as
        // well.
        cancellationSignal = authenticator.cancellationSignal
        authenticator.authenticate(fingerprintManager, null)
    }

    override fun getLayoutId(): Int? {
        return R.layout.activity_finger_lock
    }

    fun completeFingerLockSetup() {
        // With a master password already set, the lock is stored and the result returned at once.
        // Otherwise the password screen runs first, and its result is handled under request 1050.
        if (masterPasswordSet) {
            AppPref.getInstance().setValue("IS_FINGER_LOCK", true)
            val resultIntent = Intent().apply { putExtra("actionDone", true) }
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        } else {
            val setPasswordIntent = Intent(this, MasterPasswordActivity::class.java).apply {
                // Marks the password screen as opened from the finger lock flow.
                putExtra(AppConfig.fromFingerLockKey, true)
            }
            masterPasswordLauncher.launch(setPasswordIntent)
        }
    }

    override fun loadAds() {
    }

    override fun onClick(view: View?) {
        when(view?.id){
            // The end icon goes through the same path as the system back action.
            R.id.ivEnd -> onBackPressed()
        }
    }

    private fun setupEndButton() {
        findViewById<AppCompatImageView>(ViewIds.ivEnd)?.setOnClickListener(this@FingerLockActivity)
    }

    override fun onPause() {
        // Clears the failure animation before the activity pauses.
        findViewById<LottieAnimationView>(ViewIds.lvFingerFailed).clearAnimation()
        super.onPause()
    }
}
