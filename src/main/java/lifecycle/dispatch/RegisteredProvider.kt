package lifecycle.dispatch

import androidx.core.view.MenuProvider

/** A menu provider kept in a [ProviderRegistry]. */
interface RegisteredProvider : MenuProvider
