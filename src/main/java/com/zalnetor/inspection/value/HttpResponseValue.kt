/*
 * Mutable holder pairing an HTTP status code with its response body.
 */
package com.zalnetor.inspection.value

class HttpResponseValue {
    var responseCode: Int = 0
    var responseText: String = ""
}
