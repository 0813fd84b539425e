/*
 * Runs as a foreground service that watches the telephony call state and adds or removes one
 * full-screen overlay window. On a ringing call the state listener checks coverage against stored
 * settings and the call-lock table. showOverlay then inflates the layout and hands it to one lock
 * builder, chosen by the stored security type. Each builder wires its own input to a check against
 * a stored secret. A correct secret goes through unlock, and any state other than ringing goes
 * through removeOverlay. overlayView and enteredPin are shared by these callbacks. The listener is
 * attached in onStartCommand and detached in onDestroy.
 */
package com.jalsavan.incomingcalllock.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.ContextThemeWrapper
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.app.NotificationCompat

import app.ui.dialog.AppConfig
import app.ui.dialog.hideKeyboardFromService
import app.ui.dialog.stripCountryCode
import app.ui.dialog.vibrate

import com.common.module.storage.AppPref
import com.jalsavan.incomingcalllock.R
import com.jalsavan.incomingcalllock.activities.FingerPrintTransparentActivity
import com.jalsavan.incomingcalllock.roomdatabse.AppDatabase
import com.takwolf.android.lock9.Lock9View

/**
 * The call lock: runs in the foreground, listens to the call state and, on a ringing call from a
 * covered number, lays the theme image and the chosen lock over the screen until the right
 * secret is given or the call is answered or ends.
 */
class PhoneStateService : Service() {

    /**
     * The window currently added to the window manager, or null when none is shown. showOverlay
     * refuses to add a second one while it is set, and removeOverlay nulls it before removing the
     * view.
     */
    private var overlayView: View? = null
    /**
     * Digits typed on the PIN pad so far. It is reset when the PIN lock is built, on clear, and
     * after a wrong four-digit entry.
     */
    private var enteredPin = ""

    /**
     * This is a getter, not a stored value, because a property initializer runs in the
     * constructor, before the service has a base context to look system services up from.
     */
    private val windowManager get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val telephonyManager get() = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    /**
     * The same preferences store that the settings screens write; every key read below comes from
     * it.
     */
    private val prefs get() = AppPref.getInstance().sharedPreferences

