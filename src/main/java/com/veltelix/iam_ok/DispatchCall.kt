/*
 * Holds two untyped arguments and an integer selector, and when run passes them to one of thirteen
 * static handlers in several classes. The constructor order is first, kind, second, so the
 * selector sits between the two values. The handler chosen by kind decides which casts are
 * applied, so whoever builds the task must pair each kind with the right argument types.
 */
package com.veltelix.iam_ok

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

/** Gönderilen işi [kind] değerine göre ilgili sınıfın işleyicisine yönlendirir. */
class DispatchCall(
    val first: Any?,
    val kind: Int,
    val second: Any?
) : Runnable {

    /**
     * The handler runs on whatever thread executes this Runnable, and any exception it throws
     * passes straight out of run.
     */
    override fun run() {
        // Each kind fixes the types that first and second must have. A mismatch throws
        // ClassCastException when the task runs. Any kind outside 0–11 is sent to showKeyboard.
        when (kind) {
            0 -> SpeedTestActivity.onNetInfo(first as SpeedTestActivity, second as SpeedTestActivity.NetInfo)
            1 -> AlarmReceiver.postServiceSummary(first as NotificationManager, second as Notification)
            2 -> AlarmReceiver.regroupProtectionNotification(first as NotificationManager, second as Context)
            3 -> ClipboardOverlayService.onPanelLayout(first as ClipboardOverlayService, second as LinearLayout)
            4 -> GuardianPulseReceiver.onPulse(first as Context, second as BroadcastReceiver.PendingResult)
            5 -> MainActivity.regroupProtectionNotification(first as NotificationManager, second as MainActivity)
            6 -> MainActivity.runShutdownAudit(first as MainActivity, second as MethodChannel.Result)
            // Here first is a Kotlin Ref.BooleanRef, a mutable holder whose element field both the
            // caller and the handler can reach.
            7 -> OverlayService.onSosCountdownTick(first as Ref.BooleanRef, second as OverlayService)
            8 -> OverlayService.onOverlayLayout(first as OverlayService, second as LinearLayout)
            9 -> SpeedTestActivity.onStatusText(first as SpeedTestActivity, second as String)
            10 -> SpeedTestActivity.onSpeedError(first as SpeedTestActivity, second as Exception)
            11 -> SystemGuardian.speakWarning(first as Context, second as String)
            else -> TodoEditorView.showKeyboard(first as TodoEditorView, second as EditText)
        }
    }
}
