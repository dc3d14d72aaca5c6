/*
 * Converts rotation-vector readings into a tilt offset measured from a slowly drifting rest pose,
 * then eases the public x and y toward it. start registers the listener and resets the baseline,
 * onSensorChanged updates the raw targets, and step must run each frame for x and y to move.
 */
package com.telvenix.oboi

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/** Náklon zařízení — senzory → [x, y] v rozsahu -1..1 */
class Tilt(ctx: Context) : SensorEventListener {
    private val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * With neither sensor present, start does nothing and x and y stay 0.
     */
    private val sensor: Sensor? = sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        ?: sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val rot = FloatArray(9); private val ori = FloatArray(3)
    private var basePitch = Float.NaN; private var baseRoll = Float.NaN
    private var rawX = 0f; private var rawY = 0f
    var x = 0f; private set
    var y = 0f; private set
    private var running = false

    fun start() {
        if (running || sensor == null) return
        // Setting basePitch to NaN makes the next event capture both baselines afresh.
        running = true; basePitch = Float.NaN
        sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
    }
    fun stop() { if (!running) return; running = false; sm.unregisterListener(this) }

    /** ease na cílovou hodnotu */
    fun step(enabled: Boolean) {
        val tx = if (enabled) rawX else 0f
        val ty = if (enabled) rawY else 0f
        // Each call closes 12% of the gap, so from 0 toward 1 it gives 0.12, then 0.2256.
        x += (tx - x) * 0.12f; y += (ty - y) * 0.12f
    }

    override fun onSensorChanged(e: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rot, e.values)
        SensorManager.getOrientation(rot, ori)
        val pitch = ori[1]; val roll = ori[2]
        if (basePitch.isNaN()) { basePitch = pitch; baseRoll = roll }
        // adaptive „klidová poloha" — pomalé sledování, rychlý gest zůstává
        basePitch += (pitch - basePitch) * 0.012f
        baseRoll  += (roll  - baseRoll)  * 0.012f
        // A deviation of 0.35 rad maps to the full ±1, so 0.175 rad gives 0.5.
        rawX = ((roll - baseRoll) / 0.35f).coerceIn(-1f, 1f)
        rawY = ((pitch - basePitch) / 0.35f).coerceIn(-1f, 1f)
    }
    override fun onAccuracyChanged(s: Sensor?, a: Int) {}
}
