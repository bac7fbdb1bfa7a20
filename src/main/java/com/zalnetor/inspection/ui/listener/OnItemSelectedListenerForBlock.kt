package com.zalnetor.inspection.ui.listener

import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.zalnetor.inspection.R
import com.zalnetor.inspection.common.Globals
import com.zalnetor.inspection.db.CodeInfo

/**
 * Refills the course spinner whenever a block is picked, so only courses belonging to that block
 * can be chosen.
 */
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
        val val01 = parent?.getItemAtPosition(position)
        var block: String? = null
        // The selected label is matched against value01 of the BLOCK codes; the first match's
        // keyId becomes the block code.
        val block01s = CodeInfo.search(globals.codes, CodeInfo.BLOCK)
        if (block01s != null) {
            for (index in block01s.indices) {
                if (val01 != null && val01 == block01s[index].value01) {
                    block = block01s[index].keyId!!
                    break
                }
            }
        }
        var value01s: ArrayList<String>? = null
        if (block != null) {
            val courses = CodeInfo.search(globals.codes, CodeInfo.COURSE)
            // A course qualifies when its comma-separated value02 lists the block code exactly,
            // e.g. "B1,B3" matches B3 but not B30.
            courses?.forEachIndexed { index, code ->
                if (code.value02 != null) {
                    val blockCds = code.value02!!.split(",")
                    if (blockCds.any { it == block }) {
                        if (value01s == null) {
                            value01s = ArrayList()
                        }
                        value01s!!.add(code.value01!!)
                    }
                }
            }
        }
        // If no block matched or no course lists it, the spinner falls back to the full course
        // list from resources.
        if (value01s != null) {
            spCourseCd!!.adapter = ArrayAdapter<String>(activity, R.layout.list, value01s!!)
        } else {
            spCourseCd!!.adapter = ArrayAdapter.createFromResource(activity, R.array.course_values, R.layout.list)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

}
