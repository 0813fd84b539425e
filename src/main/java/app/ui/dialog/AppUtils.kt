/*
 * Reads the ad data file from the app's private files directory.
 */
package app.ui.dialog

import android.content.Context

import java.io.File

object AppUtils {
    /**
     * The stored ad data as JSON text, or null when no file is stored.
     */
    fun readAdData(context: Context): String? {
        val file = File(context.filesDir, AppConfig.adDataFileName)
        // Only a missing file gives null; a read error on an existing file throws instead.
        return if (file.exists()) file.readText() else null
    }
}
