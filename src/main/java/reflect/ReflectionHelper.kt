/*
 * Shares one Logger named after this object and formats a constructor from its declaring class and
 * its parameters' simple names for use in messages.
 */
package reflect

import java.lang.reflect.Constructor
import java.util.logging.Logger

object ReflectionHelper {
    @JvmField
    val log: Logger = Logger.getLogger(ReflectionHelper::class.java.name)

    /** "pkg.Type#Type(ParamA, ParamB)": the constructor as messages name it. */
    @JvmStatic
    fun describe(ctor: Constructor<*>): String =
        ctor.declaringClass.name + "#" + ctor.declaringClass.simpleName +
            ctor.parameterTypes.joinToString(", ", "(", ")") { it.simpleName }
}
