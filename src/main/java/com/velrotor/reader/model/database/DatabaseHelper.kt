/*
 * Stores catalogs by customer and catalog in SQLite with a downloaded flag, so a row at 0 means
 * queued. Rows enter queued through addCatalog, DownloadService takes getQueuedCatalogs and marks
 * each with setDownloaded, and DownloadManager drops replaced ones with deleteCatalog.
 */
package com.velrotor.reader.model.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.velrotor.reader.Application

/**
 * One catalogs row, with downloaded true for any nonzero column value.
 */
data class CatalogData(val customer: String, val catalog: String, private val downloaded: Boolean) {

    fun isDownloaded() = downloaded
}

class DatabaseHelper private constructor(val context: Context) : SQLiteOpenHelper(context, "reader.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // The composite primary key makes a repeated customer and catalog a conflict, which
        // addCatalog ignores.
        db.execSQL("CREATE TABLE catalogs (customer TEXT, catalog TEXT, downloaded INTEGER, PRIMARY KEY (customer, catalog))")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun getCatalog(customer: String, catalog: String) =
            getCatalogs("customer = ? AND catalog = ?", customer, catalog).firstOrNull()

    fun getQueuedCatalogs() = getCatalogs("downloaded = 0")

    /**
     * Placeholders in where are bound from args in order; columns are read by position, in CREATE
     * TABLE order.
     */
    private fun getCatalogs(where: String, vararg args: String) =
            readableDatabase.rawQuery("SELECT * FROM catalogs WHERE " + where, args).use {
                // The sequence ends at the first failed moveToNext, and use closes the cursor
                // after toList.
                generateSequence { if (it.moveToNext()) CatalogData(it.getString(0), it.getString(1), it.getInt(2) != 0) else null }.toList()
            }

    // Stores the catalog as not downloaded; false when it is stored already
    fun addCatalog(customer: String, catalog: String) = writableDatabase
            .compileStatement("INSERT OR IGNORE INTO catalogs VALUES (?, ?, 0)")
            .apply { bindAllArgsAsStrings(arrayOf(customer, catalog)) }.executeInsert() != -1L

    fun setDownloaded(catalog: CatalogData) {
        writableDatabase.execSQL("UPDATE catalogs SET downloaded = 1 WHERE customer = ? AND catalog = ?", arrayOf(catalog.customer, catalog.catalog))
    }

    fun deleteCatalog(catalog: CatalogData) {
        writableDatabase.execSQL("DELETE FROM catalogs WHERE customer = ? AND catalog = ?", arrayOf(catalog.customer, catalog.catalog))
    }

    companion object {

        private var instance: DatabaseHelper? = null

        // Follows the current application context
        fun getInstance(): DatabaseHelper {
            // Also true while instance is null, so the first call creates the helper.
            if (instance?.context != Application.getAppContext()) {
                instance = DatabaseHelper(Application.getAppContext())
            }
            return instance!!
        }
    }
}
