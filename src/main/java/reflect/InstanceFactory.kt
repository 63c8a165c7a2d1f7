package reflect

import java.lang.reflect.Method

/** Creates objects without running a constructor (sun.misc.Unsafe.allocateInstance). */
class InstanceFactory private constructor(private val unsafe: Any?, private val allocate: Method?) {
    /** A new, uninitialised [type]; throws UnsupportedOperationException where the runtime has no allocator. */
    fun newInstance(type: Class<*>): Any? {
        val method = allocate ?: throw UnsupportedOperationException("Cannot allocate $type")
        return method.invoke(unsafe, type)
    }

    companion object {
        @JvmField
        val allocator: InstanceFactory = try {
            val unsafeClass = Class.forName("sun.misc.Unsafe")
            val field = unsafeClass.getDeclaredField("theUnsafe").apply { isAccessible = true }
            InstanceFactory(field.get(null), unsafeClass.getMethod("allocateInstance", Class::class.java))
        } catch (e: Exception) {
            InstanceFactory(null, null)
        }
    }
}
