/*
 * Sends the login request, stores the day's inspection record and, for a master login, refreshes
 * the master tables. task() posts the bean through HttpHandler. On OK it parses the reply as JSON
 * and writes an Inspections row, keyed by staff code and target date, to the client database. A
 * master login then replaces the code, environment and message tables in one transaction and
 * reloads them into globals. proceed() opens MainActivity on OK or shows the timeout message;
 * every other status falls to the base dialog.
 */
package com.zalnetor.inspection.ui.task

import android.app.AlertDialog
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.support.v7.app.AppCompatActivity
import android.widget.LinearLayout

import com.zalnetor.inspection.R
import com.zalnetor.inspection.bean.IRequestBean
import com.zalnetor.inspection.bean.LoginRequestBean
import com.zalnetor.inspection.common.Globals
import com.zalnetor.inspection.common.MessageUtils
import com.zalnetor.inspection.db.ClientDbHelper
import com.zalnetor.inspection.db.CodeInfo
import com.zalnetor.inspection.db.EnvInfo
import com.zalnetor.inspection.db.Inspections
import com.zalnetor.inspection.db.MasterDbHelper
import com.zalnetor.inspection.db.MessageInfo
import com.zalnetor.inspection.exception.BaseException
import com.zalnetor.inspection.logic.HttpHandler
import com.zalnetor.inspection.ui.MainActivity
import com.zalnetor.inspection.value.ResultValue

import org.json.JSONObject

class LoginTask(activity: AppCompatActivity, globals: Globals, bean: IRequestBean) : AbstractTask(activity, globals, bean) {

