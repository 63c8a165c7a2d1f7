/*
 * Drives FallDetectionService under Robolectric with a shadow accelerometer and a local GreenMail
 * SMTP server. The tests check when the fall or immobility overlay opens, which broadcasts go out
 * and when alert mail reaches the emergency contact. Settings go into the iam_ok_native
 * preferences before the service is started with an action. The main looper is then advanced by
 * hand, so response timers fire at chosen moments. Readings are multiples of gravity on the z
 * axis, and tearDown destroys each controller still listed before the mail server stops.
 */
package com.veltelix.iam_ok

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

/** Fall and immobility detection, from the service's start actions and the accelerometer. */
@RunWith(RobolectricTestRunner::class)
class FallDetectionTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Port 0 with dynamicPort lets GreenMail pick a free port when it starts; setUp then stores
     * that port as smtp_port.
     */
    private val mail = GreenMail(ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort())
    private val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val started = mutableListOf<ServiceController<FallDetectionService>>()

    @Before fun setUp() {
        mail.start()
        mail.setUser("alert@iamok.test", "alert@iamok.test", "secret")
        shadowOf(sm).addSensor(accel)
        // This helper writes every value as a string, so numbers and switches are stored as text;
        // the 10 s fall_response_sec is what the simulated-fall test waits out.
        prefs("smtp_host" to "127.0.0.1", "smtp_port" to mail.smtp.port.toString(), "smtp_user" to "alert@iamok.test",
            "smtp_password" to "secret", "native_user_name" to "Ayşe", "fall_response_sec" to "10",
            "native_emergency_contacts" to """[{"id":1,"name":"Ali","email":"ali@x.test"}]""")
    }

    @After fun tearDown() {
        started.forEach { it.destroy() }
        mail.stop()
    }

    private fun prefs(vararg kv: Pair<String, String>) {
        val e = ctx.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE).edit()
        kv.forEach { e.putString(it.first, it.second) }
        e.commit()
    }

    private fun intent(action: String?) = Intent(ctx, FallDetectionService::class.java).setAction(action)

    /**
     * Each controller is recorded for tearDown, and idle(0) runs the tasks that the start posted
     * to the main looper.
     */
    private fun start(action: String?) = Robolectric.buildService(FallDetectionService::class.java, intent(action))
        .create().startCommand(0, 1).also { started += it; idle(0) }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun broadcasts() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.map { it.action }

    /**
     * Drains the queue of started activities until a FallOverlayActivity intent turns up. Other
     * intents are consumed on the way, and null comes back once nextStartedActivity returns null
     * and ends the sequence.
     */
    private fun overlay(): Intent? = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        .firstOrNull { it.component?.className == FallOverlayActivity::class.java.name }

    /** One accelerometer reading of [g] times gravity. */
    private fun reading(g: Double) = shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(accel).setTimestamp(System.nanoTime())
        .setValues(floatArrayOf(0f, 0f, (g * SensorManager.GRAVITY_EARTH).toFloat())).build())

    /**
     * A 0.2 g reading, then gapMs of looper time, then one reading of impactG; the tests vary both
     * values to probe the detection rules.
     */
    private fun fall(gapMs: Long, impactG: Double) { reading(0.2); idle(gapMs); reading(impactG) }

    @Test fun simulatedFallOpensTheOverlayAndAlertsTheContactsWhenUnanswered() {
        start("com.iam_ok.SIMULATE_FALL")
        // The default of true makes this fail if the extra is missing, so it must be present and
        // false for a fall.
        assertFalse(overlay()!!.getBooleanExtra("is_immobility", true))
        assertTrue("com.iam_ok.FALL_DETECTED" in broadcasts())
        // With a 10 s response time, nothing is sent at 9.9 s, and the sent broadcast has appeared
        // by 10.1 s.
        idle(9_900)
        assertFalse("com.iam_ok.FALL_MAIL_SENT" in broadcasts())
        idle(200)
        assertTrue("com.iam_ok.FALL_MAIL_SENT" in broadcasts())
        assertTrue(mail.waitForIncomingEmail(10_000, 1))
        assertEquals("ali@x.test", mail.receivedMessages.single().allRecipients.single().toString())
        assertTrue(mail.receivedMessages.single().subject.contains("Ayşe"))
    }

    @Test fun userOkClearsTheAlertAndNothingIsSent() {
        prefs("immobility_detection_enabled" to "true", "immobility_hours" to "3", "immobility_response_sec" to "20")
        val c = start("com.iam_ok.SIMULATE_IMMOBILITY")
        val shown = overlay()!!
        assertTrue(shown.getBooleanExtra("is_immobility", false))
        assertEquals(3, shown.getIntExtra("immobility_hours", 0))
        // A second start command on the same controller hands FALL_USER_OK to the running service,
        // the same action the overlay's I'M OK button starts.
        c.withIntent(intent("com.iam_ok.FALL_USER_OK")).startCommand(0, 2)
        assertTrue("com.iam_ok.FALL_CLEARED" in broadcasts())
        // 60 s is well past the 20 s response time; the sleep gives any delivery time to reach the
        // server before the count is checked.
        idle(60_000)
        assertFalse("com.iam_ok.FALL_MAIL_SENT" in broadcasts())
        Thread.sleep(300)
        assertEquals(0, mail.receivedMessages.size)
    }

    @Test fun bothSwitchesOffStopsTheService() {
        prefs("fall_detection_enabled" to "true")
        val c = start("com.iam_ok.FALL_DETECTION_START")
        assertTrue(FallDetectionService.isRunning())
        assertFalse(shadowOf(c.get()).isStoppedBySelf)
        prefs("fall_detection_enabled" to "false")
        c.withIntent(intent("com.iam_ok.UPDATE_FALL_SETTINGS")).startCommand(0, 2)
        assertTrue(shadowOf(c.get()).isStoppedBySelf)
        // The list is cleared so that tearDown does not destroy this controller a second time.
        c.destroy(); started.clear()
        assertFalse(FallDetectionService.isRunning())
        assertTrue("com.iam_ok.FALL_SETTINGS_DISABLED" in broadcasts())
    }

    @Test fun onlyFreeFallFollowedByAnImpactInTimeIsAFall() {
        prefs("fall_detection_enabled" to "true")
        start(null)
        reading(1.0); reading(3.0)      // a knock without free fall
        fall(1_500, 3.0)                // impact too late after the free fall
        fall(200, 1.5)                  // too soft
        // Together these attempts bound the defaults: 0.2 g counts as free fall, an impact alone
        // is not enough, the impact threshold lies above 1.5 g and at most 3 g, and the window is
        // at least 200 ms but under 1.5 s.
        assertNull(overlay())
        fall(200, 3.0)
        assertNotNull(overlay())
        assertTrue("com.iam_ok.FALL_DETECTED" in broadcasts())
    }

    @Test fun thresholdsComeFromThePhysicalParams() {
        prefs("fall_detection_enabled" to "true")
        start(null)
        // The values arrive as an Int, a string with a comma decimal and a Double, next to an
        // unknown key; the readings below show that all three apply, with the comma read as 0.3.
        FallDetectionService.updatePhysicalParams(ctx,
            mapOf("impactThreshold" to 4, "freeFallThreshold" to "0,3", "impactWindowMs" to 500.0, "bogus" to "x"))
        reading(0.35); idle(100); reading(5.0)   // 0.35 g is no longer free fall
        fall(100, 3.5)                           // below the new impact threshold
        fall(600, 5.0)                           // outside the new window
        assertNull(overlay())
        fall(100, 4.5)
        assertNotNull(overlay())
    }

    @Test fun immobilityIsMeasuredOverTheConfiguredHours() {
        prefs("immobility_detection_enabled" to "true", "immobility_hours" to "2")
        start(null)
        // Worked timeline with 2 hours, or 7,200,000 ms: movement at 3,600,000 ms restarts the
        // clock, so the limit falls at 10,800,000 ms. The check at 10,740,000 is still 60 s short,
        // even though a clock kept from start would already have fired at 7,200,000.
        idle(3_600_000)
        reading(1.5)                             // the user moved after one hour
        idle(7_140_000)
        assertNull(overlay())
        idle(120_000)
        val shown = overlay()!!
        assertTrue(shown.getBooleanExtra("is_immobility", false))
        assertEquals(2, shown.getIntExtra("immobility_hours", 0))
    }

    /**
     * Depth-first search for a TextView whose text contains prefix. A subtree with no match throws
     * from first(), and runCatching turns that into null so the siblings are tried; a tree with no
     * match at all throws NoSuchElementException.
     */
    private fun button(root: View, prefix: String): View =
        if (root is TextView && root.text.toString().contains(prefix)) root
        else (0 until ((root as? ViewGroup)?.childCount ?: 0)).asSequence()
            .mapNotNull { runCatching { button((root as ViewGroup).getChildAt(it), prefix) }.getOrNull() }.first()

    @Test fun overlayButtonsAnswerTheServiceAndSosAlertsAtOnce() {
        // Without extras the overlay is the fall screen, whose I'M OK button answers the service
        // and closes the activity.
        val ok = Robolectric.buildActivity(FallOverlayActivity::class.java, Intent()).setup().get()
        button(ok.window.decorView, "I'M OK").performClick()
        assertEquals("com.iam_ok.FALL_USER_OK", shadowOf(ok).nextStartedService.action)
        assertTrue(ok.isFinishing)

        // the immobility screen's SOS is a call for help too
        val sos = Robolectric.buildActivity(FallOverlayActivity::class.java, Intent().putExtra("is_immobility", true)).setup().get()
        button(sos.window.decorView, "SOS").performClick()
        assertEquals("com.iam_ok.FALL_USER_OK", shadowOf(sos).nextStartedService.action)
        assertTrue("com.iam_ok.WIDGET_SOS_TRIGGERED" in broadcasts())
        // No looper time passes before this wait, so the SOS mail is sent at once rather than
        // after a response time.
        assertTrue(mail.waitForIncomingEmail(10_000, 1))
        assertTrue(mail.receivedMessages.single().subject.contains("yardım istiyor"))
    }
}
