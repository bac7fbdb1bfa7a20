/*
 * Stores and reads key/value pairs in the t_clients table of the client database. Each instance
 * carries one pair, which insert and update write through compiled statements on a database the
 * caller has opened. The companion search reads one pair by key, and replace inserts the pair or
 * updates it inside a transaction. The overloads that take an activity open a ClientDbHelper and
 * close both the database and the helper in finally, so each call stands alone. SQL failures
 * surface as BaseException, tagged with CodeInfo.TAG and the table name.
 */
package com.zalnetor.inspection.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.support.v7.app.AppCompatActivity
import com.zalnetor.inspection.common.MessageUtils
import com.zalnetor.inspection.exception.BaseException

/**
 * クライアント情報
  *
  */
class Clients {

	var clientKey: String? = null
	var clientValue: String? = null

	/**
	 * 同期情報インサート
	 *
	 * @param db クライアントDB
	 */
	@Throws(BaseException::class)
	fun insert(db: SQLiteDatabase): Long {

		var cnt: Long = 0

		val sql: String = "INSERT INTO $TABLE_NAME VALUES (" +
				"?,?" +
				")"

		val stmt: SQLiteStatement = db.compileStatement(sql)

		try {

			// bindString rejects null, so clientKey and clientValue must both be set before
			// insert; the resulting IllegalArgumentException leaves as BaseException.
			stmt.bindString( 1, this.clientKey)
			stmt.bindString( 2, this.clientValue)
			// The result is the new row id, or -1 when no row was inserted.
			cnt = stmt.executeInsert()

		} catch (e: Exception) {
			// Errors carry CodeInfo's tag, as this class has none, and this table's name.
			throw BaseException(CodeInfo.TAG, MessageUtils.E001, TABLE_NAME, e)
		} finally {
			stmt.close()
		}
		return cnt
	}


	/**
	 * 同期情報アップデート
	 *
	 * @param client クライアントDB
	 */
	@Throws(BaseException::class)
	fun update(client: SQLiteDatabase): Int {

		var cnt = 0
		val sql = ("UPDATE $TABLE_NAME"
				+ " SET "
				+ " CLIENT_VALUE = ?"
				+ " WHERE"
				+ " CLIENT_KEY = ?")

		val stmt = client.compileStatement(sql)

		try {

			stmt.bindString(1, this.clientValue)
			stmt.bindString(2, this.clientKey)
			// Gives the number of rows whose CLIENT_KEY matched, so 0 means no row has that key
			// and nothing changed.
			cnt = stmt.executeUpdateDelete()

		} catch (e: java.lang.Exception) {
			throw BaseException(CodeInfo.TAG, MessageUtils.E001, TABLE_NAME, e)
		} finally {
			stmt.close()
		}
		return cnt
	}


	companion object {

		const val TABLE_NAME: String = "t_clients"
		const val BASE_URL: String = "BASE_URL"
		const val CENTER_CD: String = "CENTER_CD"
		const val STAFF_CD: String = "STAFF_CD"

		fun search(activity: AppCompatActivity, clientKey: String): Clients? {

			val dbHelper: ClientDbHelper = ClientDbHelper(activity)
			var client: SQLiteDatabase? = null
			var results: Clients? = null

			try {
				// A BaseException from the lookup propagates to the caller, while errors from
				// closing in finally are swallowed.
				client = dbHelper.readableDatabase

				results = search(client, clientKey)

			} finally {
				try {
					client?.close()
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
		 * 同期情報をSELECT
		 *
		 * @param client    クライアントDB
		 * @param clientKey キー
		 */
		@Throws(BaseException::class)
		fun search(client: SQLiteDatabase, clientKey: String): Clients? {

			var info: Clients? = null
			val condition = arrayOf(clientKey)
			var cursor: Cursor? = null

			try {

				val  sql = ("SELECT * FROM $TABLE_NAME"
						+ " WHERE "
						+ " CLIENT_KEY = ?")

				cursor = client.rawQuery(sql, condition)
				// Only the first row is read; with no match, count is 0 and null is returned.
				cursor.moveToFirst()

				if (cursor.count > 0) {

					info = Clients()
					info.clientKey = cursor.getString(cursor.getColumnIndex("CLIENT_KEY"))
					info.clientValue = cursor.getString(cursor.getColumnIndex("CLIENT_VALUE"))
				}
			} catch (e: java.lang.Exception) {
				throw BaseException(CodeInfo.TAG, MessageUtils.E001, TABLE_NAME, e)
			} finally {
				cursor?.close()
			}
			return info
		}


		/**
		 * 同期情報をSELECTし、DBに登録し直す
		 *
		 * @param activity    AppCompatActivity
		 * @param clientKey   キー
		 * @param clientValue 値
		 */
		fun replace(activity: AppCompatActivity, clientKey: String, clientValue: String): Int {

			val dbHelper: ClientDbHelper = ClientDbHelper(activity)
			var client: SQLiteDatabase? = null
			var cnt: Int = 0

			try {
				client = dbHelper.writableDatabase
				// The lookup and the chosen write run in one transaction, so both either take
				// effect together or not at all.
				client.beginTransaction()

				// キーで検索
				val cl: Clients? = search(client, clientKey)

				if (cl == null) {
					// 存在しない場合は作成してインサート
					val newClient: Clients = Clients()
					newClient.clientKey = clientKey
					newClient.clientValue = clientValue
					// Insert returns the new row id, or -1 on failure, so it is turned into a count.
					cnt = if (newClient.insert(client) == -1L) 0 else 1
				} else {
					// 存在する場合は更新
					cl.clientValue = clientValue
					// For an existing key this is the update's row count, normally 1; a new key
					// gives 1 when insert returns a row id such as 5.
					cnt = cl.update(client)
				}
				// This is reached only when nothing threw; endTransaction in finally then commits,
				// and otherwise it rolls back.
				client.setTransactionSuccessful()

			} catch (e: java.lang.Exception) {
				throw BaseException(CodeInfo.TAG, MessageUtils.E001, TABLE_NAME, e)
			} finally {

				try {
					if (client != null) {
						client.endTransaction()
						client.close()
					}
				} catch (e: java.lang.Exception) {
				}
				try {
					dbHelper.close()
				} catch (e: java.lang.Exception) {
				}
			}
			return cnt
		}
	}


}
