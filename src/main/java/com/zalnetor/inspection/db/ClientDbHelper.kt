package com.zalnetor.inspection.db

import android.content.Context
import android.content.res.AssetManager
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.ByteArrayOutputStream

/**
 * Client情報DBOpenHelper
 */
class ClientDbHelper(private var context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

	/**
	 * データベース初回作成時、DDLおよびDMLを実行
	 *
	 * @param db データベースのハンドラ
	 */
	override fun onCreate(db: SQLiteDatabase) {
		// Exceptions from either script set are only printed, so a failed create still leaves the
		// database file at DB_VERSION and onCreate will not run again.
		val res = context.resources
		val asset = res.assets
		try {
			// 作成SQL実行
			execSql(asset, db, CREATE_SQL_DIR)
			// データインサート
			execSql(asset, db, INSERT_SQL_DIR)
		} catch (e: java.lang.Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * データベースバージョンアップデート時、DDLおよびDMLを実行
	 *
	 * @param db データベースのハンドラ
	 * @param oldVersion 前バージョンコード
	 * @param newVersion 新バージョンコード
	 */
	override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
		// Any version change drops and recreates the tables and reruns the insert scripts; the
		// stored client values are carried over when the old table has their columns.
		val res = context.resources
		val asset = res.assets
		val clients = ArrayList<Array<Any?>>()
		try {
			// クライアント情報の退避
			db.rawQuery("SELECT CLIENT_KEY, CLIENT_VALUE FROM ${Clients.TABLE_NAME}", null).use {
				while (it.moveToNext()) clients.add(arrayOf(it.getString(0), it.getString(1)))
			}
		} catch (e: java.lang.Exception) {
			e.printStackTrace()
		}
		try {
			// テーブル破棄
			execSql(asset, db, DROP_SQL_DIR)
			// 作成SQL実行
			execSql(asset, db, CREATE_SQL_DIR)
			// データインサート
			execSql(asset, db, INSERT_SQL_DIR)
			// クライアント情報の復元
			clients.forEach { db.execSQL("INSERT OR REPLACE INTO ${Clients.TABLE_NAME} VALUES (?,?)", it) }
		} catch (e: java.lang.Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * SQL実行
	 *
	 * @param asset アセットマネージャ
	 * @param db データベースのハンドラ
	 * @param dir SQLのパス
	 * @return 成功or失敗
	 */
	private fun execSql(asset: AssetManager, db: SQLiteDatabase, dir: String): Boolean {
		try {
			val files = asset.list(dir)
			// Files run in the order AssetManager.list returns them; each file's whole text goes
			// to one execSQL call, which runs a single statement.
			for (i in files.indices) {
				val path = "$dir/${files[i]}"
				val os = ByteArrayOutputStream()
				asset.open(path).use { ins -> ins.copyTo(os) }
				db.execSQL(os.toString())
			}
			return true
		} catch (e: java.lang.Exception) {
			e.printStackTrace()
		}
		// Failure is reported only through this return value, which neither caller checks.
		return false
	}


	companion object {
		const val DB_NAME = "client.db"
		const val DB_VERSION = 2
		const val CREATE_SQL_DIR = "sql/create"
		const val INSERT_SQL_DIR = "sql/insert"
		const val DROP_SQL_DIR = "sql/drop"
	}

}
