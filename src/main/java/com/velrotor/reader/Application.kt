/*
 * Records the application as the process-wide context, then schedules the auto-download job.
 */
package com.velrotor.reader

import android.content.Context

import com.velrotor.reader.model.network.DownloadJobService

class Application : android.app.Application() {

    override fun onCreate() {
        super.onCreate()
        // Must come first, because getAppContext throws until this lateinit field is set.
        appContext = this
        DownloadJobService.scheduleAutoDownloadJob(this)
    }

    companion object {

        private lateinit var appContext: Context

        fun getAppContext(): Context = appContext
    }
}
