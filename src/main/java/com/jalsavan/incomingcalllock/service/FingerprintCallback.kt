/*
 * Runs a fingerprint scan and turns each outcome into a broadcast addressed to this app's own
 * package, so other parts of the app react to error, failure, help and success. authenticate
 * starts the scan with the shared cancellation signal, and the system then reports back through
 * the four handlers below. On success the context is also finished as an Activity, so the callback
 * must be built with an Activity.
 */
package com.jalsavan.incomingcalllock.service

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal

import androidx.core.content.ContextCompat

import app.ui.dialog.AppConfig

class FingerprintCallback(private val appContext: Context) :FingerprintManager.AuthenticationCallback() {
    // Kept so that the screen that started the scan can cancel it when it goes.
    val cancellationSignal = CancellationSignal()

    fun authenticate(fingerprintManager: FingerprintManager, cryptoObject: FingerprintManager.CryptoObject?) {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission no scan starts, so none of the handlers below runs and
            // nothing is broadcast.
            return
        }
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null)
    }

    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
        val authIntent = Intent(AppConfig.actionAuthError)
        authIntent.setPackage(appContext.packageName)
        authIntent.putExtra(
            "errorStr",
            errString
        )
        // The system's error code is sent alongside its message, so receivers can tell the kinds
        // of error apart.
        authIntent.putExtra("errorCode", errMsgId)
        appContext.sendBroadcast(authIntent)
    }

    override fun onAuthenticationFailed() {
        // A failed match does not end the scan, so this can fire several times before success or
        // an error.
        val authIntent = Intent(AppConfig.actionAuthFailed)
        authIntent.setPackage(appContext.packageName)
        appContext.sendBroadcast(authIntent)
    }

    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
        val authIntent = Intent(AppConfig.actionAuthFailedHelp)
        authIntent.setPackage(appContext.packageName)
        authIntent.putExtra(
            "helpString",
            helpString
        )
        appContext.sendBroadcast(authIntent)
    }

    /**
     * Receivers get the success broadcast before the screen holding this callback is finished.
     */
    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
        val authIntent = Intent(AppConfig.actionAuthSuccess)
        authIntent.setPackage(appContext.packageName)
        appContext.sendBroadcast(authIntent)
        (appContext as Activity).finish()
    }
}
