/*
 * Turns gravity readings into a smoothed tilt offset held in Compose state, so composables that
 * read it recompose as the device tilts. start listens to the gravity sensor, or to the
 * accelerometer when there is none, and stop unregisters and resets the offset to zero.
 */
package com.norveren.mandaza

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

class TiltMonitor(context: Context) : SensorEventListener {
    private val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor = manager.getDefaultSensor(Sensor.TYPE_GRAVITY) ?: manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    var offset by mutableStateOf(Offset.Zero)
        private set

    fun start() {
        // Without either sensor nothing registers and the offset stays zero.
        sensor?.let { manager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    fun stop() {
        manager.unregisterListener(this)
        offset = Offset.Zero
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Readings are scaled by g and clamped; for example, 4.9 m/s² on x gives about 0.5,
        // negated to -0.5.
        val x = (-event.values[0] / SensorManager.GRAVITY_EARTH).coerceIn(-1f, 1f)
        val y = (event.values[1] / SensorManager.GRAVITY_EARTH).coerceIn(-1f, 1f)
        // Each reading moves the offset 18% toward the new value, so starting from 0 with a steady
        // 1 it reads 0.18 and then 0.3276.
        offset = Offset(offset.x * 0.82f + x * 0.18f, offset.y * 0.82f + y * 0.18f)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
