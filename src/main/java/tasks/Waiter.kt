package tasks

import kotlin.coroutines.Continuation
import results.resultOf

/** A suspended caller waiting for a task: resumes its [continuation]. */
class Waiter(private val continuation: Continuation<Any?>) {
    /** Resumes with [result], or with the exception of a failed outcome. */
    fun resumeWith(result: Any?) = continuation.resumeWith(resultOf(result))

    /** Resumes with [value] (null for a task canceled without an exception). */
    fun resumeWithNull(value: Any?) = continuation.resumeWith(Result.success(value))
}
