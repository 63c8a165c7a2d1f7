/*
 * Supplies randoms from the calling thread's ThreadLocalRandom rather than from a shared instance.
 */
package random.current

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import random.threadlocal.RandomSourceBase

class CurrentThreadRandomSource: RandomSourceBase() {
    override fun currentRandom(): Random = ThreadLocalRandom.current()
    /**
     * The delay is drawn from 600,000,000 inclusive up to 1,600,000,000 exclusive.
     */
    override fun randomDelay(): Int = ThreadLocalRandom.current().nextInt(600_000_000, 1_600_000_000)
}
