/*
 * Uploads an inspection and, once the server accepts it, stamps the local record as uploaded.
 * task() sends the bean through HttpHandler and checks that the reply parses as JSON. It then
 * finds the client-database row for the bean's staff code and target date and sets its upload
 * stamp. proceed() clears and hides the progress area and shows the success title and message,
 * leaving other statuses to the base dialog.
 */
package com.zalnetor.inspection.ui.task

import android.app.AlertDialog
import android.database.sqlite.SQLiteDatabase
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.LinearLayout

import com.zalnetor.inspection.R
import com.zalnetor.inspection.bean.IRequestBean
import com.zalnetor.inspection.bean.InspectionRequestBean
import com.zalnetor.inspection.common.Globals
import com.zalnetor.inspection.db.ClientDbHelper
import com.zalnetor.inspection.db.Inspections
import com.zalnetor.inspection.exception.BaseException
import com.zalnetor.inspection.logic.HttpHandler
import com.zalnetor.inspection.value.ResultValue

import java.time.LocalDate

import org.json.JSONObject

class MainTask : AbstractTask {

    constructor(_activity: AppCompatActivity, _globals: Globals, _bean: IRequestBean) : super(_activity, _globals, _bean)

    override fun task(): ResultValue {
        val result = ResultValue()
        // as? yields null for a bean of another type. The request is still sent, and the
        // NullPointerException thrown below turns into status 0.
        val requestBean = bean as? InspectionRequestBean
        val response = HttpHandler.httpRequest(globals, bean)
        if (response != null) {
            result.status = response.responseCode
            // Any reply other than 200 means the server did not take the record, so nothing is
            // stamped and no success message is set.
            if (result.status != ResultValue.OK) {
                return result
            }
            var clientDbHelper: ClientDbHelper? = null
            var clientDb: SQLiteDatabase? = null
            try {
                println(response.responseText)
                // A reply body that is not valid JSON throws here and ends as status 0 before the
                // database is opened.
                val jsonObject = JSONObject(response.responseText)
                println(jsonObject)
                clientDbHelper = ClientDbHelper(activity)
                try {
                    clientDb = clientDbHelper.writableDatabase
                    clientDb.beginTransaction()
                    if (requestBean == null) {
                        throw NullPointerException()
                    }
                    val inspection = Inspections.search(clientDb, requestBean.staffCd, requestBean.targetDate)
                    // When no row matches the staff code and date, nothing is updated, yet the
                    // success title and message are still set below.
                    if (inspection != null) {
                        // toEpochDay counts whole days since the epoch, so the day after it gives
                        // 1. The stamp carries the day, not the time of upload.
                        inspection.uploadTimestamp = LocalDate.now().toEpochDay()
                        inspection.update(clientDb)
                    }
                    clientDb.setTransactionSuccessful()
                    // The title and message are set only after the transaction is marked
                    // successful, so a failure in the search or update leaves them unset.
                    result.title = R.string.title_upload
                    result.message = "登録しました"
                } catch (e: BaseException) {
                    throw e
                } finally {
                    if (clientDb != null) {
                        try {
                            clientDb.endTransaction()
                            clientDb.close()
                        } catch (ex: Exception) {}
                    }
                    try {
                        clientDbHelper.close()
                    } catch (ex: Exception) {}
                }
            } catch (e: Exception) {
                // A reply that is not JSON, or a failed stamp, ends as status 0, as when no reply
                // arrives, so the default dialog shows instead of the task failing off the main
                // thread.
                e.printStackTrace()
                result.status = 0
            }
        }
        return result
    }

    override fun proceed(activity: AppCompatActivity, globals: Globals, result: ResultValue): Boolean {
        // The progress area is cleared and hidden for every status, before the choice of dialog.
        val linearLayout = activity.findViewById<LinearLayout>(R.id.progress)
        linearLayout.removeAllViews()
        linearLayout.visibility = View.GONE
        return if (result.status == ResultValue.OK) {
            val dialog = AlertDialog.Builder(activity)
            dialog.setTitle(result.title)
            dialog.setMessage(result.message)
            dialog.setPositiveButton("OK", null)
            dialog.show()
            true
        } else {
            // false hands the result to the base dialog. A timeout shows nothing at all, because
            // the base class skips that status.
            false
        }
    }

}
