package results

/** A failed outcome: the [exception] a call ended with. */
class Failure(@JvmField val exception: Throwable)
