/*
 * Auto-downloads only an item whose customer and catalog have no row, so a queued catalog is not
 * queued twice.
 */
package com.velrotor.reader.model.network

import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem
import com.velrotor.reader.model.database.DatabaseHelper

object DownloadUtil {

    /**
     * A catalog that is not stored yet is new to the user.
     */
    fun shouldAutoDownload(item: ProvisionalItem) = DatabaseHelper.getInstance().getCatalog(item.customer, item.catalog) == null
}
