/*
 * Routes lifecycle events from one owner to one of two actions chosen by kind, casting target and
 * argument to the types that action needs.
 */
package lifecycle.dispatch

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import backpress.BackInvokedApi
import backpress.BackPressDispatcher

// Kind 0 removes a registered provider on destroy; any other kind hands the activity's
// back-invoked dispatcher to the back-press dispatcher on create.
class LifecycleEventForwarder(val target: Any, val kind: Int, val argument: Any?) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (kind) {
            0 -> {
                // Both casts run on every event, so mismatched target or argument types throw even
                // for events this branch ignores.
                val registry = target as ProviderRegistry
                val provider = argument as RegisteredProvider
                if (event == Lifecycle.Event.ON_DESTROY) {
                    registry.removeProvider(provider)
                }
            }
            else -> {
                val backPress = target as BackPressDispatcher
                val activity = argument as Activity
                if (event == Lifecycle.Event.ON_CREATE) {
                    // After the activity's dispatcher is installed, the current callback state is
                    // applied again so it takes effect on that dispatcher.
                    backPress.invokedDispatcher = BackInvokedApi.dispatcherOf(activity)
                    backPress.updateCallbackState(backPress.callbackState)
                }
            }
        }
    }

}
