/*
 * Returns the Random kept in a RandomThreadLocal constructed with 0.
 */
package random.threadlocal

import java.util.Random

class PerThreadRandom : RandomSourceBase() {
    val randomHolder = RandomThreadLocal(0)

    override fun currentRandom(): Random = randomHolder.get() as Random
}
