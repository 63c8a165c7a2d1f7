/*
 * Called with the exception that a task ended with.
 */
package tasks

interface FailureListener {
    fun onFailure(exception: Exception)
}
