/*
 * Holds one day's inspection record for a staff member and turns it into a request. urlParam
 * builds the path from staffCd and targetDate, and isPost always returns true. post serializes
 * every data field into a JSON object string.
 */
package com.zalnetor.inspection.bean

import org.json.JSONException
import org.json.JSONObject

class InspectionRequestBean: IRequestBean {

    var staffCd: String = ""
    var centerCd: String = ""
    var blockCd: String = ""
    var courseCd: String = ""
    var targetDate: String = ""
    var attendance: Long = 0
    var keyMobile: Long = 0
    var card: Long = 0
    var gargle: Long = 0
    var drinking: Long = 0
    var health: Long = 0
    var sleeping: String = ""
    /**
     * Starts at -1 rather than 0, so an unset temperature is sent as -1 in the JSON body.
     */
    var bodyTemperature: Long = -1
    var note: String = ""
    var clientTimestamp: Long = 0
    /**
     * Unlike the other fields, this is not written to the JSON body; method() returns it as is,
     * and it is null until set.
     */
    var method: String? =null

    override fun urlParam(): String {
        // Empty staffCd and targetDate leave adjacent slashes, e.g.
        // "/api/v1.0/inspections//datas/".
        return "/api/v1.0/inspections/" + staffCd + "/datas/" + targetDate
    }

    override fun isPost(): Boolean {
        return true
    }

    override fun method(): String? {
        return method
    }

    @Throws(JSONException::class)
    override fun post(): String? {
        val obj = JSONObject()
        obj.put("staffCd", staffCd)
        obj.put("centerCd", centerCd)
        obj.put("blockCd", blockCd)
        obj.put("courseCd", courseCd)
        obj.put("targetDate", targetDate)
        obj.put("attendance", attendance)
        obj.put("keyMobile", keyMobile)
        obj.put("card", card)
        obj.put("gargle", gargle)
        obj.put("drinking", drinking)
        obj.put("health", health)
        obj.put("sleeping", sleeping)
        obj.put("bodyTemperature", bodyTemperature)
        obj.put("note", note)
        obj.put("clientTimestamp", clientTimestamp)

        return obj.toString()
    }


}
