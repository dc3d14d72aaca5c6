package com.telvenix.oboi

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.Surface
import android.view.SurfaceHolder
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The host's part: stand-ins of stubs/ started, the main looper run, media info, a surface. */
object Host {
    /** Starts a stand-in of stubs/ on a free port; gives its address and the process to stop. */
    fun start(vararg cmd: String): Pair<String, java.lang.Process> {
        val port = ServerSocket(0).use { it.localPort }
        val proc = ProcessBuilder(*cmd, port.toString()).redirectErrorStream(true)
            .redirectOutput(File("target/stub-$port.log")).start()
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return "http://127.0.0.1:$port" to proc
            Thread.sleep(50)
        }
        error("stand-in did not start: ${cmd.toList()}")
    }

    fun site(dir: File) = start("stubs/clip-site", dir.path)
    fun meteo() = start("python3", "stubs/meteo.py", "stubs/forecast.json")

    /** Runs the main looper until [done] holds, while background threads work; gives up after 20 s. */
    fun until(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(25)
        }
        return false
    }

    /** Every clip plays 2 s: the media the phone would decode. */
    fun media() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }

    /** The colour most pixels of [b] have. */
    fun shown(b: Bitmap): Int = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        .toList().groupingBy { it }.eachCount().maxBy { it.value }.key

    /** The solid colour of a scene's placeholder picture. */
    fun placeholder(id: String): Int = RuntimeEnvironment.getApplication().assets.open("scenes/" + Scenes.byId(id).picture)
        .use { BitmapFactory.decodeStream(it) }.getPixel(0, 0)

    fun sbn(pkg: String, n: Notification) =
        StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, 0, n, Process.myUserHandle(), System.currentTimeMillis())

    /** A surface whose canvas draws into [bitmap]. */
    class Screen(val bitmap: Bitmap) : SurfaceHolder {
        override fun lockCanvas() = Canvas(bitmap)
        override fun lockCanvas(dirty: Rect?) = lockCanvas()
        override fun unlockCanvasAndPost(canvas: Canvas) {}
        override fun getSurfaceFrame() = Rect(0, 0, bitmap.width, bitmap.height)
        override fun getSurface(): Surface? = null
        override fun addCallback(callback: SurfaceHolder.Callback) {}
        override fun removeCallback(callback: SurfaceHolder.Callback) {}
        override fun isCreating() = false
        override fun setType(type: Int) {}
        override fun setFixedSize(width: Int, height: Int) {}
        override fun setSizeFromLayout() {}
        override fun setFormat(format: Int) {}
        override fun setKeepScreenOn(screenOn: Boolean) {}
    }
}
