/*
 * Fetches the kiosk's provisional list as JSON and parses it into ProvisionalKt; getKioskUrl is
 * also the base that DownloadService adds customer/catalog to.
 */
package com.velrotor.reader.repository

import com.velrotor.reader.R
import com.velrotor.reader.base.ContextHolder
import com.velrotor.reader.base.model.ProvisionalKt
import com.velrotor.reader.base.model.ProvisionalKt.ProvisionalItem

import io.reactivex.Single

import java.net.URL

import javax.inject.Inject

import org.json.JSONArray
import org.json.JSONObject

class KioskRepository @Inject constructor() {

    /**
     * The request runs only on subscribe, on the caller's scheduler; errors go to onError, e.g. a
     * 404 as FileNotFoundException, as the tests check.
     */
    fun getProvisional(): Single<ProvisionalKt> = Single.fromCallable {
        val json = JSONObject(URL(getKioskUrl() + "provisional").readText())
        ProvisionalKt(json.getJSONArray("provisionalItems").objects().map {
            // customer and catalog throw JSONException if absent; the flag defaults to false and
            // replaceList to null.
            ProvisionalItem(it.getString("customer"), it.getString("catalog"),
                    it.optBoolean("canThisReplaceAnExistingCatalog"),
                    it.optJSONArray("replaceList")?.objects()?.map { replaced ->
                        Pair(replaced.getString("customer"), replaced.getString("catalog"))
                    })
        })
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    companion object {

        fun getKioskUrl(): String = ContextHolder.getInstance().getVolatileResources().getString(R.string.kiosk_url)
    }
}
