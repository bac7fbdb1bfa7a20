/*
 * Unit checks of small lookup and conversion helpers and of the client database upgrade, run under
 * Robolectric so the Android SQLite classes work. They fix the fallbacks the screens rely on: an
 * unknown message id or a null list gives null, an unmatched label gives key 0 or an empty string,
 * and an unparseable string gives the supplied default.
 */
package com.zalnetor.inspection

import android.database.sqlite.SQLiteDatabase
import com.zalnetor.inspection.common.MessageUtils
import com.zalnetor.inspection.common.Utils
import com.zalnetor.inspection.db.ClientDbHelper
import com.zalnetor.inspection.db.Clients
import com.zalnetor.inspection.db.CodeInfo
import com.zalnetor.inspection.db.MessageInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun messagesFillTheirPlaceholdersAndUnknownIdsGiveNull() {
        val info = MessageInfo()
        info.messageId = "E001"
        info.message = "{0}の処理でエラーが発生しました。"
        // The {0} placeholder is replaced by the first extra argument, here the table name.
        assertEquals("m_code_infoの処理でエラーが発生しました。", MessageUtils.getMessage(listOf(info), "E001", "m_code_info"))
        assertNull(MessageUtils.getMessage(listOf(info), "W001"))
        assertNull(MessageUtils.getMessage(null, "E001"))
    }

    @Test
    fun unmatchedLabelsAndTagsFallBackToZero() {
        val code = CodeInfo()
        code.keyId = "8"
        code.value01 = "+0.4"
        assertEquals(8L, CodeInfo.getKeyLong(listOf(code), "+0.4"))
        assertEquals(0L, CodeInfo.getKeyLong(listOf(code), "+9.9"))
        assertEquals("", CodeInfo.getKey(null, "+0.4"))
        // The text null does not parse as a number, so the default 0 is returned.
        assertEquals(0L, Utils.string2long("null", 0L))
        // 2 maps to false, so not every nonzero value counts as true.
        assertEquals(false, Utils.long2boolean(2L))
    }

    @Test
    fun upgradeFromVersionOneRecreatesTheClientTablesAndKeepsTheClientValues() {
        val context = RuntimeEnvironment.getApplication()
        // Builds an old database at the exact path ClientDbHelper opens; the parent directory may
        // not exist yet in a fresh sandbox, so it is created first.
        val old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(ClientDbHelper.DB_NAME).apply { parentFile!!.mkdirs() }, null)
        old.execSQL("CREATE TABLE t_clients (CLIENT_KEY TEXT, CLIENT_VALUE TEXT, OLD TEXT)")
        old.execSQL("INSERT INTO t_clients VALUES ('STAFF_CD', 'S400', 'x')")
        old.execSQL("CREATE TABLE t_inspections (OLD TEXT)")
        // A stored version of 1 makes the helper run its upgrade when it next opens the file.
        old.version = 1
        old.close()

        val db = ClientDbHelper(context).writableDatabase
        val columns = db.rawQuery("SELECT * FROM t_inspections", null).use { it.columnNames.toList() }
        val clients = db.rawQuery("SELECT * FROM t_clients", null).use { it.columnNames.toList() }
        val staffCd = Clients.search(db, Clients.STAFF_CD)
        db.close()
        // After the upgrade, t_inspections has the 16-column layout, t_clients has lost the extra
        // OLD column, and the STAFF_CD value survives; the column name is asserted exactly as the
        // helper creates it.
        assertEquals(16, columns.size)
        assertEquals("BODY_TEMPERTURE", columns[12])
        assertEquals(listOf("CLIENT_KEY", "CLIENT_VALUE"), clients)
        assertEquals("S400", staffCd?.clientValue)
    }
}
