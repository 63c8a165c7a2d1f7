/*
 * Robolectric tests for SpeedTestActivity run against a SpeedTestServerStub on the loopback, which
 * is started fresh before each test and stopped after it. Each test writes the server URL and the
 * data-warning flag into the "iam_ok_native" preferences, opens the activity and presses buttons
 * found by their label. It then drains the main looper until `running` drops. The static helpers
 * toMbps, hostAddressText and buildReport are also checked directly, without the screen.
 */
package com.veltelix.iam_ok

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class SpeedTestTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
    private lateinit var server: SpeedTestServerStub

    @Before fun startServer() { server = SpeedTestServerStub().start() }
    @After fun stopServer() { server.stop() }

    /**
     * setup() drives the activity through create, start and resume, so its views exist before any
     * button is looked up.
     */
    private fun open(): SpeedTestActivity = Robolectric.buildActivity(SpeedTestActivity::class.java).setup().get()

    /**
     * Depth-first search for the first TextView whose whole text equals the label; buttons and
     * check boxes are TextViews, so their captions match too. Gives null when nothing matches.
     */
    private fun View.withText(text: String): TextView? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    /**
     * The !! fails the test at once if no view carries the label; idling the main looper
     * afterwards runs what the click posted before the caller asserts.
     */
    private fun SpeedTestActivity.press(label: String) {
        window.decorView.withText(label)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the worker thread run and its posts reach the screen. */
    private fun awaitEnd(a: SpeedTestActivity) {
        // A 60 s deadline keeps a stuck worker from hanging the test; each 20 ms sleep lets the
        // worker progress, then idle() delivers its posted screen updates.
        val until = System.currentTimeMillis() + 60_000
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        } while (a.running && System.currentTimeMillis() < until)
        // Reached either because the run ended or because the deadline passed; in the second case
        // this assertion fails the test.
        assertFalse(a.running)
    }

    /**
     * Turns "12.35 Mbps" into 12.35; text such as "— Mbps" throws NumberFormatException, so this
     * only suits a finished measurement.
     */
    private fun mbps(tv: TextView) = tv.text.toString().removeSuffix(" Mbps").toDouble()

    @Test fun measuresDownloadThenUploadAndCopiesTheReport() {
        prefs.edit().putString(SpeedTestActivity.KEY_SERVER_URL, server.url + "/")
            .putString(SpeedTestActivity.KEY_SKIP_DATA_WARNING, "true").commit()
        val a = open()
        a.press("BAŞLAT")
        assertTrue(a.running)
        awaitEnd(a)

        assertEquals("Test tamamlandı ✓", a.statusTv.text.toString())
        assertTrue(mbps(a.downloadTv) > 0 && mbps(a.uploadTv) > 0)
        a.press("📋 Kopyala")
        val report = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .primaryClip!!.getItemAt(0).text.toString()
        assertTrue(report, report.contains("İndirme: ${a.downloadTv.text}"))
        assertTrue(report, report.contains("Yükleme: ${a.uploadTv.text}"))
        // A contains check, so it still passes although the stored URL ends in an extra "/".
        assertTrue(report, report.contains("Sunucu: ${server.url}"))
    }

    @Test fun mobileDataWarningRefusedThenAcceptedWithDontAskAgain() {
        // No skip flag is written here, so the warning is expected once the network below reports
        // mobile.
        prefs.edit().putString(SpeedTestActivity.KEY_SERVER_URL, server.url).commit()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Makes the active network a connected TYPE_MOBILE one; this is what brings up the data
        // warning dialog.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        val a = open()

        a.press("BAŞLAT")
        val refused = ShadowAlertDialog.getLatestAlertDialog()
        // Refusing leaves nothing running and sets the cancelled status.
        refused.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(a.running)
        assertEquals("Test iptal edildi", a.statusTv.text.toString())

        a.press("BAŞLAT")
        val accepted = ShadowAlertDialog.getLatestAlertDialog()
        // The second press shows a new dialog rather than reusing the refused one.
        assertNotSame(refused, accepted)
        (shadowOf(accepted).view.withText("Bir daha sorma") as CheckBox).isChecked = true
        accepted.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.running)
        awaitEnd(a)
        // Accepting with the box ticked stores the string "true" under the skip key.
        assertEquals("true", prefs.getString(SpeedTestActivity.KEY_SKIP_DATA_WARNING, null))

        a.press("TEKRAR")
        // No new dialog appeared on TEKRAR: the latest one is still the one accepted before.
        assertSame(accepted, ShadowAlertDialog.getLatestAlertDialog())
        awaitEnd(a)
    }

    @Test fun withoutServerSettingTheErrorIsShown() {
        prefs.edit().putString(SpeedTestActivity.KEY_SKIP_DATA_WARNING, "true").commit()
        val a = open()
        a.press("BAŞLAT")
        awaitEnd(a)
        // With no server URL stored, the run ends with this error, and the download field keeps
        // its placeholder.
        assertEquals("Test yapılamadı: Hız testi sunucusu ayarlı değil", a.statusTv.text.toString())
        assertEquals("— Mbps", a.downloadTv.text.toString())
    }

    @Test fun speedArithmeticAndReportText() {
        // 1,250,000 bytes are 10,000,000 bits. The expected 10.0 fits a second argument in
        // nanoseconds: 1e9 ns is one second. Likewise 25,000,000 bytes over 2e9 ns give
        // 200,000,000 bits / 2 s = 100.
        assertEquals(10.0, SpeedTestActivity.toMbps(1_250_000, 1_000_000_000), 1e-9)
        assertEquals(100.0, SpeedTestActivity.toMbps(25_000_000, 2_000_000_000), 1e-9)
        // A zero duration gives 0.0, not Infinity or NaN.
        assertEquals(0.0, SpeedTestActivity.toMbps(1_000, 0), 0.0)

        // The expected IP line shows that the "%1" scope is dropped and the address is written in
        // full, uncompressed form.
        val v6 = SpeedTestActivity.hostAddressText(InetAddress.getByName("fe80::1%1"))
        // 12.346 becomes "12.35" and 3.0 becomes "3.00", so speeds are written with two decimals.
        val report = SpeedTestActivity.buildReport(app, 12.346, 3.0,
            SpeedTestActivity.NetInfo("Wi-Fi", listOf(v6)), "http://localhost:8080", 0L)
        val lines = report.lines()
        assertEquals("📶 İnternet Hız Testi", lines[0])
        // The date line depends on the clock, so only its prefix is checked.
        assertTrue(lines[1].startsWith("Tarih: "))
        assertEquals(listOf("İndirme: 12.35 Mbps", "Yükleme: 3.00 Mbps", "Bağlantı: Wi-Fi",
            "IP: fe80:0:0:0:0:0:0:1", "Sunucu: http://localhost:8080"), lines.drop(2))
    }
}
