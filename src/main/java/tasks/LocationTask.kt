package tasks

class LocationTask : LocationTaskHandle {
    @Volatile
    @JvmField
    var canceled = false
    @Volatile
    private var value: Any? = null
    @Volatile
    private var failure: Exception? = null

    /** Completes the task with [result], or with [exception] when one is given. */
    fun complete(result: Any? = null, exception: Exception? = null) {
        value = result
        failure = exception
    }

    override fun exception(): Exception? = failure

    override fun result(): Any? = value
}
