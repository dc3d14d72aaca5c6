/*
 * Checks the self-update flow. A package installer session callback records created sessions and
 * their results, a folder is served as the oboi.site URL, UpdateActivity is started, and the test
 * waits for a finished session or a toast. With oboi.apk in the folder, one session is created and
 * succeeds, and the downloaded copy sits in the cache dir. With an empty folder, no session is
 * created and a download-failure toast is shown.
 */
package com.telvenix.oboi

import android.content.pm.PackageInstaller
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance per test, so both lists start empty in each case.
     */
    private val created = mutableListOf<Int>()
    private val finished = mutableListOf<Boolean>()

    private fun update(dir: File) {
        app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) { created += id }
            // These callbacks are abstract and must be overridden, though the tests only need
            // creation and completion.
            override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, active: Boolean) {}
            override fun onProgressChanged(id: Int, progress: Float) {}
            override fun onFinished(id: Int, success: Boolean) { finished += success }
        })
        val (url, site) = Host.site(dir.apply { mkdirs() })
        try {
            System.setProperty("oboi.site", "$url/")
            Robolectric.buildActivity(UpdateActivity::class.java).setup()
            // Stops on either outcome, a finished session or a failure toast; the tests then
            // assert which one happened.
            Host.until { finished.isNotEmpty() || ShadowToast.shownToastCount() > 0 }
        } finally { site.destroy() }
    }

    @Test fun updateIsDownloadedAndCommitted() {
        // Byte i is i*7 wrapped to a byte; for example, index 40 gives 280, stored as 24. A
        // truncated or reordered copy would therefore not compare equal.
        val apk = ByteArray(5000) { (it * 7).toByte() }
        update(File("target/site-update").also { it.mkdirs(); File(it, "oboi.apk").writeBytes(apk) })
        assertEquals(1, created.size)
        assertEquals(listOf(true), finished)
        assertArrayEquals(apk, File(app.cacheDir, "oboi.apk").readBytes())
    }

    @Test fun missingUpdateInstallsNothingAndSaysSo() {
        // The folder is created but holds no oboi.apk, so the download fails before any session is
        // opened.
        update(File("target/site-empty"))
        assertTrue(created.isEmpty() && finished.isEmpty())
        assertEquals("Не получилось скачать обновление. Проверьте интернет.", ShadowToast.getTextOfLatestToast())
    }
}
