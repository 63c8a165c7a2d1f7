package Z0

object FractionUtils {
    /** The failed outcome of [exception], for a waiter's resumeWith. */
    @JvmStatic
    fun fail(exception: Throwable): Any = util.Failures.wrapFailure(exception)
}
