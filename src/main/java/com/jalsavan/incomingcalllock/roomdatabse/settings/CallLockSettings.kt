package com.jalsavan.incomingcalllock.roomdatabse.settings

/**
 * Defaults leave the lock switched off, in mode 0, with a single-space separator.
 */
class CallLockSettings {
    var lockMode: Int = 0
    var enabled: Boolean = false
    var separator: String = " "
    var pinCode: String = ""
    var lastCallNumber: String = ""
    var note: String = ""
}
