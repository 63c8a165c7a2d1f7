package reflect

/** Makes a new object of one type. */
interface InstanceSource {
    fun createInstance(): Any?
}
