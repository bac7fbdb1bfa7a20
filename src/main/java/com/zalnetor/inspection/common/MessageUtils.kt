/*
 * Looks up a message template by id in a list of MessageInfo and fills its placeholders with
 * java.text.MessageFormat. The I, W and E constants are id strings to pass as messageId.
 */
package com.zalnetor.inspection.common

import com.zalnetor.inspection.db.MessageInfo
import java.text.MessageFormat

class MessageUtils {

    companion object {

        const val I001 = "I001"
        const val I002 = "I002"
        const val I003 = "I003"
        const val I004 = "I004"
        const val I005 = "I005"

        const val W001 = "W001"
        const val W002 = "W002"
        const val W003 = "W003"
        const val W004 = "W004"
        const val W005 = "W005"

        const val E001 = "E001"
        const val E002 = "E002"
        const val E003 = "E003"
        const val E004 = "E004"
        const val E005 = "E005"

        /**
         * Returns the first entry whose messageId equals the id, formatted with replaces. For
         * example, template "{0} missing" with "X" gives "X missing". Returns null for a null list
         * or no match.
         */
        fun getMessage(infos: List<MessageInfo>?, messageId: String, vararg replaces: String): String? {

            infos?.forEach {
                if (it.messageId.equals(messageId)) {
                    return MessageFormat.format(it.message, *replaces)
                }
            }
            return null
        }
    }
}
