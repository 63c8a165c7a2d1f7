package jobs

/** The job element of a coroutine context. */
typealias JobElement = kotlinx.coroutines.Job
