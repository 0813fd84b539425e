/*
 * Holds one Room database over the settings table. initialize builds it once, and getDatabase then
 * hands it out, so initialize must run before any call to getDatabase.
 */
package com.jalsavan.incomingcalllock.roomdatabse

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.jalsavan.incomingcalllock.roomdatabse.dao.ContactDao
import com.jalsavan.incomingcalllock.roomdatabse.settings.CallLockSettings

@Database(entities = [CallLockSettings::class], version = 1)
abstract class AppDatabase : RoomDatabase() {
    abstract fun callLockDao(): ContactDao

    companion object {
        private var instance: AppDatabase? = null

        @Synchronized
        fun getDatabase(): AppDatabase {
            // The cast fails with an exception, rather than returning null, when initialize has
            // not yet run.
            return instance as AppDatabase
        }

        fun initialize(context: Context) {
            // Later calls keep the first database, so any context they pass is ignored.
            if (instance == null) {
                val databaseBuilder = Room.databaseBuilder(context, AppDatabase::class.java, "incoming_call_lock.db")
                // Lets callers query from the main thread without Room rejecting the call.
                databaseBuilder.allowMainThreadQueries()
                instance = databaseBuilder.build()
            }
        }
    }
}
