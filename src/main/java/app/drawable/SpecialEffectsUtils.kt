/*
 * Groups top-level helpers: code-to-name lookups, a routine that moves a view between removed,
 * visible, gone and invisible, size and hash arithmetic, a binder read from a parcel, and many
 * inline string builders. None keeps state of its own, and no call order is needed. The error
 * helpers either build an exception or failure for the caller to use, or throw at once.
 */
package app.drawable

import android.graphics.drawable.GradientDrawable
import android.os.Parcel
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.veltelix.iam_ok.FallDetectionService
import com.veltelix.iam_ok.Str
import effects.LogSubject
import encoding.VarintSizes
import enums.EnumOrdinals
import io.flutter.plugins.webviewflutter.AndroidWebKitError
import kotlin.jvm.internal.Intrinsics
import remote.RemoteObject
import remote.RemoteObjectStub
import results.Failure
import results.resultOf
import util.Failures

/**
 * Codes 1 to 3 name the states. Any other code, 0 included, returns the text "null" rather than a
 * null reference.
 */
fun operationStateName(state: Int): String = when (state) {
    1 -> "NONE"
    2 -> "ADDING"
    3 -> "REMOVING"
    else -> "null"
}

/**
 * The codes are not in display order: 1 is REMOVED and 2 is VISIBLE. Unknown codes give the text
 * "null".
 */
fun visibilityName(visibility: Int): String = when (visibility) {
    2 -> "VISIBLE"
    1 -> "REMOVED"
    3 -> "GONE"
    4 -> "INVISIBLE"
    else -> "null"
}

// Moves the view into the requested state: removed from its parent, visible, gone or invisible.
fun applyState(state: Int, view: View, container: ViewGroup) {
    if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
        Log.v("FragmentManager", "SpecialEffectsController: Calling apply state")
    }
    // The branches use the ordinal that EnumOrdinals derives from state, not state itself. Ordinal
    // 0 removes the view, 1 shows it, 2 hides it as GONE and 3 as INVISIBLE. Any other ordinal
    // leaves the view untouched.
    val ordinal = EnumOrdinals.ordinalOf(state)
    if (ordinal != 0) {
        if (ordinal != 1) {
            if (ordinal == 2) {
                if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                    Log.v("FragmentManager", "SpecialEffectsController: Setting view $view to GONE")
                }
                view.visibility = View.GONE
            } else if (ordinal == 3) {
                if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                    Log.v("FragmentManager", "SpecialEffectsController: Setting view $view to INVISIBLE")
                }
                view.visibility = View.INVISIBLE
            }
        } else {
            if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                Log.v("FragmentManager", "SpecialEffectsController: Setting view $view to VISIBLE")
            }

            // The view is added to container only when it has no ViewGroup parent. A view already
            // attached somewhere, even to another container, stays there and is only made visible.
            val parent = view.parent
            if ((parent as? ViewGroup) == null) {
                if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                    Log.v("FragmentManager", "SpecialEffectsController: Adding view $view to Container $container")
                }
                container.addView(view)
            }
            view.visibility = View.VISIBLE
        }
    } else {
        // A view without a ViewGroup parent is left as it is, so removing an already detached view
        // does nothing.
        val parent = view.parent
        val parentGroup = parent as? ViewGroup

        if (parentGroup != null) {
            if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
                Log.v("FragmentManager", "SpecialEffectsController: Removing view $view from container $parentGroup")
            }
            parentGroup.removeView(view)
        }
    }
}

/**
 * Uses the tag size of field. The four-argument overload below uses the plain varint size of field
 * instead and adds one more size.
 */
fun combinedVarintSize(field: Int, expected: Int, actual: Int): Int = VarintSizes.tagSize(field) + expected + actual

fun combinedVarintSize(field: Int, expected: Int, actual: Int, value: Int): Int = VarintSizes.varintSize(field) + expected + actual + value

/**
 * Int arithmetic wraps on overflow. Example: base 1, left "a" (hash 97) and right 31 give (1 + 97)
 * * 31 = 3038.
 */
fun hashCombine(base: Int, left: String, right: Int): Int = (base + left.hashCode()) * right

/**
 * The binder is read before recycle. Because the parcel is recycled here, the caller must not
 * touch it afterwards.
 */
fun readBinderInterface(parcel: Parcel): RemoteObject {
    val binder = RemoteObjectStub.fromBinder(parcel.readStrongBinder())
    parcel.recycle()
    return binder
}

@Suppress("unused")
fun createShapeDrawable(shape: Int): GradientDrawable = GradientDrawable().apply {
    setShape(shape)
}

/**
 * Returns the exception without throwing it. Reading list[index] first throws instead if index is
 * out of range or the element is null.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun listCastException(index: Int, list: ArrayList<*>): ClassCastException {
    list[index]!!.javaClass
    return ClassCastException()
}

/**
 * The number follows the prefix despite the argument order: value 5 with prefix "id=" gives
 * "id=5".
 */
@Suppress("NOTHING_TO_INLINE")
inline fun concatIntAndString(value: Int, prefix: String): String =
    StringBuilder(prefix).append(value).toString()

