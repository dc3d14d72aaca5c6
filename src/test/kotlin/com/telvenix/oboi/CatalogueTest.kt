/*
 * Checks static parts of the app under Robolectric. It confirms that resources the code looks up
 * by id exist with the expected types and values, and that every scene picture is packaged in
 * assets. It also checks the Scenes lookup rules for aliases, unknown or null ids, wrap-around and
 * video-only lookup.
 */
package com.telvenix.oboi

import android.view.LayoutInflater
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {

    @Test fun resourcesMeetR() {
        val app = RuntimeEnvironment.getApplication()
        val root = LayoutInflater.from(app).inflate(R.layout.w_pogoda, null)
        assertEquals(R.id.w_root, root.id)
        for (id in intArrayOf(R.id.w_icon, R.id.w_temp, R.id.w_text, R.id.w_place))
            assertNotNull(root.findViewById<TextView>(id))
        assertEquals("Обои", app.getString(R.string.app_name))
        val xml = app.resources.getXml(R.xml.wallpaper)
        // Skips parser events up to the wallpaper element before reading its android:description.
        while (xml.name != "wallpaper") xml.next()
        assertEquals(R.string.wp_desc, xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "description", 0))
        // Every scene's picture is in the APK.
        for (s in Scenes.all + Scenes.eventOnly) app.assets.open("scenes/" + s.picture).close()
    }

    @Test fun catalogueRules() {
        // An id outside Scenes.all maps to a scene in it, and unknown or null ids fall back to
        // kosmos. next wraps from the last scene to the first.
        assertEquals("lala_vzlet", Scenes.byId("lala_morgaet").id)
        assertEquals("kosmos", Scenes.byId("nope").id)
        assertEquals("kosmos", Scenes.byId(null).id)
        assertEquals("lala_lyusya", Scenes.next("kosmos").id)
        assertEquals("kosmos", Scenes.next(Scenes.all.last().id).id)
        assertEquals("kosmos", Scenes.next("nope").id)
        assertEquals("lala_morgaet", Scenes.videoById("lala_morgaet")?.id)
        assertEquals("lala_morgaet.mp4", Scenes.videoById("lala_morgaet")?.file)
        // A scene without a video gives null.
        assertNull(Scenes.videoById("kosmos"))
    }
}
