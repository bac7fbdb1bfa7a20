/*
 * Holds one row of the m_message_info table (id, level and text), with companion helpers that
 * read, look up and delete rows, plus an insert for one instance. A caller typically loads every
 * row once with search(activity), which opens and closes the master database through
 * MasterDbHelper. It then picks single messages from that list with search(list, id) and does not
 * query again. Database failures are wrapped in BaseException carrying MessageUtils.E001 and the
 * table name.
 */
package com.zalnetor.inspection.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.support.v7.app.AppCompatActivity
import com.zalnetor.inspection.common.MessageUtils
import com.zalnetor.inspection.exception.BaseException

class MessageInfo {
    var messageId: String? = null
    var messageLevel: String? = null
    var message:String? = null

    companion object {
        val TAG   : String = MessageInfo::class.java.canonicalName
        const val TABLE_NAME    : String = "m_message_info"

        const val W001 : String = "W001"
        const val I001 : String = "I001"

        /**
         * Returns null rather than an empty list when the table has no rows, so callers must check
         * for null.
         */
        fun search(activity  : AppCompatActivity) : List<MessageInfo>? {
            val masterHelper = MasterDbHelper(activity)
            var masterDb: SQLiteDatabase? = null
            var messageInfo: List<MessageInfo>? = null

            try {
                masterDb = masterHelper.readableDatabase
                messageInfo = search(masterDb)
            } catch (e: BaseException) {
                throw e
            } finally {
                // Errors while closing are swallowed so that they cannot hide the result or the
                // exception already being thrown.
                if (masterDb != null) {
                    try {
                        masterDb.close()
                    } catch (ignored: Exception) {
                    }

                }
                try {
                    masterHelper.close()
                } catch (ignored: Exception) {
                }

            }
            return messageInfo
        }

        /**
         * Reads rows in MESSAGE_ID order; for example, three rows give a three-element list sorted
         * by id, and zero rows give null.
         */
        fun search(masterDb: SQLiteDatabase) : List<MessageInfo>? {
            var messageInfo: ArrayList<MessageInfo>? =null
            var cursor: Cursor? = null

            try {
                cursor = masterDb.rawQuery(
                        "SELECT * FROM " + TABLE_NAME + " ORDER BY " + "MESSAGE_ID", null)
                cursor.moveToFirst()
                val recordCount = cursor.count


                // Steps through the rows by count, moving the cursor after each one, so
                // moveToFirst above must run before the loop.
                for (i in 0 until recordCount) {
                    // The list is created on the first row only; after the first add it is no
                    // longer empty, so it is never replaced.
                    if (messageInfo == null || messageInfo.isEmpty()) {
                        messageInfo = ArrayList()
                    }
                    val info = MessageInfo()
                    info.messageId = cursor.getString(cursor.getColumnIndex("MESSAGE_ID"))
                    info.messageLevel = cursor.getString(cursor.getColumnIndex("MESSAGE_LEVEL"))
                    info.message = cursor.getString(cursor.getColumnIndex("MESSAGE"))
                    messageInfo.add(info)
                    cursor.moveToNext()
                }
            } catch (e: Exception) {
                // Any failure, from the query itself or from reading a column, reaches the caller
                // as a BaseException.
                throw BaseException(TAG, MessageUtils.E001, TABLE_NAME, e)
            } finally {
                cursor?.close()
            }

            return messageInfo
        }

        fun search(messageInfo: List<MessageInfo>?, messageId: String): MessageInfo? {
            try {
                if (messageInfo != null) {
                    val size = messageInfo.size

                    for (i in 0 until size) {
                        // The match is case sensitive, and the first matching entry wins; an entry
                        // with a null id never matches a given id.
                        if (messageInfo[i].messageId.equals(messageId, ignoreCase = false)) {
                            return messageInfo[i]
                        }
                    }
                }
            } catch (e: Exception) {
                throw BaseException(TAG, MessageUtils.E001, TABLE_NAME, e)
            }
            return null
        }

        /**
         * Removes every row from the table and returns how many were deleted. The statement is
         * compiled outside the try block, so a compile error is not wrapped.
         */
        fun delete(masterDb: SQLiteDatabase): Int {
            var deleteResult = 0

            val sqlBuff = ("DELETE FROM "
                    + TABLE_NAME)

            val preparedStatement: SQLiteStatement = masterDb.compileStatement(sqlBuff)

            try {
                deleteResult = preparedStatement.executeUpdateDelete()
            } catch (e: Exception) {
                throw BaseException(TAG, MessageUtils.E001, TABLE_NAME, e)
            } finally {
                preparedStatement.close()
            }
            return deleteResult
        }
    }

    /**
     * The values are bound by position, so the table's column order must be id, level, then
     * message. The method returns the new row id, or -1 if no insert happened.
     */
    @Throws(BaseException::class)
    fun insert(masterDb: SQLiteDatabase) : Long{
        var insertResult = -1L

        val sqlBuff = (("INSERT INTO "
                + TABLE_NAME
                + " VALUES ("
                + "?,?,?")
                + ")")

        val preparedStatement: SQLiteStatement = masterDb.compileStatement(sqlBuff)

        try {
            preparedStatement.bindString(1, this.messageId)
            preparedStatement.bindString(2, this.messageLevel)
            preparedStatement.bindString(3, this.message)

            insertResult = preparedStatement.executeInsert()
        } catch (e: Exception) {
            throw BaseException(TAG, MessageUtils.E001, TABLE_NAME, e)
        } finally {
            preparedStatement.close()
        }
        return insertResult
    }


}
