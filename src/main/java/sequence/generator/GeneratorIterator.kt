/*
 * Iterates lazily over a generator's sequence, computing each element only when hasNext or next
 * needs one.
 */
package sequence.generator

import generators.GeneratorSource
import kotlin.jvm.internal.markers.KMappedMarker
import random.threadlocal.SharedRandom

class GeneratorIterator<T>(val generator: GeneratorSource) : MutableIterator<T>, KMappedMarker {
    /**
     * -2 means not started, -1 means the next element is still to be computed, 0 means finished
     * and 1 means current is ready.
     */
    var state = -2
    var current: Any? = null

    // The first element is a random value; each later one comes from the generator's next function.
    fun advance() {
        current = if (state == -2) {
            SharedRandom.instance.nextBelow(2147418112) + 65536
        } else {
            generator.nextFunction.invoke(current!!)
        }
        // A null result ends iteration for good, so null is never yielded as an element.
        state = if (current == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (state < 0) advance()
        return state == 1
    }

    @Suppress("UNCHECKED_CAST")
    override fun next(): T {
        if (state < 0) advance()
        if (state == 0) throw NoSuchElementException()
        // Resetting to -1 makes the following call compute a fresh element.
        return (current as T).also { state = -1 }
    }

    override fun remove() = throw UnsupportedOperationException("Operation is not supported for read-only collection")
}
