/*
 * Runs the weather widget and the clip downloader against local endpoints whose URLs go into the
 * oboi.weather and oboi.site system properties. The widget test polls the shadow widget's views
 * until the forecast fields fill in. It then kills the weather endpoint and forces a refresh to
 * get the failure text. The clip test writes filler files to a served folder, sets the voice to lt
 * and checks that a scene's clips download in that language only. A last test checks that
 * Clips.init deletes a leftover flag clip the first time and not after.
 */
package com.telvenix.oboi

import android.appwidget.AppWidgetManager
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StandInTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun widgetShowsTheForecastOrTheRetryText() {
        val (url, meteo) = Host.meteo()
        System.setProperty("oboi.weather", url)
        val mgr = shadowOf(AppWidgetManager.getInstance(app))
        val id = mgr.createWidget(PogodaWidget::class.java, R.layout.w_pogoda)
        // Looks up the widget's views anew on each call, so polling through Host.until sees
        // whatever the widget last pushed.
        fun text(v: Int) = mgr.getViewFor(id).findViewById<TextView>(v)!!.text.toString()
        assertTrue(Host.until { text(R.id.w_temp) == "+3°" })
        assertEquals("\ud83c\udf27\ufe0f", text(R.id.w_icon))
        assertEquals("Небольшой дождь", text(R.id.w_text))
        assertEquals("Вильнюс · днём +5°, ночью -2°", text(R.id.w_place))

        // Killing the endpoint process and waiting for it to exit makes sure the refresh below
        // cannot reach it, which is what yields the retry text.
        meteo.destroy(); meteo.waitFor()
        PogodaWidget.refresh(app)
        assertTrue(Host.until { text(R.id.w_text) == "Нет связи — коснись, обновлю" })
    }

    @Test fun clipsDownloadInTheChosenLanguage() {
        val dir = File("target/site-clips").apply { mkdirs() }
        for (n in listOf("freya_kosmos.mp4", "freya_zvonok_lt.m4a", "masya_sms_lt.m4a", "freya_zvonok_ru.m4a"))
            // Each file holds 4000 bytes cycling through all byte values; for example, index 300
            // wraps to 44.
            File(dir, n).writeBytes(ByteArray(4000) { it.toByte() })
        val (url, site) = Host.site(dir)
        try {
            System.setProperty("oboi.site", "$url/")
            Clips.init(app)
            Prefs.get(app).edit().putString(Prefs.VOICE, "lt").commit()
            var ok: Boolean? = null
            Clips.fetch(app, "freya_kosmos", false) { ok = it }
            assertTrue(Host.until { ok != null })
            assertTrue(ok!! && Clips.ready(app, "freya_kosmos"))
            // With VOICE set to lt, the call sound for this scene resolves to the downloaded lt
            // clip as a file URI, while the ru clip on the site is never fetched.
            assertEquals("file://" + Clips.local(app, "freya_zvonok_lt.m4a").absolutePath, Clips.sound(app, "call", "freya_kosmos"))
            assertFalse(Clips.local(app, "freya_zvonok_ru.m4a").exists())

            ok = null
            // The served folder has no pantere files, so the fetch reports false and nothing is
            // marked ready.
            Clips.fetch(app, "pantere", false) { ok = it }
            assertTrue(Host.until { ok != null })
            assertFalse(ok!! || Clips.ready(app, "pantere"))
        } finally { site.destroy() }
    }

    @Test fun initRemovesOldFlagClipsOnce() {
        val flag = Clips.local(app, "flag_ssha.mp4")
        flag.writeBytes(ByteArray(2000))
        // The first init removes the leftover file and the second keeps the rewritten copy, so the
        // cleanup runs once rather than on every init.
        Clips.init(app)
        assertFalse(flag.exists())
        flag.writeBytes(ByteArray(2000))
        Clips.init(app)
        assertTrue(flag.exists())
    }
}
