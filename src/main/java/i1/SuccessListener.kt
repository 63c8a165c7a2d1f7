package i1

interface SuccessListener {
    fun onResult(result: Any?)
}
