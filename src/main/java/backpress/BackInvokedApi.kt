package backpress

import android.app.Activity
import android.window.OnBackInvokedDispatcher

object BackInvokedApi {
    /** The activity's back-invoked dispatcher (API 33+). */
    @JvmStatic
    fun dispatcherOf(activity: Activity): OnBackInvokedDispatcher = activity.onBackInvokedDispatcher
}
