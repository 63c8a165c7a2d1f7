package E2;

import kotlin.jvm.functions.Function1;

/** A callback with one argument that returns a value: a Kotlin (Any?) -> Any?. */
public interface l_2 extends Function1<Object, Object> {
}
