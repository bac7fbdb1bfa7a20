/*
 * Application subclass that keeps the selected codes, server url and loaded env, code and message
 * lists as mutable nullable fields.
 */
package com.zalnetor.inspection.common

import android.app.Application
import com.zalnetor.inspection.db.CodeInfo
import com.zalnetor.inspection.db.EnvInfo
import com.zalnetor.inspection.db.MessageInfo

class Globals: Application() {

    companion object {

        const val BASIC_STR = "aW5zcGVjdGlvbjpjb29wY29vcEBpbnNwZWN0aW9u"
    }

    var url: String? = null
    var centerCd: String? = null
    var blockCd: String? = null
    var courseCd: String? = null
    var staffCd: String? = null
    var targetDate: String? = null
    /**
     * Each list stays null until assigned; getMessage returns null for a null message list.
     */
    var envs: List<EnvInfo>? = null
    var codes: List<CodeInfo>? = null
    var messages: List<MessageInfo>? = null
}
