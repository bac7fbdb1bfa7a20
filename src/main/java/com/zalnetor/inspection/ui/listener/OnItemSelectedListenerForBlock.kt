/*
 * Refills the course spinner when a block is picked. The picked text is matched against the
 * display value of the block codes in globals.codes to find the block key. Each course code whose
 * comma-separated second value lists that key then adds its name to a new adapter. If nothing
 * matches, the spinner falls back to the fixed course array resource.
 */
package com.zalnetor.inspection.ui.listener

import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.zalnetor.inspection.R
import com.zalnetor.inspection.common.Globals
import com.zalnetor.inspection.db.CodeInfo

class OnItemSelectedListenerForBlock : AdapterView.OnItemSelectedListener {

    var activity: AppCompatActivity? = null
    var spCourseCd: Spinner? = null
    var globals: Globals

    constructor(_activity: AppCompatActivity, _spCourseCd: Spinner, _globals: Globals) {
        activity = _activity
        spCourseCd = _spCourseCd
        globals = _globals
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val selected = parent?.getItemAtPosition(position)
        var block: String? = null
        // Matching is by display text, so the first block whose value01 equals the picked item
        // wins and later duplicates are ignored.
        val blocks = CodeInfo.search(globals.codes, CodeInfo.BLOCK)
        if (blocks != null) {
            for (index in blocks.indices) {
                if (selected != null && selected == blocks[index].value01) {
                    block = blocks[index].keyId!!
                    break
                }
            }
        }
        var courseNames: ArrayList<String>? = null
        if (block != null) {
            val courses = CodeInfo.search(globals.codes, CodeInfo.COURSE)
            courses?.forEach { code ->
                if (code.value02 != null) {
                    // Whole tokens are compared, so "B1,B3" split gives ["B1","B3"], which matches
                    // key B3 but not B13.
                    val blockCds = code.value02!!.split(",")
                    if (blockCds.any { it == block }) {
                        if (courseNames == null) {
                            courseNames = ArrayList()
                        }
                        courseNames!!.add(code.value01!!)
                    }
                }
            }
        }
        // A null list covers both no matching block and a block that no course lists.
        if (courseNames != null) {
            spCourseCd!!.adapter = ArrayAdapter<String>(activity, R.layout.list, courseNames!!)
        } else {
            spCourseCd!!.adapter = ArrayAdapter.createFromResource(activity, R.array.course_values, R.layout.list)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

}
