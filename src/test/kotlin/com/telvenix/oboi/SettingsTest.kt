/*
 * Opens MainActivity under Robolectric with native graphics and works its controls through the
 * view tree. Spinners are picked by index in on-screen order (0 scene, 1 call clip, 2 SMS clip, 3
 * voice), then Host.until runs the main looper until the expected state appears. The tests check
 * three things: a picked scene is stored and drawn in the preview; a scene whose download fails is
 * not stored and its list jumps back; and clip, voice and tilt land where their readers look.
 */
package com.telvenix.oboi

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Spinner
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The settings screen as the launcher opens it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs.get(app)
    private val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView

    /**
     * Depth-first list of the whole view tree, starting from the window's decor view.
     */
    private fun views(v: View = screen): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private val spinners get() = views().filterIsInstance<Spinner>()

    /** Picks an item of the n-th list as a user does, and lets the app work. */
    private fun pick(n: Int, item: Int, done: () -> Boolean = { true }) {
        spinners[n].setSelection(item)
        val ok = Host.until(done)
        // The failure message reports the toast count and the stored scene.
        assertTrue("${ShadowToast.shownToastCount()} toasts, scene ${prefs.getString(Prefs.SCENE, null)}", ok)
    }

    @Test fun sceneInAssetsIsStoredAndShown() {
        pick(0, Scenes.all.indexOfFirst { it.id == "lala_more" }) { prefs.getString(Prefs.SCENE, null) == "lala_more" }
        val preview = views().filterIsInstance<PreviewView>().single()
        val b = Bitmap.createBitmap(preview.width, preview.height, Bitmap.Config.ARGB_8888)
        // Waits on real time because the fade-in does not follow the looper clock.
        Thread.sleep(1000) // Renderer's fade-in runs on the wall clock
        preview.draw(Canvas(b))
        // The colour covering most pixels must equal the scene's placeholder colour.
        assertEquals(Host.placeholder("lala_more"), Host.shown(b))
    }

    @Test fun remoteSceneIsStoredOnlyAfterItsDownload() {
        val dir = File("target/site-settings").apply { mkdirs() }
        // Only maska_luna's file is on the site, so the earlier nikola_more download fails.
        File(dir, "maska_luna.mp4").writeBytes(ByteArray(3000))
        val (url, site) = Host.site(dir)
        try {
            System.setProperty("oboi.site", "$url/")
            pick(0, Scenes.all.indexOfFirst { it.id == "nikola_more" }) { ShadowToast.shownToastCount() == 2 }
            assertEquals("Не получилось скачать. Проверьте интернет.", ShadowToast.getTextOfLatestToast())
            // Nothing was stored, and with a null scene the list returns to index 0.
            assertEquals(null, prefs.getString(Prefs.SCENE, null))
            assertEquals(0, spinners[0].selectedItemPosition)

            pick(0, Scenes.all.indexOfFirst { it.id == "maska_luna" }) { prefs.getString(Prefs.SCENE, null) == "maska_luna" }
            assertTrue(Clips.ready(app, "maska_luna"))
        } finally { site.destroy() }
    }

    @Test fun clipVoiceAndGyroAreStoredWhereTheyAreRead() {
        // The offset of 1 skips entry 0, "Без ролика".
        pick(1, 1 + Scenes.clips.indexOfFirst { it.id == "toyota" })
        // Index 2 in the voice list is "lt".
        pick(3, 2)
        // Toggles tilt from its default true to false.
        views().filterIsInstance<CheckBox>().single().performClick()
        assertEquals("toyota", Prefs.callClip(prefs))
        assertEquals("lt", Clips.lang())
        assertFalse(prefs.getBoolean(Prefs.GYRO, true))
    }
}
