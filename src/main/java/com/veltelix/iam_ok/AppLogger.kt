package com.veltelix.iam_ok

import android.util.Log

object AppLogger {
    /** Logs prefix + msg as an error under tag. */
    @JvmStatic
    fun logError(prefix: String, msg: String?, tag: String) {
        Log.e(tag, prefix + msg)
    }
}
