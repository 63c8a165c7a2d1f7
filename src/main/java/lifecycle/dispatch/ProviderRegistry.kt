package lifecycle.dispatch

import androidx.core.view.MenuHostHelper

/** The menu host's provider list (androidx MenuHostHelper); [onInvalidateMenu] runs when it changes. */
class ProviderRegistry(onInvalidateMenu: Runnable) : MenuHostHelper(onInvalidateMenu) {
    fun removeProvider(provider: RegisteredProvider) = removeMenuProvider(provider)
}
