package results

/** A failed outcome: the [exception] a call ended with. */
class ButtonClickListener2(@JvmField val exception: Throwable)