    @Suppress("DEPRECATION")
    private val phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            // Answered and idle both arrive here as non-ringing states, so picking up or hanging
            // up removes the lock without the secret being given.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                // An uncovered caller gets no overlay. A repeated ringing callback while the
                // overlay is up is absorbed by the null check in showOverlay.
                if (isCovered(phoneNumber)) showOverlay()
            } else {
                // removeOverlay returns early when nothing is shown, so idle states before any
                // ring do nothing.
                removeOverlay()
            }
        }
    }

    /**
     * Receives the result broadcasts from the fingerprint screen. It is registered only by
     * showFingerLock and unregistered only by removeOverlay. The help and error texts come from
     * intent extras, and a missing extra sets null text.
     */
    private val fingerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                AppConfig.actionAuthSuccess -> unlock()
                AppConfig.actionAuthFailed -> showError(R.id.tvFingerLockMsgText, getString(R.string.auth_failed))
                AppConfig.actionAuthFailedHelp ->
                    showError(R.id.tvFingerLockMsgText, intent.getCharSequenceExtra("helpString")?.toString())
                AppConfig.actionAuthError ->
                    showError(R.id.tvFingerLockMsgText, intent.getCharSequenceExtra("errorStr")?.toString())
            }
        }
    }

    /**
     * The service is started, never bound, so no binder is offered.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    @Suppress("DEPRECATION")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // It goes to the foreground before registering the listener. START_STICKY asks the system
        // to recreate the service after it is killed; the intent, which may then be null, is not
        // read here.
        startForeground(notificationId, createNotification())
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        return START_STICKY
    }

    @Suppress("DEPRECATION")
    override fun onDestroy() {
        // LISTEN_NONE detaches the listener, and the overlay is then torn down so no window
        // outlives the service.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        removeOverlay()
        super.onDestroy()
    }

    private fun createNotification() = run {
        // Notification channels exist only from API 26; older versions ignore the channel id given
        // to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW keeps this persistent notification silent.
            val channel = NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.call_lock_running))
            .build()
    }

    /**
     * Every caller is covered unless selected contacts were chosen and saved (the rule the call
     * settings screen shows); then only the saved numbers.
     */
    private fun isCovered(phoneNumber: String?): Boolean {
        // Both keys must agree: the boolean says a selection was saved, and the string says the
        // selected-contacts option was chosen. If either fails, every caller is covered, including
        // a null number.
        if (!prefs.getBoolean("IS_SELECT_CALL_TYPE", false) ||
            prefs.getString("CALL_SELECTED_TYPE", "") != getString(R.string.select_contact)
        ) return true
        // Saved rows hold national numbers. The contacts test, for example, expects "+91 98765
        // 43210" to be stored as "9876543210", so the incoming number is stripped the same way
        // before comparing.
        val number = stripCountryCode(phoneNumber, this)
        // Reads every saved row; one exact match is enough.
        return AppDatabase.getDatabase().callLockDao().getAll().any { it.nationalNumber == number }
    }

    private fun showOverlay() {
        // There are two guards: an overlay already shown, and the missing draw-over-other-apps
        // permission, without which addView would throw. In both cases the call just rings
        // normally.
        if (overlayView != null || !Settings.canDrawOverlays(this)) return
        // The view is inflated through the app theme because a service context has no theme for
        // the layout's themed widgets. The parent is null because the window manager becomes the
        // parent.
        val view = LayoutInflater.from(ContextThemeWrapper(this, R.style.AppTheme))
            .inflate(R.layout.layout_call_lock_overlay, null)
        // Set before the lock builders run, because their later callbacks reach the view through
        // overlayView, as in showError and slideSwipe.
        overlayView = view
        // With no stored image, the layout's own image stays.
        val imagePath = prefs.getString("image_path", "")
        if (!imagePath.isNullOrEmpty()) {
            view.findViewById<ImageView>(R.id.ivPreviewImage).setImageURI(Uri.parse(imagePath))
        }
        // Exactly one lock section is made visible. An empty or unmatched type leaves every
        // section hidden, so the overlay then goes only when the call leaves the ringing state.
        when (prefs.getString("FINAL_SECURITY_TYPE", "")) {
            getString(R.string.pattern) -> showPatternLock(view)
            getString(R.string.pin) -> showPinLock(view)
            getString(R.string.password) -> showPasswordLock(view)
            getString(R.string.swipe) -> showSwipeLock(view)
            getString(R.string.finger_lock) -> showFingerLock(view)
        }
        // TYPE_APPLICATION_OVERLAY is required for app overlays from API 26; TYPE_PHONE is the
        // older type for the same use.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        // Full screen and translucent so the theme image covers the call screen. No not-focusable
        // flag is set, so the window takes key input, which the password field needs.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT
        )
        windowManager.addView(view, params)
    }

    private fun showPatternLock(view: View) {
        view.findViewById<View>(R.id.layoutPattern).visibility = View.VISIBLE
        view.findViewById<Lock9View>(R.id.lvPattern).setCallBack(object : Lock9View.CallBack {
            override fun onFinish(password: String) {
                // The drawn pattern arrives as a string and is compared exactly with the string
                // stored under "password".
                if (password == prefs.getString("password", "")) unlock()
                else showError(R.id.tvMsgText, getString(R.string.pattern_not_match))
            }
        })
    }

    private fun showPinLock(view: View) {
        view.findViewById<View>(R.id.layoutPin).visibility = View.VISIBLE
        // Reset here because the field lives as long as the service; a partial entry from an
        // earlier call would otherwise count toward this one.
        enteredPin = ""
        val keys = intArrayOf(
            R.id.tvKey0, R.id.tvKey1, R.id.tvKey2, R.id.tvKey3, R.id.tvKey4,
            R.id.tvKey5, R.id.tvKey6, R.id.tvKey7, R.id.tvKey8, R.id.tvKey9
        )
        // The array index is the digit, so the ids must stay in 0 to 9 order.
        keys.forEachIndexed { digit, id ->
            view.findViewById<View>(id).setOnClickListener { enterPinDigit(view, digit) }
        }
        view.findViewById<View>(R.id.tvKeyClear).setOnClickListener {
            enteredPin = ""
            showPinDots(view)
        }
        view.findViewById<View>(R.id.ivPinRemove).setOnClickListener {
            // dropLast on an empty entry gives an empty string, so backspace with no digits does
            // nothing.
            enteredPin = enteredPin.dropLast(1)
            showPinDots(view)
        }
    }

    private fun enterPinDigit(view: View, digit: Int) {
        // Appends the digit as text: "30" followed by a 7 gives "307".
        enteredPin += digit
        showPinDots(view)
        // Checked only at exactly four digits, and at that point the entry is either unlocked or
        // emptied. It never grows past four, so a stored PIN of another length never matches.
        if (enteredPin.length == 4) {
            if (enteredPin == prefs.getString("pin_password", "")) {
                unlock()
            } else {
                // Cleared before redrawing, so the dots show empty alongside the error.
                enteredPin = ""
                showPinDots(view)
                showError(R.id.tvMsgInCorrect, getString(R.string.pin_not_match))
            }
        }
    }

    private fun showPinDots(view: View) {
        // Dot i is filled while i is below the entry length. With 2 digits, dots 0 and 1 are
        // filled and dots 2 and 3 are empty.
        intArrayOf(R.id.ivPin1, R.id.ivPin2, R.id.ivPin3, R.id.ivPin4).forEachIndexed { i, id ->
            view.findViewById<ImageView>(id).setImageResource(
                if (i < enteredPin.length) R.drawable.bg_pin_dot_filled_themes else R.drawable.bg_pin_dot_themes
            )
        }
    }

    /**
     * The password section also holds the fields for setting a new password. Those are hidden, and
     * only the overlay's confirm field is shown.
     */
    private fun showPasswordLock(view: View) {
        view.findViewById<View>(R.id.layoutPassword).visibility = View.VISIBLE
        view.findViewById<View>(R.id.layoutOverlayPassword).visibility = View.VISIBLE
        view.findViewById<View>(R.id.tilConfirmPasswordOverlay).visibility = View.VISIBLE
        view.findViewById<View>(R.id.tvNewPassword).visibility = View.GONE
        view.findViewById<View>(R.id.tilEnterPassword).visibility = View.GONE
        view.findViewById<View>(R.id.tvConfirmPassword).visibility = View.GONE
        view.findViewById<View>(R.id.tilConfirmPassword).visibility = View.GONE
        val field = view.findViewById<AppCompatEditText>(R.id.edtConfirmPasswordOverlay)
        // Only the Done action triggers the check. Returning false lets the default editor
        // handling run as well.
        field.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboardFromService(this, field)
                // Compared with the stored text; a wrong entry is cleared for another try.
                if (field.text.toString() == prefs.getString("digits_password", "")) {
                    unlock()
                } else {
                    field.text?.clear()
                    showError(R.id.tvErrorMsg, getString(R.string.password_not_match))
                }
            }
            false
        }
    }

    private fun showSwipeLock(view: View) {
        view.findViewById<View>(R.id.layoutSwipe).visibility = View.VISIBLE
        view.findViewById<View>(R.id.tvSwipeTxt).visibility = View.VISIBLE
        val detector = GestureDetector(this, SwipeGestureListener(this))
        // Every event is taken, the first touch too, so the card gets the whole fling.
        view.findViewById<View>(R.id.cvSwipe).setOnTouchListener { _, event ->
            detector.onTouchEvent(event)
            true
        }
    }

    /**
     * Slides the swipe card the way it was flung, then unlocks when the direction is the stored
     * one; another direction shows the error and brings the card back.
     */
    fun slideSwipe(fromX: Float, toX: Float, fromY: Float, toY: Float, direction: String) {
        // Returns when the overlay is already gone, for example when the call was answered before
        // the fling finished.
        val card = overlayView?.findViewById<View>(R.id.cvSwipe) ?: return
        val matched = direction == prefs.getString("SWIPE_DIRECTION", "")
        val animation = TranslateAnimation(fromX, toX, fromY, toY)
        // 300 ms. unlock waits for the animation's end, so the card is seen to move before the
        // overlay is removed.
        animation.duration = 300
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                // If the overlay was removed meanwhile, removeOverlay returns early, but the
                // finish broadcast is still sent.
                if (matched) unlock()
            }
        })
        card.startAnimation(animation)
        // The error shows at once while the card slides. Without fillAfter, the card returns to
        // its place when the animation ends.
        if (!matched) showError(R.id.tvSwipeTxt, getString(R.string.swipe_direction_not_matched))
    }

    private fun showFingerLock(view: View) {
        view.findViewById<View>(R.id.layoutFingerLock).visibility = View.VISIBLE
        view.findViewById<View>(R.id.tvFingerLockTxt).visibility = View.VISIBLE
        val filter = IntentFilter()
        filter.addAction(AppConfig.actionAuthSuccess)
        filter.addAction(AppConfig.actionAuthFailed)
        filter.addAction(AppConfig.actionAuthFailedHelp)
        filter.addAction(AppConfig.actionAuthError)
        // Registered before the fingerprint screen starts, so no result broadcast can be missed.
        registerReceiver(fingerReceiver, filter)
        // NEW_TASK is needed to start an activity from a service context.
        startActivity(
            Intent(this, FingerPrintTransparentActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    private fun showError(textViewId: Int, message: String?) {
        // Looks only inside the current overlay. With no overlay the message is dropped, but the
        // vibration still happens.
        overlayView?.findViewById<TextView>(textViewId)?.apply {
            visibility = View.VISIBLE
            text = message
        }
        vibrate(this)
    }

    private fun unlock() {
        removeOverlay()
        // setPackage limits the finish broadcast to this app's own receivers.
        sendBroadcast(Intent(AppConfig.actionFinishActivity).setPackage(packageName))
    }

    private fun removeOverlay() {
        val view = overlayView ?: return
        // Cleared first, so any later call returns at the check above instead of removing the same
        // view twice.
        overlayView = null
        // The finger section is visible only when showFingerLock ran, which is also the only place
        // the receiver is registered. Unregistering a receiver that was never registered throws.
        if (view.findViewById<View>(R.id.layoutFingerLock).visibility == View.VISIBLE) {
            unregisterReceiver(fingerReceiver)
        }
        windowManager.removeView(view)
    }

    companion object {
        private const val channelId = "call_lock_service"
        /**
         * startForeground requires a nonzero notification id.
         */
        private const val notificationId = 101
    }
}
