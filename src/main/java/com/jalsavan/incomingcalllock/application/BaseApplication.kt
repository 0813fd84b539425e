package com.jalsavan.incomingcalllock.application

import android.app.Application

import com.google.firebase.FirebaseApp
import com.jalsavan.incomingcalllock.roomdatabse.AppDatabase

class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        AppDatabase.initialize(this)
        FirebaseApp.initializeApp(this)
    }

    companion object {
        lateinit var instance: BaseApplication
    }
}
