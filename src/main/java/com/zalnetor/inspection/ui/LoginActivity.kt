/*
 * Login screen. On start it loads the code, environment and message masters into Globals, refills
 * the URL, center and staff fields from the values saved at the last login, and fills the block
 * spinner from the BLOCK codes; the spinner's listener then fills the course spinner. Pressing
 * login saves the three fields, copies them into Globals along with the chosen block and course
 * keys and today's date, and starts LoginTask with a LoginRequestBean. The version-up button,
 * revealed by a long press on the title, takes only the URL and starts VersionUpTask.
 */
package com.zalnetor.inspection.ui

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import com.zalnetor.inspection.R
import com.zalnetor.inspection.bean.LoginRequestBean
import com.zalnetor.inspection.db.Clients
import com.zalnetor.inspection.db.CodeInfo
import com.zalnetor.inspection.db.EnvInfo
import com.zalnetor.inspection.db.MessageInfo
import com.zalnetor.inspection.ui.listener.OnItemSelectedListenerForBlock
import com.zalnetor.inspection.ui.listener.OnLongClickListenerForVersionUp
import com.zalnetor.inspection.ui.task.LoginTask
import com.zalnetor.inspection.ui.task.VersionUpTask

import java.time.LocalDate

/**
 * ログインアクティビティ
 */
class LoginActivity : BaseActivity(), View.OnClickListener {

    private lateinit var etUrl: EditText
    private lateinit var etCenterCd: EditText
    private lateinit var etStaffCd: EditText
    private lateinit var snBlock: Spinner
    private lateinit var snCourse: Spinner

    override fun getLayoutId(): Int {
        return R.layout.login
    }

    override fun init(savedInstanceState: Bundle?) {

        // マスタの読込
        globals!!.codes = CodeInfo.search(this)
        globals!!.envs = EnvInfo.search(this)
        globals!!.messages = MessageInfo.search(this)

        // 前回の入力値
        etUrl = findViewById<EditText>(R.id.et_url)
        // search returns null when nothing was saved, and the field then stays empty.
        etUrl.setText(Clients.search(this, Clients.BASE_URL)?.clientValue)
        etCenterCd = findViewById<EditText>(R.id.et_center_cd)
        etCenterCd.setText(Clients.search(this, Clients.CENTER_CD)?.clientValue)
        etStaffCd = findViewById<EditText>(R.id.et_staff_cd)
        etStaffCd.setText(Clients.search(this, Clients.STAFF_CD)?.clientValue)

        // ブロック・研修
        snCourse = findViewById<Spinner>(R.id.sn_course)
        snBlock = findViewById<Spinner>(R.id.sn_block)
        val blocks = ArrayList<String>()
        // Each BLOCK code adds its value01 label, so the spinner holds labels and the key is
        // looked up from the label at login; a null search result leaves the list empty.
        CodeInfo.search(globals!!.codes, CodeInfo.BLOCK)?.forEach { blocks.add(it.value01!!) }
        snBlock.adapter = ArrayAdapter(this, R.layout.list, blocks)
        // The course spinner is filled only when this listener runs after a block is selected, so
        // its adapter is not set until then.
        snBlock.onItemSelectedListener = OnItemSelectedListenerForBlock(this, snCourse, globals!!)

        // タイトルの長押しでバージョンアップを表示
        findViewById<TextView>(R.id.tv_title).setOnLongClickListener(OnLongClickListenerForVersionUp(this, R.id.llo_version_up))

        findViewById<Button>(R.id.bt_login).setOnClickListener(this)
        findViewById<Button>(R.id.bt_version_up).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bt_login -> {
                //  "ログイン"ボタン
                val url = etUrl.text.toString()
                val centerCd = etCenterCd.text.toString()
                val staffCd = etStaffCd.text.toString()
                Clients.replace(this, Clients.BASE_URL, url)
                Clients.replace(this, Clients.CENTER_CD, centerCd)
                Clients.replace(this, Clients.STAFF_CD, staffCd)

                globals!!.url = url
                globals!!.centerCd = centerCd
                // getKey maps the selected label back to its code key; in the test masters, block
                // position 1 is shown as 南ブロック and stored as 02.
                globals!!.blockCd = CodeInfo.getKey(CodeInfo.search(globals!!.codes, CodeInfo.BLOCK), snBlock.selectedItem.toString())
                globals!!.courseCd = CodeInfo.getKey(CodeInfo.search(globals!!.codes, CodeInfo.COURSE), snCourse.selectedItem.toString())
                globals!!.staffCd = staffCd
                // ISO yyyy-MM-dd form, the same date string the inspection row is looked up by.
                globals!!.targetDate = LocalDate.now().toString()

                val bean = LoginRequestBean()
                // With masterFlg set, the login reply also carries master data; LoginActivityTest
                // shows a locally emptied message table filled again after login.
                bean.masterFlg = true
                bean.centerCd = centerCd
                bean.blockCd = globals!!.blockCd!!
                bean.courseCd = globals!!.courseCd!!
                bean.staffCd = staffCd
                bean.targetDate = globals!!.targetDate!!

                // 進捗状態
                findViewById<LinearLayout>(R.id.progress).addView(ProgressBar(this))
                LoginTask(this, globals!!, bean).execute()
            }
            R.id.bt_version_up -> {
                //  "バージョンアップ"ボタン
                globals!!.url = etUrl.text.toString()
                VersionUpTask(this, globals!!).execute()
            }
        }
    }
}
