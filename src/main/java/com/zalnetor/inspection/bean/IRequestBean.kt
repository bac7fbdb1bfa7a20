/*
 * Describes an outgoing HTTP request: its path, whether to post, method and body.
 */
package com.zalnetor.inspection.bean

import org.json.JSONException

interface IRequestBean {

    fun urlParam(): String

    fun isPost(): Boolean
    fun method(): String?
    @Throws(JSONException::class)
    fun post(): String?
}
