/*
 * One class fills many unrelated callback and factory roles. It picks its behaviour from the
 * integer kind and casts the untyped value to whatever that kind expects. A kind 4 holder wraps a
 * platform ContentInfo for reading, a kind 3 holder wraps a ContentInfo.Builder, and build turns
 * the second into the first. Other kinds send location calls over a parcel service, release a
 * CountDownLatch, resume a Waiter from a finished task, report profile install results, create
 * instances reflectively, or guard a DataStore state cell with a compare-and-set loop. Calling a
 * method on a holder of the wrong kind fails with a ClassCastException at its cast.
 */
package app.profile

import datastore.Absent
import datastore.AtomicCell
import datastore.Broken
import datastore.Counted
import datastore.Final
import datastore.Sentinels
import datastore.State
import datastore.Unset
import listeners.DelegateListener
import listeners.ListenerRegistry
import listeners.ReleaseCallback
import location.LocationApi
import location.LocationClient
import location.LocationService
import location.LocationServiceImpl
import location.ParcelService
import location.ParcelUtils
import location.SettingsClient
import location.SettingsResultBinder
import profileinstall.ResultReporter
import reflect.InstanceFactory
import reflect.InstanceSource
import reflect.ReflectionHelper
import tasks.CompleteListener
import tasks.FailureListener
import tasks.Failures
import tasks.LocationTask
import tasks.LocationTaskHandle
import tasks.ResultSignal
import tasks.SuccessListener
import tasks.TaskHolder
import tasks.TaskSource
import tasks.Waiter
import widget.EditTextHolder
import widget.TextHolder
import lifecycle.dispatch.ContentBuilder
import lifecycle.dispatch.ContentResult
import lifecycle.dispatch.ContentWrapper

import kotlin.NoWhenBranchMatchedException

import android.app.PendingIntent
import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.SparseIntArray
import android.view.ContentInfo
import android.widget.EditText
import android.widget.TextView

import androidx.profileinstaller.ProfileInstallReceiver

import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.location.LocationSettingsRequest

import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

// Shared holder whose behaviour depends on kind; value holds the kind-specific object.
class TypedHolder : InstanceSource, ContentWrapper, ContentBuilder, CompleteListener, DelegateListener, ResultReporter, RemoteCall<Any, Any>, SuccessListener, FailureListener, ResultSignal {
    /**
     * Selects the branch in accept, onResult, createInstance and toString; the other methods
     * ignore it and depend only on the runtime type of value.
     */
    @JvmField
    val kind: Int
    /**
     * Kind-specific payload; every override casts it without checking, so it must match the kind
     * chosen at construction.
     */
    @JvmField
    var value: Any? = null

    constructor(kind: Int, value: Any?) : super() {
        this.kind = kind
        this.value = value
    }

    /**
     * The flag is never read and value stays null, so the caller must assign value before calling
     * any method that casts it.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * Supplies a fresh default payload: kind 22 gets a SparseIntArray, 28 a latch counting down
     * from one, 10 a state cell starting at Absent.instance, 29 a new LocationTask, and any other
     * kind an AtomicInteger at zero.
     */
    constructor(kind: Int) : this(kind, when (kind) {
        22 -> SparseIntArray()
        28 -> CountDownLatch(1)
        10 -> AtomicCell(Absent.instance)
        29 -> LocationTask()
        else -> AtomicInteger(0)
    })

    constructor(flag: Boolean) : this(11, AtomicBoolean(flag))

    constructor(view: TextView) : this(13, TextHolder(view))

    constructor(text: EditText) : this(12, EditTextHolder(text))

    constructor(info: ContentInfo) : this(4, info)

    /**
     * Holds a builder rather than a ContentInfo, so on this holder only the setters and build
     * work, not the getters.
     */
    constructor(data: ClipData, source: Int) : this(3, ContentInfoUtils.createBuilder(data, source))

    override fun getClip(): ClipData? {
        return (this.value as ContentInfo).clip
    }

