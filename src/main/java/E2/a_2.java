package E2;

import kotlin.jvm.functions.Function0;

/** A callback with no argument that returns a value: a Kotlin () -> Any?. */
public interface a_2 extends Function0<Object> {
}
