/*
 * Receives the tick broadcast, passes its target time to VoiceClockManager.onTick, and keeps the
 * broadcast open with goAsync. A main-thread handler finishes the pending result 12 s later, so
 * speech started during the tick has time to run.
 */
package com.veltelix.iam_ok

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

class VoiceClockReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != VoiceClockManager.ACTION_TICK) return
        val pending = goAsync()
        try {
            // A missing extra gives 0, which announce treats as too late to speak, while onTick
            // still schedules the next tick.
            val target = intent.getLongExtra(VoiceClockManager.EXTRA_TARGET_MS, 0L)
            VoiceClockManager.onTick(context.applicationContext, target)
        } catch (e: Exception) {
            Log.e("IAM_OK_VCLOCK", "Tetik işlenemedi: ${e.message}")
        } finally {
            // Yayın, anons için 12 sn açık tutulup sonra kapatılır.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed(ReceiverFinishRunnable(pending, 4), 12_000)
        }
    }

    companion object {
        /** goAsync ile açık tutulan yayını kapatır; ikinci çağrıdaki hata yutulur. */
        @JvmStatic
        fun finishPendingResult(result: PendingResult) {
            try { result.finish() } catch (_: Exception) {}
        }
    }
}
