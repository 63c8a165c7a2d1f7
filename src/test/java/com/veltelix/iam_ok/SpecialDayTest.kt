/*
 * Robolectric tests for the special-day alarms of CalendarReceiver and the holiday check of
 * HolidayReceiver. They cover arming with pre-warnings, firing, acknowledging from the
 * notification, re-arming monthly, last-of-month, yearly and one-time dates on boot, and
 * cancelling. Alarms are read from ShadowAlarmManager and told apart by target receiver, by the
 * tz_id extra or by the intent data. Notifications are found by offsets added to the entry id, and
 * app events by broadcasts with action com.iam_ok.TZ_EVENT. The holiday test points the stored
 * SMTP settings at a local GreenMail server so the mail path is checked end to end.
 */
package com.veltelix.iam_ok

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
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
class SpecialDayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val am get() = app.getSystemService(AlarmManager::class.java)!!
    private val alarms get() = shadowOf(am)
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * One day in milliseconds: 86,400,000.
     */
    private val day = 24 * 3_600_000L

    @Before fun setUp() { ShadowAlarmManager.setCanScheduleExactAlarms(true) }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun intentOf(a: ShadowAlarmManager.ScheduledAlarm) = shadowOf(a.operation).savedIntent
    private fun armed(cls: Class<*>) = alarms.scheduledAlarms.filter { intentOf(it).component?.className == cls.name }
    /**
     * Broadcasts are recorded in send order, so last() is the newest event.
     */
    private fun tzEvents() = shadowOf(app).broadcastIntents.filter { it.action == "com.iam_ok.TZ_EVENT" }
    private fun cal(ms: Long) = Calendar.getInstance().apply { timeInMillis = ms }

    @Test fun specialDayIsPreWarnedFiredAcknowledgedAndCancelled() {
        val trigger = System.currentTimeMillis() + 5 * day
        // Arguments with a count of 3 and listOf(1, 2) yield four CalendarReceiver alarms, the
        // earliest at preWarningMsFor(trigger, 3).
        CalendarReceiver.scheduleAndRegister(app, 7, trigger, "Annemin doğum günü", "Pasta al", 3, 9, 0,
            "yearly", true, 3, 1, 1, listOf(1, 2))
        val tz = armed(CalendarReceiver::class.java)
        assertEquals(4, tz.size) // the day itself and three pre-warnings
        val firstPre = tz.minBy { it.triggerAtMs }
        assertEquals(CalendarReceiverKt.preWarningMsFor(trigger, 3), firstPre.triggerAtMs)

        alarms.fireAlarm(firstPre); idle(12_000)
        assertNotNull(notes.getNotification(CalendarReceiver.TZ_PRE_ID_OFFSET + 7))
        // The earliest pre-warning reports three days left in its event.
        assertEquals(3, tzEvents().last().getIntExtra("days_left", -1))

        // The main alarm is the only one armed at exactly the trigger time.
        alarms.fireAlarm(tz.single { it.triggerAtMs == trigger }); idle(12_000)
        val n = notes.getNotification(CalendarReceiver.TZ_ID_OFFSET + 7)
        assertTrue(n.extras.getString("android.title")!!.contains("Annemin doğum günü"))
        // Dart's raw getTzLogJson reads the same file.
        val log = JSONArray(File(app.filesDir, "tz_log.json").readText())
        // The main entry comes first and the pre-warning second, so the newest entry leads the
        // file.
        assertEquals(listOf(false, true), (0 until 2).map { log.getJSONObject(it).getBoolean("isPreWarning") })

        n.actions[0].actionIntent.send(); idle()
        assertNull(notes.getNotification(CalendarReceiver.TZ_ID_OFFSET + 7))
        // getLogs returns a JSON string. isNull is false only once seenAtMs holds a real value.
        assertFalse(JSONArray(TzLogManager.getLogs(app)).getJSONObject(0).isNull("seenAtMs"))
        assertEquals("tzSeen", tzEvents().last().getStringExtra("action"))

        CalendarReceiver.cancelAll(app, 7)
        assertTrue(armed(CalendarReceiver::class.java).isEmpty())
        TzLogManager.clearLogs(app)
        // Clearing rewrites the file as an empty array instead of deleting it.
        assertEquals("[]", File(app.filesDir, "tz_log.json").readText())
    }

    @Test fun preWarningStepsBackWholeDaysAcrossMonthEnds() {
        // 2 March 2025 at 09:00. Three whole days back gives 1 March, then 28 February, then 27
        // February, since February 2025 has 28 days, and the hour stays 9.
        val c = Calendar.getInstance().apply { set(2025, Calendar.MARCH, 2, 9, 0, 0); set(Calendar.MILLISECOND, 0) }
        val back = cal(CalendarReceiverKt.preWarningMsFor(c.timeInMillis, 3))
        assertEquals(listOf(Calendar.FEBRUARY, 27, 9), listOf(back.get(Calendar.MONTH), back.get(Calendar.DAY_OF_MONTH), back.get(Calendar.HOUR_OF_DAY)))
    }

    @Test fun bootRearmsMonthlyLastMonthlyAndYearlyDates() {
        val soon = System.currentTimeMillis() + day
        CalendarReceiver.scheduleAndRegister(app, 11, soon, "Kira", "", 0, 10, 0, "monthlyLast", false, 0, 1, 1, emptyList<Int>())
        CalendarReceiver.scheduleAndRegister(app, 12, soon, "Fatura", "", 0, 8, 0, "monthly", false, 0, 31, 1, emptyList<Int>())
        CalendarReceiver.scheduleAndRegister(app, 13, soon, "Artık gün", "", 0, 9, 0, "yearly", false, 0, 29, 2, emptyList<Int>())
        // Cancelling every alarm here mirrors what a reboot loses.
        alarms.scheduledAlarms.toList().forEach { am.cancel(it.operation!!) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, CalendarReceiver::class.java)); idle()
        val now = System.currentTimeMillis()
        fun at(id: Int) = cal(armed(CalendarReceiver::class.java).single { intentOf(it).getIntExtra("tz_id", -1) == id }.triggerAtMs)
            .also { assertTrue(it.timeInMillis > now && it.timeInMillis <= now + 366 * day) }

        val last = at(11)
        // monthlyLast lands on the last day of whatever month it falls in.
        assertEquals(last.getActualMaximum(Calendar.DAY_OF_MONTH), last.get(Calendar.DAY_OF_MONTH))
        val monthly = at(12)
        // Day 31 lands on the 31st, or on the 1st right after a shorter month. For example, after
        // April (30 days) it lands on 1 May, whose previous day has a maximum of 30.
        assertTrue(monthly.get(Calendar.DAY_OF_MONTH) == 31 ||
            monthly.get(Calendar.DAY_OF_MONTH) == 1 && cal(monthly.timeInMillis - day).getActualMaximum(Calendar.DAY_OF_MONTH) < 31)
        val leap = at(13)
        // 29 February lands on 29 February in a leap year, or on 1 March otherwise.
        assertTrue(leap.get(Calendar.MONTH) == Calendar.FEBRUARY && leap.get(Calendar.DAY_OF_MONTH) == 29 ||
            leap.get(Calendar.MONTH) == Calendar.MARCH && leap.get(Calendar.DAY_OF_MONTH) == 1)
    }

    @Test fun yearlyDayStaysArmedForNextYearAfterGordumWithoutVibrationWhenOff() {
        app.getSharedPreferences("iam_ok_native", 0).edit().putBoolean("reminder_vibrate", false).commit()
        CalendarReceiver.scheduleAndRegister(app, 8, System.currentTimeMillis() + 60_000, "Yıldönümü", "", 0, 9, 0,
            "yearly", false, 0, 1, 1, emptyList<Int>())
        alarms.fireAlarm(armed(CalendarReceiver::class.java).single()); idle(12_000)
        assertNull(shadowOf(app.getSystemService(Vibrator::class.java)).pattern)
        notes.getNotification(CalendarReceiver.TZ_ID_OFFSET + 8).actions[0].actionIntent.send(); idle()
        // "Gördüm" ends the retries; next January 1st stays armed.
        val next = armed(CalendarReceiver::class.java).single()
        assertEquals("tz_trigger://8", intentOf(next).dataString)
        // The next alarm comes from the stored day 1, month 1 and 09:00, not from the trigger a
        // minute away, giving the next January 1st.
        assertEquals(listOf(Calendar.JANUARY, 1, 9), cal(next.triggerAtMs).let { listOf(it.get(Calendar.MONTH), it.get(Calendar.DAY_OF_MONTH), it.get(Calendar.HOUR_OF_DAY)) })
    }

    @Test fun bootKeepsTheSavedMinuteAndAPendingOneTimeDay() {
        // Two days ahead at exactly 14:30:00.000, so a re-armed time can be compared to the
        // millisecond.
        val c = cal(System.currentTimeMillis() + 2 * day).apply { set(Calendar.HOUR_OF_DAY, 14); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        val (d, m) = c.get(Calendar.DAY_OF_MONTH) to c.get(Calendar.MONTH) + 1
        CalendarReceiver.scheduleAndRegister(app, 15, c.timeInMillis, "Randevu", "", 0, 14, 30, "once", false, 0, d, m, emptyList<Int>())
        CalendarReceiver.scheduleAndRegister(app, 16, c.timeInMillis, "Maaş", "", 0, 14, 30, "monthly", false, 0, d, m, emptyList<Int>())
        alarms.scheduledAlarms.toList().forEach { am.cancel(it.operation!!) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, CalendarReceiver::class.java)); idle()
        fun at(id: Int) = armed(CalendarReceiver::class.java).single { intentOf(it).getIntExtra("tz_id", -1) == id }.triggerAtMs
        // The pending one-time day and the monthly day are both re-armed at their saved 14:30 on
        // the same date.
        assertEquals(c.timeInMillis, at(15))
        assertEquals(c.timeInMillis, at(16))
    }

    @Test fun holidayCheckNotifiesLogsAndMailsOnAListedDay() {
        // dynamicPort() picks a free port, which is read back through mail.smtp.port.
        val mail = GreenMail(ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort()).apply { start() }
        mail.setUser("me@iamok.test", "me@iamok.test", "pw")
        app.getSharedPreferences("iam_ok_native", 0).edit().putString("smtp_host", "127.0.0.1")
            .putString("smtp_port", mail.smtp.port.toString()).putString("smtp_user", "me@iamok.test")
            .putString("smtp_password", "pw").putString("native_user_email", "me@iamok.test").commit()
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // Only the entry dated today is expected to notify, log and mail; the 1999 entry is not.
        HolidayReceiver.scheduleWithCache(app, mapOf(
            "holidays" to listOf(
                mapOf("date" to today, "title" to "Cumhuriyet Bayramı", "note" to "İyi bayramlar", "type" to "resmi"),
                mapOf("date" to "1999-01-01", "title" to "Eski", "note" to "", "type" to "resmi")),
            "notificationHour" to 9, "notificationMinute" to 30, "mailEnabled" to true))
        val check = armed(HolidayReceiver::class.java).single()
        // The daily check is armed at nextCheckMs(9, 30).
        assertEquals(HolidayReceiver.nextCheckMs(9, 30), check.triggerAtMs)

        alarms.fireAlarm(check); idle()
        assertNotNull(notes.getNotification(HolidayReceiver.NOTIF_BASE))
        val ogt = JSONArray(HolidayLogManager.getLogs(app))
        assertEquals(1, ogt.length())
        assertEquals("Cumhuriyet Bayramı", ogt.getJSONObject(0).getString("title"))
        // Waits up to 10 seconds for one message to arrive.
        assertTrue(mail.waitForIncomingEmail(10_000, 1))
        assertTrue(mail.receivedMessages.single().subject.contains("Cumhuriyet Bayramı"))
        mail.stop()
        // Exactly one check alarm is still armed after this one fired.
        assertEquals(1, armed(HolidayReceiver::class.java).size)
        HolidayReceiver.cancel(app)
        assertTrue(armed(HolidayReceiver::class.java).isEmpty())
        HolidayLogManager.clearLogs(app)
        // After clearing, the log reads back as an empty JSON array.
        assertEquals("[]", HolidayLogManager.getLogs(app))
    }
}
