/*
 * Re-registers the call lock job when the device finishes booting, and ignores any other action
 * delivered to this receiver.
 */
package com.jalsavan.incomingcalllock.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.ui.dialog.scheduleCallLockJob

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            scheduleCallLockJob(context)
        }
    }
}
