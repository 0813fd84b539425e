/*
 * Reports which fingerprint APIs the running Android version and the hardware offer, checking
 * through the application instance rather than a caller's context.
 */
package app.ui.dialog

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build

import com.jalsavan.incomingcalllock.application.BaseApplication

/**
 * What the device offers for the finger lock.
 */
object DeviceChecks {

    // BiometricPrompt exists from API 28 (P).
    fun hasBiometricApi(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    // FingerprintManager exists from API 23 (M).
    fun hasFingerprintApi(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    // A fingerprint sensor the fingerprint API can reach.
    fun isFingerprintSupported(): Boolean {
        if (!hasFingerprintApi()) return false
        val context = BaseApplication.instance
        // A device without the fingerprint feature flag is refused before the system service is
        // asked.
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) return false
        // The nullable cast covers a missing service, and a null manager counts as no hardware.
        val fingerprintManager =
            context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?
        return fingerprintManager?.isHardwareDetected == true
    }
}
