/*
 * Debug flag, false unless set, that lets hourly polling run outside its hour window.
 */
package com.velrotor.reader.base.utils

import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities

object DebugPrefsUtil {

    fun ignoreAutoDownloadHours() = ReaderPreferenceUtilities.getBoolean("debug_ignore_auto_download_hours")
}
