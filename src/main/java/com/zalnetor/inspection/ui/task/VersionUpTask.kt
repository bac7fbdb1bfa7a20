/*
 * Downloads an updated APK of this app as Base64 text, checks that it matches the installed app,
 * and opens the system installer for it. onPreExecute shows a spinner in the progress layout.
 * doInBackground fetches, decodes, writes and verifies the file, and onPostExecute clears the
 * spinner and starts the install only when that chain returned true. The apk file is shared by all
 * three steps, and a failed check deletes it.
 */
package com.zalnetor.inspection.ui.task

import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.zalnetor.inspection.R
import com.zalnetor.inspection.common.Globals
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files

class VersionUpTask(val activity: AppCompatActivity, val globals: Globals) : AsyncTask<String, Void, Boolean>() {

    /**
     * Fixed path in app-private storage, so each run replaces the same file; its name is also the
     * last segment of the download URL.
     */
    val apk = File(activity.filesDir, "com.zalnetor.inspection.apk")

    override fun onPreExecute() {
        val layout = activity.findViewById<LinearLayout>(R.id.progress)

        layout.addView(ProgressBar(activity))
    }

    override fun doInBackground(vararg params: String): Boolean {
        var connection: HttpURLConnection? = null

        try {
            val url = URL("${globals.url}/api/download/apk/${apk.name}")

            // The previous download is removed before connecting, so a failed run leaves no stale
            // APK behind.
            if (Files.exists(apk.toPath())) {
                Files.deleteIfExists(apk.toPath())
            }

            connection = url.openConnection() as HttpURLConnection

            connection.connect()

            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return false
            }

            // The server sends the APK as Base64 text
            val responseText = connection.inputStream.bufferedReader().use { it.readText() }

            val decodedValue = Base64.decode(responseText, Base64.DEFAULT)

            apk.writeBytes(decodedValue)

            if (!matchesInstalledPackage()) {
                Files.deleteIfExists(apk.toPath())
                return false
            }

            return true
        } catch (e: Exception) {
            e.printStackTrace()

            return false
        } finally {
            if (connection != null) {
                connection.disconnect()
            }
        }
    }

    private fun matchesInstalledPackage(): Boolean {
        val pm = activity.packageManager
        // Null when the downloaded bytes are not a parsable package, which rejects the update.
        val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != activity.packageName) {
            return false
        }
        val installed = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
        val archiveSignatures = archive.signatures ?: return false
        val installedSignatures = installed.signatures ?: return false
        // Signature sets are compared without regard to order; an empty archive set is rejected
        // because two empty sets would otherwise match.
        return archiveSignatures.isNotEmpty() && archiveSignatures.toSet() == installedSignatures.toSet()
    }

    override fun onPostExecute(result: Boolean) {
        activity.findViewById<LinearLayout>(R.id.progress).removeAllViews()

        if (result && Files.exists(apk.toPath()) && Files.size(apk.toPath()) > 0) {
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", apk)

            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The installer runs outside this app, so it needs read access to the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(intent)
        }
    }
}
