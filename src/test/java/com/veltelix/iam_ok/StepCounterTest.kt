/*
 * Robolectric tests for StepCounterManager, fed by a shadow step-counter sensor and by
 * activity-recognition broadcasts sent to StepActivityReceiver. setUp grants ACTIVITY_RECOGNITION,
 * registers the sensor, resets the manager and switches tracking on through a string pref.
 * Readings are cumulative counts, and daily steps are the differences between them. The tests
 * cover the first reading of a day, the cached answer on timeout, pausing in a vehicle, the goal
 * notification, rolling over to a new day and trimming imported history.
 */
package com.veltelix.iam_ok

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StepCounterTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks the context for the preferences again.
     */
    private val prefs get() = app.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
    private val sm get() = app.getSystemService(SensorManager::class.java)
    private val sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)

    @Before fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        shadowOf(sm).addSensor(sensor)
        StepCounterManager.resetAll(app)
        // Tracking is switched on only after resetAll has run.
        prefs.edit().putString("step_tracking_enabled", "true").commit()
    }

    /**
     * Stops a live listener that startLive may have left, so it does not reach the next test.
     */
    @After fun tearDown() { StepCounterManager.stopLive(app) }

    /**
     * idleFor moves the paused main looper's clock forward by ms and runs what falls due; with 0
     * it runs only what is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The value is a cumulative count, not a per-day count: 500 then 525 yields 25 new steps.
     */
    private fun step(cumulative: Int) =
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
            .setValues(floatArrayOf(cumulative.toFloat())).setTimestamp(System.nanoTime()).build())
    private fun activity(type: Int, conf: Int) {
        val intent = Intent(app, StepActivityReceiver::class.java).setAction("com.iam_ok.STEP_ACTIVITY")
        // The recognition result is serialized into the intent's extras under this name, for the
        // receiver to read back.
        SafeParcelableSerializer.serializeToIntentExtra(
            ActivityRecognitionResult(listOf(DetectedActivity(type, conf)), System.currentTimeMillis(), 1000L),
            intent, "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT")
        // idle() lets the receiver handle the broadcast before the test goes on.
        app.sendBroadcast(intent); idle()
    }
    /**
     * A date offset days from now (86,400,000 ms per day), formatted yyyy-MM-dd with Locale.US in
     * the default time zone.
     */
    private fun day(offset: Int) =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis() + offset * 86_400_000L))

    /**
     * Yields -1 unless the readOnce callback ran while step() delivered the reading.
     */
    private fun read(cumulative: Int): Int {
        var answer = -1
        StepCounterManager.readOnce(app) { answer = it }
        step(cumulative)
        return answer
    }

    @Test fun stepsCountedAndAnsweredOrCachedOnTimeout() {
        assertEquals(0, read(500))         // first reading of the day
        // 525 − 500 = 25 steps since the first reading.
        assertEquals(25, read(525))
        var answer = -1
        StepCounterManager.readOnce(app) { answer = it }
        // No sensor event arrives, so within 1.6 s the callback is answered with the stored count
        // instead.
        idle(1_600)                        // no reading: the stored count
        assertEquals(StepCounterManager.getCachedToday(app), answer)

        StepCounterManager.startLive(app)
        assertTrue(StepCounterManager.isLive())
    }

    @Test fun vehicleResultPausesCountingAndCountsMinutes() {
        assertEquals(0, read(10_000))
        // a vehicle result 2 minutes after the previous one
        prefs.edit().putLong("step_vehicle_tick", System.currentTimeMillis() - 120_000L).commit()
        // Vehicle with confidence 80; the tick two minutes back gives a two-minute vehicle span.
        activity(DetectedActivity.IN_VEHICLE, 80)
        // 300 steps taken while in the vehicle are not counted: the answer stays 0.
        assertEquals(0, read(10_300))
        // The 120,000 ms since the stored tick make 2 vehicle minutes.
        assertEquals(2, StepCounterManager.getVehicleMinutesToday(app))

        activity(DetectedActivity.WALKING, 70)
        // Counting restarts from 10,300, so 10,330 − 10,300 = 30 and the 300 vehicle steps never
        // return.
        assertEquals(30, read(10_330))     // only the new steps count
    }

    @Test fun goalNotifiesOnce() {
        prefs.edit().putString("step_daily_goal", "30").commit()
        // The steps come out as 0, then 31 (past the goal of 30), then 60; only the crossing posts
        // a notification.
        read(1_000); read(1_031); read(1_060)
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertNotNull(notes.getNotification(9700))
        // Exactly one notification, id 9700, even though the count stayed above the goal.
        assertEquals(1, notes.allNotifications.size)
    }

    @Test fun newDayArchivesYesterdayAndCountsStepsSinceLastReading() {
        prefs.edit().putString("step_date", day(-1)).putInt("step_today_total", 4321)
            .putLong("step_last_cumulative", 9_000L)
            .putLong("step_last_time", System.currentTimeMillis() - 8 * 3_600_000L).commit()
        // Yesterday's last cumulative value was 9,000, so 9,500 adds 500 to the new day rather
        // than to yesterday.
        assertEquals(500, StepCounterManager.onReading(app, 9_500))   // a morning walk
        val history = JSONArray(StepCounterManager.getHistory(app))
        // Yesterday's total of 4,321 is archived as the first history entry, under its own date.
        assertEquals(day(-1), history.getJSONObject(0).getString("date"))
        assertEquals(4321, history.getJSONObject(0).getInt("steps"))
        assertEquals(500, StepCounterManager.getCachedToday(app))
    }

    @Test fun importKeepsLast90Days() {
        val arr = JSONArray()
        // 120 entries, d1 to d120, each with steps equal to its index.
        for (i in 1..120) arr.put(org.json.JSONObject().put("date", "d$i").put("steps", i))
        StepCounterManager.importHistory(app, arr.toString())
        val kept = JSONArray(StepCounterManager.getHistory(app))
        assertEquals(90, kept.length())
        // 120 − 90 = 30 of the oldest are dropped, so the first one kept is d31.
        assertEquals("d31", kept.getJSONObject(0).getString("date"))
        assertTrue(kept.toString().contains("\"d120\""))
    }
}
