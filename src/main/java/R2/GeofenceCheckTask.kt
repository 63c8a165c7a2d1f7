package R2

import S2.Sentinels
import java.util.concurrent.atomic.AtomicReference

/** A value updated by compare-and-set; null is kept as [Sentinels.empty]. */
class GeofenceCheckTask(initial: Any?) {
    private val ref = AtomicReference(initial ?: Sentinels.empty)

    fun read(): Any? = ref.get().takeIf { it !== Sentinels.empty }

    /** Sets [update] if the stored value is still [expect] (the same object). */
    fun compareAndSet(expect: Any?, update: Any?): Boolean = ref.compareAndSet(expect, update)
}
