/*
 * Per-registry state read and set only through static helpers: the release callback, the tasks
 * waiting for their listeners, and the task being run.
 */
package listeners

/** Tasks waiting for their listeners, the release callback and the task being run. */
class ListenerRegistry {
    private var callback: ReleaseCallback? = null
    /**
     * getPending hands out this list itself, not a copy, so callers edit the registry's queue in
     * place.
     */
    private val pending = ArrayList<Runnable>()
    private var current: Runnable? = null

    companion object {
        @JvmStatic
        fun setCallback(registry: ListenerRegistry, callback: ReleaseCallback) {
            registry.callback = callback
        }

        @JvmStatic
        fun getPending(registry: ListenerRegistry): MutableList<Runnable> = registry.pending

        @JvmStatic
        fun peek(registry: ListenerRegistry): Runnable? = registry.current

        @JvmStatic
        fun setCurrent(registry: ListenerRegistry, task: Runnable?) {
            registry.current = task
        }
    }
}
