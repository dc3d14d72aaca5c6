/*
 * Draws one animated wallpaper frame onto a Canvas. The frame is either a decoded photo with slow
 * zoom and drift, or a character image bobbing over a painted sky, with stars, glow motes, clouds,
 * shooting stars and tap sparks layered around it. setSize and setScene feed load, which decodes
 * the scene picture from assets, picks cover or letterbox band mode and builds the blurred
 * backdrop. draw reads those fields on every frame. Every layer shifts through the px/py parallax
 * closures built in draw, and the Paint, Matrix and RectF objects are shared across helpers rather
 * than allocated per frame.
 */
package com.telvenix.oboi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/** Renders the animated wallpaper scenes. */
class Renderer(private val ctx: Context) {

    private var scene: Scene? = null
    private var img: Bitmap? = null
    private var blurBg: Bitmap? = null
    /**
     * Set only for photo kinds whose image is much wider than the screen; decided in load, read in
     * drawPhoto.
     */
    private var band = false          // photo is cinematic — draw blurred backdrop + fitted
    /**
     * Key "id:w:h" of the last load attempt, so a repeated setScene at the same size skips
     * decoding; cleared on failure so the next call retries.
     */
    private var loadedFor = ""
    var w = 0
        private set
    var h = 0
        private set
    /**
     * Time of the last successful image swap; draw fades from black for 900 ms after it.
     */
    private var fadeStart = 0L
    /**
     * Launcher page position, 0.5 meaning centre; draw turns it into a horizontal shift of up to
     * 4% of the short side each way.
     */
    var xOffset = 0.5f

