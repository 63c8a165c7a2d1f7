package backpress

import android.window.OnBackInvokedDispatcher

object BackInvokedApi {
    /** The activity's back-invoked dispatcher (API 33+). */
    @JvmStatic
    fun dispatcherOf(activity: ActivityHost): OnBackInvokedDispatcher = activity.onBackInvokedDispatcher
}
