package random.threadlocal

/** The process-wide random numbers: each thread draws from its own Random. */
class SharedRandom(private val source: RandomSourceBase) {
    /** A number from 0 to [bound] - 1. */
    fun nextBelow(bound: Int): Int = source.currentRandom().nextInt(bound)

    companion object {
        @JvmField
        val instance = SharedRandom(PerThreadRandom())
    }
}
