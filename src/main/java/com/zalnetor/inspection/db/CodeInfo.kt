/*
 * Holds rows of the m_code_info code master table, one instance per row with a list id, key id,
 * nine string values and a sort key. The companion reads the whole table into a list ordered by
 * LIST_ID and SORT_KEY. The list-taking overloads then work in memory: they filter by list id,
 * find one entry by list id and key id, or map a value01 back to its key. insert and delete run on
 * a database the caller has opened, while search(activity) opens and closes its own
 * MasterDbHelper. Database and lookup failures are rethrown as BaseException carrying TAG and the
 * table name.
 */
package com.zalnetor.inspection.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.support.v7.app.AppCompatActivity
import com.zalnetor.inspection.common.MessageUtils
import com.zalnetor.inspection.exception.BaseException

/**
 * コードマスタ情報
  *
  */
class CodeInfo {

	var listId: String? = null
	var keyId: String? = null
	var value01: String? = null
	var value02: String? = null
	var value03: String? = null
	var value04: String? = null
	var value05: String? = null
	var value06: String? = null
	var value07: String? = null
	var value08: String? = null
	var value09: String? = null
	var sortKey: Long = 0

	/**
	 * コード情報インサート
	 *
	 * @param master マスタDB
	 */
	@Throws(BaseException::class)
	fun insert(master: SQLiteDatabase): Long {

		var cnt: Long = 0

		// The statement has twelve positional placeholders and no column list, so the binds below
		// must follow the table's column order.
		val sql: String = "INSERT INTO $TABLE_NAME VALUES (" +
				"?,?,?,?,?,?,?,?,?,?" +
				",?,?" +
				")"
		val stmt: SQLiteStatement = master.compileStatement(sql)


		try {

			// bindString rejects null, so all eleven string fields must be set before insert; the
			// resulting error is rethrown as BaseException.
			stmt.bindString( 1, this.listId)
			stmt.bindString( 2, this.keyId)
			stmt.bindString( 3, this.value01)
			stmt.bindString( 4, this.value02)
			stmt.bindString( 5, this.value03)
			stmt.bindString( 6, this.value04)
			stmt.bindString( 7, this.value05)
			stmt.bindString( 8, this.value06)
			stmt.bindString( 9, this.value07)
			stmt.bindString(10, this.value08)
			stmt.bindString(11, this.value09)
			stmt.bindLong  (12, this.sortKey)
			cnt = stmt.executeInsert()

		} catch (e: Exception) {
			throw BaseException(TAG, MessageUtils.E001, TABLE_NAME, e)
		} finally {
			stmt.close()
		}
		return cnt
	}

