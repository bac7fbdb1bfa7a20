/*
 * Tests the version-up download from the login screen. A long press on the title reveals the
 * button, and a press fetches the archive the StubServer was started with into filesDir. Only an
 * archive whose package name and signature match the installed app leads to an installer Intent,
 * and every other result leaves no file. Each test sets the installed package's signature when it
 * opens the screen and registers the archive's package info for the download path before it
 * presses the button.
 */
package com.zalnetor.inspection

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalnetor.inspection.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Robolectric reads the package name of an archive but no signatures (an aapt-made archive gives
 * none, one signed with jarsigner is not read at all), so the matching archive's package info is
 * registered for the downloaded file with ShadowPackageManager.setPackageArchiveInfo.
 */
@RunWith(RobolectricTestRunner::class)
class VersionUpTest {

    /**
     * The file handed to StubServer to be served as the update archive.
     */
    private val served = File("target/update.apk")

    private fun openLogin(url: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_url).setText(url)
        // Gives the installed package one known signature for the downloaded archive to be
        // compared against.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signatures =
            arrayOf(Signature("0a0b0c"))
        return activity
    }

    private fun download(activity: LoginActivity): File {
        activity.findViewById<Button>(R.id.bt_version_up).performClick()
        val progress = activity.findViewById<LinearLayout>(R.id.progress)
        // The download has finished once the task has removed its ProgressBar.
        StubServer.waitFor { progress.childCount == 0 }
        // The fixed name under filesDir that the download is written to.
        return File(activity.filesDir, "com.zalnetor.inspection.apk")
    }

    private fun archiveInfo(activity: LoginActivity, packageName: String, signature: String) {
        val info = PackageInfo()
        info.packageName = packageName
        info.signatures = arrayOf(Signature(signature))
        val apk = File(activity.filesDir, "com.zalnetor.inspection.apk")
        // The info is keyed by path, so it applies to whatever file is later downloaded to that
        // name.
        shadowOf(activity.packageManager).setPackageArchiveInfo(apk.path, info)
    }

    @Test
    fun longPressShowsTheButtonAndAMatchingArchiveOpensTheInstaller() {
        // The resources.ap_ build output is an archive carrying this app's package name.
        File("target/resources.ap_").copyTo(served, true)
        StubServer(served).use { server ->
            val activity = openLogin(server.url)
            val hidden = activity.findViewById<LinearLayout>(R.id.llo_version_up)
            assertEquals(View.GONE, hidden.visibility)
            activity.findViewById<TextView>(R.id.tv_title).performLongClick()
            assertEquals(View.VISIBLE, hidden.visibility)

            archiveInfo(activity, activity.packageName, "0a0b0c")
            val apk = download(activity)

            // Equal length shows the whole archive was written.
            assertEquals(served.length(), apk.length())
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/vnd.android.package-archive", intent.type)
            // The installer gets a content URI from the app's FileProvider authority instead of a
            // path into private storage.
            assertEquals("content", intent.data!!.scheme)
            assertEquals("com.zalnetor.inspection.fileprovider", intent.data!!.authority)
        }
    }

    @Test
    fun anArchiveThatDoesNotMatchIsDeletedAndNoInstallerOpens() {
        // Text that is not an archive is deleted after the download.
        served.writeText("no archive")
        StubServer(served).use { server ->
            val activity = openLogin(server.url)
            assertFalse(download(activity).exists())

            // this package's archive without signatures, as Robolectric reads it
            File("target/resources.ap_").copyTo(served, true)
            assertFalse(download(activity).exists())

            // Right package name but the wrong signature.
            archiveInfo(activity, activity.packageName, "0d0e0f")
            assertFalse(download(activity).exists())

            // Right signature but a different package name.
            archiveInfo(activity, "com.example.other", "0a0b0c")
            assertFalse(download(activity).exists())
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun aServerWithoutAnApkLeavesNoFile() {
        StubServer().use { server ->
            val activity = openLogin(server.url)
            // Started without an archive, the server has nothing to serve, so no file is left and
            // no installer opens.
            assertFalse(download(activity).exists())
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }
}
