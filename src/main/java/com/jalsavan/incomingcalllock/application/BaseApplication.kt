/*
 * Application entry point that publishes itself as BaseApplication.instance for code that has no
 * Context, then starts the database and Firebase.
 */
package com.jalsavan.incomingcalllock.application

import android.app.Application

import androidx.work.Configuration

import com.google.firebase.FirebaseApp
import com.jalsavan.incomingcalllock.roomdatabse.AppDatabase

/**
 * Starts the database and Firebase; WorkManager starts on first use, with JobScheduler ids from 1
 * on, since job id 0 is the call-lock job's (scheduleCallLockJob).
 */
open class BaseApplication : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        // Set first, because AppPref and DeviceChecks read instance, and a lateinit read before
        // assignment throws.
        instance = this
        AppDatabase.initialize(this)
        FirebaseApp.initializeApp(this)
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder()
        .setJobSchedulerJobIdRange(1, Int.MAX_VALUE)
        .build()

    companion object {
        lateinit var instance: BaseApplication
    }
}
