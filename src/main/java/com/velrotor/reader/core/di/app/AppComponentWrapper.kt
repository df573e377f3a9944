/*
 * Declares the Dagger component that injects DownloadJobService; the wrapper builds one on first
 * use and returns it to every caller.
 */
package com.velrotor.reader.core.di.app

import android.app.Application

import com.velrotor.reader.model.network.DownloadJobService

import dagger.Component

@Component
interface AppComponent {

    fun inject(service: DownloadJobService)
}

object AppComponentWrapper {

    private val appComponent: AppComponent = DaggerAppComponent.create()

    fun getAppComponent(application: Application) = appComponent
}