    /**
     * Fixed seed, so the star, glow and cloud layouts below are the same in every instance; burst
     * keeps drawing from the same generator.
     */
    private val rnd = Random(11)
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val dotPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }

    // soft light sprite, coloured per use via colour filter
    private val soft: Bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).also { b ->
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // White core fading to a half-opaque ring at 35% of the radius and to transparent at
            // the edge; drawSoft tints it and stretches it to any radius.
            shader = RadialGradient(32f, 32f, 32f,
                intArrayOf(Color.WHITE, Color.argb(140, 255, 255, 255), Color.TRANSPARENT),
                floatArrayOf(0f, 0.35f, 1f), Shader.TileMode.CLAMP)
        }
        Canvas(b).drawCircle(32f, 32f, 32f, p)
    }

    // stars
    private val nStars = 150
    /**
     * sx and sy are positions as fractions of width and height; sz (0.2 to 1.0) sets both size and
     * parallax depth in drawStars.
     */
    private val sx = FloatArray(nStars) { rnd.nextFloat() }
    private val sy = FloatArray(nStars) { rnd.nextFloat() }
    private val sz = FloatArray(nStars) { 0.2f + rnd.nextFloat() * 0.8f }
    /**
     * Twinkle phase in radians; ssp below is its angular speed, 0.6 to 2.8 per second.
     */
    private val sph = FloatArray(nStars) { rnd.nextFloat() * 6.28f }
    private val ssp = FloatArray(nStars) { 0.6f + rnd.nextFloat() * 2.2f }

    // fireflies / drifting glow
    private val nGlow = 26
    private val gx = FloatArray(nGlow) { rnd.nextFloat() }
    private val gy = FloatArray(nGlow) { rnd.nextFloat() }
    /**
     * Depth 0.4 to 1.3; scales radius, alpha and parallax of each mote in drawGlow.
     */
    private val gz = FloatArray(nGlow) { 0.4f + rnd.nextFloat() * 0.9f }
    private val gph = FloatArray(nGlow) { rnd.nextFloat() * 6.28f }
    /**
     * Upward drift per second as a fraction of the height, so a mote crosses the screen in roughly
     * 27 to 83 seconds.
     */
    private val gsp = FloatArray(nGlow) { 0.012f + rnd.nextFloat() * 0.025f }

    // clouds
    private val nClouds = 7
    private val cx = FloatArray(nClouds) { rnd.nextFloat() }
    private val cy = FloatArray(nClouds) { 0.05f + rnd.nextFloat() * 0.75f }
    private val cs = FloatArray(nClouds) { 0.5f + rnd.nextFloat() * 0.8f }
    /**
     * Depth 0.15 to 0.5: higher values move faster and shift more with parallax.
     */
    private val cz = FloatArray(nClouds) { 0.15f + rnd.nextFloat() * 0.35f }

    // ---- tap sparks ----
    private class Spark(var x: Float, var y: Float, val vx: Float, val vy: Float,
                        val born: Long, val size: Float, val color: Int)
    /**
     * Live sparks, oldest first; burst appends and trims the front, draw removes expired ones.
     */
    private val sparks = ArrayList<Spark>()

    fun setSize(nw: Int, nh: Int) {
        /**
         * Ignores zero or negative sizes and unchanged sizes; a real change clears the sky cache
         * and forces a reload, because the decode target and band decision depend on w and h.
         */
        if (nw <= 0 || nh <= 0 || (nw == w && nh == h)) return
        w = nw; h = nh; skyFor = ""
        scene?.let { load(it, force = true) }
    }

    fun setScene(s: Scene) {
        // Same scene with an image already loaded needs no work; if the size is still unknown,
        // load returns early and the later setSize performs it.
        if (scene?.id == s.id && img != null) return
        scene = s
        load(s, force = false)
    }

    private fun load(s: Scene, force: Boolean) {
        // Without a size there is no decode target, and loadedFor stays untouched so the later
        // forced load runs.
        if (w == 0 || h == 0) return
        val key = "${s.id}:${w}:${h}"
        if (!force && key == loadedFor) return
        loadedFor = key
        // Decode at the largest power-of-two sample size that still keeps the image
        // at least the target size, so huge photos never explode memory.
        val target = (maxOf(w, h) * 1.25f).toInt().coerceAtMost(2200)
        // First pass reads only the dimensions into outWidth and outHeight, with no pixel memory.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            ctx.assets.open("scenes/" + s.picture).use { BitmapFactory.decodeStream(it, null, opts) }
        } catch (e: Exception) {
            loadedFor = ""
            return
        }
        var sample = 1
        // Example: a 6000x4000 photo with target 2200 gives 6000/2 = 3000 (stays at or above 2200,
        // so sample becomes 2), then 6000/4 = 1500, which stops the loop, so it decodes at
        // 3000x2000.
        while (maxOf(opts.outWidth, opts.outHeight) / (sample * 2) >= target) sample *= 2

        val real = BitmapFactory.Options().apply {
            // Mutable is needed because the band path draws a fade mask into this bitmap with a
            // Canvas.
            inSampleSize = sample; inMutable = true
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val next = try {
            ctx.assets.open("scenes/" + s.picture).use {
                BitmapFactory.decodeStream(it, null, real)
            }
        } catch (e: Exception) {
            // When decoding fails, the previous image, band flag and backdrop stay as they were,
            // and the key is cleared as above so that the next load tries again.
            null
        } ?: run { loadedFor = ""; return }

        // Does this photo fill the frame (cover) or sit as a letterbox band?
        val photoAR = next.width.toFloat() / next.height
        val screenAR = w.toFloat() / h
        band = s.kind == Kind.PHOTO || s.kind == Kind.PHOTO_SPACE || s.kind == Kind.VIDEO
        // Example: a 1080x2400 screen has aspect 0.45, so the threshold is about 0.65; a 3000x2000
        // photo (1.5) becomes a band, while a portrait photo is cover-fitted.
        band = band && photoAR > screenAR * 1.45f

        // The old backdrop is dropped on every successful decode, so a non-band scene never draws
        // a stale blur.
        blurBg?.recycle(); blurBg = null
        if (band) {
            // Blurred backdrop: shrink hard, re-expand (cheap blur). The sharp photo's
            // top and bottom are then faded out so it blends into the backdrop.
            val small = Bitmap.createScaledBitmap(next, 24,
                max(1, next.height * 24 / next.width), true)
            // A 3000x2000 photo shrinks to 24x16 and then grows to 96x64; the width and height
            // both scale by 4, which keeps the aspect ratio.
            blurBg = Bitmap.createScaledBitmap(small, 96, max(4, small.height * 4), true)
            small.recycle()
            val c = Canvas(next)
            val fade = Paint().apply {
                shader = LinearGradient(0f, 0f, 0f, next.height.toFloat(),
                    intArrayOf(Color.TRANSPARENT, Color.BLACK, Color.BLACK, Color.TRANSPARENT),
                    floatArrayOf(0f, 0.20f, 0.80f, 1f), Shader.TileMode.CLAMP)
                // DST_IN keeps the photo's pixels weighted by the gradient's alpha, clearing the
                // top and bottom 20% in a ramp while leaving the middle 60% untouched.
                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            }
            c.drawRect(0f, 0f, next.width.toFloat(), next.height.toFloat(), fade)
        }
        val old = img
        // The field is switched to the new bitmap before the old one is recycled, so img never
        // refers to a recycled bitmap.
        img = next
        old?.recycle()
        fadeStart = System.currentTimeMillis()
    }

    fun burst(x: Float, y: Float) {
        val t = System.currentTimeMillis()
        // Spark speeds and sizes are defined for a 1000 px short side and scaled from there.
        val scale = minOf(w, h) / 1000f
        val cols = intArrayOf(0xFFFFE08A.toInt(), 0xFFFFFFFF.toInt(), 0xFFFF9BD5.toInt(), 0xFF9FD8FF.toInt())
        repeat(28) {
            val ang = rnd.nextFloat() * 6.283f
            val sp = (180f + rnd.nextFloat() * 420f) * scale
            // Speed is 180 to 600 units, with an extra 120 upward, so the spray rises before the
            // gravity term in draw pulls it down; colours cycle through the four entries by index.
            sparks += Spark(x, y, cos(ang) * sp, sin(ang) * sp - 120f * scale, t,
                (10f + rnd.nextFloat() * 18f) * scale, cols[it % cols.size])
        }
        // Keeps at most 200 sparks by dropping the oldest from the front; one burst adds 28.
        if (sparks.size > 200) sparks.subList(0, sparks.size - 200).clear()
    }

    fun draw(c: Canvas, tx: Float, ty: Float) {
        val s = scene ?: return
        if (w == 0) return
        val now = System.currentTimeMillis()
        // Seconds within the current hour, which keeps the float small enough for smooth sin
        // phases.
        val t = (now % 3_600_000L) / 1000f
        val scale = minOf(w, h).toFloat()
        val parallax = scale * 0.05f
        val pageDx = (xOffset - 0.5f) * scale * 0.08f

        // Shift for a layer at depth mult: for a 1080 short side, tilt tx = 1 and mult 1 give -54
        // px, and xOffset 1.0 takes a further 43.2 px.
        fun px(mult: Float) = -tx * parallax * mult - pageDx * mult
        fun py(mult: Float) = -ty * parallax * mult

        when (s.kind) {
            Kind.PHOTO, Kind.PHOTO_SPACE, Kind.VIDEO -> drawPhoto(c, s, t, ::px, ::py)
            else -> drawCharacter(c, s, t, ::px, ::py)
        }

        // tap sparks
        val it = sparks.iterator()
        while (it.hasNext()) {
            val sp = it.next()
            val age = (now - sp.born) / 1000f
            if (age > 1.5f) { it.remove(); continue }
            val gx = sp.x + sp.vx * age + px(1.4f)
            // Position is a ballistic path with a downward acceleration of 520 scaled units per
            // second squared (260·age²).
            val gy = sp.y + sp.vy * age + 260f * age * age * (scale / 1000f) + py(1.4f)
            val a = ((1f - age / 1.5f) * 255).toInt().coerceIn(0, 255)
            // A spark fades linearly to 0 at 1.5 s while its radius grows to 2.5 times.
            drawSoft(c, gx, gy, sp.size * (1f + age), sp.color, a)
        }

        // fade in on scene change
        val fa = (now - fadeStart) / 900f
        if (fa < 1f) {
            paint.shader = null; paint.color = Color.BLACK
            // Black overlay whose alpha falls from 255 to 0 over 900 ms; alpha is restored because
            // paint also draws bitmaps.
            paint.alpha = ((1f - fa) * 255).toInt().coerceIn(0, 255)
            c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
            paint.alpha = 255
        }
    }

    // ====================== photo ======================
    private fun drawPhoto(c: Canvas, s: Scene, t: Float, px: (Float) -> Float, py: (Float) -> Float) {
        val bmp = img ?: return
        // Slow, symmetric zoom plus a soft vertical drift.
        val phz = 2f * t * PI.toFloat()
        // Period of 14 s: at t = 0, cos is 1 and the zoom is 1.0; at t = 7 it reaches 1.018.
        val zoom = 1f + (0.5f - cos(phz / 14f) * 0.5f) * 0.018f   // 1.000 -> 1.018
        // Vertical sway with a 9 s period and an amplitude of 0.8% of the short side.
        val drift = sin(phz / 9f) * minOf(w, h) * 0.008f

        val space = (s.kind == Kind.PHOTO_SPACE)

        if (band) {
            // Cinematic photo: blurred copy fills the frame as the backdrop, the sharp
            // photo floats over it, fitted to the width.
            val blur = blurBg
            c.drawColor(Color.rgb(10, 14, 38))          // base colour under the backdrop
            if (blur != null) {
                // Covers the frame with 15% to spare, which leaves room for the 0.25 parallax
                // shift.
                val cover = max(w.toFloat() / blur.width, h.toFloat() / blur.height) * 1.15f
                m.reset()
                m.postScale(cover, cover)
                m.postTranslate((w - blur.width * cover) / 2 + px(0.25f),
                                (h - blur.height * cover) / 2 + py(0.25f))
                paint.alpha = 255
                c.drawBitmap(blur, m, paint)
                // Setting color also sets alpha to 120, and the WHITE below restores alpha 255
                // before the photo is drawn.
                paint.color = Color.argb(120, 0, 0, 10)            // dark tint over the blur
                c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
                paint.color = Color.WHITE
            }
            // Stars BETWEEN backdrop and photo, so the drifting photo gaps read as a
            // starfield instead of a black hole.
            if (space) drawStars(c, t, px, py, 0.25f, 0.75f, false, false)
            // Photo width is 108% of the screen, vertically centred on focusY, with drift and a
            // stronger parallax than the backdrop.
            val fit = w * 1.08f / bmp.width * zoom
            m.reset()
            m.postScale(fit, fit)
            m.postTranslate((w - bmp.width * fit) / 2 + px(0.7f),
                            h * s.focusY - bmp.height * fit / 2 + drift + py(0.7f))
            c.drawBitmap(bmp, m, paint)
        } else {
            // Cover-fit: scale so the photo fills the whole frame (no bars), then center.
            val cover = max(w.toFloat() / bmp.width, h.toFloat() / bmp.height) * 1.12f * zoom
            m.reset()
            m.postScale(cover, cover)
            val dx = (w - bmp.width * cover) / 2 + px(0.6f)
            val dy = (h - bmp.height * cover) / 2 + drift + py(0.6f)
            m.postTranslate(dx, dy)
            c.drawBitmap(bmp, m, paint)
        }

        // Near stars and shooting stars go above the photo; non-space photos get warm motes
        // instead.
        if (space) {
            drawStars(c, t, px, py, 1.0f, 1.3f, true, false)
            drawShooting(c, t, px, py)
        } else {
            drawGlow(c, t, px, py, 0xFFFFD88A.toInt())   // warm motes
        }
    }

    // ====================== character ======================
    // Vertical sky gradient, cached per kind and height.
    private var skyShader: Shader? = null
    private var skyFor = ""
    private fun drawCharacter(c: Canvas, s: Scene, t: Float, px: (Float) -> Float, py: (Float) -> Float) {
        // Rebuilt only when the kind or the height changes; setSize clears skyFor so a new size
        // also rebuilds it.
        if (skyFor != "${s.kind}:$h") {
            skyFor = "${s.kind}:$h"
            val cols = when (s.kind) {
                Kind.CHAR_NIGHT -> intArrayOf(0xFF070B22.toInt(), 0xFF142257.toInt(), 0xFF2A3F86.toInt())
                Kind.CHAR_DAY   -> intArrayOf(0xFF2E86DE.toInt(), 0xFF6FB6F0.toInt(), 0xFFD6EEFC.toInt())
                else            -> intArrayOf(0xFF2A1B4D.toInt(), 0xFFB5527A.toInt(), 0xFFF4B178.toInt())
            }
            skyShader = LinearGradient(0f, 0f, 0f, h.toFloat(), cols, floatArrayOf(0f, 0.55f, 1f),
                Shader.TileMode.CLAMP)
        }
        paint.shader = skyShader
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
        paint.shader = null

        val scale = minOf(w, h).toFloat()
        when (s.kind) {
            Kind.CHAR_NIGHT -> {
                // Two sprites at the same spot: a wide, faint halo and a small, bright core.
                drawSoft(c, w*0.78f+px(0.15f), h*0.16f+py(0.15f), scale*0.22f, 0xFFFFF3C4.toInt(), 120)
                drawSoft(c, w*0.78f+px(0.15f), h*0.16f+py(0.15f), scale*0.07f, 0xFFFFFBEA.toInt(), 255)
                drawStars(c, t, px, py, 0.2f, 0.6f, false, false)
                drawShooting(c, t, px, py)
            }
            Kind.CHAR_DAY -> {
                drawSoft(c, w*0.82f+px(0.10f), h*0.12f+py(0.10f), scale*0.35f, 0xFFFFF7D6.toInt(), 170)
                drawClouds(c, t, px, py, Color.WHITE, 210)
            }
            else -> {
                drawSoft(c, w*0.50f+px(0.10f), h*0.78f+py(0.10f), scale*0.6f, 0xFFFFC77A.toInt(), 150)
                drawStars(c, t, px, py, 0.15f, 0.4f, false, true)
                drawClouds(c, t, px, py, 0xFFFFC2C8.toInt(), 120)
            }
        }

        val bmp = img ?: return
        // Largest scale keeping the image within 82% of the width and 46% of the height.
        val sc = min(w * 0.82f / bmp.width, h * 0.46f / bmp.height)
        val ph = t * 2f * PI.toFloat()
        // Pulse ±2% with a 6 s period, bob 1.8% of the short side over 4.5 s, and rotation ±sway
        // degrees over 5.5 s.
        val pulse = sc * (1f + sin(ph / 6f) * 0.02f)
        val bob = sin(ph / 4.5f) * scale * 0.018f
        val rot = sin(ph / 5.5f) * s.sway
        val cx = w / 2f + px(1.0f)
        val cy = h * s.focusY + bob + py(1.0f)
        // Soft dark shadow just below the image's lower half, sized from its current width.
        drawSoft(c, cx, cy + bmp.height * pulse * 0.48f, bmp.width * pulse * 0.45f,
                 Color.BLACK, 60)
        m.reset()
        // Moves the image centre to the origin so scale and rotation happen about the centre, then
        // moves it to cx, cy.
        m.postTranslate(-bmp.width / 2f, -bmp.height / 2f)
        m.postScale(pulse, pulse)
        m.postRotate(rot)
        m.postTranslate(cx, cy)
        c.drawBitmap(bmp, m, paint)

        if (s.kind == Kind.CHAR_NIGHT) drawStars(c, t, px, py, 1.3f, 1.6f, true, false)
        else drawGlow(c, t, px, py, if (s.kind == Kind.CHAR_DAY) Color.WHITE else 0xFFFFE0A0.toInt())
    }

    // ====================== parts ======================
    private fun drawStars(c: Canvas, t: Float, px: (Float)->Float, py: (Float)->Float,
                          distMin: Float, distMax: Float, near: Boolean, skyOnly: Boolean) {
        val scale = minOf(w, h) / 1000f
        // near draws every fourth star, which is 38 of 150, at 1.6 times the radius.
        val step = if (near) 4 else 1
        dotPaint.colorFilter = null
        var i = 0
        while (i < nStars) {
            // distant = small + parallax (motion parallax!)
            val dist = distMin + (distMax - distMin) * sz[i]
            // skyOnly squeezes stars into the top 45% of the height and dims them to 70%.
            var yy = sy[i] * h; if (skyOnly) yy *= 0.45f
            val x = sx[i] * w + px(dist); val y = yy + py(dist)
            // Brightness factor between 0.35 and 1.0.
            val tw = 0.35f + 0.65f * (0.5f + 0.5f * sin(ssp[i] * t + sph[i]))
            val r = (1.2f + sz[i] * 2.6f) * scale * (if (near) 1.6f else 1f)
            dotPaint.color = Color.WHITE
            dotPaint.alpha = (255 * tw * (if (skyOnly) 0.7f else 1f)).toInt().coerceIn(0, 255)
            c.drawCircle(x, y, r, dotPaint)
            // Only stars with sz above 0.85 get a halo, seven times the dot radius.
            if (sz[i] > 0.85f) drawSoft(c, x, y, r * 7f, 0xFFDDE8FF.toInt(), (tw * 110).toInt())
            i += step
        }
    }

    private fun drawShooting(c: Canvas, t: Float, px: (Float)->Float, py: (Float)->Float) {
        val period = 8f
        // The streak runs for the first 1.1 s of each 8 s period; for the rest of the period this
        // returns.
        val local = (t % period) / 1.1f
        if (local > 1f) return
        val seed = (t / period).toInt()
        // One seed per period keeps the start point fixed during a streak and moves it in the next
        // one; t = 8.55 gives seed 1 and local 0.5.
        val r2 = Random(seed * 31 + 5)
        val sx0 = w * (0.2f + r2.nextFloat() * 0.7f) + px(0.5f)
        val sy0 = h * (0.05f + r2.nextFloat() * 0.3f) + py(0.5f)
        val len = min(w, h) * 0.45f
        val dx = -len * 0.85f; val dy = len * 0.5f
        val x = sx0 + dx * local; val y = sy0 + dy * local
        // Brightness follows a half sine: 0 at the start and end of the streak and 255 at local
        // 0.5.
        val a = (sin(local * PI.toFloat()) * 255).toInt()
        linePaint.strokeWidth = min(w, h) * 0.004f
        // Tail runs back along 35% of the travel vector, fading from the head to transparent.
        linePaint.shader = LinearGradient(x, y, x - dx * 0.35f, y - dy * 0.35f,
            Color.argb(a, 255, 255, 255), Color.TRANSPARENT, Shader.TileMode.CLAMP)
        c.drawLine(x, y, x - dx * 0.35f, y - dy * 0.35f, linePaint)
        linePaint.shader = null
        drawSoft(c, x, y, min(w, h) * 0.02f, Color.WHITE, a)
    }

    private fun drawGlow(c: Canvas, t: Float, px: (Float)->Float, py: (Float)->Float, color: Int) {
        val scale = minOf(w, h)
        for (i in 0 until nGlow) {
            // Wraps into [0,1) even when negative: gy 0.1, gsp 0.02 and t = 10 give -0.1, then
            // 0.9.
            val ny = ((gy[i] - gsp[i] * t) % 1f + 1f) % 1f
            val nx = gx[i] + sin(t * 0.7f + gph[i]) * 0.03f
            val pulse = 0.5f + 0.5f * sin(t * 1.3f + gph[i])
            // closer (bigger z) moves a bit more with parallax
            val x = nx * w + px(gz[i] * 1.2f); val y = ny * h + py(gz[i] * 1.2f)
            // Radius is 2 to 3 times 1.2% of the short side, scaled by depth; peak alpha is
            // 170·gz, at most 221.
            val r = scale * 0.012f * (2f + pulse) * gz[i]
            val a = (pulse * 170 * gz[i]).toInt().coerceIn(0, 255)
            drawSoft(c, x, y, r, color, a)
        }
    }

    private fun drawClouds(c: Canvas, t: Float, px: (Float)->Float, py: (Float)->Float,
                           color: Int, alpha: Int) {
        val scale = minOf(w, h)
        for (i in 0 until nClouds) {
            val z = cz[i]
            val speed = (0.006f + z * 0.01f)
            // Range -0.3 to 1.3 of the width, so a cloud leaves the screen fully before it wraps
            // back in on the left.
            val nx = (cx[i] + t * speed) % 1.6f - 0.3f
            val x = nx * w; val y = cy[i] * h * 0.85f
            val size = scale * 0.16f * cs[i]
            val dx = px(z); val dy = py(cz[i])
            for (k in 0 until 5) {
                val ox = (k - 2) * size * 0.55f
                // Five puffs spread over ±1.1 size horizontally and arched upward, with the middle
                // one highest at 0.35 size.
                val oy = -sin(k / 4f * PI.toFloat()) * size * 0.35f
                // (k*7+i)%3 varies the puff radius between 0.8, 1.05 and 1.3 times size.
                drawSoft(c, x + ox + dx, y + oy + dy, size * (0.8f + ((k * 7 + i) % 3) * 0.25f), color, alpha)
            }
        }
    }

    /**
     * One colour filter per tint, created on first use and kept for reuse.
     */
    private val filters = HashMap<Int, PorterDuffColorFilter>()
    private val rect = RectF()
    private val m = Matrix()

    private fun drawSoft(c: Canvas, x: Float, y: Float, r: Float, color: Int, alpha: Int) {
        if (alpha <= 0 || r <= 0f) return
        // Forced opaque because opacity comes from dotPaint.alpha; SRC_IN keeps the sprite's alpha
        // shape and replaces its colour.
        val cf = filters.getOrPut(color) { PorterDuffColorFilter(color or 0xFF000000.toInt(), PorterDuff.Mode.SRC_IN) }
        dotPaint.colorFilter = cf
        dotPaint.alpha = alpha.coerceIn(0, 255)
        rect.set(x - r, y - r, x + r, y + r)
        c.drawBitmap(soft, null, rect, dotPaint)
        // Reset so that the plain circles in drawStars are not tinted.
        dotPaint.colorFilter = null; dotPaint.alpha = 255
    }
}
