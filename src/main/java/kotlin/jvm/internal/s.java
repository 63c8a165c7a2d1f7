package kotlin.jvm.internal;

import java.io.Serializable;

/**
 * A captured object that a lambda and its caller share, like Ref.ObjectRef. Written in Java because
 * Kotlin may not declare the kotlin package.
 */
public final class s implements Serializable {
    public Object element;

    public s() {
    }

    public s(Object element) {
        this.element = element;
    }

    @Override
    public String toString() {
        return String.valueOf(element);
    }
}
