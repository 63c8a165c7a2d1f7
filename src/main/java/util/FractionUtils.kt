package util

import results.ButtonClickListener2

object FractionUtils {
    /** The failed outcome of [exception]. */
    @JvmStatic
    fun wrapFailure(exception: Throwable): ButtonClickListener2 = ButtonClickListener2(exception)
}
