/*
 * Queues catalogs in the database and removes replaced ones from disk and database; getFile puts
 * each under filesDir/customer/catalog, the path DownloadService writes.
 */
package com.velrotor.reader.model.network

import com.velrotor.reader.Application
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem
import com.velrotor.reader.model.database.CatalogData
import com.velrotor.reader.model.database.DatabaseHelper

import java.io.File

class DownloadManager {

    /**
     * Its result is addCatalog's, so queuing a pair twice still leaves one row.
     */
    fun addToQueue(item: ProvisionalItem, isAutoDownload: Boolean, inBackground: Boolean) =
            DatabaseHelper.getInstance().addCatalog(item.customer, item.catalog)

    fun replaceCatalog(catalog: CatalogData) {
        getFile(catalog).delete()
        DatabaseHelper.getInstance().deleteCatalog(catalog)
    }

    companion object {

        fun getFile(catalog: CatalogData) = File(Application.getAppContext().filesDir, catalog.customer + "/" + catalog.catalog)
    }
}
