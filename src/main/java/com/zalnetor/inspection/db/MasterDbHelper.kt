/*
 * Serves the master.db database from a copy bundled in the app's assets instead of building a
 * schema in code. Both database getters check the file under the app's database path and copy the
 * asset over it when it is missing, then open it through the base helper. Because the create,
 * upgrade and downgrade hooks are empty, every table comes from the asset.
 */
package com.zalnetor.inspection.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.io.FileOutputStream

class MasterDbHelper(private var mContext : Context) :
        SQLiteOpenHelper(mContext, DB_NAME, null, DATABASE_VERSION) {

    companion object {
        const val DB_NAME : String = "master.db"
        const val DATABASE_VERSION = 1
    }

    /**
     * Resolved once when the helper is built, so every later existence check and copy uses the
     * same file.
     */
    private val dbPath = mContext.getDatabasePath(DB_NAME)

    override fun onCreate(db: SQLiteDatabase) {}

    /**
     * The base helper throws when the stored version is higher than DATABASE_VERSION; this empty
     * override stops that throw.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    // Overwrites the local database file with the copy bundled in the assets.
    fun copyDatabase(): SQLiteDatabase {

        // Creates the parent folders and an empty file first so the output stream below has a
        // place to write.
        if (!dbPath.exists()) {
            val parentDir = File(dbPath.parent)
            if (!parentDir.exists()) {
                parentDir.mkdirs()
            }
            dbPath.createNewFile()
        }

        // Opening with append set to false truncates the file, so the asset replaces any existing
        // content; use closes both streams even if the copy fails.
        mContext.assets.open(DB_NAME).use { input ->
            FileOutputStream(dbPath, false).use { output ->
                input.copyTo(output)
            }
        }

        return super.getReadableDatabase()
    }

    override fun getReadableDatabase(): SQLiteDatabase {
        // When the path is empty or the file is missing, the asset is copied first, so the first
        // read on a fresh install gets the bundled data.
        return if(dbPath.canonicalPath.isEmpty()) {
            copyDatabase()
        } else {
            if (dbPath.exists()) {
                super.getReadableDatabase()
            } else {
                copyDatabase()
            }
        }
    }

    override fun getWritableDatabase(): SQLiteDatabase {
        return if(dbPath.canonicalPath.isEmpty()) {
            copyDatabase()
        } else {
            if (dbPath.exists()) {
                super.getWritableDatabase()
            } else {
                copyDatabase()
            }
        }
    }

}
