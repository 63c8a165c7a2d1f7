package functions;

import kotlin.jvm.functions.Function1;

/** A callback with one argument that returns a value: a Kotlin (Any?) -> Any?. */
public interface Callback extends Function1<Object, Object> {
}