    /**
     * Kind 19 completes source itself right after sending; other kinds leave completion to the
     * SettingsResultBinder carried in the parcel.
     */
    override fun accept(target: Any, taskSource: Any) {
        val source = taskSource as TaskSource
        when (this.kind) {
            19 -> {
                val client = target as LocationClient
                LocationApi.instance
                val intent = this.value as PendingIntent
                Preconditions.checkNotNull(intent)
                val service: ParcelService = client.getService() as LocationServiceImpl
                val parcel = service.obtainParcel()
                ParcelUtils.writeParcelable(parcel, intent)
                service.transact(6, parcel)
                // Completes the task with null as soon as transact returns, without waiting on any
                // callback.
                source.setResult(null)
            }
            else -> {
                val client = target as SettingsClient
                val request = this.value as LocationSettingsRequest
                Preconditions.checkArgument(true, "locationSettingsRequest can't be null")
                val service = client.getService() as LocationService
                // The binder wraps source, so the reply to this transaction is what completes that
                // task.
                val callback = SettingsResultBinder(0, source)
                val proxy: ParcelService = service as LocationServiceImpl
                val parcel = proxy.obtainParcel()
                ParcelUtils.writeParcelable(parcel, request)
                parcel.writeStrongBinder(callback)
                parcel.writeString(null)
                proxy.transact(63, parcel)
            }
        }
    }

    override fun onResult(result: Any?) {
        when (this.kind) {
            // Kind 27 treats the result as Void and completes the task held by the TaskHolder's
            // source; any other kind only releases a thread blocked on the latch.
            27 -> {
                result as Void?
                ((this.value as TaskHolder).source as TaskSource).task.complete()
            }
            else -> (this.value as CountDownLatch).countDown()
        }
    }

    override fun build(): ContentResult {
        // The built ContentInfo goes into a new kind 4 holder through the ContentInfo constructor,
        // so the result supports the getters and toString.
        return ContentResult(TypedHolder((this.value as ContentInfo.Builder).build()))
    }

    override fun logCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun setUri(uri: Uri?) {
        ContentInfoUtils.setUri(this.value as ContentInfo.Builder, uri)
    }

    override fun setFlags(flags: Int) {
        ContentInfoUtils.setFlags(this.value as ContentInfo.Builder, flags)
    }

    override fun signal() {
        (this.value as CountDownLatch).countDown()
    }

