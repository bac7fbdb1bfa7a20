/*
 * Runs the inspection server script as a separate JVM process on a loopback port, and offers test
 * helpers: record fetches the server's copy of a row, answering starts an in-process JDK
 * HttpServer with one fixed reply, and waitFor pumps Robolectric's main looper until a condition
 * holds. Construction blocks until the port accepts connections and close kills the process, so
 * each instance is meant to be used inside use or closed by hand.
 */
package com.zalnetor.inspection

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.time.Duration

/**
 * Starts stubs/InspectionServer.java on a free loopback port for the tests.
 */
class StubServer(apk: File? = null) : AutoCloseable {

    /**
     * Binding port 0 and closing at once yields a free port number, which the child process then
     * binds.
     */
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    private val process: Process

    init {
        // The running JDK's java launcher runs the single-file source; the optional archive path
        // is passed as an extra argument, which VersionUpTest uses to have an archive served.
        val command = arrayListOf(System.getProperty("java.home") + "/bin/java", "stubs/InspectionServer.java", port.toString())
        if (apk != null) command.add(apk.path)
        process = ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(File("target/stub-server.log")).start()
        val end = System.currentTimeMillis() + 60000
        // Polls every 100 ms for up to 60 seconds, and fails at once if the process has exited.
        while (!isUp()) {
            check(process.isAlive && System.currentTimeMillis() < end) { "stub server did not start" }
            Thread.sleep(100)
        }
    }

    /**
     * The server counts as up as soon as a TCP connect to its port succeeds.
     */
    private fun isUp(): Boolean = try {
        Socket("127.0.0.1", port).close(); true
    } catch (e: Exception) {
        false
    }

    /** The record the stand-in holds for that staff and date. */
    fun record(staffCd: String, targetDate: String): JSONObject {
        val connection = URL("$url/api/v1.0/inspections/$staffCd/datas/$targetDate").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Basic dGVzdDp0ZXN0")
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        /** A server on a free loopback port that answers every request with this status and body. */
        fun answering(status: Int, body: String): HttpServer {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/") { exchange ->
                exchange.requestBody.readAllBytes()
                val bytes = body.toByteArray()
                // The exact byte length is sent as a fixed Content-Length.
                exchange.sendResponseHeaders(status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            server.start()
            return server
        }

        /** Runs the main looper until the condition holds, while the tasks' threads work. */
        fun waitFor(timeoutMillis: Long = 30000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMillis
            while (true) {
                // idleFor runs the main-looper tasks that are due and advances the clock by 20 ms,
                // so results posted by the tasks' background threads get delivered; the sleep
                // below gives those threads real time to work.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                if (condition()) return
                check(System.currentTimeMillis() < end) { "condition not met in time" }
                Thread.sleep(20)
            }
        }
    }
}
