/*
 * Shows and saves one staff member's daily inspection record for the target date held in globals.
 * init inflates the form rows, loads any stored Inspections row for that staff code and date, and
 * fills the radio buttons, check boxes, text fields and temperature spinner from it, using code
 * lists in globals for labels and tags. Tapping save reads the same widgets into an
 * InspectionRequestBean, writes it to local SQLite inside a transaction, and then starts MainTask
 * with the bean marked "PUT". The widget fields are assigned only in init and read in onClick, so
 * init must run before any click. Each `!!` on globals throws if that value is unset.
 */
package com.zalnetor.inspection.ui

import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView

import com.zalnetor.inspection.R
import com.zalnetor.inspection.bean.InspectionRequestBean
import com.zalnetor.inspection.common.Utils
import com.zalnetor.inspection.db.ClientDbHelper
import com.zalnetor.inspection.db.CodeInfo
import com.zalnetor.inspection.db.Inspections
import com.zalnetor.inspection.exception.BaseException
import com.zalnetor.inspection.ui.task.MainTask

/**
 * メインアクティビティ
 */
class MainActivity : BaseActivity(), View.OnClickListener {

    /**
     * These lateinit fields are set by findViewById in init; reading one before init has run
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var tvCenter: TextView
    private lateinit var tvBlock: TextView
    private lateinit var tvCourse: TextView

    /**
     * init gives each attendance button a tag holding the keyId of its ATTENDANCE code, and
     * radValue turns that tag back into the stored number.
     */
    private lateinit var rbWork: RadioButton
    private lateinit var rdAbsence: RadioButton
    private lateinit var rdPinch: RadioButton

    private lateinit var cbKey: CheckBox
    private lateinit var cbCard: CheckBox
    private lateinit var cbGargle: CheckBox
    private lateinit var cbDrinking: CheckBox

    /**
     * Health buttons are tagged with HEALTH keyIds, the same way as the attendance buttons.
     */
    private lateinit var rbHealthGood: RadioButton
    private lateinit var rdHealthBad: RadioButton

    private lateinit var etSleeping: EditText

    /**
     * The spinner items are the value01 texts of the BODY_TEMPERTURE codes, in code-list order; on
     * save the selected text is mapped back to its key.
     */
    private lateinit var snTemperature: Spinner

    private lateinit var etNote: EditText
    private lateinit var btSave: Button

