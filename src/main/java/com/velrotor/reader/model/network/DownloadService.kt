/*
 * Downloads each queued catalog into its file and marks it downloaded, then releases the wakeful
 * intent that started the service.
 */
package com.velrotor.reader.model.network

import android.app.IntentService
import android.content.Intent

import androidx.legacy.content.WakefulBroadcastReceiver

import com.velrotor.reader.base.utils.Logging
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.repository.KioskRepository

import java.io.IOException
import java.net.URL

class DownloadService : IntentService("DownloadService") {

    override fun onHandleIntent(intent: Intent?) {
        val database = DatabaseHelper.getInstance()
        // A failed download stays queued
        for (catalog in database.getQueuedCatalogs()) {
            try {
                val file = DownloadManager.getFile(catalog)
                // Creates the customer folder, without which writing the file throws.
                file.parentFile!!.mkdirs()
                // E.g. customer c, catalog k: the kiosk URL plus c/k, saved to filesDir/c/k.
                file.writeBytes(URL(KioskRepository.getKioskUrl() + catalog.customer + "/" + catalog.catalog).readBytes())
                database.setDownloaded(catalog)
                Logging.debug(this, "Downloaded " + file)
            } catch (e: IOException) {
                Logging.error(this, "Failed download of " + catalog, e)
            }
        }
        // Reached even when downloads fail, since each IOException is caught inside the loop.
        WakefulBroadcastReceiver.completeWakefulIntent(intent)
    }
}
