/*
 * An exception that carries a tag, a message id and a list of replacement strings, for building a
 * message from them elsewhere. Every constructor attaches the original exception with
 * addSuppressed, so that exception is not set as the cause.
 */
package com.zalnetor.inspection.exception

class BaseException : Exception {
    var tag: String? = null
    var messageId: String? = null
    var replaces: ArrayList<String>? = null

    /**
     * With this constructor, tag, messageId and replaces all stay null.
     */
    constructor(e: Exception) {
        addSuppressed(e)
    }

    constructor(tag: String, messageId: String, e: Exception) {
        addSuppressed(e)

        this.tag = tag
        this.messageId = messageId
    }

    /**
     * A single replacement string is stored as a one-element list, so the two replacement
     * constructors store the same shape.
     */
    constructor(tag: String, messageId: String, replaces: String, e: Exception) {
        addSuppressed(e)

        this.tag = tag
        this.messageId = messageId
        this.replaces = ArrayList()
        this.replaces!!.add(replaces)
    }

    constructor(tag: String, messageId: String, replaces: Array<String>, e: Exception) {
        addSuppressed(e)

        this.tag = tag
        this.messageId = messageId
        this.replaces = ArrayList()
        for (i in replaces.indices) {
            this.replaces!!.add(replaces[i])
        }
    }
}
