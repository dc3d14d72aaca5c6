/*
 * Drives AlertListener with built SMS and call notifications under Robolectric and checks the
 * effects: which voice files MediaPlayer gets, what alert text the Overlay window shows and when
 * it goes, and which events reach Events listeners. setUp grants overlay permission, gives every
 * clip a fixed length, records each created player and writes 2000-byte clip files so those clips
 * count as present. Time moves with the paused main looper, so the asserted timings are those of
 * posted callbacks.
 */
package com.telvenix.oboi

import android.app.Notification
import android.content.Context
import android.media.AudioManager
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Another app's wallpaper is set: AlertListener plays the voice and Overlay shows the clip. */
@RunWith(RobolectricTestRunner::class)
class AlertTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val players = mutableListOf<ShadowMediaPlayer>()
    /**
     * Last path segment of each recorded player's source URI, in creation order.
     */
    private val voices get() = players.map { it.sourceUri?.lastPathSegment }
    private val events = mutableListOf<String>()
    /**
     * Collects every event type Events sends, so tests can count call ends.
     */
    private val onEvent: (String) -> Unit = { events += it }

    @Before fun setUp() {
        ShadowSettings.setCanDrawOverlays(true)
        Host.media()
        ShadowMediaPlayer.setCreateListener { _, s -> players += s }
        for (n in listOf("masya_kosmos.mp4", "masya_sms.m4a", "masya_sms_ru.m4a", "freya_kosmos.mp4", "freya_zvonok_ru.m4a"))
            Clips.local(app, n).writeBytes(ByteArray(2000))
        Events.add(onEvent)
    }

    /**
     * Events is shared between tests, so the sound is stopped and the listener removed after each
     * one.
     */
    @After fun tearDown() { Events.stopSound(); Events.remove(onEvent) }

    private fun listener() = Robolectric.setupService(AlertListener::class.java)
    private fun sms(l: AlertListener) = l.onNotificationPosted(Host.sbn("com.google.android.apps.messaging", Notification()))
    private fun call(l: AlertListener) =
        l.onNotificationPosted(Host.sbn("com.android.dialer", Notification().apply { category = Notification.CATEGORY_CALL }))
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

    /** The alert text of the overlay window, or null when none is shown. */
    private fun overlay(): String? = (shadowOf(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        as ShadowWindowManagerImpl).views.firstOrNull()?.let { ((it as ViewGroup).getChildAt(1) as TextView).text.toString() }

    @Test fun smsPlaysTheVoiceAndShowsTheOverlayUntilItsTime() {
        // A 60 s voice keeps the sound playing past the overlay's own timeout.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        sms(listener())
        assertEquals(listOf("masya_sms_ru.m4a"), voices)
        assertEquals(Scenes.videoById("masya_kosmos")!!.alertText, overlay())
        // Still shown at 39 s and gone by 41 s, so the window's time lies between them.
        idle(39_000)
        assertTrue(overlay() != null)
        idle(2_000)
        assertNull(overlay())

        // A fresh listener is used because the same one drops an SMS within 5 s of the last.
        sms(listener())
        assertTrue(overlay() != null && Events.isPlaying())
        // Stopping the sound also removes the SMS window.
        Events.stopSound()
        assertNull(overlay())
    }

    @Test fun voiceOnlyRules() {
        val l = listener()
        // commit writes synchronously, so the listener reads the new clip right away.
        Prefs.get(app).edit().putString(Prefs.SMS_CLIP, "none").commit()
        sms(l)
        assertTrue(voices.isEmpty() && overlay() == null)
        // Within 5 s of the last SMS: dropped.
        Prefs.get(app).edit().putString(Prefs.SMS_CLIP, "masya_kosmos").commit()
        sms(l)
        assertTrue(voices.isEmpty() && overlay() == null)

        // Files missing: download from the site, nothing shown.
        val dir = File("target/site-alert").apply { mkdirs() }
        for (n in listOf("pantere.mp4", "pantere_zvonok.m4a", "pantere_sms.m4a")) File(dir, n).writeBytes(ByteArray(2000))
        val (url, site) = Host.site(dir)
        try {
            // The oboi.site system property points the clip site at the local server.
            System.setProperty("oboi.site", "$url/")
            Prefs.get(app).edit().putString(Prefs.SMS_CLIP, "pantere").commit()
            sms(listener())
            assertTrue(voices.isEmpty() && overlay() == null)
            // Host.until runs the looper until the download finishes, for up to 20 s.
            assertTrue(Host.until { Clips.ready(app, "pantere") })
        } finally { site.destroy() }
    }

    @Test fun answeredCallStopsTheVoiceWhicheverSeesItFirst() {
        // Events' call watch (every 300 ms) sees the answer first.
        audio.mode = AudioManager.MODE_RINGTONE
        call(listener())
        assertEquals(listOf("freya_zvonok_ru.m4a"), voices)
        assertTrue(overlay() != null)
        // The mode changes at 100 ms and the looper runs to 350 ms, past the watch's 300 ms tick.
        idle(100); audio.mode = AudioManager.MODE_IN_CALL; idle(250)
        assertFalse(Events.isPlaying())
        assertNull(overlay())
        assertEquals(listOf("call_end"), events)

        // AlertListener's re-check of a second call notification sees it first (at +400 ms, before the watch's tick).
        events.clear(); audio.mode = AudioManager.MODE_RINGTONE
        val l = listener()
        // The second notification arrives at 310 ms, so its re-check falls at 310 + 400 = 710 ms.
        // That is inside the 650–720 ms span after the mode change.
        call(l); idle(310)
        call(l); idle(340)
        assertTrue(Events.isPlaying())
        audio.mode = AudioManager.MODE_IN_CALL; idle(70)
        assertFalse(Events.isPlaying())
        assertNull(overlay())
        assertEquals(listOf("call_end"), events)

        // The voice (2 s) ends while it still rings: the overlay stays, and the answer still ends the call.
        events.clear(); audio.mode = AudioManager.MODE_RINGTONE
        // Host.media makes the voice 2 s long, so by 2.5 s it has ended while the phone still
        // rings.
        call(listener()); idle(2_500)
        assertFalse(Events.isPlaying())
        assertTrue(overlay() != null)
        // 300 ms covers one watch tick, which sees the answer and ends the call.
        audio.mode = AudioManager.MODE_IN_CALL; idle(300)
        assertNull(overlay())
        // Each answered call yields exactly one call_end, whichever path saw it.
        assertEquals(listOf("call_end"), events)
    }
}
