/*
 * Robolectric tests for OverlayService's floating button, quick menu and SOS countdown, and for
 * flash notes shown through FlashNoteDispatcher and FlashNoteView. A service is built and given
 * its first command with start(), later commands go to the same instance through send(), and the
 * window views it adds are read back from the shadow window manager. Broadcasts and started
 * services or activities are read from the shadow application, and time moves forward by idling
 * the paused main looper for a given number of milliseconds. setUp grants the overlay permission,
 * and tests that need it denied turn it off themselves.
 */
package com.veltelix.iam_ok

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** The floating button, quick menu, SOS countdown and flash notes (OverlayService, FlashNoteDispatcher). */
@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use extracts the shadow of the current test's application.
     */
    private val shadowApp get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * Tests that need the permission denied override this after setUp.
     */
    @Before fun setUp() { ShadowSettings.setCanDrawOverlays(true) }

    /**
     * With the default of 0 it runs only tasks already due; a positive value also advances the
     * looper clock, which fires delayed posts such as countdown ticks.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Only views added through the window manager appear here, which is how the overlays are drawn
     * over other apps.
     */
    private fun views(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
    private fun intent(action: String) = Intent(app, OverlayService::class.java).setAction(action)
    private fun start(i: Intent): ServiceController<OverlayService> =
        Robolectric.buildService(OverlayService::class.java, i).create().startCommand(0, 1)
    private fun start(action: String) = start(intent(action))
    private fun ServiceController<OverlayService>.send(i: Intent) = withIntent(i).startCommand(0, 2)
    private fun broadcasts(action: String) = shadowApp.broadcastIntents.filter { it.action == action }
    /**
     * Reads the fill colour of the view's GradientDrawable background; the cast fails the test if
     * the background is anything else.
     */
    private fun color(v: View) = (v.background as GradientDrawable).color!!.defaultColor
    private fun widgetPrefs() = app.getSharedPreferences("iam_ok_widget", Context.MODE_PRIVATE)

    /**
     * Depth-first search returning the first TextView whose whole text equals `text`.
     */
    private fun findText(v: View, text: String): TextView? {
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findText(v.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * A down and an up 50 ms apart at the same point form a tap rather than a drag, and go through
     * the view's touch handling instead of performClick.
     */
    private fun tap(v: View) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    @Test fun widgetFollowsItsSettingsAndStops() {
        // Opacity 50 is expected as alpha 0.5, size 2 as a 76 dp square, and snapping as x at the
        // right edge. At density 1 on a 320 px wide screen that is width 76 and x 244.
        widgetPrefs().edit().putInt("widget_opacity", 50).putInt("widget_size", 2)
            .putBoolean("widget_snap_to_edge", true).commit()
        val svc = start(OverlayService.ACTION_START)
        idle()
        val w = views().single()
        assertTrue(OverlayService.isRunning())
        assertEquals(0.5f, w.alpha)
        val p = w.layoutParams as WindowManager.LayoutParams
        val size = (76 * app.resources.displayMetrics.density).toInt()
        assertEquals(size to app.resources.displayMetrics.widthPixels - size, p.width to p.x)

        // ACTION_STOP removes the view and stops the service itself, but isRunning() turns false
        // only once destroy has run.
        svc.send(intent(OverlayService.ACTION_STOP))
        assertTrue(views().isEmpty())
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
        svc.destroy()
        assertFalse(OverlayService.isRunning())
    }

    @Test fun withoutOverlayPermissionTheWidgetTurnsItselfOff() {
        // widget_enabled starts as true, so the test can see the service turn it off.
        widgetPrefs().edit().putBoolean("widget_enabled", true).commit()
        ShadowSettings.setCanDrawOverlays(false)
        start(OverlayService.ACTION_START)
        assertTrue(views().isEmpty())
        assertEquals(1, broadcasts("com.iam_ok.OVERLAY_DISABLED").size)
        assertFalse(widgetPrefs().getBoolean("widget_enabled", true))
    }

    @Test fun tappingTheButtonChecksInAndTurnsItGreen() {
        // Waiting phase first, so the button starts in the waiting colour. A tap sends a check-in
        // broadcast with source "overlay", and after 2 s AlarmReceiver has moved the phase to idle
        // and the button has taken the idle colour.
        app.getSharedPreferences(AlarmReceiver.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(AlarmReceiver.KEY_PHASE, AlarmReceiver.PHASE_WAITING).commit()
        start(OverlayService.ACTION_START)
        val w = views().single()
        assertEquals(Color.parseColor("#EF6C00"), color(w))
        tap(w)
        assertEquals("overlay", broadcasts("com.iam_ok.ACTION_CHECKIN").single().getStringExtra("source"))
        idle(2_000)  // AlarmReceiver takes the check-in
        assertEquals(AlarmReceiver.PHASE_IDLE, AlarmReceiver.getCurrentPhase(app))
        assertEquals(Color.parseColor("#2E7D32"), color(w))
    }

    @Test fun quickMenuOpensAQuickScreen() {
        start(OverlayService.ACTION_SHOW_MENU)
        val menu = views().single()
        // Menu entries are found by tag; clicking one starts its screen and removes the menu
        // window.
        menu.findViewWithTag<View>("quick_reminder").performClick()
        assertEquals(QuickReminderActivity::class.java.name, shadowApp.nextStartedActivity.component!!.className)
        assertTrue(views().isEmpty())
    }

    @Test fun sosCountdownCanBeCancelled() {
        start(OverlayService.ACTION_SHOW_MENU)
        // The SOS entry replaces the menu with the countdown window, whose number drops by one per
        // second of looper time.
        views().single().findViewWithTag<View>("sos").performClick()
        idle()
        val countdown = views().single()
        assertNotNull(findText(countdown, OverlayService.SOS_COUNTDOWN_SEC.toString()))
        idle(2_000)
        assertNotNull(findText(countdown, (OverlayService.SOS_COUNTDOWN_SEC - 2).toString()))
        countdown.findViewWithTag<View>("sos_cancel").performClick()
        // Ten more seconds after cancelling lets any leftover timer fire; no SOS broadcast and no
        // window may remain.
        idle(10_000)
        assertTrue(views().isEmpty())
        assertTrue(broadcasts("com.iam_ok.WIDGET_SOS_TRIGGERED").isEmpty())
    }

    @Test fun sosCountdownRunningOutRaisesSosAndAlertsContacts() {
        // A local SMTP server on a free port, with the matching host, port, user and password
        // written to the native prefs, so the SOS mail can be received and inspected.
        val mail = GreenMail(ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort())
        mail.start()
        try {
            mail.setUser("alert@iamok.test", "alert@iamok.test", "secret")
            val e = app.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE).edit()
            mapOf("smtp_host" to "127.0.0.1", "smtp_port" to "${mail.smtp.port}", "smtp_user" to "alert@iamok.test",
                "smtp_password" to "secret", "native_emergency_contacts" to """[{"name":"Ali","email":"ali@x.test"}]""")
                .forEach { (k, v) -> e.putString(k, v) }
            e.commit()
            val svc = start(OverlayService.ACTION_START)
            svc.send(intent(OverlayService.ACTION_SHOW_MENU))
            views().last().findViewWithTag<View>("sos").performClick()
            // The full countdown plus 500 ms of margin, so the last tick and the SOS itself have
            // run.
            idle(OverlayService.SOS_COUNTDOWN_SEC * 1000L + 500)
            assertEquals(1, broadcasts("com.iam_ok.WIDGET_SOS_TRIGGERED").size)
            // single() also checks that the menu and countdown windows are gone and only the
            // button is left, now labelled SOS.
            val w = views().single()
            assertEquals("SOS", findText(w, "SOS")!!.text)
            // Waits up to 10 s of wall-clock time, since the mail is sent off the main looper.
            assertTrue(mail.waitForIncomingEmail(10_000, 1))
            assertEquals("ali@x.test", mail.receivedMessages.single().allRecipients.single().toString())
            assertTrue(mail.receivedMessages.single().subject.contains("yardım istiyor"))
            // After 60 s of looper time the label goes back to the check-in text.
            idle(60_000)  // the button returns to its phase colour
            assertNotNull(findText(w, "I'M OK"))
        } finally { mail.stop() }
    }

    @Test fun flashNoteIsDrawnOverAppsAndChecksIn() {
        FlashNoteDispatcher.show(app, FlashNoteParams("⏰ Kontrol Zamanı", "İlaç al", FlashNoteParams.KIND_KZ, -2))
        // With the overlay allowed, the dispatcher starts the service with ACTION_SHOW instead of
        // drawing anything itself; the test then delivers that same intent.
        val started = shadowApp.nextStartedService
        assertEquals(FlashNoteDispatcher.ACTION_SHOW, started.action)
        start(started)
        val card = views().single()
        assertNotNull(findText(card, "İlaç al"))
        // The check-in button sends ACTION_CHECKIN with source "flash_note", and the card is
        // removed once the looper idles.
        findText(card, "✅  Check-in")!!.performClick()
        assertEquals("flash_note", broadcasts("com.iam_ok.ACTION_CHECKIN").single().getStringExtra("source"))
        idle()
        assertTrue(views().isEmpty())
    }

    @Test fun flashNoteCloseButtonIsDrawnAboveTheCard() {
        // The dismiss callback is a no-op; the close button's z must be above the card's first
        // child so it is drawn, and touched, on top.
        val note = FlashNoteView.build(app, FlashNoteParams("Başlık", "Not", FlashNoteParams.KIND_KZ, -2), {}) as ViewGroup
        // Android draws and offers touches to siblings by elevation before add order.
        assertTrue(findText(note, "✕")!!.z > note.getChildAt(0).z)
    }

    @Test fun flashNoteWithoutOverlayPermissionIsANotification() {
        // Without the permission no service is started, and the note becomes a notification posted
        // under the params' fallbackNotifId with the note as its text.
        ShadowSettings.setCanDrawOverlays(false)
        val p = FlashNoteParams("Hatırlatıcı", "Su iç", FlashNoteParams.KIND_HZ, hzId = 42)
        FlashNoteDispatcher.show(app, p)
        idle()
        assertNull(shadowApp.nextStartedService)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(p.fallbackNotifId)
        assertEquals("Su iç", n.extras.getString("android.text"))
    }

    @Test fun dartTestFlashNoteBroadcastIsShown() {
        // A KH_FLASH_NOTE broadcast with a title and a note must lead to a started service whose
        // intent parses back with kind "kh".
        app.sendBroadcast(Intent("com.iam_ok.KH_FLASH_NOTE").setPackage(app.packageName)
            .putExtra("title", "Test Başlık").putExtra("note", "• Süt al"))
        idle()
        val p = FlashNoteParams.fromIntent(shadowApp.nextStartedService)
        assertEquals(listOf("Test Başlık", "• Süt al", "kh"), listOf(p.title, p.note, p.kind))
    }

    @Test fun primaryActionDependsOnTheKind() {
        // Counts calls to the dismiss callback; each of the three presses must dismiss once, so
        // the total is 3.
        var dismissed = 0
        fun press(p: FlashNoteParams, label: String) =
            findText(FlashNoteView.build(app, p, { dismissed++ }), label)!!.performClick()
        // The HZ kind sends an explicit HZ_GORDUM broadcast to ReminderReceiver carrying hz_id and
        // hz_repeat.
        press(FlashNoteParams("H", "n", FlashNoteParams.KIND_HZ, hzId = 7, hzRepeat = "daily"), "✓  Gördüm")
        val hz = broadcasts("com.iam_ok.HZ_GORDUM").single()
        assertEquals(ReminderReceiver::class.java.name, hz.component!!.className)
        assertEquals(7 to "daily", hz.getIntExtra("hz_id", -1) to hz.getStringExtra("hz_repeat"))
        press(FlashNoteParams("T", "n", FlashNoteParams.KIND_TZ, tzId = 3), "✓  Gördüm")
        assertEquals(3, broadcasts("com.iam_ok.TZ_GORDUM").single().getIntExtra("tz_id", -1))
        // The OGT press must add no broadcast at all, so the count taken before it must stay the
        // same.
        val before = shadowApp.broadcastIntents.size
        press(FlashNoteParams("O", "n", FlashNoteParams.KIND_OGT), "✓  Tamam")
        assertEquals(before, shadowApp.broadcastIntents.size)
        assertEquals(3, dismissed)
    }

    @Test fun dismissTzClosesOnlyThatDaysNote() {
        // writeTo puts the params into a show intent; ACTION_DISMISS_TZ removes the note only when
        // its tz_id matches, so 6 leaves it and 5 closes it.
        val svc = start(FlashNoteParams("Doğum günü", "Ece", FlashNoteParams.KIND_TZ, tzId = 5)
            .writeTo(intent(FlashNoteDispatcher.ACTION_SHOW)))
        svc.send(intent(OverlayService.ACTION_DISMISS_TZ).putExtra("tz_id", 6))
        assertEquals(1, views().size)
        svc.send(intent(OverlayService.ACTION_DISMISS_TZ).putExtra("tz_id", 5))
        assertTrue(views().isEmpty())
    }

    @Test fun menuShortcutOpensTheQuickMenu() {
        // create() alone is enough; target "menu" makes the trampoline start OverlayService with
        // ACTION_SHOW_MENU.
        Robolectric.buildActivity(ShortcutTrampolineActivity::class.java,
            Intent(app, ShortcutTrampolineActivity::class.java).putExtra("target", "menu")).create()
        val i = shadowApp.nextStartedService
        assertEquals(OverlayService::class.java.name to OverlayService.ACTION_SHOW_MENU, i.component!!.className to i.action)
    }
}
