package com.veltelix.iam_ok

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/** Gönderilen işi [kind] değerine göre ilgili sınıfın işleyicisine yönlendirir. */
class DispatchTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int
) : Runnable {

    /**
     * The text goes into second and the list into third. Case 1 of run reads them back in that
     * order.
     */
    constructor(result: MethodChannel.Result, list: List<*>, text: String) : this(result, text, list, 1)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Each kind expects fixed argument types. A mismatch throws ClassCastException inside run.
        // Any kind other than 0–3 goes to deliverPhaseEvent.
        when (kind) {
            0 -> AlarmReceiver.showWaitingFlashNote(first as Context, second as String, third as String)
            1 -> MainActivity.replyShutdownAudit(first as MethodChannel.Result, third as List<*>, second as String)
            2 -> MainActivity.runCoinWork(first as () -> Any?, second as MainActivity, third as MethodChannel.Result)
            3 -> MainActivity.replyCoinResult(first as Ref.ObjectRef<Any?>, second as MethodChannel.Result, third as Ref.ObjectRef<Any?>)
            else -> MainActivity.deliverPhaseEvent(first as MainActivity, second as String, third as String)
        }
    }
}
