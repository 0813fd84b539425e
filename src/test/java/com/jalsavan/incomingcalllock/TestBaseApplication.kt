/*
 * Clears the static database and WorkManager instances by reflection before the parent onCreate
 * runs, so that start-up builds new ones for this test's application.
 */
package com.jalsavan.incomingcalllock

import androidx.work.impl.WorkManagerImpl

import app.ui.dialog.AppConfig

import com.jalsavan.incomingcalllock.application.BaseApplication
import com.jalsavan.incomingcalllock.roomdatabse.AppDatabase

import org.robolectric.shadows.ShadowEnvironment

import java.io.File

/**
 * The app under Robolectric (robolectric.properties): gives the media directory that a device has,
 * and a fresh database and WorkManager for each test, since they are kept in statics across tests.
 */
class TestBaseApplication : BaseApplication() {
    override fun onCreate() {
        ShadowEnvironment.addExternalDir("media")
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        // Also drops any delegate left over from an earlier test.
        WorkManagerImpl.setDelegate(null)
        super.onCreate()
        File(AppConfig.appDirectory).mkdirs()
    }
}
