/*
 * Returns a new Calendar set to now in the default time zone.
 */
package com.velrotor.reader.base.utils

import java.util.Calendar

object DateHelper {

    fun getCalendarInstance(): Calendar = Calendar.getInstance()
}
