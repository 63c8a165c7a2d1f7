/*
 * Robolectric tests for the place, favorite-location and step screens, with fine location granted
 * and the fused-location shadow fixed at 41.0, 29.0. Each test starts an activity, fills its
 * EditTexts by position, clicks views found by their visible text, and then checks stored state
 * through GeofenceManager or the UI. Every click idles the main looper, so posted work finishes
 * before the next step.
 */
package com.veltelix.iam_ok

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFusedLocation::class])
class PlaceScreensTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Set before any activity starts, so every screen gets this position.
        ShadowFusedLocation.fix = ShadowFusedLocation.at(41.0, 29.0)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Idling after setup lets the location callback and any posted UI updates finish before the
     * test reads the screen.
     */
    private fun <T : Activity> start(c: Class<T>, intent: Intent = Intent(app, c)) =
        Robolectric.buildActivity(c, intent).setup().get().also { idle() }
    /**
     * Flattens the view tree in pre-order, parents before their children.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    /**
     * Matches by substring, so a label with emoji or other extra text is still found by its words.
     */
    private fun Activity.text(t: String) = window.decorView.all().filterIsInstance<TextView>().firstOrNull { it.text.contains(t) }
    private fun Activity.edits() = window.decorView.all().filterIsInstance<EditText>()
    private fun Activity.click(t: String) { text(t)!!.performClick(); idle() }
    /**
     * Parses the stored zone list into JSONObjects in stored order.
     */
    private fun zones() = JSONArray(GeofenceManager.loadList(app)).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test fun quickKhSetsReminderAtFixWithinPlanLimit() {
        val a = start(QuickKhActivity::class.java)
        a.edits()[0].setText("Eczane")
        a.click("Girince Hatırlat")          // → onExit
        a.click("✓ Kur")

        // The new zone takes its coordinates from the fixed position, and the KH_POLL alarm must
        // be armed.
        val z = zones().single()
        assertEquals("Eczane", z.getString("title"))
        assertEquals("onExit", z.getString("trigger"))
        assertEquals(41.0, z.getDouble("lat"), 1e-9)
        assertTrue(z.getBoolean("isActive"))
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.any {
            shadowOf(it.operation).savedIntent.action == "com.iam_ok.KH_POLL" })

        // free plan: 3 active fill it
        GeofenceManager.saveList(app, JSONArray(List(3) { """{"id":${it + 1},"isActive":true}""" }.map { org.json.JSONObject(it) }).toString())
        assertNotNull(start(QuickKhActivity::class.java).text("Limit doldu"))
    }

    @Test fun zoneListTogglesAZoneAndRefreshes() {
        GeofenceManager.saveList(app, """[{"id":4,"title":"Okul","trigger":"onEnter","radiusMeters":200.0,"lat":41.0,"lng":29.0,"isActive":true}]""")
        val a = start(KhListViewActivity::class.java)
        (a.text("Okul")!!.parent as View).performClick(); idle()

        assertFalse(zones().single().getBoolean("isActive"))
        assertNotNull(a.text("Pasif"))
    }

    @Test fun rearmReactivatesWithNewRadius() {
        GeofenceManager.saveList(app, """[{"id":5,"title":"Market","trigger":"onEnter","radiusMeters":100.0,"lat":41.0,"lng":29.0,"isActive":false}]""")
        // kh_id selects zone 5; the first field takes the note and the second the radius, parsed
        // as 250.0 metres.
        val a = start(KhRearmActivity::class.java, Intent(app, KhRearmActivity::class.java).putExtra("kh_id", 5))
        a.edits()[0].setText("Süt al")
        a.edits()[1].setText("250")
        a.click("🔄 Kur")

        val z = zones().single()
        assertTrue(z.getBoolean("isActive"))
        assertEquals(250.0, z.getDouble("radiusMeters"), 1e-9)
        assertEquals("Süt al", z.getString("note"))
        assertTrue(a.isFinishing)
    }

    @Test fun quickLocationSavesAPlaceThatFavoritesShow() {
        val q = start(QuickLocationActivity::class.java)
        // The place is saved at the fixed position, which the favorites list shows with five
        // decimals: 41.0 becomes "41.00000".
        q.edits()[0].setText("Otopark 3. kat")
        q.click("✓ Kaydet")
        assertTrue(q.isFinishing)

        val f = start(FavoriteLocationsViewActivity::class.java)
        assertNotNull(f.text("Otopark 3. kat"))
        assertNotNull(f.text("41.00000, 29.00000"))
    }

    @Test fun stepStatsShowsGoalAndHistory() {
        // The goal is read from the native prefs as a string; the history dialog must list the
        // imported day as "date: steps" together with its vehicle minutes in "dk".
        app.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE).edit().putString("step_daily_goal", "6000").commit()
        StepCounterManager.importHistory(app, """[{"date":"2024-05-01","steps":7345,"vehicleMin":12}]""")
        val a = start(StepStatsActivity::class.java)
        assertNotNull(a.text("/ 6000"))
        a.click("Geçmiş")

        val msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(msg, msg.contains("2024-05-01: 7345") && msg.contains("12 dk"))
    }
}
