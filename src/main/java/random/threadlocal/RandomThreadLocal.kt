package random.threadlocal

import java.util.Random

/** Holds one Random per thread, created on the thread's first get(). [kind] 0 is the only kind. */
class RandomThreadLocal(val kind: Int) : ThreadLocal<Any>() {
    override fun initialValue(): Any = Random()
}
