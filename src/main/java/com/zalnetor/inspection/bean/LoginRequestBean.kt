/*
 * Builds a GET request on the same staff and date path, optionally adding an embed query, and
 * carries no body.
 */
package com.zalnetor.inspection.bean

class LoginRequestBean: IRequestBean {

    /**
     * isPost returns this flag, while method() always reports GET and post() returns null.
     */
    var postFlg = false
    var masterFlg = false

    var centerCd: String = ""
    var blockCd: String = ""
    var courseCd: String = ""
    var staffCd: String = ""
    var targetDate: String = ""

    override fun urlParam(): String {

        var param = StringBuilder()
        param.append("/api")
        param.append("/v1.0")
        param.append("/inspections")
        param.append("/").append(staffCd)
        param.append("/datas/").append(targetDate)
        // For example, staffCd A and targetDate B give
        // "/api/v1.0/inspections/A/datas/B?embed=masters".
        if (masterFlg) {
            param.append("?embed=masters")
        }
        return param.toString()
    }

    override fun isPost(): Boolean {
        return postFlg
    }

    override fun method(): String? {
        return "GET"
    }

    override fun post(): String? {
        return null
    }

    fun isMaster(): Boolean {
        return masterFlg
    }
}
