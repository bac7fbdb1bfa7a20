/*
 * A long press on the attached view shows the layout with the given id. Returning true consumes
 * the press, so no click follows it.
 */
package com.zalnetor.inspection.ui.listener

import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.LinearLayout

class OnLongClickListenerForVersionUp : View.OnLongClickListener {

    val activity: AppCompatActivity
    val lloId: Int

    constructor(_activity: AppCompatActivity, _lloId: Int) : super() {
        activity = _activity
        lloId = _lloId
    }

    override fun onLongClick(v: View?): Boolean {
        val llo = activity.findViewById<LinearLayout>(lloId)
        llo.visibility = View.VISIBLE
        return true
    }

}
