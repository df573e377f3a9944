/*
 * Runs the auto download schedule as two JobScheduler jobs that share this service. Job 0 is a
 * one-shot job timed for the configured start hour; each run schedules job 1 and then schedules
 * job 0 again for the next start hour. Job 1 runs hourly: while the current time lies between the
 * start and end hours, it fetches the provisional list on an io thread and may queue the first
 * item for download. Job 1 cancels itself when it finds it is outside the window, when the catalog
 * is already downloaded, or once a download has been queued. The field disposable links the
 * running fetch to onStopJob.
 */
package com.velrotor.reader.model.network

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils

import androidx.legacy.content.WakefulBroadcastReceiver

import com.velrotor.reader.R
import com.velrotor.reader.base.ContextHolder
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem
import com.velrotor.reader.base.preferences.ReaderPreferenceUtilities
import com.velrotor.reader.base.utils.DateHelper
import com.velrotor.reader.base.utils.DebugPrefsUtil
import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.core.authenticate.AuthenticateManager
import com.velrotor.reader.core.di.app.AppComponentWrapper
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.repository.KioskRepository

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import javax.inject.Inject

import org.threeten.bp.LocalDateTime

class DownloadJobService : JobService() {

    @Inject lateinit var kioskRepository: KioskRepository
    @Inject lateinit var authenticateManager: AuthenticateManager

    /**
     * Holds the subscription of the latest job 1 fetch, so onStopJob can dispose it if the
     * scheduler stops the job early.
     */
    private var disposable: Disposable? = null

    override fun onCreate() {
        super.onCreate()
        // Injection must happen here, before onStartJob, because both injected fields are used
        // there.
        AppComponentWrapper.getAppComponent(application).inject(this)
    }

    /**
     * Returning false tells the scheduler the job is done now. Returning true means work goes on
     * in the background, and jobFinished is then called from doAfterTerminate.
     */
    override fun onStartJob(params: JobParameters): Boolean {

        // Job 0 is the daily auto download job, job 1 the hourly period job
        if (params.jobId == 0) {
            // Job 0 is not periodic, so it has to schedule itself again here or the daily chain
            // stops. scheduleAutoDownloadJob may also call schedulePeriodicJob, and scheduling the
            // same job id again replaces the earlier job.
            schedulePeriodicJob(this)
            scheduleAutoDownloadJob(this)
            jobFinished(params, false)
            return false
        }

        Logging.debug(this, "Download job started")

        // The debug preference skips the time window check, so job 1 then queries every hour of
        // the day.
        if (!isInAutoDownloadPeriod() && !DebugPrefsUtil.ignoreAutoDownloadHours()) {
            Logging.debug(this, "Outside auto download hours, cancelling period job")
            // Once job 1 is cancelled, it only comes back when job 0 runs again at the next start
            // hour.
            cancelPeriodicJob(this)
            return false
        } else {
            try {
                // Check if there is a new provisional
                disposable = kioskRepository.getProvisional()
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .doAfterTerminate { jobFinished(params, false) }
                        .subscribe({
                            // Only the first provisional item is looked at. An empty list gives
                            // null, and nothing is downloaded.
                            val item = it.provisionalItems.firstOrNull()
                            Logging.debug(this@DownloadJobService, "Auto download found this first provisional " + item)
                            if (item != null && (DownloadUtil.shouldAutoDownload(item) || item.canThisReplaceAnExistingCatalog)) {
                                startProvisionalDownload(item)
                            }
                        },
                                { throwable -> Logging.error(this@DownloadJobService, "Failed get of provisional", throwable) })

            } catch (e: IOException) {
                // This catches only an IOException thrown while the call is being set up. Errors
                // emitted by the stream go to the error handler above, and jobFinished for them
                // comes from doAfterTerminate.
                jobFinished(params, false)
            }

            return true
        }
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Only job 1 has background work. Returning false asks the scheduler not to reschedule
        // this run.
        if (params.jobId == 1) {
            disposable?.dispose()
        }
        return false
    }

    /**
     * Runs on the io thread inside the subscriber, so the database lookup and authenticate run
     * there synchronously.
     */
    private fun startProvisionalDownload(item: ProvisionalItem) {

        val abstractCatalogData = DatabaseHelper.getInstance().getCatalog(item.customer, item.catalog)

        // A downloaded match means today's work is done, so the hourly checks stop.
        if (abstractCatalogData != null && abstractCatalogData.isDownloaded()) {
            Logging.debug(this, "We already have the catalog matching the latest provisional")
            cancelPeriodicJob(this)
        } else {
            val response = authenticateManager.authenticate(item.customer, item.catalog)
            // On a failed authentication job 1 stays scheduled, so the next hourly run tries
            // again.
            if (response.isSuccessful()) {
                Logging.debug(this, "Starting auto download of provisional " + item)
                val downloadManager = DownloadManager()
                val added = downloadManager.addToQueue(item, true, true)
                // If the item was not added, the service is not started and job 1 keeps running,
                // so the next run checks again.
                if (added) {
                    val intent = Intent(com.velrotor.reader.Application.getAppContext(), DownloadService::class.java)
                    // The wakeful start keeps the device awake while DownloadService starts.
                    WakefulBroadcastReceiver.startWakefulService(baseContext, intent)
                    cancelPeriodicJob(this)
                    if (item.canThisReplaceAnExistingCatalog) {
                        // Replacements are queued only after the provisional itself was added
                        // successfully.
                        replaceExistingCatalogs(item, downloadManager)
                    }
                }
            } else {
                Logging.debug(this, response.toString())
            }
        }
    }

