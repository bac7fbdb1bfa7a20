/*
 * Maps rows of the m_env_info table to EnvInfo objects, each holding a key and nine string values.
 * The activity-based search opens the master database through MasterDbHelper. It then hands off to
 * the database-based search, which reads every row ordered by ENV_KEY, and closes everything
 * afterwards. The list-based search then finds one entry by key in memory, so a loaded list can be
 * searched repeatedly without querying again. delete empties the table and insert writes one
 * instance, both on a database the caller opens and closes. Failures other than BaseException are
 * wrapped in BaseException with MessageUtils.E001 and the table name.
 */
package com.zalnetor.inspection.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.support.v7.app.AppCompatActivity

import com.zalnetor.inspection.common.MessageUtils
import com.zalnetor.inspection.exception.BaseException

class EnvInfo {

    companion object {
        // 業務名
        val TAG: String = EnvInfo::class.java.canonicalName

        // ブロックコード
        const val BLOCK = "SYSTEM_ENV"

        // テーブル名
        const val TABLE_NAME = "m_env_info"

        /**
         * Owns the helper and connection it opens. The finally block closes the database before
         * the helper, and any error from closing is dropped so it cannot replace the returned list
         * or an exception already being thrown.
         */
        fun search(activity: AppCompatActivity): List<EnvInfo>? {
            var dbHelper: MasterDbHelper? = null
            var db: SQLiteDatabase? = null

            try {
                dbHelper = MasterDbHelper(activity)
                db = dbHelper.readableDatabase
                return search(db)
            } catch (e: BaseException) {
                throw e
            } finally {
                db?.apply {
                    try {

                        close()
                    } catch (ignore: Exception) {

                    }
                }
                dbHelper?.apply {
                    try {

                        close()
                    } catch (ignore: Exception) {

                    }
                }
            }
        }

        /**
         * Returns null, not an empty list, when the table has no rows, because the list is only
         * created inside the loop.
         */
        fun search(master: SQLiteDatabase): List<EnvInfo>? {
            var result: ArrayList<EnvInfo>? = null
            var cursor: Cursor? = null
            try {
                cursor = master.rawQuery(
                    "SELECT " +
                            "* " +
                            "FROM ${TABLE_NAME} " +
                            "ORDER BY ENV_KEY"
                    , null
                )
                // With a count of 0 the range 0..-1 is empty, so the loop never reads from a
                // cursor that has no current row.
                cursor.moveToFirst()
                val size = cursor.count
                for (i in 0..size-1) {

                    // Creates the list on the first pass; after the first add it is non-empty, so
                    // later passes keep appending to that same list.
                    if (result == null || result.isEmpty()) {

                        result = ArrayList()
                    }
                    val envInfo = EnvInfo().apply {

                        envKey = cursor.getString(cursor.getColumnIndex("ENV_KEY"))
                        value01 = cursor.getString(cursor.getColumnIndex("VALUE_01"))
                        value02 = cursor.getString(cursor.getColumnIndex("VALUE_02"))
                        value03 = cursor.getString(cursor.getColumnIndex("VALUE_03"))
                        value04 = cursor.getString(cursor.getColumnIndex("VALUE_04"))
                        value05 = cursor.getString(cursor.getColumnIndex("VALUE_05"))
                        value06 = cursor.getString(cursor.getColumnIndex("VALUE_06"))
                        value07 = cursor.getString(cursor.getColumnIndex("VALUE_07"))
                        value08 = cursor.getString(cursor.getColumnIndex("VALUE_08"))
                        value09 = cursor.getString(cursor.getColumnIndex("VALUE_09"))
                    }
                    result.add(envInfo)
                    cursor.moveToNext()
                }
            } catch (e: BaseException) {
                throw e
            } catch (e: Exception) {
                // BaseException is rethrown unchanged above so it is not wrapped twice; any other
                // error, such as a failed query, becomes a BaseException carrying the table name.
                throw BaseException(TAG, MessageUtils.E001, TABLE_NAME, e)
            } finally {
                cursor?.close()
            }
            return result
        }

        /**
         * Linear scan that returns the first entry whose envKey equals the given key, or null when
         * infos is null or nothing matches; an entry with a null envKey simply does not match.
         */
        fun search(infos: List<EnvInfo>?, envKey: String): EnvInfo? {
            var result: EnvInfo? = null
            try {
                infos?.apply {
                    val size = infos.size

                    for (i in 0..size-1) {

                        if (infos.get(i).envKey.equals(envKey)) {

                            return infos.get(i)
                        }
                    }
                }
            } catch (e: Exception) {
                throw BaseException(TAG, MessageUtils.E001, TABLE_NAME, e)
            }
            return result
        }

        /**
         * Removes every row and returns how many were deleted; the statement is closed in finally
         * even when execution fails.
         */
        fun delete(master: SQLiteDatabase):Int {
            var result:Int
            val statement = master.compileStatement("DELETE FROM ${TABLE_NAME}")
            try {

                result = statement.executeUpdateDelete()
            } catch (e: Exception) {
                throw BaseException(TAG, MessageUtils.E001, TABLE_NAME, e)
            } finally {
                statement.close()
            }
            return result
        }

    }

    var envKey: String? = null

    var value01: String? = null
    var value02: String? = null
    var value03: String? = null
    var value04: String? = null
    var value05: String? = null
    var value06: String? = null
    var value07: String? = null
    var value08: String? = null
    var value09: String? = null

    /**
     * 登録処理
     */
    fun insert(master: SQLiteDatabase):Long {
        var result:Long
        // Binds by position into a VALUES list with no column names, so the ten parameters must
        // follow the table's column order: ENV_KEY first, then VALUE_01 to VALUE_09.
        val statement = master.compileStatement(
            "INSERT INTO ${TABLE_NAME} VALUES (" +
                    "?,?,?,?,?,?,?,?,?,?" +
                    ")")
        try {
            // bindString rejects null, so every field must be set before calling; a null field
            // ends in a BaseException rather than a NULL column.
            statement.bindString(1, this.envKey)

            statement.bindString(2, this.value01)
            statement.bindString(3, this.value02)
            statement.bindString(4, this.value03)
            statement.bindString(5, this.value04)
            statement.bindString(6, this.value05)
            statement.bindString(7, this.value06)
            statement.bindString(8, this.value07)
            statement.bindString(9, this.value08)
            statement.bindString(10, this.value09)

            // executeInsert returns the new row ID, or -1 if no row was inserted.
            result = statement.executeInsert()
        } catch (e: Exception) {
            throw BaseException(TAG, MessageUtils.E001, TABLE_NAME, e)
        } finally {
            statement.close()
        }
        return result
    }
}
