/*
 * Singleton that fetches resources from the current application context on every call instead of
 * keeping them.
 */
package com.velrotor.reader.base

import android.content.res.Resources

import com.velrotor.reader.Application

class ContextHolder private constructor() {

    fun getVolatileResources(): Resources = Application.getAppContext().resources

    companion object {

        private val instance = ContextHolder()

        fun getInstance() = instance
    }
}