    /**
     * A null replaceList does nothing. Pairs whose catalog is not in the database are skipped.
     */
    private fun replaceExistingCatalogs(item: ProvisionalItem, downloadManager: DownloadManager) {
        if (item.replaceList != null) {

            for ((customer, catalog) in item.replaceList) {
                val existingCatalog = DatabaseHelper.getInstance().getCatalog(customer, catalog)
                if (existingCatalog != null) {
                    downloadManager.replaceCatalog(existingCatalog)
                }
            }
        }
    }

    companion object {

        /**
         * Both hours are read once, when the companion object is first initialised.
         */
        private val autoDownloadStartHour: Int =
                ContextHolder.getInstance().getVolatileResources().getInteger(R.integer.auto_download_start_hour)

        private val autoDownloadEndHour: Int =
                ContextHolder.getInstance().getVolatileResources().getInteger(R.integer.auto_download_end_hour)

        /**
         * This is the most recent start hour at or before now. With start hour 3, 01:30 gives
         * 03:00 yesterday and 10:00 gives 03:00 today.
         */
        private val periodStart: LocalDateTime
            get() {
                val now = LocalDateTime.now()
                var from = LocalDateTime.now().withHour(autoDownloadStartHour).withMinute(0).withSecond(0)
                if (from.isAfter(now)) {
                    from = from.minusDays(1L)
                }
                return from
            }

        /**
         * Both bounds are exclusive. With hours 3 and 6, 04:00 is inside the window. At 07:00 the
         * window is today 03:00 to 06:00, so the result is false.
         */
        private fun isInAutoDownloadPeriod(): Boolean {
            val now = LocalDateTime.now()
            val from = periodStart
            val to = periodEnd
            Logging.debug(this, "Start time of auto download " + from)
            Logging.debug(this, "End time of auto download " + to)
            return now.isAfter(from) && now.isBefore(to)
        }

        fun schedulePeriodicJob(context: Context) {
            Logging.debug(DownloadJobService::class.java, "Scheduling auto download period job")
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

            // Job id 1 is the id that onStopJob and cancelPeriodicJob check. It repeats every
            // hour, on any network or only on unmetered networks, depending on the mobile network
            // preference.
            val builder = JobInfo.Builder(1,
                    ComponentName(context, DownloadJobService::class.java))
            builder.setPeriodic(DateUtils.HOUR_IN_MILLIS)

            if (ReaderPreferenceUtilities.getBoolean("download_on_mobile_network")) {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            } else {
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
            }

            scheduler.schedule(builder.build())
        }

        private val periodEnd: LocalDateTime
            get() {
                val from = periodStart
                var to = from.withHour(autoDownloadEndHour).withMinute(0).withSecond(0)
                // The end is the first end hour after the period's start. With start hour 3, end
                // hour 6 gives 06:00 of the start's day, and end hour 2 gives 02:00 the day after.
                if (to.isBefore(from)) {
                    to = to.plusDays(1L)
                }
                return to
            }

        fun cancelPeriodicJob(context: Context) {
            Logging.debug(DownloadJobService::class.java, "Cancelling auto download period job")
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // This cancels only the hourly job 1. Job 0 stays scheduled, so the next day starts as
            // usual.
            scheduler.cancel(1)
        }

        fun scheduleAutoDownloadJob(context: Context) {
            Logging.debug(DownloadJobService::class.java, "Scheduling auto download job")
            val delayUntilHourMillis = getDelayUntilHourMillis(autoDownloadStartHour)

            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            val builder = JobInfo.Builder(0, ComponentName(context, DownloadJobService::class.java))
            // Latency and deadline are set to the same value, so the scheduler runs job 0 at that
            // time. No network constraint is set on it.
            builder.setMinimumLatency(delayUntilHourMillis)
            builder.setOverrideDeadline(delayUntilHourMillis)
            scheduler.schedule(builder.build())

            // Without this, a schedule made inside the window would wait for the next day's job 0
            // before any check ran.
            if (isInAutoDownloadPeriod()) {
                // We are in the auto download period, lets not wait for tomorrow
                schedulePeriodicJob(context)
            }
        }

        fun cancelAutoDownloadJob(context: Context) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            scheduler.cancel(0)
        }

        /**
         * In frenzy mode the target is two minutes from now. Otherwise it is the next occurrence
         * of hour:00. With hour 3, 22:00 gives tomorrow 03:00 (5 h), and 02:00 gives today 03:00
         * (1 h).
         */
        private fun getDelayUntilHourMillis(hour: Int): Long {
            val resources = ContextHolder.getInstance().getVolatileResources()
            val calendar = DateHelper.getCalendarInstance()
            if (resources.getBoolean(R.bool.auto_download_frenzy)) {
                calendar.add(Calendar.MINUTE, 2)
            } else {
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)

                // A target time already past today, including one just past, moves to the same
                // hour tomorrow.
                if (calendar.before(DateHelper.getCalendarInstance())) {
                    calendar.add(Calendar.DATE, 1)
                }
            }
            val dateTime = SimpleDateFormat(resources.getString(R.string.datetime), Locale.getDefault())
                    .format(calendar.time)
            Logging.debug(DownloadJobService::class.java, "Next auto download will start at " + dateTime)
            // The delay is returned in milliseconds, measured from the current system time.
            return calendar.timeInMillis - System.currentTimeMillis()
        }
    }
}
