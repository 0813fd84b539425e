/*
 * Subclasses name a layout, which onCreate sets before their own onCreate code runs, so their view
 * lookups after super.onCreate find views. The helpers draw the window behind a transparent status
 * bar and give that bar's height for padding, ask for the phone-state permission under a fixed
 * request code, and start screens.
 */
package com.jalsavan.incomingcalllock.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import app.callback.AdCallback
import app.ui.dialog.PermissionHelper

/**
 * Base of the app's screens: sets the layout that getLayoutId gives. Each screen loads its own
 * ads; getAdCallback is the hook the screens name for their AdCallback.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Returning null leaves setContentView to the subclass.
     */
    abstract fun getLayoutId(): Int?

    open fun getAdCallback(): AdCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getLayoutId()?.let { setContentView(it) }
    }

    fun setTransparentStatusBar() {
        // LAYOUT_FULLSCREEN lets content run under the status bar, so callers pad by
        // getStatusBarHeight, as SettingActivity does.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.statusBarColor = Color.TRANSPARENT
    }

    fun getStatusBarHeight(context: Context): Int {
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        // Looks up the platform's own dimension by name; a missing resource gives 0.
        return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * Asks for the phone-state permission that the call lock needs, when it is not granted yet.
     */
    fun requestCallPermission(activity: Activity) {
        val permissions = arrayOf(Manifest.permission.READ_PHONE_STATE)
        if (!PermissionHelper.hasPermissions(activity, permissions)) {
            PermissionHelper.requestPermissions(activity, permissions, callPermissionRequestCode)
        }
    }

    fun openActivity(intent: Intent) {
        startActivity(intent)
    }

    companion object {
        /**
         * True while a screen outside this app (settings, picker, permission prompt) is open.
         */
        var isExternalScreenOpen = false
        /**
         * Permission results for requestCallPermission arrive in onRequestPermissionsResult under
         * this code.
         */
        private const val callPermissionRequestCode = 21
    }
}
