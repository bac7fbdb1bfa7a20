/*
 * End-to-end tests of saving the main form. Each test logs in through LoginActivityTest's helpers
 * against its own StubServer, changes every input and presses save. The local row for the staff
 * and today's date holds the form values in every case. uploadTimestamp is set to today's epoch
 * day only when the server accepts the upload with a JSON reply, and it stays 0 after a rejection,
 * a non-JSON reply or a stopped server, each of which is reported in a dialog titled with the app
 * name.
 */
package com.zalnetor.inspection

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import com.zalnetor.inspection.LoginActivityTest.Companion.latestDialog
import com.zalnetor.inspection.LoginActivityTest.Companion.loginToMain
import com.zalnetor.inspection.db.ClientDbHelper
import com.zalnetor.inspection.db.Inspections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class SaveTest {

    /**
     * ISO date string, in the same form as the targetDate that LoginActivity puts into Globals.
     */
    private val today = LocalDate.now().toString()

    private fun storedRow(staffCd: String): Inspections {
        val client = ClientDbHelper(RuntimeEnvironment.getApplication()).readableDatabase
        // The !! fails the test when no row exists for that staff and date.
        val row = Inspections.search(client, staffCd, today)!!
        client.close()
        return row
    }

    /** Changes every field of the form and presses 保存. */
    private fun fillAndSave(main: com.zalnetor.inspection.ui.MainActivity) {
        main.findViewById<RadioButton>(R.id.rd_absence).isChecked = true
        main.findViewById<CheckBox>(R.id.cb_key).isChecked = true
        main.findViewById<CheckBox>(R.id.cb_gargle).isChecked = true
        main.findViewById<RadioButton>(R.id.rd_health_bad).isChecked = true
        main.findViewById<EditText>(R.id.et_sleeping).setText("6.5")
        // Position 7 is stored as key 8 and reappears as +0.4 after the next login, as the
        // assertions below check.
        main.findViewById<Spinner>(R.id.sn_temperature).setSelection(7)
        main.findViewById<EditText>(R.id.et_note).setText("頭痛")
        main.findViewById<Button>(R.id.bt_save).performClick()
    }

    @Test
    fun savingStoresTheFormUploadsItAndALaterLoginBringsItBack() {
        StubServer().use { server ->
            val main = loginToMain(server.url, "S300")
            fillAndSave(main)

            val dialog = latestDialog()
            assertEquals("登録しました", shadowOf(dialog).message.toString())
            assertEquals(main.getString(R.string.title_upload), shadowOf(dialog).title.toString())
            val progress = main.findViewById<LinearLayout>(R.id.progress)
            assertEquals(0, progress.childCount)
            assertEquals(View.GONE, progress.visibility)

            val row = storedRow("S300")
            // The absence radio button is stored as attendance 2; card is still 0 because the form
            // leaves it unchecked.
            assertEquals(2L, row.attendance)
            assertEquals(1L, row.keyMobile)
            assertEquals(0L, row.card)
            assertEquals(1L, row.gargle)
            assertEquals(2L, row.health)
            assertEquals("6.5", row.sleeping)
            assertEquals(8L, row.bodyTemperature)
            assertEquals("頭痛", row.note)
            // The upload stamp is a day count, not milliseconds.
            assertEquals(LocalDate.now().toEpochDay(), row.uploadTimestamp)

            // record reads the server's copy back; an equal clientTimestamp shows the server holds
            // the same save as the local row.
            val held = server.record("S300", today)
            assertEquals(2L, held.getLong("attendance"))
            assertEquals(1L, held.getLong("keyMobile"))
            assertEquals(2L, held.getLong("health"))
            assertEquals(8L, held.getLong("bodyTemperature"))
            assertEquals("頭痛", held.getString("note"))
            assertEquals(row.clientTimestamp, held.getLong("clientTimestamp"))

            // A second login downloads the saved record and the form shows it again, with
            // temperature key 8 shown as +0.4.
            val again = loginToMain(server.url, "S300")
            assertTrue(again.findViewById<RadioButton>(R.id.rd_absence).isChecked)
            assertTrue(again.findViewById<CheckBox>(R.id.cb_key).isChecked)
            assertTrue(again.findViewById<RadioButton>(R.id.rd_health_bad).isChecked)
            assertEquals("6.5", again.findViewById<EditText>(R.id.et_sleeping).text.toString())
            assertEquals("+0.4", again.findViewById<Spinner>(R.id.sn_temperature).selectedItem.toString())
            assertEquals("頭痛", again.findViewById<EditText>(R.id.et_note).text.toString())
        }
    }

    @Test
    fun anUploadTheServerRejectsOrAnswersWithoutJsonIsNeitherStampedNorReportedAsRegistered() {
        StubServer().use { server ->
            for ((staffCd, status, body) in listOf(Triple("S302", 500, "{\"error\":\"rejected\"}"), Triple("S303", 200, "OK"))) {
                val main = loginToMain(server.url, staffCd)
                val answer = StubServer.answering(status, body)
                // The login goes through the full server so the main screen opens, and then only
                // the upload is pointed at the one-reply server.
                main.globals!!.url = "http://127.0.0.1:${answer.address.port}"
                // Clears the earlier dialogs so latestDialog cannot return the one from the login
                // or from the previous pass.
                ShadowAlertDialog.reset()
                fillAndSave(main)

                val dialog = latestDialog()
                answer.stop(0)
                assertEquals(main.getString(R.string.app_name), shadowOf(dialog).title.toString())
                val row = storedRow(staffCd)
                assertEquals("頭痛", row.note)
                assertEquals(0L, row.uploadTimestamp)
            }
        }
    }

    @Test
    fun withTheServerStoppedTheRowIsKeptAndADialogTitledWithTheAppNameAppears() {
        // Not wrapped in use, because the server is closed by hand between the login and the save.
        val server = StubServer()
        val main = loginToMain(server.url, "S301")
        // With the process gone, the upload's connection is refused, which HttpHandler reports as
        // null.
        server.close()
        fillAndSave(main)

        val dialog = latestDialog()
        assertEquals(main.getString(R.string.app_name), shadowOf(dialog).title.toString())
        val row = storedRow("S301")
        assertEquals("頭痛", row.note)
        assertEquals(0L, row.uploadTimestamp)
    }
}
