/*
 * Covers the background guard. GuardianPulseReceiver re-arms itself and repairs a missed check-in;
 * SystemGuardian warns once a day; FlipGestureDetector has timing rules; FlipCheckInWatcher turns
 * a face-down flip into a check-in. Results are read from scheduled alarms, posted notifications,
 * broadcasts, the iam_ok_native preferences and the activity log file.
 */
package com.veltelix.iam_ok

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GuardianTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        resetSpeech()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Reads the activity log under app_flutter, beside the files directory; a missing file counts
     * as an empty log.
     */
    private fun log() = File(app.filesDir.parent, "app_flutter/imok_activity.log").let { if (it.exists()) it.readText() else "" }

    @Test fun pulseReArmsItselfAndRepairsAMissedCheckIn() {
        // protection on, still idle 2 h after the check-in time: the audit must set the next one
        prefs.edit().putBoolean("protection_enabled", true).putLong("next_checkin_ms", System.currentTimeMillis() - 7_200_000L)
            .putInt("reminder_sec", 600).putString("cz_all_times", "06:45").commit()
        val sent = System.currentTimeMillis()
        app.sendBroadcast(Intent(GuardianPulseReceiver.ACTION_PULSE).setPackage(app.packageName)); idle()

        val pulse = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == GuardianPulseReceiver.ACTION_PULSE }
        // The pulse alarm must fall 13 minutes after the broadcast, with 5 s allowed for the time
        // the receiver takes.
        assertTrue(pulse.triggerAtMs - sent in 13 * 60_000L..13 * 60_000L + 5_000L)
        val until = System.currentTimeMillis() + 10_000
        // The audit's log line can appear after the receiver returns, so the looper is idled and
        // the file polled every 20 ms for up to 10 s.
        while ("Bekçi bakım yaptı" !in log() && System.currentTimeMillis() < until) { idle(); Thread.sleep(20) }
        assertTrue(log().contains("|INFO|guardian|🛡️ Bekçi bakım yaptı: Kontrol zamanı 06:45 yeniden düzenlendi"))
        // The repaired check-in time must equal the one AlarmReceiver computes for the single
        // configured time, 06:45.
        assertEquals(AlarmReceiver.calculateNextCheckInMs(listOf("06:45")), prefs.getLong("next_checkin_ms", 0))
    }

    @Test fun warningsAreShownOnceADay() {
        prefs.edit().putBoolean("protection_enabled", true).putString("native_emergency_contacts", "[]").commit()
        SystemGuardian.auditNow(app, "app_open")
        val warning = notes.getNotification(9808)
        assertEquals("activity_log", shadowOf(warning.contentIntent).savedIntent.getStringExtra("open_page"))

        // Cancelling every notification shows that the second audit posts nothing new, and the log
        // must hold exactly one line about the missing contacts.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        SystemGuardian.auditNow(app, "app_open")
        assertNull(notes.getNotification(9808))
        assertEquals(1, log().lines().count { "Acil kişi tanımlı değil" in it })
    }

    @Test fun flipRules() {
        val d = FlipGestureDetector()
        // Times are in ms. The first turn takes 800 ms and counts. The next pair ends 800 ms after
        // that flip, inside the cooldown. Gaps of 50 ms and 3,000 ms fall outside the allowed
        // range. In the last case the gap runs from the later face-up reading, 600 ms before the
        // turn.
        assertFalse(d.feed(9.8f, 10_000)); assertTrue(d.feed(-9.8f, 10_800))   // up, then down 0.8 s later
        assertFalse(d.feed(9.8f, 11_000)); assertFalse(d.feed(-9.8f, 11_600))  // inside the 1.5 s cooldown
        assertFalse(d.feed(9.8f, 13_000)); assertFalse(d.feed(-9.8f, 13_050))  // too quick to be a flip
        assertFalse(d.feed(9.8f, 14_000)); assertFalse(d.feed(-9.8f, 17_000))  // too slow
        assertFalse(d.feed(9.8f, 20_000)); assertFalse(d.feed(9.8f, 24_000)); assertTrue(d.feed(-9.8f, 24_600))  // lay face-up, then turned
    }

    @Test fun flipFaceDownDuringWaitingChecksIn() {
        val sm = app.getSystemService(SensorManager::class.java)
        val gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)
        shadowOf(sm).addSensor(gravity)
        prefs.edit().putString(AlarmReceiver.KEY_PHASE, "waiting").commit()
        FlipCheckInWatcher.stop()
        FlipCheckInWatcher.start(app)
        try {
            fun z(v: Float) = shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gravity).setValues(floatArrayOf(0f, 0f, v)).build())
            Thread.sleep(1_600)  // past any cooldown left by an earlier flip
            // The 400 ms between up and down lies inside the gap accepted in flipRules.
            z(9.8f); Thread.sleep(400); z(-9.8f)
            val checkIn = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
                .single { it.action == "com.iam_ok.ACTION_CHECKIN" }
            assertEquals("flip", checkIn.getStringExtra("source"))
        } finally { FlipCheckInWatcher.stop() }
    }
}
