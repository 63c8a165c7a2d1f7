package com.veltelix.iam_ok

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.veltelix.iam_ok.standin.AndroidKeyStoreStandIn
import org.json.JSONArray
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

/** Clipboard history (ClipboardManager, secure entries) and its panel over other apps (ClipboardOverlayService). */
@RunWith(RobolectricTestRunner::class)
class ClipboardTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the preferences again; tests set the service and flip flags
     * here before starting or reloading the service.
     */
    private val prefs get() = app.getSharedPreferences("iam_ok_clipboard", Context.MODE_PRIVATE)

    @Before fun setUp() {
        AndroidKeyStoreStandIn.install()
        ShadowSettings.setCanDrawOverlays(true)
    }

    /**
     * Runs the main looper and moves its clock on by ms; with the default 0 only work already due
     * runs.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Every view added through the window manager: the bubble, the panel or both, depending on the
     * test.
     */
    private fun views(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
    private fun intent(action: String) = Intent(app, ClipboardOverlayService::class.java).setAction(action)
    /**
     * Builds the service, creates it and delivers one start command with startId 1; later commands
     * in the tests use startId 2.
     */
    private fun start(action: String): ServiceController<ClipboardOverlayService> =
        Robolectric.buildService(ClipboardOverlayService::class.java, intent(action)).create().startCommand(0, 1)
    /**
     * The panel is the only LinearLayout among the windows; single() fails if the panel is missing
     * or appears twice, so the bubble must be some other view type.
     */
    private fun panel() = views().single { it is LinearLayout }
    /**
     * The rows are the LinearLayout children of the view tagged "entries"; children of any other
     * type are skipped.
     */
    private fun rows() = panel().findViewWithTag<LinearLayout>("entries").let { l ->
        (0 until l.childCount).map { l.getChildAt(it) }.filterIsInstance<LinearLayout>()
    }
    /**
     * A row's first child holds its text, and the tests click that same child to copy the entry.
     */
    private fun rowText(r: LinearLayout) = (r.getChildAt(0) as TextView).text.toString()
    /**
     * The text of the first clip item; the !! fails the test if nothing has been copied yet.
     */
    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager)
        .primaryClip!!.getItemAt(0).text
    /**
     * Entry ids in the order the store returns them, which the tests show is newest first.
     */
    private fun ids(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it).getLong("id") }
    /**
     * Waits 2 ms after each entry so that consecutive entries are never added within the same
     * millisecond.
     */
    private fun add(vararg texts: String) = texts.forEach { ClipboardManager.addEntry(app, it); Thread.sleep(2) }

    /**
     * Rows are newest first. Clicking a row copies its text and closes the panel, and no bubble is
     * left because the service flag was never set.
     */
    @Test fun panelListsEntriesAndCopiesOne() {
        add("ilk", "ikinci")
        start(ClipboardOverlayService.ACTION_SHOW)
        assertEquals(listOf("ikinci", "ilk"), rows().map(::rowText))
        rows()[1].getChildAt(0).performClick()
        assertEquals("ilk", clip())
        assertTrue(views().isEmpty())
    }

    /**
     * With the service flag on, the panel opens next to the bubble. Deleting the first row removes
     * the newest entry "c", and clearing empties both the store and the list. Closing removes only
     * the panel, and ACTION_STOP followed by destroy removes the bubble.
     */
    @Test fun deleteAndClearFromThePanel() {
        add("a", "b", "c")
        prefs.edit().putBoolean("clipboard_service_enabled", true).commit()
        val svc = start(ClipboardOverlayService.ACTION_SHOW)
        assertEquals(2, views().size)  // bubble and panel
        rows().first().findViewWithTag<View>("delete").performClick()
        assertEquals(listOf("b", "a"), rows().map(::rowText))
        assertEquals(listOf("b", "a"), (0..1).map { ClipboardManager.loadEntries(app).getJSONObject(it).getString("text") })
        panel().findViewWithTag<View>("clear").performClick()
        assertEquals(0, ClipboardManager.loadEntries(app).length())
        assertTrue(rows().isEmpty())
        panel().findViewWithTag<View>("close").performClick()
        assertEquals(1, views().size)
        svc.withIntent(intent(ClipboardOverlayService.ACTION_STOP)).startCommand(0, 2).destroy()
        assertTrue(views().isEmpty())
    }

    @Test fun plainEntriesAreAddedUpdatedDeletedExportedAndImported() {
        add("bir", "iki")
        // The store lists the newest entry first, so the first id belongs to "iki" and is named
        // second.
        val (second, first) = ids(ClipboardManager.loadEntries(app))
        // Updating keeps the entry's id, so it still matches after the export and import round
        // trip.
        ClipboardManager.updateEntry(app, first, "BİR")
        ClipboardManager.deleteEntry(app, second, false)
        val exported = ClipboardManager.exportJson(app)
        assertEquals("BİR", JSONArray(exported).getJSONObject(0).getString("text"))
        ClipboardManager.clearAll(app)
        ClipboardManager.importJson(app, exported)
        assertEquals(listOf(first), ids(ClipboardManager.loadEntries(app)))
        // Input that is not JSON is ignored, so the one entry imported above is kept.
        ClipboardManager.importJson(app, "not json")
        assertEquals(1, ClipboardManager.loadEntries(app).length())
    }

    /**
     * A secure entry's plaintext appears neither in the "safe" listing nor in the export, yet it
     * decrypts by id. Deleting with the secure flag set makes decryption return null, and
     * importing the earlier export restores the same id. On the panel's secure tab the row is
     * masked, but clicking it copies the plaintext.
     */
    @Test fun secureEntriesAreStoredEncryptedAndDecrypted() {
        ClipboardManager.addSecureEntry(app, "IBAN TR12 3456")
        val id = ids(ClipboardManager.loadSecureEntriesSafe(app)).single()
        assertFalse(ClipboardManager.loadSecureEntriesSafe(app).getJSONObject(0).has("encrypted"))
        val exported = ClipboardManager.exportSecureJson(app)
        assertFalse(exported.contains("IBAN"))
        assertEquals("IBAN TR12 3456", ClipboardManager.decryptEntry(id, app))
        ClipboardManager.updateSecureEntry(app, id, "PIN 1234")
        assertEquals("PIN 1234", ClipboardManager.decryptEntry(id, app))
        ClipboardManager.deleteEntry(app, id, true)
        assertNull(ClipboardManager.decryptEntry(id, app))
        ClipboardManager.importSecureJson(app, exported)
        assertEquals("IBAN TR12 3456", ClipboardManager.decryptEntry(id, app))
        start(ClipboardOverlayService.ACTION_SHOW)
        panel().findViewWithTag<View>(ClipboardOverlayService.SECURE).performClick()
        assertEquals("🔒 ••••••••", rowText(rows().single()))
        rows().single().getChildAt(0).performClick()
        assertEquals("IBAN TR12 3456", clip())
    }

    /**
     * With a cap of N, adding t0 to t(N+1) keeps N entries with t(N+1) on top. The secure history
     * has its own cap, and a whitespace-only entry is not added.
     */
    @Test fun historyKeepsTheNewestEntriesUpToTheCaps() {
        repeat(ClipboardManager.MAX_ENTRIES + 2) { ClipboardManager.addEntry(app, "t$it") }
        val plain = ClipboardManager.loadEntries(app)
        assertEquals(ClipboardManager.MAX_ENTRIES, plain.length())
        assertEquals("t${ClipboardManager.MAX_ENTRIES + 1}", plain.getJSONObject(0).getString("text"))
        repeat(ClipboardManager.MAX_SECURE_ENTRIES + 1) { ClipboardManager.addSecureEntry(app, "s$it") }
        assertEquals(ClipboardManager.MAX_SECURE_ENTRIES, ClipboardManager.loadSecureEntries(app).length())
        ClipboardManager.addEntry(app, "   ")
        assertEquals("t${ClipboardManager.MAX_ENTRIES + 1}", ClipboardManager.loadEntries(app).getJSONObject(0).getString("text"))
    }

    /**
     * Each category chip narrows the rows to its kind, still newest first: the link chip matches
     * both the scheme and the www form. The chip tagged "" shows all five entries again.
     */
    @Test fun categoryChipsFilterTheList() {
        add("https://example.com/a", "merhaba", "ali@example.com", "+90 532 123 45 67", "www.iamok.app")
        start(ClipboardOverlayService.ACTION_SHOW)
        assertEquals(5, rows().size)
        panel().findViewWithTag<View>(ClipboardOverlayService.CAT_LINK).performClick()
        assertEquals(listOf("www.iamok.app", "https://example.com/a"), rows().map(::rowText))
        panel().findViewWithTag<View>(ClipboardOverlayService.CAT_PHONE).performClick()
        assertEquals(listOf("+90 532 123 45 67"), rows().map(::rowText))
        panel().findViewWithTag<View>(ClipboardOverlayService.CAT_EMAIL).performClick()
        assertEquals(listOf("ali@example.com"), rows().map(::rowText))
        panel().findViewWithTag<View>("").performClick()
        assertEquals(5, rows().size)
    }

    /**
     * A flip is gravity on z going from +9.8 to -9.8. ACTION_START shows only the bubble, and a
     * flip adds the panel. Once the flip flag is turned off and ACTION_RELOAD is delivered, a flip
     * no longer opens the panel after it has been closed.
     */
    @Test fun flipOpensThePanelOnlyWhenEnabled() {
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val ssm = Shadow.extract<ShadowSensorManager>(sm)
        val gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)
        ssm.addSensor(gravity)
        fun flip() {
            ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, floatArrayOf(0f, 0f, 9.8f)).build())
            Thread.sleep(400)  // the detector times the turn on the wall clock
            ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, floatArrayOf(0f, 0f, -9.8f)).build())
            idle()
        }
        val svc = start(ClipboardOverlayService.ACTION_START)
        assertEquals(1, views().size)
        flip()
        assertEquals(2, views().size)
        prefs.edit().putBoolean("clipboard_flip_enabled", false).commit()
        svc.withIntent(intent(ClipboardOverlayService.ACTION_RELOAD)).startCommand(0, 2)
        panel().findViewWithTag<View>("close").performClick()
        flip()
        assertEquals(1, views().size)
    }

    /**
     * The shortcut trampoline with target "pano" starts no service while the service flag is off.
     * Once the flag is on, it starts ClipboardOverlayService with ACTION_SHOW. nextStartedService
     * removes the intent from the queue it reads.
     */
    @Test fun panoShortcutOpensThePanelOnlyWhenTheServiceIsOn() {
        val shortcut = Intent(app, ShortcutTrampolineActivity::class.java).putExtra("target", "pano")
        Robolectric.buildActivity(ShortcutTrampolineActivity::class.java, shortcut).create()
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
        prefs.edit().putBoolean("clipboard_service_enabled", true).commit()
        Robolectric.buildActivity(ShortcutTrampolineActivity::class.java, shortcut).create()
        val i = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(ClipboardOverlayService::class.java.name to ClipboardOverlayService.ACTION_SHOW, i.component!!.className to i.action)
    }
}
