package collectionutil

object ArrayJoins {
    /**
     * The bytes of [array] as decimal numbers joined with [separator], after [prefix] (none when
     * null). [defaults] is the call's default-argument mask: the other parts of the text take
     * their defaults.
     */
    @JvmStatic
    fun joinToText(array: ByteArray, separator: CharSequence, prefix: CharSequence?, defaults: Int): String =
        array.joinToString(separator, prefix ?: "")
}
