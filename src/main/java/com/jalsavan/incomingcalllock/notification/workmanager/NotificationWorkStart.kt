/*
 * WorkManager task that posts one notification built from string resources, with the splash screen
 * as its tap target.
 */
package com.jalsavan.incomingcalllock.notification.workmanager

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import app.ui.dialog.createSplashIntent
import app.ui.dialog.showNotification

import com.jalsavan.incomingcalllock.R

/**
 * Posts the scheduled notification; tapping it opens the splash screen.
 */
class NotificationWorkStart(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        applicationContext.showNotification(
            applicationContext.getString(R.string.scheduled_notification),
            1,
            applicationContext.getString(R.string.app_name),
            applicationContext.getString(R.string.notification_desc),
            applicationContext.createSplashIntent()
        )
        // Always reports success, so WorkManager never retries this work.
        return Result.success()
    }
}
