/*
 * Something that can release its listeners and reports this through a ReleaseCallback.
 */
package listeners

interface DelegateListener {
    fun releaseListeners(callback: ReleaseCallback)
}
