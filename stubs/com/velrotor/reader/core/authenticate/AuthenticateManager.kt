// Stand-in for the sign-in service, which is not rebuilt: it grants any non-blank customer and
// catalog and refuses a blank one.
package com.velrotor.reader.core.authenticate

import javax.inject.Inject

class AuthenticateManager @Inject constructor() {

    data class Response(val customer: String, val catalog: String, val granted: Boolean) {

        fun isSuccessful() = granted
    }

    fun authenticate(customer: String, catalog: String) =
            Response(customer, catalog, customer.isNotBlank() && catalog.isNotBlank())
}
