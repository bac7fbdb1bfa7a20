/*
 * Base for background requests whose outcome is shown on the UI thread. doInBackground runs the
 * subclass's task() off the main thread, and onPostExecute hands the result to proceed() first.
 * Only when proceed returns false is a generic alert shown, titled with result.title, or the app
 * name when that is 0. Exceptions while showing it are printed, not rethrown.
 */
package com.zalnetor.inspection.ui.task

import android.app.AlertDialog
import android.os.AsyncTask
import android.support.v7.app.AppCompatActivity

import com.zalnetor.inspection.R
import com.zalnetor.inspection.bean.IRequestBean
import com.zalnetor.inspection.common.Globals
import com.zalnetor.inspection.value.ProgressValue
import com.zalnetor.inspection.value.ResultValue

abstract class AbstractTask : AsyncTask<String, ProgressValue, ResultValue> {

    var activity: AppCompatActivity
    var globals: Globals
    var bean: IRequestBean

    constructor(_activity: AppCompatActivity, _globals: Globals, _bean: IRequestBean) : super() {
        activity = _activity
        globals = _globals
        bean = _bean
    }

    override fun onPreExecute() {
    }

    override fun doInBackground(vararg parameters: String): ResultValue {
        return task()
    }

    override fun onPostExecute(result: ResultValue) {
        try {
            // 正常・準正常なら他の処理へ進む（ダイアログなど表示）
            // When proceed returns true it has already handled the result, so the default
            // dialog is skipped.
            if (proceed(activity, globals, result)) {
                return
            }
            // A timeout never gets the generic dialog, so a subclass that returns false for one
            // shows nothing at all.
            if (result.status != ResultValue.TIMEOUT_ERROR) {
                val dialog = AlertDialog.Builder(activity)
                if (result.title != 0) {
                    dialog.setTitle(result.title)
                } else {
                    dialog.setTitle(R.string.app_name)
                }
                dialog.setMessage(result.message)
                dialog.setPositiveButton("OK", null)
                dialog.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    abstract fun proceed(activity: AppCompatActivity, globals: Globals, result: ResultValue): Boolean

    abstract fun task(): ResultValue

}
