/*
 * Runs the live wallpaper. Each engine either draws the chosen scene through Renderer about 30
 * times a second or, for a video scene, plays its clip onto the surface. The engine listens to the
 * shared preferences for scene, auto-change interval and tilt, and to Events for call, SMS and
 * call-end signals. An event clip takes over the surface, and the event flag keeps scene changes
 * from cutting it off until showScene runs again. All timing goes through one main-thread Handler,
 * and onDestroy removes listeners, callbacks, tilt and player in turn.
 */
package com.telvenix.oboi

import android.content.SharedPreferences
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import android.view.SurfaceHolder

/** Живые обои: сцена через Renderer или её ролик; ролики звонка и СМС по Events. */
class OboiService : WallpaperService() {

    override fun onCreate() {
        super.onCreate()
        // Runs before any engine reaches Clips.ready, fetch or afd.
        Clips.init(this)
    }

    override fun onCreateEngine(): Engine = OboiEngine()

    inner class OboiEngine : Engine(), SharedPreferences.OnSharedPreferenceChangeListener {
        private val ctx = this@OboiService
        private val prefs = Prefs.get(ctx)
        private val renderer = Renderer(ctx)
        private val tilt = Tilt(ctx)
        private val main = Handler(Looper.getMainLooper())
        private var holder: SurfaceHolder? = null
        private var visible = false
        private var gyro = true
        private var player: MediaPlayer? = null
        /** играет ролик события — сцену не трогаем */
        private var event = false

        // drawFrame reposts this itself and removes it before each run, so at most one frame is
        // queued.
        private val frame = Runnable { drawFrame() }
        private val auto = Runnable {
            // Only the next scene id is written; the preference listener then calls showScene, so
            // automatic and manual changes share one path.
            prefs.edit().putString(Prefs.SCENE, Scenes.next(prefs.getString(Prefs.SCENE, null)).id).apply()
            scheduleAuto()
        }
        private val onEvent: (String) -> Unit = { type ->
            when (type) {
                Events.CALL, Events.SMS -> playEvent(type)
                // A call end returns to the scene only if an event clip was playing; SMS clips
                // return by themselves on completion.
                Events.CALL_END -> if (event) showScene()
            }
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            // Needed for onTouchEvent to receive the taps that trigger Renderer's burst.
            setTouchEventsEnabled(true)
            gyro = prefs.getBoolean(Prefs.GYRO, true)
            prefs.registerOnSharedPreferenceChangeListener(this)
            Events.add(onEvent)
            // The first automatic change is counted from engine creation.
            scheduleAuto()
        }

        override fun onDestroy() {
            Events.remove(onEvent)
            prefs.unregisterOnSharedPreferenceChangeListener(this)
            // Both runnables are removed, so neither a frame nor a scene change runs after
            // destruction.
            main.removeCallbacks(frame); main.removeCallbacks(auto)
            tilt.stop(); stopPlayer()
            super.onDestroy()
        }

        override fun onSharedPreferenceChanged(p: SharedPreferences, key: String?) {
            when (key) {
                // While an event clip plays, a new scene is only stored; the showScene at the
                // event's end reads it.
                Prefs.SCENE -> if (!event) showScene()
                Prefs.AUTO -> scheduleAuto()
                Prefs.GYRO -> {
                    gyro = p.getBoolean(Prefs.GYRO, true)
                    // Tilt runs only while it is enabled and the wallpaper is visible.
                    if (gyro && visible) tilt.start() else tilt.stop()
                }
            }
        }

        override fun onSurfaceCreated(h: SurfaceHolder) {
            super.onSurfaceCreated(h)
            holder = h
            // The surface now exists, so a video scene can start playing on it.
            showScene()
        }

        override fun onSurfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(h, format, width, height)
            holder = h
            // The size is set before the first frame is drawn at the new dimensions.
            renderer.setSize(width, height)
            drawFrame()
        }

        override fun onSurfaceDestroyed(h: SurfaceHolder) {
            // With holder null, drawFrame skips drawing and play returns early.
            holder = null
            stopPlayer()
            super.onSurfaceDestroyed(h)
        }

        override fun onVisibilityChanged(v: Boolean) {
            visible = v
            if (v && gyro) tilt.start() else tilt.stop()
            // The scene video pauses while hidden and resumes when shown; an event clip keeps
            // playing either way.
            if (!event) player?.let { if (v) it.start() else it.pause() }
            drawFrame()
        }

