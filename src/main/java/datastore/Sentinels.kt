package datastore

object Sentinels {
    /** Stands for null where null cannot be stored. */
    @JvmField
    val empty: Any = Any()
}
