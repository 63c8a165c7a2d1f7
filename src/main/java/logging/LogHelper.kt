package logging

import android.util.Log

object LogHelper {
    /** Logs prefix + msg as an error under tag. */
    @JvmStatic
    fun log(prefix: String, msg: String?, tag: String) {
        Log.e(tag, prefix + msg)
    }

    @JvmStatic
    fun logWithPrefix(prefix: String, msg: String?, tag: String) {
        log(prefix, msg, tag)
    }
}
