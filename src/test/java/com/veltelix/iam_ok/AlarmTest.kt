/*
 * Robolectric tests of the check-in alarm flow: scheduling a window's phase alarms, firing the
 * waiting and alert phases, checking in, restoring on boot, rebuilding after a clock change,
 * re-arming the backup alarm, and the next-time and retry rules. Most tests start the app through
 * AlarmReceiver statics or broadcasts, advance the main looper with idle, and then inspect the
 * shadow AlarmManager, NotificationManager, TTS engine and media player, the app prefs, and the
 * activity log file. setUp points CoinEngine at a local backend stub and resets sound and speech
 * so that state from an earlier test does not carry over. tearDown stops the repeating speech and
 * the stub.
 */
package com.veltelix.iam_ok

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import org.junit.After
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * These are getters, so every access fetches the prefs or shadow again rather than keeping one
     * captured when the test object was built.
     */
    private val prefs get() = app.getSharedPreferences(AlarmReceiver.PREFS_NAME, Context.MODE_PRIVATE)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The window start used by most tests, one hour ahead of the clock; alarm offsets below are
     * measured from it.
     */
    private val t0 = System.currentTimeMillis() + 3_600_000L
    /**
     * Started when the test instance is built; JUnit builds one instance per test method, and
     * tearDown stops it.
     */
    private val coins = CoinBackendStub().start()

    @Before fun setUp() {
        // Routes CoinEngine's backend calls to the stub, whose reward the check-in test reads back
        // as a positive balance.
        System.setProperty(CoinEngine.BACKEND_URL_PROPERTY, coins.url)
        // Lets the shadow report exact alarms as allowed while alarms are scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Every media source reports a length of 500 ms and no preparation delay, so the shadow
        // players can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        // Clears the speech engine and any players left by an earlier test before this one
        // schedules anything.
        resetSpeech()
        SoundBroadcastReceiver.stopAll()
    }

    @After fun tearDown() {
        TtsManager.stopRepeat()
        // Clears the property as well, so that the next test's setUp sets it again for its own
        // stub.
        coins.stop(); System.clearProperty(CoinEngine.BACKEND_URL_PROPERTY)
    }

    /**
     * Runs the main-looper tasks that fall due within ms of simulated time; with 0 it runs only
     * the tasks already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The log sits in app_flutter beside the files directory; if the file does not exist yet, the
     * result is empty text.
     */
    private fun log() = File(app.filesDir.parent, "app_flutter/imok_activity.log").let { if (it.exists()) it.readText() else "" }
    private fun intentOf(a: ShadowAlarmManager.ScheduledAlarm) = shadowOf(a.operation).savedIntent
    /**
     * Keeps only alarms whose PendingIntent targets AlarmReceiver, which leaves out the pulse and
     * backup alarms.
     */
    private fun phaseAlarms() = alarms.scheduledAlarms.filter { intentOf(it).component?.className == AlarmReceiver::class.java.name }
    /**
     * Fires the earliest alarm of the given phase; minBy throws when there is none, which fails
     * the test.
     */
    private fun fire(phase: String) =
        alarms.fireAlarm(phaseAlarms().filter { intentOf(it).getStringExtra("phase") == phase }.minBy { it.triggerAtMs })
    /**
     * The phase extras of every PHASE_CHANGED broadcast sent so far, in the order they were sent.
     */
    private fun phases() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        .filter { it.action == "com.iam_ok.PHASE_CHANGED" }.map { it.getStringExtra("phase") }
    /**
     * Reports a successful init to the last engine's listener so the app's init handling runs,
     * then returns the last spoken text, or empty text.
     */
    private fun lastSpoken(): String {
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        return tts.lastSpokenText ?: ""
    }

    @Test fun waitingAlarmNotifiesSoundsSpeaksAndSetsPhase() {
        AlarmReceiver.scheduleAll(app, t0, 600, "İlaç al", "", true, "08:00")
        // 4 waiting steps of a quarter window, then the alert at the window's end
        assertEquals(listOf(0L, 150_000L, 300_000L, 450_000L, 600_000L), phaseAlarms().map { it.triggerAtMs - t0 }.sorted())
        // Exactly one alarm carries is_last_warning, and it is the fourth waiting step: 3 × 150
        // 000 = 450 000 ms after t0.
        assertEquals(listOf(true), phaseAlarms().filter { intentOf(it).getBooleanExtra("is_last_warning", false) }
            .map { it.triggerAtMs == t0 + 450_000L })

        // Fires the waiting alarm at t0 and runs what is due; the sound is checked at once, and
        // the rest after one more simulated second.
        fire("waiting"); idle()
        assertTrue(SoundBroadcastReceiver.alarmPlayer!!.isPlaying)  // the one-shot reminder sound
        idle(1000)
        val n = notes.getNotification(8001)
        assertEquals("İlaç al", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("waiting", AlarmReceiver.getCurrentPhase(app))
        assertTrue("waiting" in phases())
        assertTrue(lastSpoken().contains("İlaç al"))
    }

    /**
     * A real SMTP server on a local port, with the smtp_* prefs pointing at it and one contact
     * with an email, so the alert should deliver one message to that address.
     */
    @Test fun alertAlarmRingsAndMailsEmergencyContacts() {
        // Port 0 together with dynamicPort lets GreenMail choose a free port, which mail.smtp.port
        // reads back below.
        val mail = GreenMail(ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort()).apply { start() }
        try {
            mail.setUser("app@imok.test", "pw")
            prefs.edit().putString("smtp_host", "127.0.0.1").putString("smtp_port", mail.smtp.port.toString())
                .putString("smtp_user", "app@imok.test").putString("smtp_password", "pw")
                .putString("native_emergency_contacts", """[{"id":"1","name":"Ali","email":"ali@imok.test"}]""").commit()
            AlarmReceiver.scheduleAll(app, t0, 600, "", "", true, "08:00")
            fire("alert"); idle(1000)

            assertEquals("alert", AlarmReceiver.getCurrentPhase(app))
            assertNotNull(notes.getNotification(8005).fullScreenIntent)
            assertTrue(SoundBroadcastReceiver.alarmPlayer!!.isLooping)
            assertTrue(lastSpoken().startsWith("Alarm!"))
            // The test waits up to 15 s of real time for the single message, because delivery is
            // not finished when idle returns.
            assertTrue(mail.waitForIncomingEmail(15_000, 1))
            assertEquals("ali@imok.test", mail.receivedMessages[0].allRecipients[0].toString())
        } finally { mail.stop() }
    }

    @Test fun checkInStopsEverythingAndChainsNextTime() {
        prefs.edit().putString(AlarmReceiver.KEY_ALL_TIME_KEYS, "08:00,20:00").commit()
        // 12:34 is this window's active key but is not one of the stored keys, so the next window
        // has to come from 08:00 or 20:00.
        AlarmReceiver.scheduleAll(app, t0, 600, "", "", true, "12:34")
        fire("alert"); idle(1000)
        // a safe zone left earlier has its mail pending
        GeofenceManager.saveList(app, "[{\"id\":9,\"isSafeZone\":true}]")
        val geo = app.getSharedPreferences("iam_ok_geofence", Context.MODE_PRIVATE)
        geo.edit().putBoolean("gbh_mail_pending_9", true).commit()

        // Restricted to the app's own package; the source extra "flip" is what the log check below
        // expects to see named.
        app.sendBroadcast(Intent("com.iam_ok.ACTION_CHECKIN").setPackage(app.packageName).putExtra("source", "flip"))
        // Five simulated seconds for the check-in work to finish before its effects are checked.
        idle(5000)
        assertFalse(geo.getBoolean("gbh_mail_pending_9", true))
        assertEquals("idle", AlarmReceiver.getCurrentPhase(app))
        assertNull(notes.getNotification(12345))
        assertNull(SoundBroadcastReceiver.alarmPlayer)
        // No alarm is left at the old alert instant, t0 + 600 000 ms.
        assertTrue(phaseAlarms().none { it.triggerAtMs == t0 + 600_000L })
        val next = AlarmReceiver.calculateNextCheckInMs(listOf("08:00", "20:00"))
        assertEquals(next, prefs.getLong(AlarmReceiver.KEY_NEXT_CHECKIN, 0))
        // Five phase alarms fall inside the next window, the same number that scheduleAll creates
        // for a single window.
        assertEquals(5, phaseAlarms().count { it.triggerAtMs in next..next + 600_000L })
        assertTrue(CoinEngine.getBalance(app) > 0.0)
        assertTrue(log().contains("|INFO|checkIn|✅ Kontrol sağlandı — Çevirme hareketi"))
    }

    @Test fun bootRestoresCheckInAlarmsAndPulse() {
        prefs.edit().putBoolean(AlarmReceiver.KEY_PROTECTION, true).putLong(AlarmReceiver.KEY_NEXT_CHECKIN, t0)
            .putInt(AlarmReceiver.KEY_REMINDER_SEC, 600).putString(AlarmReceiver.KEY_ACTIVE_TIME_KEYS, "07:15")
            .putString(AlarmReceiver.KEY_ALL_TIME_KEYS, "07:15").commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); idle()

        val next = AlarmReceiver.calculateNextCheckInMs(listOf("07:15"))
        assertEquals(5, phaseAlarms().count { it.triggerAtMs in next..next + 600_000L })
        assertTrue(alarms.scheduledAlarms.any { intentOf(it).action == GuardianPulseReceiver.ACTION_PULSE })
        assertTrue(log().contains("geri yüklendi: 07:15"))
    }

    /**
     * Stores protection on, a next check-in instant, a 600 s window and the time keys, then
     * delivers BOOT_COMPLETED, as a restarting phone would with those prefs.
     */
    private fun boot(nextMs: Long, active: String, all: String) {
        prefs.edit().putBoolean(AlarmReceiver.KEY_PROTECTION, true).putLong(AlarmReceiver.KEY_NEXT_CHECKIN, nextMs)
            .putInt(AlarmReceiver.KEY_REMINDER_SEC, 600).putString(AlarmReceiver.KEY_ACTIVE_TIME_KEYS, active)
            .putString(AlarmReceiver.KEY_ALL_TIME_KEYS, all).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); idle()
    }
    /**
     * The trigger time of the only alert alarm for timeKey; single() fails the test when there are
     * none or several.
     */
    private fun alertAt(timeKey: String) = phaseAlarms()
        .single { intentOf(it).getStringExtra("phase") == "alert" && intentOf(it).getStringExtra("time_key") == timeKey }.triggerAtMs

    @Test fun bootAfterAMissedWindowSetsTheNextTime() {
        prefs.edit().putString(AlarmReceiver.KEY_PHASE, "waiting").commit()  // the phone went off while waiting
        // -7 200 000 ms is two hours back, far past the 600 000 ms window, so the alert must move
        // to the next 07:15.
        boot(System.currentTimeMillis() - 7_200_000L, "07:15", "07:15")
        assertEquals(AlarmReceiver.calculateNextCheckInMs(listOf("07:15")) + 600_000L, alertAt("07:15"))
    }

    @Test fun bootInsideARunningWindowKeepsItsInstant() {
        val started = System.currentTimeMillis() - 60_000L
        // Started one minute ago, inside the ten-minute window, so the alert stays at started +
        // 600 000 and is not moved to the next 07:15.
        boot(started, "07:15", "07:15")
        assertEquals(started + 600_000L, alertAt("07:15"))
    }

    @Test fun bootSetsEachActiveTimeToItsOwnInstant() {
        // With two active keys, each alert falls 600 s after that key's own next occurrence, not
        // after t0.
        boot(t0, "07:15,19:45", "07:15,19:45")
        assertEquals(AlarmReceiver.calculateNextCheckInMs(listOf("07:15")) + 600_000L, alertAt("07:15"))
        assertEquals(AlarmReceiver.calculateNextCheckInMs(listOf("19:45")) + 600_000L, alertAt("19:45"))
    }

    @Test fun checkInAndCancelAllClearAlarmsSetWithoutATimeKey() {
        // Scheduled with the default arguments, so no time key is set; check-in and cancelAll must
        // still clear these alarms.
        AlarmReceiver.scheduleAll(app, t0, 600)
        app.sendBroadcast(Intent("com.iam_ok.ACTION_CHECKIN").setPackage(app.packageName)); idle(5000)
        assertEquals(0, phaseAlarms().size)
        AlarmReceiver.scheduleAll(app, t0, 600)
        AlarmReceiver.cancelAll(app)
        assertEquals(0, phaseAlarms().size)
    }

    @Test fun clockChangeBurstRebuildsOnce() {
        prefs.edit().putBoolean(AlarmReceiver.KEY_PROTECTION, true).putString(AlarmReceiver.KEY_ALL_TIME_KEYS, "09:30").commit()
        AlarmReceiver.scheduleAll(app, t0, 600, "", "", true, "06:58")   // an active time at its old instant
        // idle() advances no time, so the second broadcast arrives at the same instant as the
        // first, and the pair counts as one burst.
        repeat(2) { app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED)); idle() }

        assertEquals(1, log().lines().count { "Saat/saat dilimi değişti" in it })
        assertEquals(AlarmReceiver.calculateNextCheckInMs(listOf("09:30")), prefs.getLong(AlarmReceiver.KEY_NEXT_CHECKIN, 0))
        // Exactly five phase alarms remain, so the 06:58 window was replaced, not added to.
        assertEquals(5, phaseAlarms().size)
    }

    @Test fun autoBackupTriggerLeavesFlagAndReArms() {
        BackupAlarmReceiver.scheduleAndRegister(app, 3, 0, "daily")
        val backup = { alarms.scheduledAlarms.filter { intentOf(it).action == BackupAlarmReceiver.ACTION_TRIGGER } }
        // The single backup trigger has to fall at 03:00 and lie in the future.
        val at = Calendar.getInstance().apply { timeInMillis = backup().single().triggerAtMs }
        assertEquals(listOf(3, 0), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))
        assertTrue(at.timeInMillis > System.currentTimeMillis())

        alarms.fireAlarm(backup().single()); idle()
        // The flag is stored as the string "true", not as a boolean.
        assertEquals("true", prefs.getString("pending_auto_backup", null))
        // After the fire there is still exactly one backup alarm, at the same instant, so the fire
        // neither adds a second alarm nor moves it.
        assertEquals(at.timeInMillis, backup().single().triggerAtMs)
    }

    @Test fun chargingBroadcastIsLogged() {
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        val until = System.currentTimeMillis() + 5000
        // The log may be written off the main looper, so this polls every 20 ms for up to 5 s of
        // real time, idling the looper on each pass.
        while ("Şarj takıldı" !in log() && System.currentTimeMillis() < until) { idle(); Thread.sleep(20) }
        assertTrue(log().contains("|INFO|system|🔌 Şarj takıldı"))
    }

    /**
     * Calendar months are 0-based: (2024, 11, 31) is 31 December and (2025, 0, 1) is 1 January;
     * key order does not matter, since 20:00 and 08:00 still give 08:00 next.
     */
    @Test fun nextCheckInTimeRules() {
        fun at(y: Int, mo: Int, d: Int, h: Int, mi: Int, s: Int = 0) =
            Calendar.getInstance().apply { set(y, mo, d, h, mi, s); set(Calendar.MILLISECOND, 0) }.timeInMillis
        // every time passed today: the earliest one tomorrow, across the year's end
        assertEquals(at(2025, 0, 1, 8, 0), AlarmReceiver.calculateNextCheckInMs(listOf("20:00", "08:00"), at(2024, 11, 31, 23, 50)))
        // a time less than 30 s ahead is skipped
        assertEquals(at(2024, 5, 1, 20, 0), AlarmReceiver.calculateNextCheckInMs(listOf("08:00", "20:00"), at(2024, 5, 1, 7, 59, 45)))
        // With no time keys, 09:00 on a day gives 10:00 on that same day.
        assertEquals(at(2024, 5, 1, 10, 0), AlarmReceiver.calculateNextCheckInMs(emptyList(), at(2024, 5, 1, 9, 0)))
    }

    @Test fun retryIntervalSteps() {
        // Attempts 1 to 3 wait 5 minutes each, attempt 4 waits 10, attempt 5 waits 20, and attempt
        // 6 onward waits 30, including attempt 9.
        assertEquals(listOf(5L, 5L, 5L, 10L, 20L, 30L, 30L), listOf(1, 2, 3, 4, 5, 6, 9).map { RetryPolicy.intervalMs(it) / 60_000L })
        // A 1-minute second argument changes only the early steps: attempt 3 gives 1 minute, while
        // attempts 4 and 5 still give 10 and 20.
        assertEquals(listOf(1L, 10L, 20L), listOf(3, 4, 5).map { RetryPolicy.intervalMs(it, 60_000L) / 60_000L })
    }
}

/** A fresh speech engine and no "recent important speech" left over from an earlier test. */
internal fun resetSpeech() {
    TtsManager.shutdown()
    // setLong with a null receiver works only because the field is a static long; it is private,
    // so access has to be opened first.
    TtsManager::class.java.getDeclaredField("lastImportantSpeakAt").apply { isAccessible = true }.setLong(null, 0L)
}
