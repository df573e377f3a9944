/*
 * Tags Android log lines with the source's simple class name, or with its own name when the source
 * is a Class.
 */
package com.velrotor.reader.base.utils

import android.util.Log

object Logging {

    private fun tag(source: Any) = (source as? Class<*> ?: source.javaClass).name.substringAfterLast('.')

    fun debug(source: Any, message: String) = Log.d(tag(source), message)

    fun error(source: Any, message: String, throwable: Throwable) = Log.e(tag(source), message, throwable)
}
