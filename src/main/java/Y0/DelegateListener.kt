package Y0

interface DelegateListener {
    fun releaseListeners(callback: ReleaseCallback)
}
