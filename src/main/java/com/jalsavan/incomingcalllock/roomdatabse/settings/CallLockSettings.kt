package com.jalsavan.incomingcalllock.roomdatabse.settings

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One contact row: its name, its number as stored and, as key, that number without its country
 * code. Defaults leave the lock switched off, in mode 0, with a single-space name. The stored
 * columns keep their first names.
 */
@Entity
class CallLockSettings {
    var lockMode: Int = 0
    var isEnabled: Boolean = false
    @ColumnInfo(name = "separator")
    var contactName: String = " "
    @ColumnInfo(name = "pinCode")
    var phoneNumber: String = ""
    @PrimaryKey
    @ColumnInfo(name = "lastCallNumber")
    var nationalNumber: String = ""
    @ColumnInfo(name = "note")
    var rowType: String = ""
}
