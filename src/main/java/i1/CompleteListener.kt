package i1

interface CompleteListener {
    fun onComplete(task: LocationTaskHandle)
}
