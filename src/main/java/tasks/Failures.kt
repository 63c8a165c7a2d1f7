package tasks

object Failures {
    /** The failed outcome of [exception], for a waiter's resumeWith. */
    @JvmStatic
    fun fail(exception: Throwable): Any = util.Failures.wrapFailure(exception)
}