        override fun onOffsetsChanged(xOffset: Float, yOffset: Float, xStep: Float, yStep: Float, xPixels: Int, yPixels: Int) {
            renderer.xOffset = xOffset
        }

        override fun onTouchEvent(e: MotionEvent) {
            // Only the first touch of a gesture starts a burst, at the touch point.
            if (e.action == MotionEvent.ACTION_DOWN) renderer.burst(e.x, e.y)
        }

        private fun scheduleAuto() {
            // Any pending change is removed first, so a new interval replaces the old timer. For
            // example, 15 minutes posts after 900 000 ms, and 0 leaves it off.
            main.removeCallbacks(auto)
            val min = prefs.getInt(Prefs.AUTO, 0)
            if (min > 0) main.postDelayed(auto, min * 60_000L)
        }

        /** Выбранная сцена: фото рисует Renderer, видео играет ролик (пока его нет — превью). */
        private fun showScene() {
            // Clearing event first lets later scene-preference changes and visibility changes act
            // again.
            event = false
            stopPlayer()
            val s = Scenes.byId(prefs.getString(Prefs.SCENE, null))
            renderer.setScene(s)
            // A photo scene stops here: the player is now null, so drawFrame lets Renderer draw.
            if (!s.isVideo) return
            if (Clips.ready(ctx, s.id)) play(s.file, true)
            else Clips.fetch(ctx, s.id, false) { ok ->
                if (ok && !event && s.id == Scenes.byId(prefs.getString(Prefs.SCENE, null)).id) showScene()
            }
        }

        /** Ролик события один раз, его голос — через Events. */
        private fun playEvent(type: String) {
            val clip = if (type == Events.CALL) Prefs.callClip(prefs) else Prefs.smsClip(prefs)
            // When Scenes.videoById finds no video for the stored clip, nothing plays, not even
            // the sound.
            val s = Scenes.videoById(clip) ?: return
            // Missing files start a background download and this event is skipped; the clip can
            // play from a later event on.
            if (!Clips.ready(ctx, clip)) { Clips.fetch(ctx, clip, false); return }
            event = true
            // Plays once without looping: an SMS returns to the scene on completion, while a call
            // clip waits for CALL_END.
            play(s.file, false) { if (type == Events.SMS) showScene() }
            val pick = prefs.getString(if (type == Events.CALL) Prefs.CALL_SOUND else Prefs.SMS_SOUND, null)
            Events.playSound(ctx, Events.soundFor(ctx, type, clip, pick), type == Events.CALL)
        }

        private fun play(file: String, loop: Boolean, done: (() -> Unit)? = null) {
            stopPlayer()
            val h = holder ?: return
            val mp = MediaPlayer()
            // The clip is muted because the voice goes through Events. If any setup step throws,
            // the MediaPlayer is released and player stays null, so drawFrame falls back to
            // Renderer.
            player = runCatching {
                mp.apply {
                    Clips.afd(ctx, file).use { setDataSource(it.fileDescriptor, it.startOffset, it.length) }
                    setSurface(h.surface); setVolume(0f, 0f); isLooping = loop
                    setOnCompletionListener { done?.invoke() }
                    prepare(); start()
                }
            }.onFailure { mp.release() }.getOrNull()
        }

        private fun stopPlayer() {
            player?.release(); player = null
        }

        /** Кадр Renderer'а, пока видно и не играет ролик; дальше — ~30 кадров в секунду. */
        private fun drawFrame() {
            // Removing first means calls from onSurfaceChanged and onVisibilityChanged restart one
            // loop rather than starting a second.
            main.removeCallbacks(frame)
            if (!visible) return
            val h = holder
            // While a player owns the surface, Renderer is skipped, but the loop keeps ticking so
            // drawing resumes as soon as the player is released.
            if (player == null && h != null) {
                tilt.step(gyro)
                // lockCanvas can return null; finally posts the canvas even if draw throws, so the
                // surface is not left locked.
                h.lockCanvas()?.let { c ->
                    try { renderer.draw(c, tilt.x, tilt.y) } finally { h.unlockCanvasAndPost(c) }
                }
            }
            main.postDelayed(frame, 33)
        }
    }
}
