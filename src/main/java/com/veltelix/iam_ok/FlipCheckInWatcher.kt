/*
 * Watches the gravity sensor, or the accelerometer when the device has no gravity sensor, and
 * turns a flip gesture into a check-in broadcast. start and stop register and unregister this
 * single listener. Every sensor event feeds its z value to one shared FlipGestureDetector. The
 * detector's thresholds, timing and cooldown decide when a flip counts, and the alarm phase is
 * checked only after that.
 */
package com.veltelix.iam_ok

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log

/**
 * FlipCheckInWatcher — check-in için "çevir" hareketini dinler.
 *
 * Tetikleme yalnızca AlarmReceiver.getCurrentPhase() in ("waiting", "alert")
 * iken yapılır; diğer durumlarda çevirme yoksayılır.
 */
object FlipCheckInWatcher : SensorEventListener {

    private const val TAG = "IAM_OK_FLIP"

    private var sensorManager : SensorManager? = null
    private var gravitySensor : Sensor?        = null
    private var appContext    : Context?       = null

    private val detector = FlipGestureDetector()

    @Volatile private var isRegistered = false
    val isRunning: Boolean get() = isRegistered

    /**
     * A second start while registered is ignored. If no sensor exists, isRegistered stays false,
     * so a later start tries again.
     */
    fun start(context: Context) {
        if (isRegistered) return
        appContext = context.applicationContext
        val sm = context.applicationContext
            .getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        sensorManager = sm

        val sensor = sm?.getDefaultSensor(Sensor.TYPE_GRAVITY)
            ?: sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        gravitySensor = sensor
        if (sensor == null) {
            Log.w(TAG, "Gravity/ivme sensörü yok — check-in flip devre dışı")
            return
        }

        sm?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
        isRegistered = true
        Log.d(TAG, "Check-in flip dinleyicisi başladı")
    }

    fun stop() {
        if (!isRegistered) return
        try { sensorManager?.unregisterListener(this) } catch (_: Exception) {}
        isRegistered = false
        Log.d(TAG, "Check-in flip dinleyicisi durdu")
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return
        val ctx = appContext ?: return
        // values[2] is the z axis in m/s². Once the detector reports a flip, its cooldown runs
        // even if the phase check below then rejects that flip.
        if (!detector.feed(event.values[2])) return

        val phase = AlarmReceiver.getCurrentPhase(ctx)
        if (phase != "waiting" && phase != "alert") return

        Log.d(TAG, "Check-in flip tespit edildi — phase=$phase")
        ctx.sendBroadcast(
            Intent("com.iam_ok.ACTION_CHECKIN")
                .setPackage(ctx.packageName)
                .putExtra("source", "flip")
        )
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
