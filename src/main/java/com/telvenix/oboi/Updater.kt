/*
 * Downloads the app's APK from the clip site on a background thread into the cache directory and
 * hands it to PackageInstaller in one full-install session. The session reports through a
 * broadcast to a receiver registered just before commit. When that broadcast carries a
 * confirmation intent, the receiver starts it so the system can ask the user. A failure in the
 * download or in setting up the session shows a toast on the main thread.
 */
package com.telvenix.oboi

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Обновление: APK качается с сайта роликов и отдаётся системному установщику,
 * который сам спрашивает подтверждение.
 */
object Updater {
    private const val APK = "oboi.apk"
    /**
     * Action of the status broadcast; the intent is limited to this package and the receiver is
     * not exported.
     */
    private const val STATUS = "com.telvenix.oboi.UPDATE_STATUS"

    fun install(ctx: Context) {
        val app = ctx.applicationContext
        val main = Handler(Looper.getMainLooper())
        Thread {
            // The same cache file is overwritten on each run.
            val apk = File(app.cacheDir, APK)
            val ok = runCatching {
                val conn = (URL(Clips.site() + APK).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000; readTimeout = 60_000
                }
                // A non-200 status throws, so the run counts as failed and nothing is written.
                check(conn.responseCode == 200) { "http ${conn.responseCode}" }
                conn.inputStream.use { inp -> apk.outputStream().use { inp.copyTo(it) } }
                // Runs on the same background thread, so session errors also end in the failure
                // toast.
                commit(app, apk)
            }.isSuccess
            // Toast needs the main looper, hence the post.
            if (!ok) main.post {
                Toast.makeText(app, "Не получилось скачать обновление. Проверьте интернет.",
                    Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    private fun commit(app: Context, apk: File) {
        val pi = app.packageManager.packageInstaller
        // MODE_FULL_INSTALL makes the session replace the whole package.
        val id = pi.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        // The whole file is written with its length known in advance, and fsync runs before the
        // stream closes, so the installer reads complete data.
        pi.openSession(id).use { s ->
            s.openWrite(APK, 0, apk.length()).use { out -> apk.inputStream().use { it.copyTo(out) }; s.fsync(out) }
            // Установщик отвечает STATUS_PENDING_USER_ACTION с экраном подтверждения — его и открываем.
            app.registerReceiver(object : BroadcastReceiver() {
                // Unregisters on the first broadcast, so only one status is handled; a status
                // without EXTRA_INTENT is dropped.
                override fun onReceive(c: Context, i: Intent) {
                    app.unregisterReceiver(this)
                    @Suppress("DEPRECATION")
                    val confirm = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                    app.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }, IntentFilter(STATUS), Context.RECEIVER_NOT_EXPORTED)
            // The session id as request code gives each session its own PendingIntent.
            // FLAG_MUTABLE lets the installer add its status extras to the broadcast.
            s.commit(PendingIntent.getBroadcast(app, id, Intent(STATUS).setPackage(app.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).intentSender)
        }
    }
}
