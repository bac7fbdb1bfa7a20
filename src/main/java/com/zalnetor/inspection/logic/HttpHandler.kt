/*
 * Performs one blocking HTTP call for a request bean against the base URL held in Globals and
 * packs the outcome into an HttpResponseValue. The bean supplies the path suffix, the method and
 * an optional JSON body, and every call carries the Basic authorization header from Globals.
 * Callers get one of three outcomes: a value with the server's status and body, a value whose code
 * is ResultValue.TIMEOUT_ERROR, or null on any other I/O failure.
 */
package com.zalnetor.inspection.logic

import com.zalnetor.inspection.bean.IRequestBean
import com.zalnetor.inspection.common.Globals
import com.zalnetor.inspection.value.HttpResponseValue
import com.zalnetor.inspection.value.ResultValue
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

class HttpHandler {

    companion object {

        // 接続・読込タイムアウト(ミリ秒)
        const val TIMEOUT = 10000

        /**
         * Sends the bean's request to globals.url; a timeout gives TIMEOUT_ERROR as the code, an
         * unreachable server null.
         */
        fun httpRequest(globals: Globals, bean: IRequestBean): HttpResponseValue? {
            var connection: HttpURLConnection? = null
            try {
                // The address is globals.url followed directly by the bean's urlParam, with no
                // separator added here.
                connection = URL(globals.url + bean.urlParam()).openConnection() as HttpURLConnection
                connection.requestMethod = bean.method()
                connection.connectTimeout = TIMEOUT
                connection.readTimeout = TIMEOUT
                connection.setRequestProperty("Authorization", "Basic " + Globals.BASIC_STR)

                // POSTデータ(JSON)の送信
                val post = if (bean.isPost()) bean.post() else null
                // When isPost is false, post() is not called and no body is written.
                if (post != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    // The body goes out as UTF-8 bytes, and use closes the output stream before
                    // the response is read.
                    connection.outputStream.use { it.write(post.toByteArray(Charsets.UTF_8)) }
                }

                val response = HttpResponseValue()
                // Reading responseCode is what sends the request and waits for the status line, so
                // the timeouts and connection failures surface at this point.
                response.responseCode = connection.responseCode
                // エラー時はエラー本文を読む
                val stream = if (response.responseCode >= 400) connection.errorStream else connection.inputStream
                if (stream != null) {
                    response.responseText = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                }
                return response
            } catch (e: SocketTimeoutException) {
                val response = HttpResponseValue()
                response.responseCode = ResultValue.TIMEOUT_ERROR
                return response
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            } finally {
                // Runs on every path, including the returns inside try and catch.
                connection?.disconnect()
            }
        }
    }
}
