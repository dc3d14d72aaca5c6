/*
 * Walks the app through a launch and saves what each part draws. The settings activity is built,
 * given about a second and a half of frames and drawn into a bitmap. The wallpaper engine then
 * goes through the system's callback order (create, surface created, surface changed, visible),
 * runs, takes one touch, is saved and is destroyed. Last, a weather widget is placed and its four
 * text fields are printed once its temperature or status text fills.
 */
package com.telvenix.oboi

import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start (README): Robolectric plays the phone. The launcher opens the settings screen, the system runs the
 * wallpaper service on a screen-sized surface and updates a placed weather widget. Not a test: run it by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class Start {
    private val out = File("target/screens").apply { mkdirs() }

    /**
     * Advances real time and the main looper together in 33 ms steps, so both wall-clock and
     * looper-scheduled work move. For example, 1500 gives 45 steps (1485 ms), and any remainder
     * under 33 ms is dropped.
     */
    private fun frames(ms: Long) = repeat((ms / 33).toInt()) { Thread.sleep(33); ShadowLooper.idleMainLooper(33, java.util.concurrent.TimeUnit.MILLISECONDS) }

    private fun save(b: Bitmap, name: String) {
        // PNG is lossless, so the quality argument of 100 is ignored.
        File(out, name).outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Экран: " + File(out, name).absolutePath)
    }

    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        Host.media()

        val settings = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        frames(1500)
        save(Bitmap.createBitmap(settings.width, settings.height, Bitmap.Config.ARGB_8888).also { settings.draw(Canvas(it)) }, "settings.png")

        // 1080 x 2400 pixels matches the configured 360 x 800 dp at xxhdpi, where one dp is three
        // pixels.
        val screen = Host.Screen(Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888))
        val engine = Robolectric.setupService(OboiService::class.java).onCreateEngine()
        engine.onCreate(screen)
        engine.onSurfaceCreated(screen)
        engine.onSurfaceChanged(screen, 0, 1080, 2400)
        engine.onVisibilityChanged(true)
        frames(2500)
        // A down event at x 540, y 1400 is horizontally centred and a little below the middle of
        // the 2400-pixel height; the 300 ms after it let the response reach the saved frame.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540f, 1400f, 0))
        frames(300)
        save(screen.bitmap, "wallpaper.png")
        engine.onDestroy()

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(PogodaWidget::class.java, R.layout.w_pogoda)
        fun text(v: Int) = widgets.getViewFor(id).findViewById<TextView>(v)!!.text.toString()
        // The result is not checked: either field filling lets the print show whatever state the
        // widget reached.
        Host.until { text(R.id.w_temp).isNotEmpty() || text(R.id.w_text).isNotEmpty() }
        println("Виджет погоды: " + listOf(R.id.w_icon, R.id.w_temp, R.id.w_text, R.id.w_place).joinToString(" | ") { text(it) })
    }
}
