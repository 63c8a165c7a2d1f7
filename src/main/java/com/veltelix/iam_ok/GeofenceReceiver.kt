/*
 * Receives geofence-related broadcasts and routes each one by its action. Clock changes reschedule
 * the poll. The poll action runs GeofenceManager.poll and then a SystemGuardian audit. The retry
 * and mail actions unpack their intent extras and hand them to GeofenceManager. The
 * acknowledgement action cancels the notification, the retries and the speech, then starts a
 * snooze. onReceive keeps the broadcast open with goAsync and, whatever handleAction does, posts
 * the release to the main looper after a fixed delay.
 */
package com.veltelix.iam_ok

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

class GeofenceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // goAsync lets the broadcast outlive onReceive, but the PendingResult must be finished
        // later, which the delayed post below arranges.
        val result = goAsync()
        // The mail action gets 9000 ms before release, and every other action gets 12000 ms.
        val killMs = if (intent.action == ACTION_GBH)
            9000L
        else
            12000L

        // The post sits in finally, so it is scheduled even if handleAction throws.
        try {
            handleAction(context, intent)
        } finally {
            // Keep the async broadcast alive for a while so started work can finish
            Handler(Looper.getMainLooper()).postDelayed(
                ReceiverFinishRunnable(result, 2), killMs
            )
        }
    }

    private fun handleAction(context: Context, intent: Intent) {

        // Clock-change broadcasts end in this branch and never reach the when block, even when
        // shouldHandle declines them.
        if (TimeChangeGuard.isTimeChange(intent.action)) {
            if (TimeChangeGuard.shouldHandle(context, "kh")) {
                try {
                    val prefs = context.getSharedPreferences(
                        "iam_ok_native", Context.MODE_PRIVATE)
                    // The master switch defaults to on, so a missing key still reschedules the
                    // poll.
                    if (!prefs.getBoolean("kh_master_enabled", true)) return
                    GeofenceManager.schedulePoll(context)
                    Log.d("IAM_OK_KH", "Saat değişti — yoklama yeniden kuruldu")
                } catch (e: Exception) {
                    Log.w("IAM_OK_KH", "Saat değişimi sonrası yoklama kurulamadı: ${e.message}")
                }
            }
            return
        }

        when (intent.action) {

            "com.iam_ok.KH_POLL" -> {
                Log.d("IAM_OK_KH", "Poll tetiklendi")
                GeofenceManager.poll(context)
                SystemGuardian.audit(context, "kh_poll")
            }

            ACTION_RETRY -> {
                // A missing id becomes -1, and a missing title drops the broadcast. Note and sound
                // fall back to empty strings, isEnter to true and retryNo to 2.
                val id        = intent.getIntExtra("id", -1)
                val title     = intent.getStringExtra("title") ?: return
                val note      = intent.getStringExtra("note") ?: ""
                val soundUri  = intent.getStringExtra("soundUri") ?: ""
                val isEnter   = intent.getBooleanExtra("isEnter", true)
                val retryNo   = intent.getIntExtra("retryNo", 2)
                Log.d("IAM_OK_KH", "Tekrar alarmı tetiklendi: ${retryNo}. kez")

                val geo = context.getSharedPreferences("iam_ok_geofence", Context.MODE_PRIVATE)
                // A snooze deadline still in the future cancels this retry. With no stored
                // deadline the default 0 is already past, so the retry goes ahead.
                if (geo.getLong("gf_snooze_until_${id}", 0L) > System.currentTimeMillis()) {
                    Log.d("IAM_OK_KH", "Retry iptal — esneme aktif: id=$id")
                    return
                }

                GeofenceManager.sendRetryNotification(context, id, title, note, soundUri, isEnter, retryNo)
            }

            ACTION_GBH -> {
                val id           = intent.getIntExtra("id", -1)
                val title        = intent.getStringExtra("title") ?: return
                val note         = intent.getStringExtra("note") ?: ""
                // Contact lists arrive as JSON array strings and default to an empty array, and
                // missing coordinates default to 0.0.
                val contactIds   = intent.getStringExtra("contactIds") ?: "[]"
                val emergencyIds = intent.getStringExtra("emergencyContactIds") ?: "[]"
                val lat          = intent.getDoubleExtra("lat", 0.0)
                val lng          = intent.getDoubleExtra("lng", 0.0)
                Log.d("IAM_OK_KH", "GBH mail alarmı tetiklendi: $title")
                GeofenceManager.sendGbhMail(context, id, title, note, contactIds, emergencyIds, lat, lng)
            }

            "com.iam_ok.KH_GORDUM" -> {
                val id = intent.getIntExtra("id", -1)
                Log.d("IAM_OK_KH", "Gördüm basıldı: id=$id")
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .cancel(id + 6000)
                TtsManager.stopRepeat()
                GeofenceManager.cancelRetryAlarms(context, id)
                if (id != -1) {
                    // markSeen is skipped when the id extra was absent, since the default -1
                    // stands for that case.
                    KhLogManager.markSeen(context, id)
                }
                val gPrefs = context.getSharedPreferences("iam_ok_geofence", Context.MODE_PRIVATE)
                // The snooze length is stored per id and defaults to 720 minutes when unset.
                val snoozeMin = gPrefs.getInt("kh_snooze_min_$id", 720)
                GeofenceManager.startSnooze(context, id, snoozeMin)
                // The acknowledgement resets this id's retry counter to 0.
                gPrefs.edit().putInt("gf_retry_$id", 0).apply()
                // The completion broadcast is limited to this app's package and carries the same
                // id.
                context.sendBroadcast(
                    Intent("com.iam_ok.KH_GORDUM_DONE")
                        .setPackage(context.packageName)
                        .putExtra("id", id)
                )
                Log.d("IAM_OK_KH", "Gördüm tamamlandı: id=$id")
            }
        }
    }

    companion object {
        /** Ends the async broadcast (ReceiverFinishRunnable kind 2). */
        @JvmStatic
        fun finishResult(result: PendingResult) {
            // Exceptions from finish are swallowed, so a late or repeated call does not crash the
            // main thread.
            try { result.finish() } catch (_: Exception) {}
        }

        private const val ACTION_RETRY = "com.iam_ok.KH_RETRY"
        private const val ACTION_GBH   = "com.iam_ok.GBH_MAIL"
    }
}
