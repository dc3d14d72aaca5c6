/*
 * Builds the wallpaper engine on a small bitmap-backed screen and checks it through its visible
 * effects: the picture read back with Host.shown, the MediaPlayers caught by a ShadowMediaPlayer
 * create listener, the scene preference and the registered sensor listeners. Each test writes
 * preferences first and then calls run, which plays the system's callback order. Every test calls
 * run, and tearDown relies on that because it destroys the lateinit engine. Time moves by idling
 * the main looper, with real sleeps only where drawing follows the wall clock.
 */
package com.telvenix.oboi

import android.app.Notification
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaPlayer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

/** The wallpaper service as the system runs it: its engine on a surface, shown. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WallpaperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs.get(app)
    /**
     * Holds every player created during the test, in creation order, which the call test's
     * destructuring depends on.
     */
    private val players = mutableListOf<MediaPlayer>()
    private val screen = Host.Screen(Bitmap.createBitmap(180, 320, Bitmap.Config.ARGB_8888))
    /**
     * Set only by run and read in tearDown, so a test that skipped run would fail in teardown.
     */
    private lateinit var engine: OboiService.OboiEngine

    @Before fun setUp() {
        Host.media()
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
    }

    @After fun tearDown() { engine.onDestroy(); Events.stopSound() }

    private fun run(visible: Boolean = true) {
        engine = Robolectric.setupService(OboiService::class.java).onCreateEngine() as OboiService.OboiEngine
        engine.onCreate(screen)
        engine.onSurfaceCreated(screen)
        // Matches the 180 x 320 bitmap behind screen.
        engine.onSurfaceChanged(screen, 0, 180, 320)
        engine.onVisibilityChanged(visible)
    }

    /**
     * Moves only the looper's clock, without real waiting, so minutes of scheduled work pass at
     * once.
     */
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * Keeps only players in the playing state; created but stopped ones are left out.
     */
    private val playing get() = players.filter { shadowOf(it).isReallyPlaying }

    @Test fun photoSceneIsDrawn() {
        prefs.edit().putString(Prefs.SCENE, "lala_more").commit()
        run()
        Thread.sleep(1000) // Renderer's fade-in runs on the wall clock
        // A short idle after the sleep lets the next frame be drawn before the bitmap is read.
        idle(40)
        assertEquals(Host.placeholder("lala_more"), Host.shown(screen.bitmap))
        // A photo scene creates no MediaPlayer at all.
        assertTrue(players.isEmpty())
    }

    @Test fun videoSceneInAssetsPlaysItsClip() {
        prefs.edit().putString(Prefs.SCENE, "toyota").commit()
        run()
        val p = playing.single()
        // The scene clip loops with zero left volume.
        assertTrue(p.isLooping && shadowOf(p).leftVolume == 0f)
    }

    @Test fun autoChangeMovesToTheNextScene() {
        // An AUTO of 5 acts as five minutes here: after 4 minutes the scene is unchanged, and
        // after 5 it has moved on, even with the wallpaper not visible.
        prefs.edit().putString(Prefs.SCENE, "kosmos").putInt(Prefs.AUTO, 5).commit()
        run(visible = false)
        idle(4 * 60_000)
        assertEquals("kosmos", prefs.getString(Prefs.SCENE, null))
        idle(60_000)
        assertEquals(Scenes.next("kosmos").id, prefs.getString(Prefs.SCENE, null))
    }

    @Test fun callWhileOurWallpaperIsSetPlaysTheClipAndCallEndBringsTheSceneBack() {
        // setWallpaperComponent needs this permission, and the call path is only taken while this
        // service is the set wallpaper.
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT")
        WallpaperManager.getInstance(app).setWallpaperComponent(ComponentName(app, OboiService::class.java))
        // The scene's clip and its ru voice files exist locally, so the call plays without
        // downloading.
        for (n in listOf("freya_kosmos.mp4", "freya_zvonok_ru.m4a", "masya_sms_ru.m4a")) Clips.local(app, n).writeBytes(ByteArray(2000))
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode = AudioManager.MODE_RINGTONE
        prefs.edit().putString(Prefs.SCENE, "lala_more").commit()
        run()
        // A call-category notification from the dialer package is what starts the call clip.
        Robolectric.setupService(AlertListener::class.java).onNotificationPosted(
            Host.sbn("com.android.dialer", Notification().apply { category = Notification.CATEGORY_CALL }))
        idle(10)
        // The scene clip is created before the voice, so destructuring yields the clip first.
        assertEquals(2, playing.size)
        val (clip, voice) = playing
        assertFalse(clip.isLooping)
        // With no VOICE written in this test, the ru call voice is picked.
        assertEquals("freya_zvonok_ru.m4a", shadowOf(voice).sourceUri.lastPathSegment)

        // Ending the call stops the clip, and after the wall-clock fade the photo scene is drawn
        // again.
        Events.fire(Events.CALL_END)
        Thread.sleep(1000)
        idle(40)
        assertFalse(shadowOf(clip).isReallyPlaying)
        assertEquals(Host.placeholder("lala_more"), Host.shown(screen.bitmap))
    }

    @Test fun eventAndGyroRules() {
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR))
        prefs.edit().putString(Prefs.CALL_CLIP, "none").putString(Prefs.SMS_CLIP, "pantere").commit()
        run()
        // With a game rotation sensor present, the engine registers one listener; committing GYRO
        // false removes it at once, with no looper idle in between.
        assertEquals(1, sensors.listeners.size)
        prefs.edit().putBoolean(Prefs.GYRO, false).commit()
        assertTrue(sensors.listeners.isEmpty())

        // "none" plays nothing; a clip not here is fetched quietly and skipped this time.
        val dir = java.io.File("target/site-wallpaper").apply { mkdirs() }
        for (n in listOf("pantere.mp4", "pantere_zvonok.m4a", "pantere_sms.m4a")) java.io.File(dir, n).writeBytes(ByteArray(2000))
        val (url, site) = Host.site(dir)
        try {
            System.setProperty("oboi.site", "$url/")
            // Both events fire together: the call with its clip set to none, and the SMS with
            // pantere, which is not yet local.
            Events.fire(Events.CALL); Events.fire(Events.SMS)
            // Waiting for the download first means the checks below see the state after the quiet
            // fetch: no player, no sound and no toast.
            assertTrue(Host.until { Clips.ready(app, "pantere") })
            assertTrue(players.isEmpty() && !Events.isPlaying() && ShadowToast.shownToastCount() == 0)
        } finally { site.destroy() }
    }
}
