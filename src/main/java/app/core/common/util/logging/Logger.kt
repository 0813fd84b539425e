/*
 * Sends app log messages to Android's debug-level log under the caller's tag.
 */
package app.core.common.util.logging

import android.util.Log

object Logger {
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
