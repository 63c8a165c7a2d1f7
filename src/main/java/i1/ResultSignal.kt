package i1

interface ResultSignal {
    fun signal()
}
