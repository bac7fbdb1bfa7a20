/*
 * Mutable holder for a progress amount and an optional message.
 */
package com.zalnetor.inspection.value

class ProgressValue {
    var progress: Int = 0
    var message: String? = null
}
