/*
 * Static helpers converting between strings, longs, booleans and hand-built JSON fragments.
 */
package com.zalnetor.inspection.common

class Utils {

    companion object {

        /**
         * Any parse failure yields initial; "12a" with initial 0 returns 0.
         */
        fun string2long(value: String, initial: Long) : Long {
            try {
                return value.toLong()
            } catch (e: Exception) {
                return initial
            }
        }

        fun string2json(key: String, value: String): String {
            // The value is inserted unescaped; ("a","b") gives "a":"b".
            return "\"" + key + "\":\"" + value + "\""
        }

        fun string2json(key: String, value: Long): String {
            return "\"" + key + "\":" + value
        }

        fun boolean2Long(value: Boolean): Long {
            return if (value) {
                1
            } else {
                0
            }
        }

        fun long2boolean(value: Long): Boolean {
            // Only exactly 1 maps to true; 2 or -1 give false.
            return value == 1L
        }
    }
}
