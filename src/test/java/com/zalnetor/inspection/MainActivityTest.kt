/*
 * Checks that MainActivity, built directly without a login, reads the stored inspection row for
 * the staff and date in Globals and shows it through the code masters. Block and course keys
 * become labels, and numeric fields select radio buttons, checkboxes and a temperature spinner
 * entry. It also checks that the up arrow is shown and finishes the activity, which is
 * BaseActivity's behaviour when isMenu is true. Globals is the Robolectric application object, so
 * its fields are set directly before the activity is built.
 */
package com.zalnetor.inspection

import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.CheckBox
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.zalnetor.inspection.common.Globals
import com.zalnetor.inspection.db.ClientDbHelper
import com.zalnetor.inspection.db.CodeInfo
import com.zalnetor.inspection.db.Inspections
import com.zalnetor.inspection.db.MasterDbHelper
import com.zalnetor.inspection.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun showsTheStoredRowWithTheCodesLabelsAndTheUpArrowClosesIt() {
        val globals = RuntimeEnvironment.getApplication() as Globals
        val master = MasterDbHelper(globals).readableDatabase
        // No LoginActivity runs here, so the codes are read straight from the master database, as
        // init on the login screen would read them.
        globals.codes = CodeInfo.search(master)
        master.close()
        globals.centerCd = "C01"
        globals.blockCd = "02"
        globals.courseCd = "103"
        globals.staffCd = "S100"
        globals.targetDate = "2026-12-12"
        val row = Inspections()
        row.staffCd = "S100"
        row.targetDate = "2026-12-12"
        // Attendance 4 is shown as the checked 代行 radio button.
        row.attendance = 4
        // card 1 checks cb_card, while keyMobile is left at its default and cb_key stays
        // unchecked.
        row.card = 1
        // Health 2 checks the 不良 radio button.
        row.health = 2
        row.sleeping = "7"
        // Key 8 is the temperature entry labelled +0.4, the same key and label pair that RulesTest
        // uses.
        row.bodyTemperature = 8
        row.note = "異常なし"
        val client = ClientDbHelper(globals).writableDatabase
        // The row has to be stored before the activity is built, because setup runs init, which
        // reads it.
        row.insert(client)
        client.close()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals("C01", activity.findViewById<TextView>(R.id.tv_center).text.toString())
        assertEquals("南ブロック", activity.findViewById<TextView>(R.id.tv_block).text.toString())
        assertEquals("管理者研修", activity.findViewById<TextView>(R.id.tv_course).text.toString())
        val pinch = activity.findViewById<RadioButton>(R.id.rd_pinch)
        assertEquals("代行", pinch.text.toString())
        assertTrue(pinch.isChecked)
        assertEquals(false, activity.findViewById<CheckBox>(R.id.cb_key).isChecked)
        assertEquals(true, activity.findViewById<CheckBox>(R.id.cb_card).isChecked)
        assertEquals("不良", activity.findViewById<RadioButton>(R.id.rd_health_bad).text.toString())
        assertTrue(activity.findViewById<RadioButton>(R.id.rd_health_bad).isChecked)
        assertEquals("7", activity.findViewById<EditText>(R.id.et_sleeping).text.toString())
        assertEquals("異常なし", activity.findViewById<EditText>(R.id.et_note).text.toString())
        val temperature = activity.findViewById<Spinner>(R.id.sn_temperature)
        assertEquals(11, temperature.adapter.count)
        assertEquals("+0.4", temperature.selectedItem.toString())

        val bar = (activity as AppCompatActivity).supportActionBar!!
        assertTrue(bar.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        // RoboMenuItem with the home id drives BaseActivity.onOptionsItemSelected, the same path
        // the up arrow takes.
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }
}
