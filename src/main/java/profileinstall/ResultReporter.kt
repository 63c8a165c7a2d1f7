package profileinstall

/** Told the outcome of a profile installation. */
interface ResultReporter {
    fun logCompressed()
    fun reportResult(code: Int, extra: Any?)
}
