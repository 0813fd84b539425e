package com.jalsavan.incomingcalllock.roomdatabse.settings

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Defaults leave the lock switched off, in mode 0, with a single-space separator.
 */
@Entity
class CallLockSettings {
    var lockMode: Int = 0
    var isEnabled: Boolean = false
    var separator: String = " "
    var pinCode: String = ""
    @PrimaryKey
    var lastCallNumber: String = ""
    var note: String = ""
}
