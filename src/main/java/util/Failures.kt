package util

import results.Failure

object Failures {
    /** The failed outcome of [exception]. */
    @JvmStatic
    fun wrapFailure(exception: Throwable): Failure = Failure(exception)
}
