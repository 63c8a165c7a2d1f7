package callbacks;

import kotlin.jvm.functions.Function0;

/** A callback with no argument whose invoke() returns a value (Unit when there is none). */
public interface VoidCallback extends Function0<Object> {
}
