package i1

interface FailureListener {
    fun onFailure(exception: Exception)
}