    override fun getLayoutId(): Int {
        return R.layout.top
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bt_save -> {
                //  "保存"ボタン

                // 進捗状態
                val progress = ProgressBar(this)
                val llpProgress = findViewById<LinearLayout>(R.id.progress)
                llpProgress.visibility = View.VISIBLE
                llpProgress.addView(progress)

                // 登録更新用Beanの作成
                val bean = InspectionRequestBean()
                // Center, block, course, staff and date come from globals, not from the form, so a
                // saved record always belongs to the session's current selection.
                bean.centerCd = globals!!.centerCd!!
                bean.blockCd = globals!!.blockCd!!
                bean.courseCd = globals!!.courseCd!!
                bean.staffCd = globals!!.staffCd!!
                bean.targetDate = globals!!.targetDate!!

                // Takes the tag of the first checked button in argument order; if none is checked
                // the result is 0.
                bean.attendance = radValue(rbWork, rdAbsence, rdPinch)
                bean.keyMobile = Utils.boolean2Long(cbKey.isChecked)
                bean.card = Utils.boolean2Long(cbCard.isChecked)
                bean.gargle = Utils.boolean2Long(cbGargle.isChecked)
                bean.drinking = Utils.boolean2Long(cbDrinking.isChecked)
                bean.health = radValue(rbHealthGood, rdHealthBad)
                bean.sleeping = etSleeping.text.toString()
                val temperatureCodes = CodeInfo.search(globals!!.codes, CodeInfo.BODY_TEMPERTURE)
                // The displayed text of the selected item is looked up among the temperature codes
                // to recover its numeric key.
                bean.bodyTemperature = CodeInfo.getKeyLong(temperatureCodes, snTemperature.selectedItem.toString())
                bean.note = etNote.text.toString()
                bean.clientTimestamp = System.currentTimeMillis()

                // インスペクションの更新
                val helper = ClientDbHelper(this)
                var db: SQLiteDatabase? = null
                try {
                    db = helper.writableDatabase

                    //トランザクションの開始
                    db.beginTransaction()

                    // Looks up an existing record by staff code and target date; when there is
                    // none, a fresh Inspections is filled in the same way, so both cases go
                    // through update(db).
                    var inspection = Inspections.search(db, bean.staffCd, bean.targetDate)
                    if (inspection == null) inspection = Inspections()
                    inspection.staffCd = bean.staffCd
                    inspection.centerCd = bean.centerCd
                    inspection.blockCd = bean.blockCd
                    inspection.courseCd = bean.courseCd
                    inspection.targetDate = bean.targetDate
                    inspection.attendance = bean.attendance
                    inspection.keyMobile = bean.keyMobile
                    inspection.card = bean.card
                    inspection.gargle = bean.gargle
                    inspection.drinking = bean.drinking
                    inspection.health = bean.health
                    inspection.sleeping = bean.sleeping
                    inspection.bodyTemperature = bean.bodyTemperature
                    inspection.note = bean.note
                    inspection.clientTimestamp = bean.clientTimestamp

                    // インスペクションの保存
                    inspection.update(db)

                    // トランザクションの完了
                    db.setTransactionSuccessful()
                } catch (e: BaseException) {
                    // The finally block still runs before the exception leaves onClick, so the
                    // transaction is ended without being marked successful and the write is rolled
                    // back.
                    throw e  // 発生した例外をそのまま呼び出し元に通知する
                } finally {
                    // データベースのリソースの解放
                    try {
                        // endTransaction commits only if setTransactionSuccessful was reached. If
                        // writableDatabase threw, db is null, `!!` throws, the empty catch
                        // swallows it, and close is skipped.
                        db!!.endTransaction()
                        db.close()
                    } catch (e: Exception) {
                    }

                    try {
                        // The helper is closed in its own try, so a failure while ending or
                        // closing the database does not stop it from being closed.
                        helper.close()
                    } catch (e: Exception) {
                    }

                }

                // パラメータ設定
                bean.method = "PUT"
                // The task starts only after the local save has finished. Any exception from the
                // save leaves onClick before this line, so nothing is sent.
                MainTask(this, globals!!, bean).execute()

            }
        }
    }

    /**
     * Builds the form, then fills every widget from the stored record or from the defaults below,
     * and finally wires the save button.
     */
    override fun init(savedInstanceState: Bundle?) {

        // メインレイアウト
        val llpMain = findViewById<LinearLayout>(R.id.llo_row)
        // LayoutInflaterを取得
        val inflater = layoutInflater
        // Rows are added in this order, and the findViewById lookups below depend on these views
        // already being inflated into the activity.
        llpMain.addView(inflater.inflate(R.layout.row_course, null))
        llpMain.addView(inflater.inflate(R.layout.row_line, null))
        llpMain.addView(inflater.inflate(R.layout.row_attendance, null))
        llpMain.addView(inflater.inflate(R.layout.row_line, null))
        llpMain.addView(inflater.inflate(R.layout.row_key, null))
        llpMain.addView(inflater.inflate(R.layout.row_card, null))
        llpMain.addView(inflater.inflate(R.layout.row_gargle, null))
        llpMain.addView(inflater.inflate(R.layout.row_drinking, null))
        llpMain.addView(inflater.inflate(R.layout.row_line, null))
        llpMain.addView(inflater.inflate(R.layout.row_health, null))
        llpMain.addView(inflater.inflate(R.layout.row_sleeping, null))
        llpMain.addView(inflater.inflate(R.layout.row_body_temperature, null))
        llpMain.addView(inflater.inflate(R.layout.row_line, null))
        llpMain.addView(inflater.inflate(R.layout.row_note, null))

        // A null result leaves every default below in place.
        val inspection = Inspections.search(this, globals!!.staffCd!!, globals!!.targetDate!!)

        // With these defaults, attendance 0 falls through to selecting rbWork, health 0 selects
        // rbHealthGood, and bodyTemperature -1 makes the spinner use index 5.
        var attendance = 0L  // 出勤区分
        var key = false        // 鍵ID
        var card = false        // 社員証
        var gargle = false     // うがい
        var drinking = false   // 飲料
        var health = 0L       // 体調
        var sleeping = ""    // 睡眠
        var bodyTemperature = -1L  // 体温
        var note = ""            // 連絡事項

        if (inspection != null) {
            attendance = inspection.attendance
            key = Utils.long2boolean(inspection.keyMobile)
            card = Utils.long2boolean(inspection.card)
            gargle = Utils.long2boolean(inspection.gargle)
            drinking = Utils.long2boolean(inspection.drinking)
            health = inspection.health
            sleeping = inspection.sleeping
            bodyTemperature = inspection.bodyTemperature
            note = inspection.note
        }

        // 研修センター
        tvCenter = findViewById<TextView>(R.id.tv_center)
        // The center shows the raw code, while block and course below show the value01 text of
        // their matching codes.
        tvCenter.text = globals!!.centerCd

        // ブロック名
        tvBlock = findViewById<TextView>(R.id.tv_block)
        if (tvBlock != null) {
            val codes = globals!!.codes
            val blockCd = globals!!.blockCd!!
            val code = CodeInfo.search(codes, CodeInfo.BLOCK, blockCd)
            // If no BLOCK code matches blockCd, the label keeps its layout text.
            if (code != null) tvBlock.text = code.value01
        }

        // 研修名
        tvCourse = findViewById<TextView>(R.id.tv_course)
        if (tvCourse != null) {
            val codes = globals!!.codes
            val courseCd = globals!!.courseCd!!
            val code = CodeInfo.search(codes, CodeInfo.COURSE, courseCd)
            if (code != null) tvCourse.text = code.value01
        }

        // 出勤区分
        rbWork = findViewById<RadioButton>(R.id.rb_work)
        rdAbsence = findViewById<RadioButton>(R.id.rd_absence)
        rdPinch = findViewById<RadioButton>(R.id.rd_pinch)
        if (rbWork != null && rdAbsence != null && rdPinch != null) {
            val codes = CodeInfo.search(globals!!.codes, CodeInfo.ATTENDANCE)
            if (codes != null) {
                // Each code's value02 names the button it labels, and codes with any other value02
                // are ignored. If two codes name the same button, the later one's text and tag
                // win.
                for (i in 0 until codes.size) {
                    when (codes[i].value02) {
                        "rb_work" -> {
                            rbWork.text = codes[i].value01
                            rbWork.tag = codes[i].keyId
                        }
                        "rd_absence" -> {
                            rdAbsence.text = codes[i].value01
                            rdAbsence.tag = codes[i].keyId
                        }
                        "rd_pinch" -> {
                            rdPinch.text = codes[i].value01
                            rdPinch.tag = codes[i].keyId
                        }
                    }
                }
            }

            // The stored attendance picks the checked button: 2 checks rdAbsence, 4 checks
            // rdPinch, and any other value, including the default 0, checks rbWork.
            if (attendance == 2L) {
                rbWork.isChecked = false
                rdAbsence.isChecked = true
                rdPinch.isChecked = false
            } else if (attendance == 4L) {
                rbWork.isChecked = false
                rdAbsence.isChecked = false
                rdPinch.isChecked = true
            } else {
                rbWork.isChecked = true
                rdAbsence.isChecked = false
                rdPinch.isChecked = false
            }
        }

        // 鍵ID
        cbKey = findViewById<CheckBox>(R.id.cb_key)
        cbKey.isChecked = key

        // 社員証
        cbCard = findViewById<CheckBox>(R.id.cb_card)
        cbCard.isChecked = card

        // うがい
        cbGargle = findViewById<CheckBox>(R.id.cb_gargle)
        cbGargle.isChecked = gargle

        // 飲料
        cbDrinking = findViewById<CheckBox>(R.id.cb_drinking)
        cbDrinking.isChecked = drinking

        // 体調
        rbHealthGood = findViewById<RadioButton>(R.id.rb_health_good)
        rdHealthBad = findViewById<RadioButton>(R.id.rd_health_bad)
        if (rbHealthGood != null && rdHealthBad != null) {
            val codes = CodeInfo.search(globals!!.codes, CodeInfo.HEALTH)
            if (codes != null) {
                for (i in 0 until codes.size) {
                    when (codes[i].value02) {
                        "rb_health_good" -> {
                            rbHealthGood.text = codes[i].value01
                            rbHealthGood.tag = codes[i].keyId
                        }
                        "rd_health_bad" -> {
                            rdHealthBad.text = codes[i].value01
                            rdHealthBad.tag = codes[i].keyId
                        }
                    }
                }
            }

            // A stored health of 2 checks rdHealthBad; any other value checks rbHealthGood.
            if (health == 2L) {
                rbHealthGood.isChecked = false
                rdHealthBad.isChecked = true
            } else {
                rbHealthGood.isChecked = true
                rdHealthBad.isChecked = false
            }
        }

        // 睡眠時間
        etSleeping = findViewById<EditText>(R.id.et_sleeping)
        etSleeping.setText(sleeping)

        // 平熱差
        snTemperature = findViewById<Spinner>(R.id.sn_temperature)
        // With no code list at all, the spinner falls back to a resource array. If codes exist but
        // hold no BODY_TEMPERTURE entries, no adapter is set.
        val codes = globals!!.codes
        if (codes != null) {
            val temperatureCodes = CodeInfo.search(globals!!.codes, CodeInfo.BODY_TEMPERTURE)
            if (temperatureCodes != null) {
                val list = ArrayList<String>()
                for (i in 0 until temperatureCodes.size) {
                    // The list keeps code-list order, so spinner position i is the same code as
                    // temperatureCodes[i], which the selection loop below relies on.
                    list.add(temperatureCodes[i].value01!!)
                }
                snTemperature.adapter = ArrayAdapter(this, R.layout.list, list)
            }
        } else {
            snTemperature.adapter = ArrayAdapter.createFromResource(this, R.array.temperatures_values, R.layout.list)
        }

        // The stored value is compared as a string with each keyId, and a match at position i
        // selects i. For example, bodyTemperature 3 matches keyId "3". With no match, or with no
        // code list, the selection stays at 5.
        var index = 5
        if (bodyTemperature < 0) {
            snTemperature.setSelection(index)
        } else {
            val temperatureCodes = CodeInfo.search(codes, CodeInfo.BODY_TEMPERTURE)
            if (temperatureCodes != null) {
                for (i in 0 until temperatureCodes.size) {
                    if (temperatureCodes[i].keyId == bodyTemperature.toString()) {
                        index = i
                        break
                    }
                }
            }

            snTemperature.setSelection(index)
        }

        // 連絡事項
        etNote = findViewById<EditText>(R.id.et_note)
        etNote.setText(note)

        // 保存ボタン
        btSave = findViewById<Button>(R.id.bt_save)
        // The activity is its own listener, and onClick dispatches on the view id.
        btSave.setOnClickListener(this)

    }

    override fun isMenu(): Boolean {
        return true
    }

    /**
     * チェックのついたラジオボタンの値を取得する
     * チェックのついたものがない場合、0とする
     *
     * @param rads ラジオボタン
     * @return Long 値
     */
    private fun radValue(vararg rads: RadioButton): Long {

        // A button whose tag was never set gives the text "null", which goes to string2long with 0
        // as the fallback.
        for (rd in rads) {
            if (rd.isChecked) return Utils.string2long(rd.tag.toString(), 0L)
        }

        return 0L
    }

}