@Suppress("NOTHING_TO_INLINE")
inline fun concatIntStrings(value: Int, prefix: String, suffix: String): String =
    StringBuilder(prefix).append(value).append(suffix).toString()

@Suppress("NOTHING_TO_INLINE")
inline fun loadLocalizedString(
    service: FallDetectionService,
    contextExpression: String,
    field: Str,
    key: String,
    fallback: String
): String {
    val applicationContext = service.applicationContext
    // A null application context throws here, with contextExpression in the message, before field
    // is consulted.
    Intrinsics.checkNotNullExpressionValue(applicationContext, contextExpression)
    return field.get(applicationContext, key, fallback)
}

@Suppress("NOTHING_TO_INLINE")
inline fun concatMixed(prefix: String, middle: Int, suffix: String, tail: Int): String =
    StringBuilder().append(prefix).append(middle).append(suffix).append(tail).toString()

@Suppress("NOTHING_TO_INLINE")
inline fun concatWithObject(value: String, suffix: LogSubject, tail: String): String =
    StringBuilder().append(value).append(suffix).append(tail).toString()

@Suppress("NOTHING_TO_INLINE")
inline fun concatTwo(left: String, right: String): String =
    StringBuilder().append(left).append(right).toString()

@Suppress("NOTHING_TO_INLINE")
inline fun concatThree(left: String, middle: String, right: String): String =
    StringBuilder().append(left).append(middle).append(right).toString()

/**
 * A null suffix is appended as the four characters "null".
 */
@Suppress("NOTHING_TO_INLINE")
inline fun concatBuilder(prefix: String, suffix: StringBuilder?): String =
    StringBuilder().append(prefix).append(suffix).toString()

/**
 * Mutates the caller's builder and returns everything in it, not only the two new pieces.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun appendIntAndString(receiver: StringBuilder, value: Int, suffix: String): String =
    receiver.append(value).append(suffix).toString()

@Suppress("NOTHING_TO_INLINE")
inline fun appendStrings(receiver: StringBuilder, left: String, right: String): String =
    receiver.append(left).append(right).toString()

@Suppress("NOTHING_TO_INLINE")
inline fun newBuilderIntStrings(value: Int, prefix: String, suffix: String): StringBuilder =
    StringBuilder(prefix).append(value).append(suffix)

@Suppress("NOTHING_TO_INLINE")
inline fun newBuilderStrings(prefix: String, suffix: String, tail: String): StringBuilder =
    StringBuilder().append(prefix).append(suffix).append(tail)

@Suppress("NOTHING_TO_INLINE")
inline fun createWebKitError(code: String?, message: String?, details: String?): Failure =
    Failures.wrapFailure(AndroidWebKitError(code, message, details))

// Throws the runtime's parameter-null error, naming the first caller outside the runtime class.
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
fun throwIfParameterNull(flag: Int, parameterName: String) {
    if (flag == 0) {
        val stackTrace = Thread.currentThread().stackTrace
        val name = Intrinsics::class.java.name
        var index = 0
        // The first loop skips the frames above the runtime class. The second skips every
        // consecutive frame of that class, leaving index on the first frame outside it, which the
        // message names.
        while (stackTrace[index].className != name) {
            index++
        }
        while (stackTrace[index].className == name) {
            index++
        }
        val element = stackTrace[index]
        val message = "Parameter specified as non-null is null: method " + element.className + "." +
            element.methodName + ", parameter " + parameterName
        val exception = NullPointerException(message)
        // Strips the runtime class's frames from the exception's trace before it is thrown.
        Intrinsics.sanitizeStackTrace(exception, Intrinsics::class.java.name)
        throw exception
    }
}

@Suppress("NOTHING_TO_INLINE")
inline fun requireNullCast(value: Any?) {
    // Only null passes; any other value throws a ClassCastException with no message.
    if (value != null) {
        throw ClassCastException()
    }
}

@Suppress("NOTHING_TO_INLINE")
inline fun logError(message: String, suffix: String, tag: String) {
    Log.e(tag, StringBuilder().append(message).append(suffix).toString())
}

@Suppress("NOTHING_TO_INLINE")
inline fun invokeWithWrapper(value: Failure, callback: (Any?) -> Any?) {
    // resultOf wraps the value before the callback sees it, and the callback's return value is
    // dropped.
    callback.invoke(resultOf(value))
}

@Suppress("NOTHING_TO_INLINE")
inline fun invokeWithUnit(value: Unit, callback: (Any?) -> Any?) {
    callback.invoke(resultOf(value))
}

/**
 * Ten token codes, 1 to 10, have names. Any other code returns the text "null".
 */
fun jsonTokenName(token: Int): String = when (token) {
    3 -> "BEGIN_OBJECT"
    1 -> "BEGIN_ARRAY"
    7 -> "NUMBER"
    2 -> "END_ARRAY"
    5 -> "NAME"
    6 -> "STRING"
    9 -> "NULL"
    10 -> "END_DOCUMENT"
    8 -> "BOOLEAN"
    4 -> "END_OBJECT"
    else -> "null"
}
