/*
 * Holds process-wide mutable settings, key strings and storage paths in a singleton; the paths are
 * computed once, when the object is first accessed, so BaseApplication.instance must already be
 * set by then.
 */
package app.ui.dialog

import android.os.Build
import android.os.Environment

import com.common.module.model.Consent
import com.jalsavan.incomingcalllock.R
import com.jalsavan.incomingcalllock.application.BaseApplication

import java.io.File

object AppConfig {
    var screenWidth = 0
    var screenHeight = 0
    /**
     * Hour of day at which the daily notification is posted.
     */
    var startNightHour = 20
    var consent: Consent? = null
    val buttonKey = "button"
    val packageNameKey = "packageName"
    val accountNameKey = "accountName"
    var adDataFileName = "adDataFile"
    var launchedFromNotifKey = "launchedFromNotif"
    var forgotPatternKey = "forgot_pattern"
    var forgotPinKey = "forgot_pin"
    var forgotPasswordKey = "forgot_password"
    var selectedImageKey = "selected_image"
    var selectedThemeKey = "selected_theme"
    var resetPasswordKey = "reset_password"
    var fromPatternKey = "from_pattern"
    var fromPasswordKey = "from_password"
    var fromSwipeKey = "from_swipe"
    var swipeDirectionMasterKey = "SWIPE_DIRECTION_MASTER"
    var fromFingerLockKey = "from_finger_lock"
    var fromPinKey = "from_pin"
    val actionAuthError = "ACTION_AUTH_ERROR"
    var actionAuthSuccess = "ACTION_AUTH_SUCCESS"
    var actionAuthFailed = "ACTION_AUTH_FAILED"
    var actionAuthFailedHelp = "ACTION_AUTH_FAILED_HELP"
    var actionFinishActivity = "ACTION_FINISH_ACTIVITY"

    /**
     * On API 30 and later this is the app's first external media directory; earlier versions use a
     * folder under shared external storage named by the incoming_call_lock string resource.
     */
    var appDirectory = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        BaseApplication.instance.baseContext.externalMediaDirs[0].toString()
    } else {
        Environment.getExternalStorageDirectory().toString() + File.separator + BaseApplication.instance.getString(R.string.incoming_call_lock)
    }

    /**
     * Built from appDirectory only at initialization, so reassigning appDirectory later leaves
     * themesDirectory and tempDirectory unchanged.
     */
    var themesDirectory = appDirectory + File.separator + "Themes"
    var tempDirectory = appDirectory + File.separator + ".temp"
    val maxRetries = 9
}
