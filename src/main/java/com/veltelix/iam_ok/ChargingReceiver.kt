package com.veltelix.iam_ok

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Şarj takıldı / çıkarıldı — IamOkApplication tarafından dinamik olarak kaydedilir.
 * Durumu ve pil yüzdesini etkinlik günlüğüne yazar; yayın goAsync ile işçi
 * iş parçacığında işlenir ve finishPendingResult ile (ReceiverFinishRunnable tür 1) kapatılır.
 */
class ChargingReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val connected = when (intent.action) {
            Intent.ACTION_POWER_CONNECTED -> true
            Intent.ACTION_POWER_DISCONNECTED -> false
            else -> return
        }
        val app = context.applicationContext
        val pending = goAsync()
        Thread {
            try {
                val level = try {
                    (app.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)
                        ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
                } catch (_: Exception) { -1 }
                val levelText = if (level in 0..100) " (%$level)" else ""
                val msg = if (connected)
                    Str.get(app, "ktChargeConnected", "🔌 Şarj takıldı%level%", "level" to levelText)
                else
                    Str.get(app, "ktChargeDisconnected", "🔋 Şarj çıkarıldı%level%", "level" to levelText)
                AlarmReceiver.writeActivityLog(app, "INFO", "system", msg)
                Log.d("IAM_OK_CHARGE", "Şarj durumu: connected=$connected level=$level")
            } catch (e: Exception) {
                Log.e("IAM_OK_CHARGE", "Şarj durumu işlenemedi: ${e.message}")
            } finally {
                Handler(Looper.getMainLooper()).post(ReceiverFinishRunnable(pending, 1))
            }
        }.start()
    }

    companion object {
        /** goAsync ile açık tutulan yayını kapatır; ikinci çağrıdaki hata yutulur. */
        @JvmStatic
        fun finishPendingResult(result: PendingResult?) {
            try { result?.finish() } catch (_: Exception) { }
        }
    }
}
