package tasks

/** A finished task: its exception, or else its result. */
interface LocationTaskHandle {
    fun exception(): Exception?
    fun result(): Any?
}
