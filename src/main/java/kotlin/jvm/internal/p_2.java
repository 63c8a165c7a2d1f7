package kotlin.jvm.internal;

import java.io.Serializable;

/**
 * A captured boolean that a lambda and its caller share, like Ref.BooleanRef (for example a "done"
 * flag between a callback and a timeout). Written in Java because Kotlin may not declare the kotlin
 * package.
 */
public final class p_2 implements Serializable {
    public boolean element;

    public p_2() {
    }

    public p_2(boolean element) {
        this.element = element;
    }

    @Override
    public String toString() {
        return String.valueOf(element);
    }
}
