/*
 * Called with the result of a task, which may be null.
 */
package tasks

interface SuccessListener {
    fun onResult(result: Any?)
}
