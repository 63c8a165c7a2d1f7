package tasks

/** The completing side of a task: completes its [listener] task. */
class TaskSource(@JvmField val listener: LocationTask = LocationTask()) {
    fun setResult(result: Any?) = listener.complete(result)
}
