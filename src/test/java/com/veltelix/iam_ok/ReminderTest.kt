/*
 * Robolectric tests for the reminder alarm path: scheduling through
 * ReminderReceiver.scheduleAndRegister, firing the recorded alarms by hand, and then checking
 * notifications, vibration, the hz log and rescheduling. ShadowAlarmManager keeps every armed
 * alarm in scheduledAlarms. armed() picks the alarms whose PendingIntent targets a given receiver
 * class, and retry() separates a receiver's alarms by their retry-count extra. Each fire is
 * followed by idling the main looper, with 12 seconds of fake time where delayed receiver work
 * must finish before notifications are read. The final test reads the hz log file and its export
 * and clear functions directly.
 */
package com.veltelix.iam_ok

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val am get() = app.getSystemService(AlarmManager::class.java)!!
    private val alarms get() = shadowOf(am)
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000.
     */
    private val day = 24 * 3_600_000L

    /**
     * Makes canScheduleExactAlarms() report true for every test in this class.
     */
    @Before fun setUp() { ShadowAlarmManager.setCanScheduleExactAlarms(true) }

    /**
     * idleFor advances the fake clock by ms and runs every main-looper task that falls due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun intentOf(a: ShadowAlarmManager.ScheduledAlarm) = shadowOf(a.operation).savedIntent
    private fun armed(cls: Class<*>) = alarms.scheduledAlarms.filter { intentOf(it).component?.className == cls.name }
    /**
     * Returns -1 when the alarm's intent carries no retry count.
     */
    private fun retry(a: ShadowAlarmManager.ScheduledAlarm) = intentOf(a).getIntExtra(ReminderReceiver.EXTRA_RETRY_COUNT, -1)
    /**
     * The shadow's pattern stays null while nothing has vibrated.
     */
    private fun vibration() = shadowOf(app.getSystemService(Vibrator::class.java)).pattern
    /**
     * Formats in the default time zone, the same zone used to build the triggers. Locale.US keeps
     * the digits ASCII.
     */
    private fun hhmm(ms: Long) = SimpleDateFormat("HH:mm", Locale.US).format(Date(ms))

    @Test fun reminderFiresIsAcknowledgedAndRearmsOnBoot() {
        // Two hours ahead with all seven days active, so the trigger is today unless that time
        // crosses midnight.
        val time = hhmm(System.currentTimeMillis() + 2 * 3_600_000L)
        val trigger = ReminderReceiver.calculateNextTriggerMs(time, "1111111")
        ReminderReceiver.scheduleAndRegister(app, 42, trigger, "İlaç al", 2, false, "surekli",
            "1111111", time, true, "[]", true)
        val main = armed(ReminderReceiver::class.java).single()
        assertEquals(trigger, main.triggerAtMs)
        val pre = armed(PreReminderReceiver::class.java).single()
        // The pre-warning alarm sits exactly PRE_WARN_MS before the main trigger.
        assertEquals(trigger - PreReminderReceiver.PRE_WARN_MS, pre.triggerAtMs)

        // The pre-warning shows 15 minutes ahead; its "Kapat" closes it.
        alarms.fireAlarm(pre); idle()
        // Notification ids are the reminder id plus a per-kind offset, so the pre-warning and the
        // main notification for 42 never share an id.
        val preNote = notes.getNotification(42 + PreReminderReceiver.ID_OFFSET)
        assertNotNull(preNote)
        preNote.actions[0].actionIntent.send(); idle()
        assertNull(notes.getNotification(42 + PreReminderReceiver.ID_OFFSET))

        alarms.fireAlarm(main); idle(12_000)
        val n = notes.getNotification(42 + ReminderReceiver.ID_OFFSET)
        assertTrue(n.extras.getString("android.text")!!.contains("İlaç al"))
        val log = HzLogManager.readLogs(app)
        assertEquals(42, log.getJSONObject(0).getInt("id"))
        // A fired reminder is logged without seenAtMs until it is acknowledged.
        assertFalse(log.getJSONObject(0).has("seenAtMs"))
        assertTrue(shadowOf(app).broadcastIntents.any {
            it.action == "com.iam_ok.REMINDER_TRIGGERED" && it.getIntExtra("reminder_id", -1) == 42 })
        val hz = armed(ReminderReceiver::class.java)
        // After firing, two ReminderReceiver alarms are armed, one with retry count 0 and one with
        // retry count 1.
        assertEquals(setOf(0, 1), hz.map { retry(it) }.toSet())

        // "Gördüm" closes the notification, marks the entry seen and stops the retries.
        n.actions[0].actionIntent.send(); idle()
        assertNull(notes.getNotification(42 + ReminderReceiver.ID_OFFSET))
        assertTrue(HzLogManager.readLogs(app).getJSONObject(0).has("seenAtMs"))
        // After acknowledging, only the retry-0 alarm is left.
        assertEquals(listOf(0), armed(ReminderReceiver::class.java).map { retry(it) })

        // A reboot loses every alarm; BOOT_COMPLETED re-arms the active slot and its pre-warning.
        alarms.scheduledAlarms.toList().forEach { am.cancel(it.operation!!) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, ReminderReceiver::class.java)); idle()
        assertEquals(trigger, armed(ReminderReceiver::class.java).single().triggerAtMs)
        assertEquals(1, armed(PreReminderReceiver::class.java).size)
    }

    @Test fun silentReminderAndVibrationOffDoNotVibrate() {
        val soon = System.currentTimeMillis() + 60_000
        // Firing this first reminder must leave the vibrator untouched.
        ReminderReceiver.scheduleAndRegister(app, 43, soon, "Toplantı", 2, true, "birKere", "1111111", "10:00", false, "[]", false)
        alarms.fireAlarm(armed(ReminderReceiver::class.java).single()); idle(12_000)
        assertNotNull(notes.getNotification(43 + ReminderReceiver.ID_OFFSET))
        assertNull(vibration())
        // This flag is a Boolean, unlike the string flags the screens read.
        app.getSharedPreferences("iam_ok_native", 0).edit().putBoolean("reminder_vibrate", false).commit()
        ReminderReceiver.scheduleAndRegister(app, 44, soon, "Yürüyüş", 2, false, "birKere", "1111111", "10:00", false, "[]", false)
        // Alarms left over from 43 may still be armed. The filter expects exactly one alarm with
        // retry count 0, the new one for 44.
        alarms.fireAlarm(armed(ReminderReceiver::class.java).single { retry(it) == 0 }); idle(12_000)
        assertNotNull(notes.getNotification(44 + ReminderReceiver.ID_OFFSET))
        assertNull(vibration())
    }

    @Test fun nextTriggerFollowsActiveWeekDays() {
        val now = System.currentTimeMillis()
        // "1000000" keeps only the first character, Monday, active.
        val monday = Calendar.getInstance().apply { timeInMillis = ReminderReceiver.calculateNextTriggerMs("07:15", "1000000") }
        assertEquals(Calendar.MONDAY, monday.get(Calendar.DAY_OF_WEEK))
        assertEquals(7, monday.get(Calendar.HOUR_OF_DAY)); assertEquals(15, monday.get(Calendar.MINUTE))
        // The next Monday 07:15 lies after now and at most seven days ahead.
        assertTrue(monday.timeInMillis > now && monday.timeInMillis <= now + 7 * day)
        // Sunday is the last character.
        val sunday = Calendar.getInstance().apply { timeInMillis = ReminderReceiver.calculateNextTriggerMs(hhmm(now - 120_000), "0000001") }
        assertEquals(Calendar.SUNDAY, sunday.get(Calendar.DAY_OF_WEEK))
        assertTrue(sunday.timeInMillis > now)
        // With no active day, the calculation returns -1 instead of a time.
        assertEquals(-1L, ReminderReceiver.calculateNextTriggerMs("07:15", "0000000"))
    }

    @Test fun hzHistoryIsReadCountedExportedAndCleared() {
        HzLogManager.onMissed(app, 1, 2, "08:00", "Su iç")
        HzLogManager.onMissed(app, 2, 7, "09:00", "Yürüyüş")
        HzLogManager.onSeen(app, 1, 2, "08:00", "Su iç")
        // Dart's raw getHzLogJson reads this file.
        val raw = JSONArray(File(app.filesDir, "hz_log.json").readText())
        // Two entries, newest first by onMissed order. onSeen updated id 1's entry in place rather
        // than adding a third.
        assertEquals(listOf(2, 1), (0 until raw.length()).map { raw.getJSONObject(it).getInt("id") })
        assertEquals(1, (0 until raw.length()).count { !raw.getJSONObject(it).has("seenAtMs") })
        // The export writes each entry with its status word, which the next lines match per title.
        val text = HzLogManager.exportAsText(app).lines()
        assertTrue(text.any { it.contains("Yürüyüş") && it.contains("Görülmedi") })
        assertTrue(text.any { it.contains("Su iç") && it.contains("Görüldü") })
        HzLogManager.clearAll(app)
        assertEquals(0, HzLogManager.readLogs(app).length())
    }
}
