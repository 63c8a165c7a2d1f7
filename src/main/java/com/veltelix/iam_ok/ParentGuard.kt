package com.veltelix.iam_ok

import android.content.Context

// Ebeveyn şifresi (Dart ayarı, setNativePref ile "true"/"false" olarak iam_ok_native'e yazılır)
object ParentGuard {
    private const val PREFS_NAME = "iam_ok_native"
    private const val KEY_ENABLED = "parent_guard_enabled"

    @JvmStatic
    fun isEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_ENABLED, "false") == "true"
}
