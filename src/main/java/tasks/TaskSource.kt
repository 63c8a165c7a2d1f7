package tasks

/** The completing side of a task: completes its [task]. */
class TaskSource(@JvmField val task: LocationTask = LocationTask()) {
    fun setResult(result: Any?) = task.complete(result)
}
