/*
 * Keeps a self-renewing alarm chain that fires every 13 minutes and runs a SystemGuardian audit.
 * schedule arms one RTC_WAKEUP alarm whose PendingIntent targets ACTION_PULSE inside the app
 * package. onReceive arms the next alarm first, then starts a new thread for the work while
 * goAsync holds the broadcast open. ensureAlive checks whether that PendingIntent still exists and
 * rebuilds the chain when it does not.
 */
package com.veltelix.iam_ok

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class GuardianPulseReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_PULSE = "com.iam_ok.GUARDIAN_PULSE"
        private const val REQ_CODE = 7301
        /**
         * 13 × 60 × 1000 = 780000 ms.
         */
        private const val PULSE_INTERVAL_MS = 13L * 60L * 1000L

        /**
         * The request code and intent are the same each time, so FLAG_UPDATE_CURRENT reuses one
         * PendingIntent and re-arming replaces the earlier alarm instead of adding a second one.
         */
        private fun buildPi(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context, REQ_CODE,
            Intent(ACTION_PULSE).setPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        fun ensureAlive(context: Context) {
            // FLAG_NO_CREATE returns null instead of creating anything, so this only checks
            // whether the pulse PendingIntent exists.
            val alive = PendingIntent.getBroadcast(
                context, REQ_CODE,
                Intent(ACTION_PULSE).setPackage(context.packageName),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) != null
            if (!alive) {
                android.util.Log.d("IAM_OK_PULSE", "Nabız zinciri kopmuş — yeniden kuruluyor")
                schedule(context)
            }
        }

        /** Nabız denetimini çalıştırır; sonunda goAsync tutuşunu her durumda bırakır. */
        @JvmStatic
        fun onPulse(context: Context, result: BroadcastReceiver.PendingResult) {
            try {
                SystemGuardian.audit(context.applicationContext, "pulse")
            } catch (e: Exception) {
                Log.e("IAM_OK_PULSE", "Nabız denetimi hatası: ${e.message}")
            } finally {
                try { result.finish() } catch (_: Exception) {}
            }
        }

        fun schedule(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = buildPi(context)
            val triggerAt = System.currentTimeMillis() + PULSE_INTERVAL_MS
            try {
                // On Android 12 and later, exact alarms need permission; without it the inexact
                // alarm that may still fire while idle is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                } else {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                }
            } catch (e: Exception) {
                // If the first call throws, one inexact attempt follows and its own failure is
                // ignored, which can leave no alarm armed.
                try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi) } catch (_: Exception) {}
                android.util.Log.w("IAM_OK_PULSE", "Nabız kurulamadı: ${e.message}")
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_PULSE) return
        // The next pulse is armed before any work starts, so a failed audit does not break the
        // chain.
        schedule(context)
        val result = goAsync()
        // The async result goes to the new thread instead of being finished here.
        Thread(DispatchCall(context, 4, result)).start()
    }
}
