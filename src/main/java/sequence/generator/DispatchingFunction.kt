/*
 * Provides one function object whose behaviour kind selects. Most kinds cast the receiver to a
 * required type and pass it to a formatter or key builder, so a receiver of the wrong type throws
 * ClassCastException.
 */
package sequence.generator

import android.content.Context
import com.veltelix.iam_ok.CoinEngine
import com.veltelix.iam_ok.FallDetectionService
import com.veltelix.iam_ok.MainActivity
import com.veltelix.iam_ok.SpeedTestActivity
import com.veltelix.iam_ok.Str
import com.veltelix.iam_ok.SystemStatusActivity
import prefs.PreferenceKey
import random.threadlocal.SharedRandom
import storage.FilePathKey
import kotlinx.coroutines.Job
import java.io.File
import java.net.InetAddress
import kotlin.coroutines.CoroutineContext

class DispatchingFunction(
    val kind: Int,
) : (Any?) -> Any? {
    /**
     * A negative kind, or one above 11, falls through to formatBullet.
     */
    override fun invoke(receiver: Any?): Any? = when (kind) {
        // The receiver is ignored. A draw below 2147418112, plus 65536, lands between 65536 and
        // Int.MAX_VALUE.
        0 -> SharedRandom.instance.nextBelow(2147418112) + 65536
        1 -> {
            val file = receiver as File
            // Canonicalising resolves relative parts and symbolic links, so different File objects
            // for the same file yield the same key. It may throw IOException.
            val absolutePath = file.canonicalFile.absolutePath
            FilePathKey(absolutePath)
        }
        2 -> {
            // Yields null for a null element or for one that is not a Job.
            val element = receiver as CoroutineContext.Element?
            element as? Job
        }
        3 -> {
            receiver as Context
            emptyList<Any?>()
        }
        4 -> {
            val entry = receiver as Map.Entry<*, *>
            val message = entry.value
            // Byte arrays are listed by value, so [1, 2] becomes "1, 2". Each line takes the form
            // "  key = 1, 2".
            val text = if (message is ByteArray) {
                message.joinToString(", ")
            } else {
                entry.value.toString()
            }
            "  " + (entry.key as PreferenceKey).name + " = " + text
        }
        5 -> CoinEngine.pinHashByteHex(receiver as Byte)
        6 -> CoinEngine.backupHashByteHex(receiver as Byte)
        7 -> CoinEngine.deviceIdByteHex(receiver as Byte)
        8 -> FallDetectionService.toDoubleText(receiver)
        9 -> MainActivity.formatLabel(receiver as String)
        10 -> SpeedTestActivity.hostAddressText(receiver as InetAddress)
        11 -> Str.placeholderText(receiver as MatchResult)
        else -> SystemStatusActivity.formatBullet(receiver as String)
    }
}
