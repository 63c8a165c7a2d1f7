package com.veltelix.iam_ok

import android.content.Context
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import jakarta.mail.internet.MimeMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowPowerManager
import telegram.TelegramStandIn
import java.net.ServerSocket

/** Alert mail and Telegram messages, as the receivers and services call NativeMailSender. */
@RunWith(RobolectricTestRunner::class)
class MailTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val mail = GreenMail(ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort())
    private val tg = TelegramStandIn(0, "TOKEN")

    @Before fun setUp() {
        mail.start()
        mail.setUser("alert@iamok.test", "alert@iamok.test", "secret")
        tg.start()
        // Both emergency contacts have mail and Telegram ids; notification contact 3 has only a
        // Telegram id, so it can be reached by Telegram alone.
        prefs(
            "smtp_host" to "127.0.0.1", "smtp_port" to mail.smtp.port.toString(),
            "smtp_user" to "alert@iamok.test", "smtp_password" to "secret",
            "telegram_bot_token" to "TOKEN", "telegram_api_url" to tg.baseUrl(),
            "native_user_name" to "Ayşe", "native_user_email" to "ayse@iamok.test",
            "native_emergency_contacts" to """[{"id":1,"name":"Ali","email":"ali@x.test","telegram_chat_id":"101"},
                {"id":2,"name":"Can","email":"can@x.test","telegram_chat_id":"102"}]""",
            "native_notification_contacts" to """[{"id":1,"name":"Deniz","email":"deniz@x.test"},
                {"id":2,"name":"Ece","email":"ece@x.test"},{"id":3,"name":"Fatma","telegram_chat_id":"303"}]""",
        )
    }

    @After fun tearDown() { mail.stop(); tg.stop() }

    private fun prefs(vararg kv: Pair<String, String>) {
        val e = ctx.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE).edit()
        kv.forEach { e.putString(it.first, it.second) }
        e.commit()
    }

    private fun mails(n: Int): List<MimeMessage> {
        assertTrue("$n mails expected", mail.waitForIncomingEmail(10_000, n))
        // The pause lets a message beyond n arrive, which the size check then rejects.
        Thread.sleep(300) // nothing more may arrive
        return mail.receivedMessages.toList().also { assertEquals(n, it.size) }
    }

    private fun telegrams(n: Int): List<TelegramStandIn.Sent> {
        val until = System.currentTimeMillis() + 10_000
        while (tg.messages().size < n && System.currentTimeMillis() < until) Thread.sleep(50)
        Thread.sleep(300)
        return tg.messages().also { assertEquals(n, it.size) }
    }

    private fun body(m: MimeMessage) = m.content.toString()

    /**
     * single() fails if a message has more than one recipient, so each contact must get a separate
     * message.
     */
    private fun to(m: MimeMessage) = m.allRecipients.single().toString()

    private fun awaitWakeLockReleased() {
        val until = System.currentTimeMillis() + 5_000
        // The latest wake lock created must be released within 5 s once sending is done.
        while (ShadowPowerManager.getLatestWakeLock()!!.isHeld && System.currentTimeMillis() < until) Thread.sleep(20)
        assertFalse(ShadowPowerManager.getLatestWakeLock()!!.isHeld)
    }

    @Test fun checkInAlertReachesEveryEmergencyContactByMailAndTelegram() {
        NativeMailSender.sendTypedAlertMail(ctx, "cz")
        NativeMailSender.sendTypedAlertTelegram(ctx, "cz")
        val got = mails(2)
        assertEquals(setOf("ali@x.test", "can@x.test"), got.map(::to).toSet())
        got.forEach {
            assertTrue(it.subject, it.subject.contains("Ayşe"))
            assertTrue(body(it).isNotEmpty())
        }
        val msgs = telegrams(2)
        assertEquals(setOf("101", "102"), msgs.map { it.chatId }.toSet())
        assertTrue(msgs.all { it.text.contains("Ayşe") && it.text.contains("ayse@iamok.test") })
        awaitWakeLockReleased()
    }

    @Test fun reminderDayAndZoneGoOnlyToTheChosenNotificationContacts() {
        NativeMailSender.sendHzMail(ctx, "💊", "İlaç", "08:30", "Tansiyon hapı", "Bir kez", "[1]")
        NativeMailSender.sendTzMail(ctx, emoji = "🎂", categoryLabel = "Doğum günü", title = "Annem",
            note = "Pasta al", contactIdsJson = "[2, 3]")
        NativeMailSender.sendGeofenceMail(ctx, "Okul", "Konumdan ayrıldınız", "[\"1\"]", "exit")
        // Three mails: the hz reminder and the zone mail to contact 1, and the tz reminder to
        // contact 2; contact 3 has no address, so it gets only the Telegram message.
        val byTo = mails(3).groupBy(::to)
        assertEquals(setOf("deniz@x.test", "ece@x.test"), byTo.keys)
        val hz = byTo.getValue("deniz@x.test").single { it.subject.contains("İlaç") }
        val hzBody = body(hz)
        listOf("Deniz", "Tansiyon hapı", "08:30", "Bir kez").forEach { assertTrue(it, hzBody.contains(it)) }
        // The zone mail's subject is the zone title alone, and its body carries the wording for an
        // exit event.
        val kh = byTo.getValue("deniz@x.test").single { it.subject == "Okul" }
        assertTrue(body(kh).contains("Konumdan ayrılış"))
        val tz = byTo.getValue("ece@x.test").single()
        assertTrue(tz.subject.contains("Annem") && body(tz).contains("Pasta al"))
        val t = telegrams(1).single()
        assertEquals("303", t.chatId)
        assertTrue(t.text.contains("Annem") && t.text.contains("Fatma"))
    }

    @Test fun fallAndImmobilityAlertTheEmergencyContacts() {
        NativeMailSender.sendFallMail(ctx, false)
        NativeMailSender.sendImmobilityMail(ctx)
        // Two alerts times two emergency contacts gives four mails under two subjects, and their
        // Telegram ids add four messages.
        val subjects = mails(4).groupBy({ it.subject }, ::to)
        assertEquals(2, subjects.size)
        subjects.values.forEach { assertEquals(setOf("ali@x.test", "can@x.test"), it.toSet()) }
        assertEquals(4, telegrams(4).size)
    }

    @Test fun failedSendIsKeptAndSentByRetry() {
        // The port is bound and at once released, so nothing listens on it and every mail and
        // Telegram attempt fails to connect.
        val closed = ServerSocket(0).use { it.localPort }
        prefs("smtp_port" to closed.toString(), "telegram_api_url" to "http://127.0.0.1:$closed")
        NativeMailSender.sendTypedAlertMail(ctx, "cz")
        NativeMailSender.sendTypedAlertTelegram(ctx, "cz")
        val pending = ctx.getSharedPreferences("iam_ok_mail_pending", Context.MODE_PRIVATE)
        val until = System.currentTimeMillis() + 10_000
        // Waits until the pending queue holds both a mail and a Telegram entry, and fails after 10
        // s.
        while (!(pending.getString("pending_alerts", "") ?: "").contains("telegram") ||
            !(pending.getString("pending_alerts", "") ?: "").contains("mail")) {
            assertTrue(System.currentTimeMillis() < until); Thread.sleep(50)
        }
        assertEquals(0, mail.receivedMessages.size)

        // With working endpoints restored, the retry sends the stored alert to both contacts on
        // both channels and empties the queue.
        prefs("smtp_port" to mail.smtp.port.toString(), "telegram_api_url" to tg.baseUrl())
        NativeMailSender.retryPendingAlert(ctx)
        assertEquals(setOf("ali@x.test", "can@x.test"), mails(2).map(::to).toSet())
        assertEquals(2, telegrams(2).size)
        awaitWakeLockReleased()
        assertEquals("[]", pending.getString("pending_alerts", "[]"))
    }

    @Test fun contactIdsResolveAgainstTheStoredLists() {
        // None of these three calls finds a recipient: id 99 is unknown, the list is empty, and
        // the ids are not JSON.
        NativeMailSender.sendHzMail(ctx, "⏰", "Genel", "09:00", "x", "Bir kez", "[99]")
        NativeMailSender.sendTzMail(ctx, emoji = "🎉", categoryLabel = "G", title = "T", note = "", contactIdsJson = "[]")
        NativeMailSender.sendGeofenceMail(ctx, "Z", "b", "not json", "enter")
        // With the notification list now empty, the safe-zone mail below can reach contact 2 only
        // through the emergency list.
        prefs("native_notification_contacts" to "[]")
        // A safe-zone mail passes emergency contact ids too: they are found in the emergency list.
        NativeMailSender.sendGeofenceMail(ctx, "🔒 Ev — Güvenli Bölge İhlali", "Konum: m", "[2]", "exit")
        // Exactly one mail and one Telegram message in total confirm that the three earlier calls
        // sent nothing.
        assertEquals("can@x.test", to(mails(1).single()))
        assertEquals("102", telegrams(1).single().chatId)
    }

    @Test fun holidayMailGoesToTheUserWithItsAttachment() {
        NativeMailSender.sendHolidayMail(ctx, "🎉 Bayram", "Bugün bayram", listOf("BEGIN:VCALENDAR"), "bayram.ics")
        val m = mails(1).single()
        assertEquals("ayse@iamok.test", to(m))
        // The holiday mail is multipart: the text comes first, then the calendar lines as a named
        // attachment.
        val parts = m.content as jakarta.mail.Multipart
        assertEquals("Bugün bayram", parts.getBodyPart(0).content)
        assertEquals("bayram.ics", parts.getBodyPart(1).fileName)
        assertEquals("BEGIN:VCALENDAR", parts.getBodyPart(1).content)
    }
}
