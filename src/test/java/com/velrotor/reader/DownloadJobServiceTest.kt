/*
 * Robolectric tests of the auto-download jobs, where job 0 is the daily job and job 1 the hourly
 * poll. An HttpServer on localhost:8000 acts as the kiosk, serving paths from files and counting
 * requests; io work runs on the calling thread, so onStartJob finishes its fetch before returning,
 * and the local hour is set by moving the default time zone.
 */
package com.velrotor.reader

import android.app.job.JobInfo
import android.preference.PreferenceManager

import com.sun.net.httpserver.HttpServer
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.model.network.DownloadJobService
import com.velrotor.reader.model.network.DownloadManager

import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler

import java.io.FileNotFoundException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.util.TimeZone

import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DownloadJobServiceTest {

    /**
     * Saved so tearDown can undo the zone changes made by startPolling.
     */
    private val timeZone = TimeZone.getDefault()
    private val app get() = RuntimeEnvironment.getApplication()
    private val database get() = DatabaseHelper.getInstance()
    /**
     * Maps request path to body; any other path gets a 404.
     */
    private val files = HashMap<String, String>()
    private var requests = 0
    /**
     * create binds the port at once, so each test's server must be stopped in tearDown before the
     * next one binds it.
     */
    private val kiosk = HttpServer.create(InetSocketAddress("localhost", 8000), 0).apply {
        createContext("/") {
            requests++
            val body = files[it.requestURI.path]?.toByteArray()
            // Length -1 sends no body, so a 404 writes nothing.
            it.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            it.responseBody.use { out -> body?.let(out::write) }
        }
    }

    @Before
    fun setUp() {
        // Trampoline runs io work inline, which makes each job's fetch finish inside onStartJob.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        kiosk.start()
        jobScheduler().cancelAll()
    }

    @After
    fun tearDown() {
        kiosk.stop(0)
        TimeZone.setDefault(timeZone)
        RxJavaPlugins.reset()
    }

    // Sets the local hour through the default time zone, then starts polling
    private fun startPolling(hour: Int) {
        val utcHour = (System.currentTimeMillis() / 3600000 % 24).toInt()
        // The offset is hour - utcHour wrapped into -12..+11; adding 36 keeps it positive and is
        // 12 mod 24. E.g. UTC hour 20 and hour 4 give (4 - 20 + 36) % 24 - 12 = 8, so in GMT+8 it
        // is 04:00.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format((hour - utcHour + 36) % 24 - 12)))
        DownloadJobService.schedulePeriodicJob(app)
    }

    /**
     * commit writes at once, so the next job started reads the flag.
     */
    private fun setPreference(key: String) = PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit()

    /**
     * Hour 4 is inside the window; the list offers catalog k of customer, replacing c/old when
     * canReplace is true.
     */
    private fun pollInsideWindow(customer: String, canReplace: Boolean) {
        startPolling(4)
        files["/provisional"] = """{"provisionalItems":[{"customer":"$customer","catalog":"k",
            "canThisReplaceAnExistingCatalog":$canReplace,"replaceList":[{"customer":"c","catalog":"old"}]}]}"""
    }

    @Test
    fun schedulesDailyJobAndPollingInsideWindow() {
        startPolling(4)
        // Clears the poll, so job 1 below must come from scheduleAutoDownloadJob at hour 4.
        jobScheduler().cancelAll()
        DownloadJobService.scheduleAutoDownloadJob(app)
        val daily = pendingJob(0)!!
        assertEquals(daily.minLatencyMillis, daily.maxExecutionDelayMillis)
        // The next 03:00 is 22 to 23 hours away
        assertTrue(daily.minLatencyMillis in 22 * 3600000L..23 * 3600000L)
        assertNotNull(pendingJob(1))
    }

    @Test
    fun cancelsDailyJob() {
        DownloadJobService.scheduleAutoDownloadJob(app)
        DownloadJobService.cancelAutoDownloadJob(app)
        assertNull(pendingJob(0))
    }

    @Test
    fun pollsHourlyOnUnmeteredNetworkUnlessMobileIsAllowed() {
        DownloadJobService.schedulePeriodicJob(app)
        assertEquals(3600000, pendingJob(1)!!.intervalMillis)
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, pendingJob(1)!!.networkType)
        setPreference("download_on_mobile_network")
        DownloadJobService.schedulePeriodicJob(app)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, pendingJob(1)!!.networkType)
        DownloadJobService.cancelPeriodicJob(app)
        assertNull(pendingJob(1))
    }

    @Test
    fun dailyRunStartsPollingAndReschedules() {
        val service = jobService()
        // False means the run finished at once, having rescheduled job 0 and started job 1.
        assertFalse(service.onStartJob(jobParameters(0)))
        assertTrue(shadowOf(service).isJobFinished)
        assertNotNull(pendingJob(0))
        assertNotNull(pendingJob(1))
    }

    @Test
    fun hourlyRunOutsideWindowStopsPollingUnlessHoursAreIgnored() {
        startPolling(1)
        // Outside the window the poll cancels itself before any request.
        assertFalse(startJob(1))
        assertNull(pendingJob(1))
        assertEquals(0, requests)
        setPreference("debug_ignore_auto_download_hours")
        assertTrue(startJob(1))
        assertEquals(1, requests)
    }

    @Test
    fun hourlyRunQueuesNewCatalogAndReplacesOldOne() {
        pollInsideWindow("c", true)
        // c/old gets a row and a file, both of which the replacement must remove.
        database.addCatalog("c", "old")
        val old = DownloadManager.getFile(database.getCatalog("c", "old")!!)
        old.parentFile!!.mkdirs()
        old.writeText("old")
        startJob(1)
        // Queued but not downloaded: the download waits in the started DownloadService.
        assertFalse(database.getCatalog("c", "k")!!.isDownloaded())
        assertNotNull(shadowOf(app).peekNextStartedService())
        assertNull(pendingJob(1))
        assertNull(database.getCatalog("c", "old"))
        assertFalse(old.exists())
    }

    @Test
    fun downloadServiceStoresQueuedCatalog() {
        pollInsideWindow("c", false)
        // Served at the path DownloadService requests for customer c, catalog k.
        files["/c/k"] = "catalog"
        startJob(1)
        runStartedServices()
        val catalog = database.getCatalog("c", "k")!!
        assertTrue(catalog.isDownloaded())
        assertEquals("catalog", DownloadManager.getFile(catalog).readText())
    }

    @Test
    fun hourlyRunStopsWhenNewestCatalogIsDownloaded() {
        pollInsideWindow("c", true)
        // With k already downloaded there is nothing new, so polling stops and no service starts.
        database.addCatalog("c", "k")
        database.setDownloaded(database.getCatalog("c", "k")!!)
        startJob(1)
        assertNull(pendingJob(1))
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun refusedOrFailedFetchQueuesNothing() {
        // A blank customer is refused and the Response's toString is logged; nothing gets queued.
        pollInsideWindow("", false)
        startJob(1)
        assertTrue(ShadowLog.getLogs().any { it.msg == "Response(customer=, catalog=k, granted=false)" })
        // Then come a 404 and a refused connection, each logged with its exception; polling stays
        // scheduled.
        files.clear()
        startJob(1)
        kiosk.stop(0)
        startJob(1)
        val errors = ShadowLog.getLogs().filter { it.msg == "Failed get of provisional" }.map { it.throwable.javaClass }
        assertEquals(listOf(FileNotFoundException::class.java, ConnectException::class.java), errors)
        assertNull(database.getCatalog("", "k"))
        assertNotNull(pendingJob(1))
    }

    @Test
    fun stoppedJobDisposesPendingFetch() {
        pollInsideWindow("c", false)
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        val service = jobService()
        service.onStartJob(jobParameters(1))
        assertFalse(shadowOf(service).isJobFinished)
        // False asks for no retry; the stop disposes the held fetch, so running it later sends no
        // request.
        assertFalse(service.onStopJob(jobParameters(1)))
        io.triggerActions()
        assertEquals(0, requests)
    }
}
