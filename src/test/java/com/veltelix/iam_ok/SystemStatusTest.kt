/*
 * Robolectric tests for SystemStatusActivity. The screen shows each check as a "• ✅" or "• ❌"
 * line, and the second child of a line's row opens the matching settings screen. The lines are
 * read again when the activity resumes. collectChecks is also called directly for the ringer
 * (index 5) and battery (index 6) entries.
 */
package com.veltelix.iam_ok

import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.os.BatteryManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class SystemStatusTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Depth-first search for the first TextView whose text starts with the prefix, or null if none
     * does.
     */
    private fun View.lineStarting(prefix: String): TextView? = when {
        this is TextView && text.toString().startsWith(prefix) -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).lineStarting(prefix) }
        else -> null
    }

    @Test fun listsGrantedAndMissingChecksAndOpensTheMatchingSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        ShadowSettings.setCanDrawOverlays(false)
        // The controller is kept so that the activity can be paused and resumed later.
        val screen = Robolectric.buildActivity(SystemStatusActivity::class.java).setup()
        val a = screen.get()
        val root = a.window.decorView

        assertEquals("• ✅ Arka planda konum: izin var", root.lineStarting("• ✅ Arka planda")!!.text.toString())
        val overlayLine = root.lineStarting("• ❌ Ekran üstünde gösterme: izin yok")!!
        val row = overlayLine.parent as LinearLayout
        // The row's second child is clicked, which starts the settings screen for this line.
        row.getChildAt(1).performClick()
        // Robolectric records the started intent instead of launching it.
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.action)
        // The data URI "package:<name>" points the settings screen at this app.
        assertEquals("package:" + app.packageName, opened.dataString)

        // Back from the settings screen with the permission granted: the line is read again.
        ShadowSettings.setCanDrawOverlays(true)
        // Pausing and then resuming makes the screen read the checks again, within the same decor
        // view that `root` still holds.
        screen.pause().resume()
        assertTrue(root.lineStarting("• ✅ Ekran üstünde gösterme") != null)
    }

    @Test fun silentModeAndLowBatteryAreProblemsUnlessCharging() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Vibrate mode counts as a problem for check 5.
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        val bm = app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 30)
        shadowOf(bm).setIsCharging(false)

        var checks = SystemStatusActivity.collectChecks(app)
        assertFalse(checks[5].text, checks[5].ok)
        assertEquals("Pil: %30", checks[6].text)
        // At 30 %, not charging counts as a problem.
        assertFalse(checks[6].ok)

        shadowOf(bm).setIsCharging(true)
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        checks = SystemStatusActivity.collectChecks(app)
        assertTrue(checks[5].ok)
        // At the same 30 %, charging adds "(şarjda)" and turns the check ok.
        assertEquals("Pil: %30 (şarjda)", checks[6].text)
        assertTrue(checks[6].ok)
    }
}