	companion object {

		const val TABLE_NAME: String = "m_code_info"
		/**
		 * Clients also uses this tag for its errors.
		 */
		val TAG: String    = CodeInfo::class.java.canonicalName
		const val ATTENDANCE: String = "ATTENDANCE"
		const val COURSE: String     = "COURSE"
		const val BLOCK: String      = "BLOCK"
		const val HEALTH: String     = "HEALTH"
		const val BODY_TEMPERTURE: String     = "BODY_TEMPERTURE"

		fun search(activity: AppCompatActivity): List<CodeInfo>? {

			val dbHelper: MasterDbHelper = MasterDbHelper(activity)
			var master: SQLiteDatabase? = null
			var results: List<CodeInfo>? = null

			try {
				master = dbHelper.readableDatabase

				// A BaseException from the query propagates, while errors from closing in finally
				// are swallowed.
				results = search(master)

			} finally {
				try {
					master?.close()
				} catch (e: java.lang.Exception) {
				}
				try {
					dbHelper.close()
				} catch (e: java.lang.Exception) {
				}
			}
			return results
		}

		/**
		 * コード情報をSELECT
		 *
		 * @param master マスタDB
		 */
		@Throws(BaseException::class)
		fun search(master: SQLiteDatabase): List<CodeInfo>? {

			var infoList: ArrayList<CodeInfo>? = null
			var info: CodeInfo
			var cursor: Cursor? = null

			try {
				val sql: String = "SELECT * FROM $TABLE_NAME ORDER BY LIST_ID, SORT_KEY"

				cursor = master.rawQuery(sql, null)
				cursor.moveToFirst()
				val cnt: Int = cursor.count
				// The loop runs once per row and advances the cursor after each one: 3 rows give a
				// list of 3, and 0 rows leave the result null rather than an empty list.
				for (i: Int in 0 until cnt) {

					// The list is created on the first row; it is never empty after that, so it is
					// kept.
					if (infoList == null || infoList.isEmpty()) {
						infoList = ArrayList<CodeInfo>()
					}

					info = CodeInfo()
					info.listId   = cursor.getString(cursor.getColumnIndex("LIST_ID"))
					info.keyId    = cursor.getString(cursor.getColumnIndex("KEY_ID"))
					info.value01  = cursor.getString(cursor.getColumnIndex("VALUE_01"))
					info.value02  = cursor.getString(cursor.getColumnIndex("VALUE_02"))
					info.value03  = cursor.getString(cursor.getColumnIndex("VALUE_03"))
					info.value04  = cursor.getString(cursor.getColumnIndex("VALUE_04"))
					info.value05  = cursor.getString(cursor.getColumnIndex("VALUE_05"))
					info.value06  = cursor.getString(cursor.getColumnIndex("VALUE_06"))
					info.value07  = cursor.getString(cursor.getColumnIndex("VALUE_07"))
					info.value08  = cursor.getString(cursor.getColumnIndex("VALUE_08"))
					info.value09  = cursor.getString(cursor.getColumnIndex("VALUE_09"))
					info.sortKey  = cursor.getLong(cursor.getColumnIndex("SORT_KEY"))
					infoList.add(info)

					cursor.moveToNext()
				}

			} catch (e: java.lang.Exception) {
				throw BaseException(TAG, MessageUtils.E001, TABLE_NAME, e)
			} finally {
				cursor?.close()
			}
			return infoList
		}

		/**
		 * コードリストからリストIDが一致するものを抽出
		 *
		 * @param infos    コードリスト情報
		 * @param listId   リストID
		 */
		fun search(infos: List<CodeInfo>?, listId: String): List<CodeInfo>? {

			var infoList: ArrayList<CodeInfo>? = null

			try {

				if (infos != null) {
					val cnt: Int = infos.size
					for (i: Int in 0 until cnt ) {

						// A null listId on an entry never matches, because the argument is
						// non-null; matching entries keep the input order.
						if (infos[i].listId.equals(listId)) {
							// コードIDが一致した場合
							if ( infoList == null || infoList.isEmpty() ) {
								infoList = ArrayList<CodeInfo>()
							}
							infoList.add(infos[i])
						}
					}
				}

			} catch (e: java.lang.Exception) {
				throw BaseException(TAG, MessageUtils.E001, TABLE_NAME, e)
			}
			// The result is null when infos is null or no entry matches.
			return infoList
		}


		/**
		 * コードリストからリストID、キーIDが一致するものを取得
		 *
		 * @param infos    コードリスト情報
		 * @param listId   リストID
		 * @param keyId    キーID
		 */
		fun search(infos: List<CodeInfo>?, listId: String, keyId: String): CodeInfo? {

			var info: CodeInfo? = null

			try {

				if (infos != null) {
					val cnt: Int = infos.size
					for (i: Int in 0 until cnt ) {

						// The first entry matching both ids is returned, and null is returned when
						// none does.
						if (infos[i].listId.equals(listId)
							&& infos[i].keyId.equals(keyId)) {
							// コードID、キーIDが一致した場合
							info = infos[i]
							break
						}
					}
				}

			} catch (e: java.lang.Exception) {
				throw BaseException(TAG, MessageUtils.E001, TABLE_NAME, e)
			}
			return info
		}


		/**
		 * コード情報をDELETE
		 *
		 * @param master マスタDB
		 */
		@Throws(BaseException::class)
		fun delete(master: SQLiteDatabase): Int {

			var cnt = 0
			val sql = ("DELETE FROM $TABLE_NAME")

			val stmt = master.compileStatement(sql)

			try {

				// Removes every row and returns how many were removed, which is 0 for an empty
				// table.
				cnt = stmt.executeUpdateDelete()

			} catch (e: java.lang.Exception) {
				throw BaseException(TAG, MessageUtils.E001, TABLE_NAME, e)
			} finally {
				stmt.close()
			}
			return cnt
		}



		/**
		 * キー値取得
		 *
		 * @param infos コードマスタ情報
		 * @param value 値
		 */
		fun getKey(infos: List<CodeInfo>?, value: String): String {

			var key: String = ""

			if (infos != null) {
				val cnt: Int = infos.size
				for (i: Int in 0 until cnt ) {

					// Matching looks only at value01 and ignores listId, so the first entry in
					// list order with that value wins, across every list in infos.
					if (value == infos[i].value01) {
						// 値が一致した場合
						key = infos[i].keyId!!
						break
					}
				}
			}
			// The result is an empty string when infos is null or nothing matches.
			return key
		}

		/**
		 * キー値取得
		 *
		 * @param infos コードマスタ情報
		 * @param value 値
		 */
		fun getKeyLong(infos: List<CodeInfo>?, value: String): Long {

			var key: Long = 0

			if (infos != null) {
				val cnt: Int = infos.size
				for (i: Int in 0 until cnt ) {

					if (value == infos[i].value01) {
						// 値が一致した場合
						key = infos[i].keyId!!.toLong()
						break
					}
				}
			}
			// The result is 0 when nothing matches, so a caller cannot tell a missing value from a
			// key of "0".
			return key
		}

	}


}
