/*
 * Room access to the CallLockSettings table: read every row, insert or replace, and delete the row
 * matching the entity's primary key.
 */
package com.jalsavan.incomingcalllock.roomdatabse.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.jalsavan.incomingcalllock.roomdatabse.settings.CallLockSettings

@Dao
interface ContactDao {
    /**
     * Runs on the calling thread, and Room rejects main-thread queries unless allowed.
     */
    @Query("SELECT * FROM CallLockSettings")
    fun getAll(): List<CallLockSettings>

    // A number already stored is replaced, so saving the same contact twice keeps one row.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(contact: CallLockSettings)

    @Delete
    fun delete(contact: CallLockSettings)
}
