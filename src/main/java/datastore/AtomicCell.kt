package datastore

import java.util.concurrent.atomic.AtomicReference

/** A value updated by compare-and-set; null is kept as [Sentinels.empty]. */
class AtomicCell(initial: Any?) {
    private val ref = AtomicReference(initial ?: Sentinels.empty)

    fun read(): Any? = ref.get().takeIf { it !== Sentinels.empty }

    /** Sets [update] if the stored value is still [expect] (the same object). */
    fun compareAndSet(expect: Any?, update: Any?): Boolean = ref.compareAndSet(expect, update)
}
