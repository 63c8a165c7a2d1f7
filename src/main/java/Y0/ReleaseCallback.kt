package Y0

/** Told when a registry's listeners are released. */
interface ReleaseCallback
