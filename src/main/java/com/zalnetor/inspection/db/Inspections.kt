/*
 * Reads and writes daily inspection records in the t_inspections table, each identified by a staff
 * code and target date and holding string codes, numeric check results and two timestamps. The
 * activity-based search opens the client database through ClientDbHelper, hands off to the
 * database-based search and closes both afterwards. That search reads at most one row into a new
 * instance. insert and update each write an instance through a database supplied by the caller,
 * and update locates the row by STAFF_CD and TARGET_DATE. Those two fields therefore act as the
 * record's key, while every other column is overwritten. TRUE and FALSE name 1 and 0 as integer
 * flag values.
 */
package com.zalnetor.inspection.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.support.v7.app.AppCompatActivity

import com.zalnetor.inspection.common.MessageUtils
import com.zalnetor.inspection.exception.BaseException

class Inspections {
    companion object {
        // テーブル名
        const val TABLE_NAME = "t_inspections"

        // TRUE値
        const val TRUE = 1

        // FALSE値
        const val FALSE = 0

        /**
         * 検索処理
         */
        fun search(
            activity: AppCompatActivity,
            staffCd: String,
            targetDate: String
        ): Inspections? {
            // Owns the helper and connection it opens: the database is closed before the helper,
            // and errors from closing are dropped so they cannot replace the result or an
            // exception already being thrown.
            var clientDbHelper: ClientDbHelper? = null
            var clientDb: SQLiteDatabase? = null

            try {
                clientDbHelper = ClientDbHelper(activity)
                clientDb = clientDbHelper.readableDatabase
                // There is no catch at this level, so an error while opening the database
                // propagates as thrown; only the inner search wraps errors in BaseException.
                return search(clientDb, staffCd, targetDate)
            } finally {
                clientDb?.apply {
                    try {

                        close()
                    } catch (ignore: Exception) {

                    }
                }
                clientDbHelper?.apply {
                    try {

                        close()
                    } catch (ignore: Exception) {

                    }
                }
            }
        }

        /**
         * 検索処理(DB指定)
         */
        fun search(
            client: SQLiteDatabase,
            staffCd: String,
            targetDate: String
        ): Inspections? {
            // Bound in order to the two ? placeholders, STAFF_CD then TARGET_DATE, so the values
            // never become part of the SQL text.
            val params = arrayOf<String>(
                staffCd,
                targetDate
            )
            var result: Inspections? = null
            var cursor: Cursor? = null

            try {
                cursor = client.rawQuery(
                    "SELECT * FROM ${TABLE_NAME} " +
                            "WHERE " +
                            " STAFF_CD = ?" +
                            " AND TARGET_DATE = ?"
                    , params
                )

                cursor.moveToFirst()

                // Returns null when no row matches; if several rows share the staff code and date,
                // only the first one is read.
                if (cursor.count > 0) {

                    result = Inspections().apply {
                        // this. is needed because the parameters staffCd and targetDate shadow the
                        // properties; without it the assignment would target the read-only
                        // parameter and fail to compile.
                        this.staffCd = cursor.getString(cursor.getColumnIndex("STAFF_CD"))
                        centerCd = cursor.getString(cursor.getColumnIndex("CENTER_CD"))
                        blockCd = cursor.getString(cursor.getColumnIndex("BLOCK_CD"))
                        courseCd = cursor.getString(cursor.getColumnIndex("COURSE_CD"))
                        this.targetDate = cursor.getString(cursor.getColumnIndex("TARGET_DATE"))
                        attendance = cursor.getLong(cursor.getColumnIndex("ATTENDANCE"))
                        keyMobile = cursor.getLong(cursor.getColumnIndex("KEY_MOBILE"))
                        card = cursor.getLong(cursor.getColumnIndex("CARD"))
                        gargle = cursor.getLong(cursor.getColumnIndex("GARGLE"))
                        drinking = cursor.getLong(cursor.getColumnIndex("DRINKING"))
                        health = cursor.getLong(cursor.getColumnIndex("HEALTH"))
                        // SLEEPING is read as text, while the other check columns are read as
                        // numbers.
                        sleeping = cursor.getString(cursor.getColumnIndex("SLEEPING"))
                        // The column is named BODY_TEMPERTURE, and getColumnIndex needs that exact
                        // name; update uses the same name.
                        bodyTemperature = cursor.getLong(cursor.getColumnIndex("BODY_TEMPERTURE"))
                        note = cursor.getString(cursor.getColumnIndex("NOTE"))
                        clientTimestamp = cursor.getLong(cursor.getColumnIndex("CLIENT_TIMESTAMP"))
                        uploadTimestamp = cursor.getLong(cursor.getColumnIndex("UPLOAD_TIMESTAMP"))
                    }
                }

            } catch (e: BaseException) {
                throw e
            } catch (e: Exception) {
                // BaseException is rethrown unchanged above so it is not wrapped twice; other
                // errors are wrapped with the table name.
                throw BaseException(CodeInfo.TAG, MessageUtils.E001, TABLE_NAME, e)
            } finally {
                cursor?.close()
            }
            return result
        }
    }

