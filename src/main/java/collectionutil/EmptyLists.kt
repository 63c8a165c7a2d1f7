package collectionutil

object EmptyLists {
    /** The shared empty read-only list. */
    @JvmField
    val empty: List<Any?> = emptyList()
}
