/*
 * Runs a fingerprint check from an activity that stays open until a finish broadcast arrives.
 * onCreate registers the finish receiver first. On devices that DeviceChecks reports as
 * fingerprint-capable, it then fetches the keyguard and fingerprint services and starts
 * authentication. A prompt only begins on API 23 or later, with a secure keyguard and a ready
 * cipher. onDestroy releases both the receiver and the callback's cancellation signal.
 */
package com.jalsavan.incomingcalllock.activities

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import app.ui.dialog.initKeyStore
import app.ui.dialog.isCipherReady
import app.ui.dialog.AppConfig
import app.ui.dialog.DeviceChecks

import com.jalsavan.incomingcalllock.R
import com.jalsavan.incomingcalllock.service.FingerprintCallback

class FingerPrintTransparentActivity : AppCompatActivity() {

    private var keyguardManager: KeyguardManager? = null
    private var fingerprintManager: FingerprintManager? = null
    private var fingerprintCallback: FingerprintCallback? = null

    /**
     * Any other action is ignored. finishAffinity closes this activity and every activity below it
     * in the same task.
     */
    private val finishReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent,
        ) {
            if (intent.action != null && intent.action == AppConfig.actionFinishActivity) {
                finishAffinity()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finger_print_transparent)
        registerFinishReceiver()
    }

    private fun startFingerprintAuth() {
        // FingerprintManager exists only from API 23, and an insecure keyguard blocks the prompt.
        // If either check fails, nothing is broadcast and no authentication starts.
        if (fingerprintManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (keyguardManager?.isKeyguardSecure == true) {
                authenticateWithFingerprint(fingerprintManager!!)
            }
        }
    }

    private fun authenticateWithFingerprint(fingerprintManager: FingerprintManager) {
        // The broadcast goes out before the key store is set up, so listeners hear it even when
        // isCipherReady then fails and no prompt starts.
        sendBroadcast(Intent("ACTION_FINGER_AVAILABLE"))
        initKeyStore(this)
        if (isCipherReady()) {
            fingerprintCallback = FingerprintCallback(this)
            fingerprintCallback?.authenticate(fingerprintManager, null)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is always registered in onCreate, so this unregister call has a matching
        // registration.
        unregisterReceiver(finishReceiver)
        // This cancels a running authentication. It does nothing when no callback was created
        // because the cipher or device checks failed.
        fingerprintCallback?.cancellationSignal?.cancel()
    }

    private fun registerFinishReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(AppConfig.actionFinishActivity)
        registerReceiver(finishReceiver, intentFilter)
        if (DeviceChecks.isFingerprintSupported()) {
            // The managers are fetched only inside this check. Otherwise they stay null and
            // startFingerprintAuth is never reached.
            keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager?
            fingerprintManager = getSystemService(FINGERPRINT_SERVICE) as FingerprintManager?
            startFingerprintAuth()
        }
    }


}
