/*
 * Reads boolean flags from the default shared preferences; a key never set reads as false.
 */
package com.velrotor.reader.base.preferences

import android.preference.PreferenceManager

import com.velrotor.reader.Application

object ReaderPreferenceUtilities {

    fun getBoolean(key: String): Boolean =
            PreferenceManager.getDefaultSharedPreferences(Application.getAppContext()).getBoolean(key, false)
}
