package tasks

/** Holds the [source] of a task. */
class TaskHolder(@JvmField val source: Any?)