    override fun reportResult(code: Int, extra: Any?) {
        // Codes 1 to 8, 10 and 11 map to their names; 9 and any other code log an empty message.
        val message = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Missing-profile, IO and parse results are logged as errors with extra as the Throwable,
        // so extra must be null or a Throwable there or the cast fails.
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", message, extra as Throwable?)
        } else {
            Log.d("ProfileInstaller", message)
        }
        (this.value as ProfileInstallReceiver).setResultCode(code)
    }

    override fun getFlags(): Int {
        return (this.value as ContentInfo).flags
    }

    override fun getContentInfo(): ContentInfo {
        return this.value as ContentInfo
    }

    override fun getSource(): Int {
        return (this.value as ContentInfo).source
    }

    override fun createInstance(): Any? {
        when (this.kind) {
            // Kind 1 passes the Class to the shared allocator; every other kind calls a
            // no-argument Constructor, and both paths rethrow failures as RuntimeException.
            1 -> {
                val type = this.value as Class<*>
                try {
                    return InstanceFactory.allocator.newInstance(type)
                } catch (e: Exception) {
                    throw RuntimeException("Unable to create instance of $type. Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.", e)
                }
            }
            else -> {
                val ctor = this.value as Constructor<*>
                try {
                    return ctor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException("Failed to invoke constructor '" + ReflectionHelper.describe(ctor) + "' with no args", e)
                } catch (e: InvocationTargetException) {
                    // Unwraps InvocationTargetException so the exception thrown inside the
                    // constructor becomes the cause.
                    throw RuntimeException("Failed to invoke constructor '" + ReflectionHelper.describe(ctor) + "' with no args", e.cause)
                } catch (e: IllegalAccessException) {
                    ReflectionHelper.log
                    throw RuntimeException("Unexpected IllegalAccessException occurred (Gson 2.10.1). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.", e)
                }
            }
        }
    }

    override fun onFailure(exception: Exception) {
        (this.value as CountDownLatch).countDown()
    }

    fun getState(): State {
        return (this.value as AtomicCell).read() as State
    }

    override fun releaseListeners(callback: ReleaseCallback) {
        val registry = this.value as ListenerRegistry
        // The callback is installed before any pending task runs, and the list and current marker
        // are cleared only after the loop, so every task queued at entry runs once, in list order.
        ListenerRegistry.setCallback(registry, callback)
        for (task in ListenerRegistry.getPending(registry)) {
            ListenerRegistry.peek(registry)
            task.run()
        }
        ListenerRegistry.getPending(registry).clear()
        ListenerRegistry.setCurrent(registry, null)
    }

    override fun onComplete(task: LocationTaskHandle) {
        val exception = task.exception()
        // An exception resumes the waiter with a Failures wrapper, a canceled task without an
        // exception resumes with null, and any other task passes its result through.
        if (exception == null) {
            if ((task as LocationTask).canceled) {
                (this.value as Waiter).resumeWithNull(null)
            } else {
                (this.value as Waiter).resumeWith(task.result())
            }
        } else {
            (this.value as Waiter).resumeWith(Failures.fail(exception))
        }
    }

    fun updateState(newState: State) {
        val flow = this.value as AtomicCell
        var compare: Any? = null
        var update: Any? = null
        // Retries until the cell still holds the value read at the top, so a concurrent write
        // between the read and compareAndSet forces a fresh decision.
        do {
            compare = flow.read()
            // Unset and Absent.instance always take the new state, while Broken throws instead of
            // writing.
            val oldState = compare as State?
            update = when (oldState) {
                is Unset, Absent.instance -> newState
                is Counted -> {
                    // Counted states only move forward: with old version 3, a new version 4
                    // replaces it, but a new version 3 or 2 leaves the old state in place.
                    if (newState.version > oldState.version) newState else oldState
                }
                is Final -> {
                    // A Final state is never replaced, whatever the new state is.
                    oldState
                }
                is Broken -> throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                else -> throw NoWhenBranchMatchedException()
            }
            // Nulls are stored as the flow's sentinel value.
            val nullSymbol = Sentinels.empty
            // A null compare or update is swapped for Sentinels.empty, matching how the cell
            // stores null.
            if (compare == null) {
                compare = nullSymbol
            }
            if (update == null) {
                update = nullSymbol
            }
        } while (!flow.compareAndSet(compare, update))
    }

    override fun setExtras(bundle: Bundle?) {
        ContentInfoUtils.setExtras(this.value as ContentInfo.Builder, bundle)
    }

    override fun toString(): String {
        when (this.kind) {
            // Kind 4 prints the wrapped ContentInfo inside ContentInfoCompat braces; other kinds
            // use Any's default text.
            4 -> return "ContentInfoCompat" + "{" + this.value as ContentInfo + "}"
            else -> return super.toString()
        }
    }

    companion object {

        /**
         * Counts completed runs of chunk consecutive items among total. With total 5 and chunk 2,
         * runs close at items 2 and 4, giving 2; the leftover item adds nothing because run + 1 =
         * 2 is not above chunk.
         */
        fun countChunks(total: Int, chunk: Int): Int {
            var count = 0
            var run = 0
            for (i in 0 until total) {
                ++run
                if (run == chunk) {
                    count++
                    run = 0
                } else if (run > chunk) {
                    count++
                    run = 1
                }
            }
            // For chunk of 1 or more, run ends below chunk, so this adds nothing; with chunk 0 it
            // adds one more, so total 3 gives 4.
            return if (run + 1 > chunk) count + 1 else count
        }
    }
}
