/*
 * Shows a single top-anchored window, a third of the screen high, holding a muted looping scene
 * video and the scene's alert text, and removes it after a given time. The window, view and player
 * are held in the object, so each show first hides the previous one. The player is created when
 * the window's surface appears and released when the surface goes or on hide. For calls the window
 * lets touches pass through; for SMS a tap calls Events.stopSound.
 */
package com.telvenix.oboi

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Окно поверх других приложений: ролик сцены (без звука — голос играет Events)
 * и текст алерта. Само уходит через заданное время.
 */
object Overlay {

    private val main = Handler(Looper.getMainLooper())
    /**
     * Posted on the main looper by show, and removed by hide so an earlier timer cannot close a
     * newer window.
     */
    private val hideLater = Runnable { hide() }
    private var wm: WindowManager? = null
    private var view: View? = null
    private var player: MediaPlayer? = null

    /** Без разрешения на оверлей ничего не показывает. */
    fun show(ctx: Context, sceneId: String, ms: Long, call: Boolean) {
        // Replaces any window still shown and cancels its pending removal.
        hide()
        val app = ctx.applicationContext
        if (!Settings.canDrawOverlays(app)) return
        // Only scenes with a video can be shown; for any other id nothing appears.
        val scene = Scenes.videoById(sceneId) ?: return
        val video = SurfaceView(app)
        video.holder.addCallback(object : SurfaceHolder.Callback {
            // Playback waits for surface creation because setDisplay needs a live surface.
            override fun surfaceCreated(h: SurfaceHolder) { play(app, scene, h) }
            override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hh: Int) {}
            // Runs when the window is removed, which releases the player even if hide did not.
            override fun surfaceDestroyed(h: SurfaceHolder) { player?.release(); player = null }
        })
        val root = FrameLayout(app).apply {
            setBackgroundColor(Color.BLACK)
            addView(video)
            // Added after the video, so the alert text is the root's second child, which AlertTest
            // reads.
            scene.alertText?.let {
                addView(TextView(app).apply {
                    text = it; textSize = 20f; setTextColor(Color.WHITE)
                    setBackgroundColor(Color.argb(150, 0, 0, 0)); setPadding(24, 16, 24, 16)
                }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
            }
            // СМС: касание убирает окно и голос; при звонке касания проходят к экрану звонка.
            if (!call) setOnClickListener { Events.stopSound() }
        }
        // NOT_FOCUSABLE keeps key input with the app below; calls add NOT_TOUCHABLE so taps reach
        // the call screen.
        val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            if (call) WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE else 0
        // Width -1 is MATCH_PARENT; the height is a third of the screen, e.g. 800 px on a 2400 px
        // screen.
        val lp = WindowManager.LayoutParams(-1, app.resources.displayMetrics.heightPixels / 3,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, flags, PixelFormat.TRANSLUCENT)
            .apply { gravity = Gravity.TOP }
        val m = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // If the window manager refuses the view, show returns without saving state or starting
        // the timer.
        runCatching { m.addView(root, lp) }.onFailure { return }
        wm = m; view = root
        // The window goes ms after being added. With the time AlertTest sees for an SMS, it is
        // still up at 39 s and gone by 41 s.
        main.postDelayed(hideLater, ms)
    }

    private fun play(c: Context, s: Scene, h: SurfaceHolder) {
        val mp = MediaPlayer()
        player = runCatching {
            mp.apply {
                Clips.afd(c, s.file).use { setDataSource(it.fileDescriptor, it.startOffset, it.length) }
                setDisplay(h); setVolume(0f, 0f); isLooping = true
                prepare(); start()
            }
        }.onFailure { mp.release() }.getOrNull()
    }

    /**
     * Works when nothing is shown: each step checks for null, and a failing removeView is ignored.
     */
    fun hide() {
        main.removeCallbacks(hideLater)
        player?.release(); player = null
        view?.let { v -> runCatching { wm?.removeView(v) } }
        view = null; wm = null
    }
}
