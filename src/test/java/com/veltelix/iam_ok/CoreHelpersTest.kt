/*
 * Checks three small shared helpers against the Robolectric application context. Str reads strings
 * from the Flutter preferences file, falls back to a given template, fills %key% placeholders and
 * caches what it read until invalidated. TimeChangeGuard lets each scope through once per window,
 * and NotifText appends a note at most once. Each Str test calls Str.invalidate first, so values
 * cached by an earlier test cannot leak in.
 */
package com.veltelix.iam_ok

import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CoreHelpersTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Keys in this file carry the flutter. prefix while Str is asked for the bare key, so ktLeft
     * is stored as flutter.ktLeft.
     */
    private fun flutterPrefs() = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    @Test fun strLooksUpFallsBackFillsAndInvalidates() {
        Str.invalidate()
        // Only placeholders passed as arguments are filled: m becomes 5, while %n% stays literal
        // in the fallback.
        assertEquals("Kalan %n% dk: 5", Str.get(ctx, "ktMissing", "Kalan %n% dk: %m%", "m" to 5))
        flutterPrefs().edit().putString("flutter.ktLeft", "%n% minutes left").commit()
        assertEquals("12 minutes left", Str.get(ctx, "ktLeft", "Kalan %n% dk", "n" to 12L))
        flutterPrefs().edit().putString("flutter.ktLeft", "still %n%").commit()
        // The stored value has changed but the cached string still comes back; only the invalidate
        // call below picks up the new text.
        assertEquals("12 minutes left", Str.get(ctx, "ktLeft", "x", "n" to 12))
        Str.invalidate()
        assertEquals("still 12", Str.get(ctx, "ktLeft", "x", "n" to 12))
    }

    @Test fun strTemplatePrefersNonBlankUserTemplate() {
        Str.invalidate()
        flutterPrefs().edit().putString("flutter.ktAlertTitle", "Alarm for %name%").commit()
        // A user template of only spaces counts as absent, so the ktAlertTitle string is used
        // instead.
        flutterPrefs().edit().putString("flutter.tmpl_alert_title", "   ").commit()
        assertEquals("Alarm for Ada", Str.template(ctx, "tmpl_alert_title", "ktAlertTitle", "-", "name" to "Ada"))
        flutterPrefs().edit().putString("flutter.tmpl_alert_title", "Help %name%!").commit()
        assertEquals("Help Ada!", Str.template(ctx, "tmpl_alert_title", "ktAlertTitle", "-", "name" to "Ada"))
    }

    @Test fun timeChangeGuardHandlesEachScopeOncePerBurst() {
        assertTrue(TimeChangeGuard.isTimeChange(Intent.ACTION_TIMEZONE_CHANGED))
        assertFalse(TimeChangeGuard.isTimeChange(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(TimeChangeGuard.shouldHandle(ctx, "kz"))
        assertFalse(TimeChangeGuard.shouldHandle(ctx, "kz"))
        assertTrue(TimeChangeGuard.shouldHandle(ctx, "hz"))
        // Once the window has passed, the same scope is handled again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(TimeChangeGuard.WINDOW_MS + 1))
        assertTrue(TimeChangeGuard.shouldHandle(ctx, "kz"))
    }

    @Test fun notifTextAddsNoteOnce() {
        val once = NotifText.withNote("Toplantı 10:00", "oda 4")
        assertTrue(once.contains("oda 4"))
        assertEquals(once, NotifText.withNote(once, "oda 4"))
        // A third argument that already contains the note leaves the text unchanged, and so does a
        // blank note below.
        assertEquals("Toplantı", NotifText.withNote("Toplantı", "oda 4", "Not: oda 4"))
        assertEquals("Toplantı", NotifText.withNote("Toplantı", "  "))
    }
}
