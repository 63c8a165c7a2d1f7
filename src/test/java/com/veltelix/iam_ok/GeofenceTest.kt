/*
 * Exercises GeofenceManager end to end. Zones are saved as a JSON list, positions come from
 * ShadowFusedLocation, and either a KH_POLL broadcast or a direct checkGeofences call evaluates
 * them. Assertions follow a crossing into notifications, KhLogManager entries, KH_RETRY, GBH_MAIL
 * and KH_POLL alarms, per-zone state in the iam_ok_geofence preferences, and mail to a local
 * GreenMail server. checkGeofences returns the delay in milliseconds until the next poll, or null
 * when the fix decides nothing. Exact-alarm permission is granted before each test unless that
 * test revokes it.
 */
package com.veltelix.iam_ok

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFusedLocation::class])
class GeofenceTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val native get() = app.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
    private val geo get() = app.getSharedPreferences("iam_ok_geofence", Context.MODE_PRIVATE)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() { ShadowAlarmManager.setCanScheduleExactAlarms(true) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Every zone sits at 41.0, 29.0 with a 100 m radius and names contact 7. contactIds is itself
     * a JSON string, and extra is spliced in before the closing brace, so it must begin with a
     * comma.
     */
    private fun zone(id: Int, trigger: String, extra: String = "") =
        """{"id":$id,"lat":41.0,"lng":29.0,"radiusMeters":100.0,"trigger":"$trigger","title":"Ev $id","note":"Kapıyı kilitle",
            "contactIds":"[\"7\"]","isActive":true$extra}"""
    /**
     * Sets the next fix and sends the poll broadcast to this package. One degree of latitude is
     * about 111 km, so 41.003 lies about 333 m from the centre.
     */
    private fun pollAt(lat: Double, acc: Float = 10f) {
        ShadowFusedLocation.fix = ShadowFusedLocation.at(lat, 29.0, acc)
        app.sendBroadcast(Intent("com.iam_ok.KH_POLL").setPackage(app.packageName)); idle()
    }
    /**
     * Pending alarms are matched by the action of the intent they would deliver.
     */
    private fun alarmsOf(action: String) = alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == action }

    private fun withMail(block: (GreenMail) -> Unit) {
        val mail = GreenMail(ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort()).apply { start() }
        try {
            mail.setUser("app@imok.test", "pw")
            // Contact 7 in the notification list matches the contactIds of every zone built above,
            // so each reminder has a recipient.
            native.edit().putString("smtp_host", "127.0.0.1").putString("smtp_port", mail.smtp.port.toString())
                .putString("smtp_user", "app@imok.test").putString("smtp_password", "pw")
                .putString("native_notification_contacts", """[{"id":"7","name":"Ayşe","email":"ayse@imok.test"}]""").commit()
            block(mail)
        } finally { mail.stop() }
    }

    @Test fun leavingZoneRemindsLogsMailsRetriesAndGordumSnoozes() = withMail { mail ->
        GeofenceManager.saveList(app, "[${zone(1, "onExit")}]")
        pollAt(41.0)            // first fix: only records "inside"
        assertNull(notes.getNotification(6001))
        pollAt(41.003)          // ~330 m away: left the zone

        // Notification 6001 goes with zone 1 here, and 6002 with zone 2 in the next tests.
        val n = notes.getNotification(6001)
        assertNotNull(n)
        assertTrue(n.actions[0].title.contains("Gördüm"))
        assertEquals(1, KhLogManager.readLogs(app).getJSONObject(0).getInt("id"))
        // The first reminder has already gone out, so the pending retry carries retryNo 2.
        assertEquals(2, shadowOf(alarmsOf("com.iam_ok.KH_RETRY").single().operation).savedIntent.getIntExtra("retryNo", 0))
        assertTrue(mail.waitForIncomingEmail(15_000, 1))
        assertEquals("ayse@imok.test", mail.receivedMessages[0].allRecipients[0].toString())
        // a one-time zone is set passive after it fires
        assertFalse(GeofenceManager.geofenceById(app, 1)!!.getBoolean("isActive"))

        // The Gördüm action clears the notification and the pending retries, and stamps seenAtMs
        // on the log entry. It also snoozes the zone for more than 700 minutes.
        app.sendBroadcast(Intent("com.iam_ok.KH_GORDUM").setPackage(app.packageName).putExtra("id", 1)); idle()
        assertNull(notes.getNotification(6001))
        assertTrue(alarmsOf("com.iam_ok.KH_RETRY").isEmpty())
        assertFalse(KhLogManager.readLogs(app).getJSONObject(0).isNull("seenAtMs"))
        assertTrue(geo.getLong("gf_snooze_until_1", 0L) > System.currentTimeMillis() + 700 * 60_000L)
    }

    @Test fun safeZoneBreachArmsMailWithMapLinkUnlessBack() = withMail { mail ->
        GeofenceManager.saveList(app, "[${zone(2, "onExit", ",\"isSafeZone\":true")},${zone(3, "onExit", ",\"isSafeZone\":true")}]")
        pollAt(41.0); pollAt(41.003)

        // A safe-zone breach posts an ongoing notification and arms one GBH_MAIL alarm per
        // breached zone, two here.
        assertTrue(notes.getNotification(6002).flags and Notification.FLAG_ONGOING_EVENT != 0)
        val gbh = alarmsOf("com.iam_ok.GBH_MAIL")
        assertEquals(2, gbh.size)
        assertTrue(GeofenceManager.hasActiveGbhAlert(app))
        // zone 3: I'M OK in time, so its alarm sends nothing
        geo.edit().putBoolean("gbh_mail_pending_3", false).commit()
        gbh.forEach { alarms.fireAlarm(it) }; idle()

        assertTrue(mail.waitForIncomingEmail(15_000, 1))
        // The pause shows that zone 3's alarm added no second mail.
        Thread.sleep(500)
        assertEquals(1, mail.receivedMessages.size)
        val body = mail.receivedMessages[0].content.toString()
        assertTrue(body, body.contains("https://maps.google.com/?q=41.0,29.0"))

        // back inside: the pending mail of zone 2 is cancelled
        pollAt(41.0)
        assertFalse(geo.getBoolean("gbh_mail_pending_2", true))
        assertNull(notes.getNotification(6002))
    }

    @Test fun safeZoneBreachArmsPollAndMailWithoutExactAlarmPermission() {
        // Without the permission, the poll and the breach mail are still armed, but as inexact
        // alarms whose window is left to the system heuristic.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        GeofenceManager.saveList(app, "[${zone(2, "onExit", ",\"isSafeZone\":true")}]")
        pollAt(41.0); pollAt(41.003)

        assertTrue(geo.getBoolean("gbh_mail_pending_2", false))
        val armed = alarmsOf("com.iam_ok.KH_POLL") + alarmsOf("com.iam_ok.GBH_MAIL")
        assertEquals(2, armed.size)
        armed.forEach { assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, it.windowLengthMs) }
    }

    @Test fun adjacentZonesKeepTheirOwnRetries() {
        GeofenceManager.saveList(app, "[${zone(1, "onEnter")},${zone(2, "onEnter")},${zone(3, "onEnter")}]")
        GeofenceManager.simulateTrigger(app, 3L)      // zone 3: reminder 2 pending
        GeofenceManager.simulateTrigger(app, 2L)
        // Firing zone 2's retry sends its second reminder and arms the third. Zone 1 never fired,
        // so cancelling it must leave the retries of the other zones alone.
        alarms.fireAlarm(alarmsOf("com.iam_ok.KH_RETRY").single { shadowOf(it.operation).savedIntent.getIntExtra("id", 0) == 2 }); idle()
        GeofenceManager.cancel(app, 1)                 // zone 2: reminder 3 pending; zone 1 cancelled

        val retries = alarmsOf("com.iam_ok.KH_RETRY").map { shadowOf(it.operation).savedIntent }
        // Each zone keeps its own retry alarm, so the result holds one entry per pending zone with
        // that zone's retryNo.
        assertEquals(listOf(2 to 3, 3 to 2).toSet(), retries.map { it.getIntExtra("id", 0) to it.getIntExtra("retryNo", 0) }.toSet())
    }

    @Test fun crossingNeedsHysteresisAndIgnoresNoisyFix() {
        val item = JSONObject(zone(4, "onEnter", ",\"repeat\":\"selectedDays\""))
        fun check(lat: Double, acc: Float = 10f) =
            GeofenceManager.checkGeofences(app, ShadowFusedLocation.at(lat, 29.0, acc), listOf(item))
        // A fix first only records a state. Entering takes a fix clearly inside the radius, so
        // readings near the edge do not flip the state back and forth.
        check(41.002)                       // ~222 m: starts "outside"
        check(41.0011)                      // ~122 m: in the 100–130 m band, stays outside
        assertEquals("outside", geo.getString("gf_state_4", ""))
        assertNull(check(41.0, acc = 500f))   // a 500 m fix decides nothing
        assertEquals("outside", geo.getString("gf_state_4", ""))
        assertEquals(0, KhLogManager.readLogs(app).length())
        assertEquals(15_000L, check(41.0003)) // 33 m: entered → fast confirm poll
        assertEquals(1, KhLogManager.readLogs(app).length())
    }

    @Test fun nextPollIntervalFollowsDistanceToEdge() {
        // The stored base interval is 120 s, yet the delays returned below range from 15 s to 300
        // s, depending on the distance to the edge and on movement.
        native.edit().putLong("kh_poll_interval_ms", 120_000L).commit()
        val item = JSONObject(zone(5, "onEnter"))
        val far = ShadowFusedLocation.at(41.02, 29.0)           // ~2.2 km
        GeofenceManager.checkGeofences(app, far, listOf(item))   // first fix
        assertEquals(300_000L, GeofenceManager.checkGeofences(app, far, listOf(item)))
        // ~210 m, not moving: mid band
        val mid = ShadowFusedLocation.at(41.0019, 29.0)
        // Each position is checked twice: the first call still sees movement from the previous
        // fix, and only the repeat reads as standing still.
        GeofenceManager.checkGeofences(app, mid, listOf(item))
        // Next, 41.0016 is about 178 m out, so 78 m from the edge; that is under the 10 m accuracy
        // plus 80 m, and the fix moved, so the shortest delay applies.
        assertEquals(60_000L, GeofenceManager.checkGeofences(app, mid, listOf(item)))
        // moving, within accuracy + 80 m of the edge: shortest
        assertEquals(15_000L, GeofenceManager.checkGeofences(app, ShadowFusedLocation.at(41.0016, 29.0), listOf(item)))
    }

    @Test fun onceZoneStaysActiveUnderParentGuard() {
        // With parent_guard_enabled, a zone without repeat stays active after it fires, unlike
        // zone 1 in the first test.
        native.edit().putString("parent_guard_enabled", "true").commit()
        GeofenceManager.saveList(app, "[${zone(6, "onEnter")}]")
        val list = JSONArray(GeofenceManager.loadList(app)).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        GeofenceManager.checkGeofences(app, ShadowFusedLocation.at(41.003, 29.0), list)
        GeofenceManager.checkGeofences(app, ShadowFusedLocation.at(41.0, 29.0), list)
        assertEquals(1, KhLogManager.readLogs(app).length())
        assertTrue(GeofenceManager.geofenceById(app, 6)!!.getBoolean("isActive"))
    }
}
