/*
 * Live preview view with a frame loop: onDraw advances the tilt state, hands its x and y to the
 * renderer and, while running, schedules the next frame. start begins the loop and stop ends it.
 * Each touch down makes the renderer burst at the touch point.
 */
package com.telvenix.oboi

import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View

/** Живое превью: Renderer рисует с наклоном от Tilt, касание — всплеск. */
class PreviewView(ctx: Context) : View(ctx) {
    val renderer = Renderer(ctx)
    private val tilt = Tilt(ctx)
    private var running = false

    /**
     * Changing gyro while running starts or stops the sensor at once. While stopped, the new value
     * only takes effect at the next start.
     */
    var gyro = true
        set(v) {
            field = v
            if (running) if (v) tilt.start() else tilt.stop()
        }

    fun start() { running = true; if (gyro) tilt.start(); invalidate() }
    fun stop() { running = false; tilt.stop() }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) = renderer.setSize(w, h)

    override fun onDraw(canvas: Canvas) {
        tilt.step(gyro)
        renderer.draw(canvas, tilt.x, tilt.y)
        // After stop, the current frame still draws, but no further frame is scheduled.
        if (running) postInvalidateOnAnimation()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_DOWN) {
            renderer.burst(e.x, e.y)
            performClick()
        }
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true
    }
    override fun performClick(): Boolean { super.performClick(); return true }
}