    override fun task(): ResultValue {
        val result = ResultValue()
        // With no response, the fresh ResultValue is returned untouched and its default status
        // decides what the base dialog shows.
        val response = HttpHandler.httpRequest(globals, bean)
        if (response != null) {
            result.status = response.responseCode
            if (result.status == ResultValue.OK) {
                try {
                    val jsonObject = JSONObject(response.responseText)
                    println(jsonObject)

                    // The cast needs the task to have been built with a LoginRequestBean; any
                    // other bean throws here, and the outer catch turns that into status 0.
                    val loginBean = bean as LoginRequestBean

                    // ClientDbの処理
                    val clientHelper = ClientDbHelper(activity)
                    var clientDb: SQLiteDatabase? = null
                    try {
                        clientDb = clientHelper.writableDatabase
                        clientDb.beginTransaction()
                        val inspections = Inspections()
                        // Center, block and course come from what the user sent in the request.
                        // Staff code, date and every check value come from the server reply, and a
                        // missing key throws before anything is written.
                        inspections.staffCd = jsonObject.getString("staffCd")
                        inspections.centerCd = loginBean.centerCd
                        inspections.blockCd = loginBean.blockCd
                        inspections.courseCd = loginBean.courseCd
                        inspections.targetDate = jsonObject.getString("targetDate")
                        inspections.attendance = jsonObject.getLong("attendance")
                        inspections.keyMobile = jsonObject.getLong("keyMobile")
                        inspections.card = jsonObject.getLong("card")
                        inspections.gargle = jsonObject.getLong("gargle")
                        inspections.drinking = jsonObject.getLong("drinking")
                        inspections.health = jsonObject.getLong("health")
                        inspections.sleeping = jsonObject.getString("sleeping")
                        inspections.bodyTemperature = jsonObject.getLong("bodyTemperature")
                        inspections.note = jsonObject.getString("note")
                        inspections.clientTimestamp = jsonObject.getLong("clientTimestamp")
                        // 本日分の情報でUPDATEのときはデータ引き継ぐ
                        val curInspections = Inspections.search(clientDb, inspections.staffCd, inspections.targetDate)
                        // update is chosen when a row for this staff code and target date already
                        // exists, and insert otherwise.
                        if (curInspections != null) {
                            inspections.update(clientDb)
                        } else {
                            inspections.insert(clientDb)
                        }
                        // Without this mark, endTransaction in the finally block rolls the writes
                        // back, so an exception above discards the partial record.
                        clientDb.setTransactionSuccessful()
                    } catch (e: BaseException) {
                        // BaseException is rethrown as is, and other exceptions propagate too
                        // since nothing else catches here. Either way, the finally block still
                        // ends the transaction and closes the database and helper.
                        throw e
                    } finally {
                        // endTransaction must come before close. Exceptions here are swallowed, so
                        // they cannot replace the exception already propagating from the try
                        // block.
                        if (clientDb != null) {
                            try {
                                clientDb.endTransaction()
                                clientDb.close()
                            } catch (ex: Exception) {}
                        }
                        try {
                            clientHelper.close()
                        } catch (ex: Exception) {}
                    }

                    // MasterDbの処理
                    if (loginBean.isMaster()) {
                        if (jsonObject.getString("masters") != null) {
                            // The masters object must hold all three arrays. A missing one throws
                            // before the master database is opened, leaving the existing tables as
                            // they were.
                            val masters = jsonObject.getJSONObject("masters")
                            val codeInfos = masters.getJSONArray("codeInfos")
                            val envInfos = masters.getJSONArray("envInfos")
                            val messageInfos = masters.getJSONArray("messageInfos")

                            var masterDb: SQLiteDatabase? = null
                            val masterHelper = MasterDbHelper(activity)
                            try {
                                masterDb = masterHelper.writableDatabase
                                masterDb.beginTransaction()
                                // Each table is emptied and refilled inside the one transaction,
                                // so a failure partway rolls back to the old contents instead of
                                // leaving a table empty.
                                CodeInfo.delete(masterDb)
                                // An empty array gives the range 0..-1, which runs no iterations,
                                // so the table ends empty after the delete.
                                for (i in 0..(codeInfos.length() - 1)) {
                                    val json = codeInfos.getJSONObject(i)
                                    val codeInfo = CodeInfo()
                                    codeInfo.listId = json.getString("listId")
                                    codeInfo.keyId = json.getString("keyId")
                                    codeInfo.value01 = json.getString("value01")
                                    codeInfo.value02 = json.getString("value02")
                                    codeInfo.value03 = json.getString("value03")
                                    codeInfo.value04 = json.getString("value04")
                                    codeInfo.value05 = json.getString("value05")
                                    codeInfo.value06 = json.getString("value06")
                                    codeInfo.value07 = json.getString("value07")
                                    codeInfo.value08 = json.getString("value08")
                                    codeInfo.value09 = json.getString("value09")
                                    codeInfo.sortKey = json.getLong("sortKey")
                                    codeInfo.insert(masterDb)
                                }
                                EnvInfo.delete(masterDb)
                                for (i in 0..(envInfos.length() - 1)) {
                                    val json = envInfos.getJSONObject(i)
                                    val envInfo = EnvInfo()
                                    envInfo.envKey = json.getString("envKey")
                                    envInfo.value01 = json.getString("value01")
                                    envInfo.value02 = json.getString("value02")
                                    envInfo.value03 = json.getString("value03")
                                    envInfo.value04 = json.getString("value04")
                                    envInfo.value05 = json.getString("value05")
                                    envInfo.value06 = json.getString("value06")
                                    envInfo.value07 = json.getString("value07")
                                    envInfo.value08 = json.getString("value08")
                                    envInfo.value09 = json.getString("value09")
                                    envInfo.insert(masterDb)
                                }
                                MessageInfo.delete(masterDb)
                                for (i in 0..(messageInfos.length() - 1)) {
                                    val json = messageInfos.getJSONObject(i)
                                    val messageInfo = MessageInfo()
                                    messageInfo.messageId = json.getString("messageId")
                                    messageInfo.messageLevel = json.getString("messageLevel")
                                    messageInfo.message = json.getString("message")
                                    messageInfo.insert(masterDb)
                                }
                                // The transaction commits only at endTransaction in the finally
                                // block. The searches below therefore read the new rows from
                                // inside it, and globals receive the data about to be committed.
                                masterDb.setTransactionSuccessful()
                                globals.envs = EnvInfo.search(masterDb)
                                globals.codes = CodeInfo.search(masterDb)
                                globals.messages = MessageInfo.search(masterDb)
                            } catch (e: Exception) {
                                // The failure is printed and rethrown, so the outer catch sets
                                // status 0 and the finally block rolls back and closes.
                                e.printStackTrace()
                                throw e
                            } finally {
                                if (masterDb != null) {
                                    try {
                                        masterDb.endTransaction()
                                        masterDb.close()
                                    } catch (ex: Exception) {}
                                }
                                try {
                                    masterHelper.close()
                                } catch (ex: Exception) {}
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A reply that is not JSON or lacks a key, or a failed write, ends as status 0,
                    // as when no reply arrives, so the default dialog shows instead of the main
                    // screen or a failure on this background thread.
                    e.printStackTrace()
                    result.status = 0
                }
            }
        }
        return result
    }

    /**
     * Returning true for both OK and timeout keeps the base dialog away in those cases. Any other
     * status, including 0 after a parse or write failure, gets the base dialog with
     * result.message.
     */
    override fun proceed(activity: AppCompatActivity, globals: Globals, result: ResultValue): Boolean {
        // ステータスが正常・準正常の場合のみ進む
        if (result.status == ResultValue.OK) {
            // The progress views are cleared before MainActivity starts. This activity is not
            // finished, so it stays on the back stack.
            activity.findViewById<LinearLayout>(R.id.progress).removeAllViews()
            val intent = Intent(activity, MainActivity::class.java)
            activity.startActivity(intent)
        } else if (result.status == ResultValue.TIMEOUT_ERROR) {
            // 接続タイムアウト
            val dialog = AlertDialog.Builder(activity)
            // W001 is looked up in globals.messages, which a master login in task() may have just
            // replaced.
            dialog.setMessage(MessageUtils.getMessage(globals.messages, MessageUtils.W001))
            dialog.setPositiveButton("OK", null)
            dialog.show()
        }
        return (result.status == ResultValue.OK || result.status == ResultValue.TIMEOUT_ERROR)
    }

}
