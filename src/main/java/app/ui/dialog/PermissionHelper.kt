/*
 * Wraps the framework's runtime permission checks and requests. It also shows a dialog explaining
 * a refused permission, and keeps the last one shown so that dismissDialog can close it later.
 */
package app.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.jalsavan.incomingcalllock.R

/**
 * Runtime permissions, and the dialog that explains a refused one.
 */
object PermissionHelper {
    /**
     * Holds the most recently shown permission dialog until dismissDialog clears it.
     */
    private var dialog: Dialog? = null

    fun hasPermissions(activity: Activity, permissions: Array<String>): Boolean {
        // An empty array counts as granted, since all is true when there are no elements; with two
        // permissions and one denied, the result is false.
        return permissions.all {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        // The outcome arrives in the Activity's onRequestPermissionsResult under this requestCode.
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    /**
     * False once the user has refused with "don't ask again": only app settings can grant it then.
     */
    fun shouldShowRationale(activity: Activity, permissions: Array<String>): Boolean {
        // One permission needing a rationale is enough to return true; an empty array gives false.
        return permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
    }

    fun showPermissionDialog(
        activity: Activity, msg: String, msg2: String?,
        okListener: View.OnClickListener, cancelListener: View.OnClickListener
    ) {
        val permissionDialog = Dialog(activity)
        permissionDialog.setContentView(R.layout.dialog_permission)
        permissionDialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Width is 90% of the stored screen width, for example 1080 becomes 972 px; the height
            // wraps the content.
            setLayout(AppConfig.screenWidth - (AppConfig.screenWidth / 10), WindowManager.LayoutParams.WRAP_CONTENT)
        }
        permissionDialog.findViewById<TextView>(R.id.tvMsg).text = msg
        // A null msg2 shows as an empty sub-message.
        permissionDialog.findViewById<TextView>(R.id.tvSubMsg).text = msg2
        permissionDialog.findViewById<TextView>(R.id.tvOk).setOnClickListener {
            okListener.onClick(it)
            permissionDialog.dismiss()
        }
        permissionDialog.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            cancelListener.onClick(it)
            permissionDialog.dismiss()
        }
        // Stored before show, so dismissDialog can reach the dialog while it is open.
        dialog = permissionDialog
        permissionDialog.show()
    }

    fun dismissDialog() {
        // Does nothing when no dialog is held, and clears the holder either way.
        dialog?.dismiss()
        dialog = null
    }
}
