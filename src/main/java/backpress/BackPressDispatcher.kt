package backpress

import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

/**
 * Dispatches back presses to [callback] through the activity's back-invoked dispatcher: the
 * callback is registered there while [callbackState] is true, once a dispatcher is known.
 */
class BackPressDispatcher(private val callback: OnBackInvokedCallback) {
    var invokedDispatcher: OnBackInvokedDispatcher? = null
    var callbackState = false
    private var registered = false

    /** Registers or unregisters the callback with the dispatcher as [shouldRegister] says. */
    fun updateCallbackState(shouldRegister: Boolean) {
        callbackState = shouldRegister
        val dispatcher = invokedDispatcher ?: return
        if (shouldRegister && !registered) {
            dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
            registered = true
        } else if (!shouldRegister && registered) {
            dispatcher.unregisterOnBackInvokedCallback(callback)
            registered = false
        }
    }
}