    // 職員コード
    var staffCd = String()

    // センターコード
    var centerCd: String = String()

    // ブロックコード
    var blockCd: String = String()

    // コースコード
    var courseCd: String = String()

    // 対象日
    var targetDate: String = String()

    // 出勤
    var attendance: Long = 0

    // 鍵
    var keyMobile: Long = 0

    // 名刺
    var card: Long = 0

    // うがい
    var gargle: Long = 0

    // 飲水量
    var drinking: Long = 0

    // 健康状態
    var health: Long = 0

    // 睡眠時間
    var sleeping: String = String()

    // 体温
    var bodyTemperature: Long = 0

    // 備考
    var note: String = String()

    // クライアント登録日時
    var clientTimestamp: Long = 0

    // 本部アップロード日時
    var uploadTimestamp: Long = 0

    /**
     * 登録処理
     */
    fun insert(client: SQLiteDatabase): Long {
        var result: Long
        // Sixteen positional parameters and no column list, so binding order must match the
        // table's column order. Positions 1 to 5 take the codes and the date, 6 to 11 the numeric
        // checks, 12 sleeping, 13 temperature, 14 the note, and 15 to 16 the two timestamps.
        val statement = client.compileStatement(
            "INSERT INTO ${TABLE_NAME} VALUES (" +
                    "?,?,?,?,?,?,?,?,?,?" +
                    ",?,?,?,?,?,?" +
                    ")"
        )
        try {
            // String fields start as empty strings rather than null, so a freshly built instance
            // passes bindString's null check.
            statement.bindString(1, this.staffCd)
            statement.bindString(2, this.centerCd)
            statement.bindString(3, this.blockCd)
            statement.bindString(4, this.courseCd)
            statement.bindString(5, this.targetDate)

            statement.bindLong(6, this.attendance)
            statement.bindLong(7, this.keyMobile)
            statement.bindLong(8, this.card)
            statement.bindLong(9, this.gargle)
            statement.bindLong(10, this.drinking)
            statement.bindLong(11, this.health)
            statement.bindString(12, this.sleeping)
            statement.bindLong(13, this.bodyTemperature)

            statement.bindString(14, this.note)

            statement.bindLong(15, this.clientTimestamp)
            statement.bindLong(16, this.uploadTimestamp)

            // executeInsert returns the new row ID, or -1 if no row was inserted.
            result = statement.executeInsert()
        } catch (e: Exception) {
            throw BaseException(CodeInfo.TAG, MessageUtils.E001, TABLE_NAME, e)
        } finally {

            statement.close()
        }
        return result
    }

    /**
     * 更新処理
     */
    fun update(client: SQLiteDatabase): Int {
        var result: Int
        // Rewrites every non-key column of the row whose STAFF_CD and TARGET_DATE equal this
        // instance's values; the key fields appear only in WHERE, so this method cannot change
        // them.
        val statement = client.compileStatement(
            "UPDATE " +
                    "${TABLE_NAME} " +
                    "SET " +
                    " " +
                    "CENTER_CD = ?" +
                    ", BLOCK_CD = ?" +
                    ", COURSE_CD = ?" +
                    ", ATTENDANCE = ?" +
                    ", KEY_MOBILE = ?" +
                    ", CARD = ?" +
                    ", GARGLE = ?" +
                    ", DRINKING = ?" +
                    ", HEALTH = ?" +
                    ", SLEEPING = ?" +
                    ", BODY_TEMPERTURE = ?" +
                    ", NOTE = ?" +

                    ", CLIENT_TIMESTAMP = ?" +
                    ", UPLOAD_TIMESTAMP = ?" +
                    " " +
                    "WHERE" +
                    " STAFF_CD = ?" +
                    " AND TARGET_DATE = ?"
        )
        try {
            // Parameters 1 to 14 follow the SET list order, and 15 and 16 fill the WHERE clause.
            // Adding a SET column therefore means renumbering both key bindings.
            statement.bindString(1, this.centerCd)
            statement.bindString(2, this.blockCd)
            statement.bindString(3, this.courseCd)

            statement.bindLong(4, this.attendance)
            statement.bindLong(5, this.keyMobile)
            statement.bindLong(6, this.card)
            statement.bindLong(7, this.gargle)
            statement.bindLong(8, this.drinking)
            statement.bindLong(9, this.health)
            statement.bindString(10, this.sleeping)
            statement.bindLong(11, this.bodyTemperature)

            statement.bindString(12, this.note)

            statement.bindLong(13, this.clientTimestamp)
            statement.bindLong(14, this.uploadTimestamp)

            statement.bindString(15, this.staffCd) // 職員コード
            statement.bindString(16, this.targetDate) // 対象日

            // Returns the number of rows changed. A result of 0 means no record exists for this
            // staff code and date, and nothing is written in that case.
            result = statement.executeUpdateDelete()
        } catch (e: Exception) {
            throw BaseException(CodeInfo.TAG, MessageUtils.E001, TABLE_NAME, e)
        } finally {
            statement.close()
        }
        return result
    }
}
