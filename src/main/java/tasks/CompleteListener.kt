/*
 * Called with the handle of a task once that task has finished.
 */
package tasks

interface CompleteListener {
    fun onComplete(task: LocationTaskHandle)
}
