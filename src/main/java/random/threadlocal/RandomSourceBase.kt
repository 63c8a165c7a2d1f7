package random.threadlocal

import java.util.Random

/** A source of random numbers that hands each caller the Random it should draw from. */
abstract class RandomSourceBase {
    abstract fun currentRandom(): Random

    /** A delay drawn from the current Random, 600,000,000 to 1,599,999,999 (upper bound exclusive). */
    open fun randomDelay(): Int = 600_000_000 + currentRandom().nextInt(1_000_000_000)
}
