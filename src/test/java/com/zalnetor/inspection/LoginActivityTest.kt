/*
 * Robolectric tests of the login flow, run against one StubServer process shared by the whole
 * class and started and stopped once. The companion helpers fill and submit the form, wait for the
 * background task by pumping the main looper through StubServer.waitFor, and return the login
 * screen, the MainActivity built from the Intent it starts, or the latest AlertDialog. SaveTest
 * reuses these helpers with its own servers, so they take the URL as a parameter instead of
 * reading server.
 */
package com.zalnetor.inspection

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.zalnetor.inspection.common.Globals
import com.zalnetor.inspection.db.ClientDbHelper
import com.zalnetor.inspection.db.Inspections
import com.zalnetor.inspection.db.MasterDbHelper
import com.zalnetor.inspection.ui.LoginActivity
import com.zalnetor.inspection.ui.MainActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.ServerSocket
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    companion object {
        lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun start() {
            server = StubServer()
        }

        @AfterClass @JvmStatic
        fun stop() {
            server.close()
        }

        /** Fills the login form, picks the block and presses ログイン. */
        fun login(url: String, staffCd: String, block: Int = 0): LoginActivity {
            // setup runs create, start and resume, so init has loaded the masters and filled the
            // block spinner.
            val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            activity.findViewById<EditText>(R.id.et_url).setText(url)
            activity.findViewById<EditText>(R.id.et_center_cd).setText("C01")
            activity.findViewById<EditText>(R.id.et_staff_cd).setText(staffCd)
            activity.findViewById<Spinner>(R.id.sn_block).setSelection(block)
            // The block listener runs only when the looper is pumped, so the click waits until the
            // course spinner has an adapter and a selected item to turn into a key.
            StubServer.waitFor { activity.findViewById<Spinner>(R.id.sn_course).adapter != null }
            activity.findViewById<Button>(R.id.bt_login).performClick()
            return activity
        }

        /** Logs in against the stand-in and opens the main screen that the login starts. */
        fun loginToMain(url: String, staffCd: String): MainActivity {
            // Block position 1 is the block that the first test expects to be stored as 02, with
            // its course 102.
            val activity = login(url, staffCd, 1)
            var intent: Intent? = null
            // nextStartedActivity removes the Intent it returns, so it is captured in this lambda
            // the first time it is non-null and not read again.
            StubServer.waitFor { intent = shadowOf(activity).nextStartedActivity; intent != null }
            assertEquals(MainActivity::class.java.name, intent!!.component!!.className)
            // An empty progress container shows that the task removed its ProgressBar before it
            // opened the main screen.
            assertEquals(0, activity.findViewById<LinearLayout>(R.id.progress).childCount)
            return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        }

        fun latestDialog(): AlertDialog {
            // The dialog appears only after the task's background work ends, so the looper is
            // pumped until one exists.
            StubServer.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
            return ShadowAlertDialog.getLatestAlertDialog()
        }
    }

    @Test
    fun loginStoresTheDayRemembersTheFieldsAndOpensMain() {
        // a master table emptied locally comes back from the response
        val master = MasterDbHelper(RuntimeEnvironment.getApplication()).writableDatabase
        // Emptying the message table locally lets the check of globals.messages below prove that
        // the login reply filled it again.
        master.execSQL("DELETE FROM m_message_info")
        master.close()

        val main = loginToMain(server.url, "S200")

        val today = LocalDate.now().toString()
        val client = ClientDbHelper(RuntimeEnvironment.getApplication()).readableDatabase
        val row = Inspections.search(client, "S200", today)!!
        client.close()
        assertEquals("C01", row.centerCd)
        assertEquals("02", row.blockCd)
        assertEquals("102", row.courseCd)
        // A newly created row stores -1 for the temperature, while the screen below still selects
        // the ±0.0 entry.
        assertEquals(-1L, row.bodyTemperature)
        val globals = main.globals!!
        assertEquals("W001", globals.messages!!.last().messageId)
        assertEquals("南ブロック", main.findViewById<TextView>(R.id.tv_block).text.toString())
        assertEquals("応用研修", main.findViewById<TextView>(R.id.tv_course).text.toString())
        assertEquals("±0.0", main.findViewById<Spinner>(R.id.sn_temperature).selectedItem.toString())

        // A fresh login screen refills its fields from the Clients rows written by the earlier
        // click.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(server.url, again.findViewById<EditText>(R.id.et_url).text.toString())
        assertEquals("C01", again.findViewById<EditText>(R.id.et_center_cd).text.toString())
        assertEquals("S200", again.findViewById<EditText>(R.id.et_staff_cd).text.toString())
    }

    @Test
    fun blockSpinnerLeavesOnlyItsCoursesOrAllWhenNoneMatch() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val block = activity.findViewById<Spinner>(R.id.sn_block)
        val course = activity.findViewById<Spinner>(R.id.sn_course)
        // The test masters hold three BLOCK codes.
        assertEquals(3, block.adapter.count)

        block.setSelection(0)
        // Block 0 narrows the course list to its two courses, while block 2 matches none and the
        // spinner keeps all three, ending with 管理者研修.
        StubServer.waitFor { course.adapter != null && course.adapter.count == 2 }
        assertEquals("基礎研修", course.adapter.getItem(0).toString())
        assertEquals("応用研修", course.adapter.getItem(1).toString())

        block.setSelection(2)
        StubServer.waitFor { course.adapter.count == 3 }
        assertEquals("管理者研修", course.adapter.getItem(2).toString())
    }

    @Test
    fun emptyStaffCodeGetsTheServers404InADialogTitledWithTheAppName() {
        // The server rejects the empty staff code, and the error is shown in a dialog titled with
        // the app name.
        login(server.url, "")
        val dialog = latestDialog()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), shadowOf(dialog).title.toString())
    }

    @Test
    fun aReplyMissingAKeyGivesADialogTitledWithTheAppNameAndNoMainScreen() {
        // The reply is a valid 200 but lacks the keys the login needs; the one-off server is
        // stopped only after the dialog has appeared.
        val answer = StubServer.answering(200, "{\"staffCd\":\"S202\"}")
        val activity = login("http://127.0.0.1:${answer.address.port}", "S202")
        val dialog = latestDialog()
        answer.stop(0)
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).title.toString())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun serverThatDoesNotAnswerInTimeGivesW001() {
        // A bound ServerSocket that never accepts still completes the TCP handshake through its
        // backlog, so the connection succeeds and the read hits HttpHandler.TIMEOUT, giving
        // TIMEOUT_ERROR.
        ServerSocket(0).use { silent ->
            login("http://127.0.0.1:${silent.localPort}", "S201")
            val dialog = latestDialog()
            val globals = RuntimeEnvironment.getApplication() as Globals
            // The messages come from the local masters loaded in init, so the W001 text is
            // available even though the login failed.
            assertNotNull(globals.messages)
            assertEquals("サーバーへの接続がタイムアウトしました。", shadowOf(dialog).message.toString())
        }
    }
}
