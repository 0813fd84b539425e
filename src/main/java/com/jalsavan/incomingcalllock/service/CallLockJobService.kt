package com.jalsavan.incomingcalllock.service

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.os.Build
import android.provider.Settings

import app.ui.dialog.scheduleCallLockJob

import com.common.module.storage.AppPref

class CallLockJobService : JobService() {
    override fun onStartJob(jobParameters: JobParameters): Boolean {
        // Restart the phone state service when a lock is configured and switched on
        if(Settings.canDrawOverlays(applicationContext)){
            // A lock counts as configured only when a security type has been stored.
            if ((AppPref.getInstance().sharedPreferences.getString("FINAL_SECURITY_TYPE", "").isNullOrEmpty()).not()) {
                val service = Intent(applicationContext, PhoneStateService::class.java)
                if (AppPref.getInstance().sharedPreferences.getBoolean("is_switch_enable", false)) {
                    // From API 26 a background app must use startForegroundService, and the
                    // service then has to call startForeground promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        applicationContext.startForegroundService(service);
                    else
                        applicationContext.startService(service);
                }
            }
        }
        // Rescheduled every time, so the check keeps repeating even while overlay permission or a
        // lock is missing.
        scheduleCallLockJob(applicationContext)
        // All work is done here, so the job is finished as it returns.
        return false
    }

    override fun onStopJob(params: JobParameters): Boolean {
        return true
    }
}
