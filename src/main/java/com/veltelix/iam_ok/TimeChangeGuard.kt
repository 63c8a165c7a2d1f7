package com.veltelix.iam_ok

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings

/**
 * A clock or time-zone change arrives as a burst of broadcasts (TIME_SET, TIMEZONE_CHANGED, …),
 * each delivered to every receiver. Each scope ("kz", "hz", "tz", "kh", "backup") rebuilds its
 * alarms once per burst: [shouldHandle] answers true for the first broadcast and false for the
 * others within [WINDOW_MS]. The window is measured on the elapsed-time clock, which the change
 * itself does not move, and stored per scope in prefs.
 */
object TimeChangeGuard {
    private const val PREFS = "iam_ok_time_change_guard"
    const val WINDOW_MS = 5000L

    private val ACTIONS = setOf(
        Intent.ACTION_TIME_CHANGED,          // "android.intent.action.TIME_SET"
        Intent.ACTION_TIMEZONE_CHANGED,
        "android.intent.action.TIME_CHANGED"
    )

    @JvmStatic
    fun isTimeChange(action: String?): Boolean = action != null && action in ACTIONS

    @JvmStatic
    @Synchronized
    fun shouldHandle(ctx: Context, scope: String): Boolean {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = SystemClock.elapsedRealtime()
        // The elapsed-time clock restarts at boot, so a mark from an earlier boot never counts.
        val boot = try {
            Settings.Global.getInt(ctx.contentResolver, Settings.Global.BOOT_COUNT, 0)
        } catch (_: Exception) { 0 }
        val last = prefs.getLong("last_$scope", -1L)
        val lastBoot = prefs.getInt("boot_$scope", -1)
        if (lastBoot == boot && last in 0..now && now - last < WINDOW_MS) return false
        prefs.edit().putLong("last_$scope", now).putInt("boot_$scope", boot).commit()
        return true
    }
}
