package listeners

/** Told when a registry's listeners are released. */
interface ReleaseCallback
