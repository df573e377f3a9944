/*
 * Parsed provisional list: each item is a customer's catalog, a replace flag and optional
 * customer-catalog pairs it replaces.
 */
package com.velrotor.reader.base.model

data class ProvisionalKt(val provisionalItems: List<ProvisionalItem>) {

    data class ProvisionalItem(
            val customer: String,
            val catalog: String,
            val canThisReplaceAnExistingCatalog: Boolean,
            val replaceList: List<Pair<String, String>>?)
}
