/*
 * Mutable result record with a status, a title and text fields; the constants are the HTTP status
 * numbers for OK and timeout.
 */
package com.zalnetor.inspection.value

class ResultValue {
    companion object {
        const val TIMEOUT_ERROR = 408
        const val OK = 200
    }

    var status: Int = 0
    var title: Int = 0
    var message: String? = null
    var additional: String? = null

}
