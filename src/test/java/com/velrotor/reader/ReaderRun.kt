/*
 * Helpers shared by the tests, plus ReaderRun, which starts each pending job once and then every
 * download service they started, printing the log. A job is started by building a fresh
 * DownloadJobService and calling onStartJob with parameters carrying its id.
 */
package com.velrotor.reader

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Parcel

import com.velrotor.reader.model.network.DownloadJobService
import com.velrotor.reader.model.network.DownloadService

import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

// The app's start, not a test: it plays the JobScheduler's and the system's part.
@RunWith(RobolectricTestRunner::class)
class ReaderRun {

    @Test
    fun run() {
        // Each job's work is done when onStartJob returns
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // Job 0 goes first, so a poll the daily run schedules also runs in this pass.
        for (id in 0..1) {
            if (pendingJob(id) != null) startJob(id)
        }
        runStartedServices()
        ShadowLog.getLogs().forEach { println("${it.tag}: ${it.msg} ${it.throwable ?: ""}") }
    }
}

fun jobScheduler() = RuntimeEnvironment.getApplication().getSystemService(JobScheduler::class.java)!!

fun jobService() = Robolectric.buildService(DownloadJobService::class.java).create().get()

fun pendingJob(id: Int) = jobScheduler().getPendingJob(id)

/**
 * Rewinding lets createFromParcel read the int just written as the job id, its first field.
 */
fun jobParameters(id: Int): JobParameters = Parcel.obtain().run {
    writeInt(id)
    setDataPosition(0)
    JobParameters.CREATOR.createFromParcel(this)
}

fun startJob(id: Int) = jobService().onStartJob(jobParameters(id))

fun runStartedServices() {
    while (true) {
        // nextStartedService removes the intent it returns, so the loop ends once none are left.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return
        // startCommand passes the intent to the IntentService, which handles it on its worker
        // thread.
        Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
        // Waits for the service's worker thread
        ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
    }
}
