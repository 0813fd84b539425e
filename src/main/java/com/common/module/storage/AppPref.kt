/*
 * Writes typed values into the private "app_pref" preferences file and exposes that file for
 * reads. A new instance is built from the application instance on each request.
 */
package com.common.module.storage

import android.content.Context
import android.content.SharedPreferences

import com.jalsavan.incomingcalllock.application.BaseApplication

/**
 * The app's stored settings, one SharedPreferences file.
 */
class AppPref private constructor(context: Context) {
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("app_pref", Context.MODE_PRIVATE)

    fun setValue(key: String, value: Any?) {
        val editor = sharedPreferences.edit()
        // Chooses the put call by runtime type. Null removes the key, and any other type is stored
        // as its toString, so a Double 1.5 becomes the string "1.5".
        when (value) {
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            null -> editor.remove(key)
            else -> editor.putString(key, value.toString())
        }
        // apply writes to disk in the background, but reads through sharedPreferences see the new
        // value at once.
        editor.apply()
    }

    companion object {
        // The preferences file is cached by the framework, so each call is cheap.
        fun getInstance(): AppPref {
            // Needs BaseApplication.onCreate to have set instance first.
            return AppPref(BaseApplication.instance)
        }
    }
}
