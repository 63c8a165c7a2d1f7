/*
 * Posts a warning notification 15 minutes before a reminder fires. The companion's schedule sets
 * an exact wake-up alarm whose PendingIntent carries the reminder's data to this receiver.
 * onReceive then makes sure the high-importance channel exists and posts the notification, which
 * can also play a chime and send a flash broadcast. The notification's close button sends a
 * broadcast with its own action back to this same receiver, which cancels the notification.
 * Scheduling, cancelling and the notification itself are all keyed on the reminder id plus
 * ID_OFFSET, so those calls must use the same id.
 */
package com.veltelix.iam_ok

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * Hatırlatıcı saatinden 15 dakika önce tetiklenir.
 */
class PreReminderReceiver : BroadcastReceiver() {

    companion object {
        const val CH_PRE        = "iam_ok_hz_pre_v1"
        /**
         * 15 × 60 × 1000 = 900000 ms, subtracted from the reminder time in schedule.
         */
        const val PRE_WARN_MS   = 15 * 60 * 1000L   // 15 dakika
        /**
         * Added to the reminder id for both the PendingIntent request code and the notification
         * id, so that reminder 5 uses 6005.
         */
        const val ID_OFFSET     = 6000

        const val EXTRA_ID       = "pre_hz_id"
        const val EXTRA_NOTE     = "pre_hz_note"
        const val EXTRA_CATEGORY = "pre_hz_category"
        const val EXTRA_TIME     = "pre_hz_time"
        const val EXTRA_SILENT   = "pre_hz_silent"

        /**
         * Sets no alarm when the warning time has already passed. For a reminder at 10:00 the
         * alarm is set for 9:45, and if it is 9:50 now the method returns without scheduling
         * anything.
         */
        fun schedule(
            context: Context, id: Int, triggerMs: Long,
            note: String, category: Int, time: String,
            isSilent: Boolean = false
        ) {
            val warnAtMs = triggerMs - PRE_WARN_MS
            if (warnAtMs <= System.currentTimeMillis()) return
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = buildPi(context, id, note, category, time, isSilent)
            // Uses the exact, idle-allowed RTC_WAKEUP alarm so that the warning can wake the
            // device at the computed wall-clock time.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, warnAtMs, pi)
        }

        /**
         * PendingIntent matching ignores extras, so an Intent without extras but with the same
         * component and request code finds the one built by buildPi. FLAG_NO_CREATE returns null
         * when nothing was scheduled, and then nothing is cancelled.
         */
        fun cancel(context: Context, id: Int) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = PendingIntent.getBroadcast(
                context, id + ID_OFFSET,
                Intent(context, PreReminderReceiver::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            if (pi != null) am.cancel(pi)
        }

        /**
         * FLAG_UPDATE_CURRENT replaces the extras when the same reminder id is scheduled again, so
         * a later schedule overrides an earlier one.
         */
        private fun buildPi(
            ctx: Context, id: Int, note: String,
            category: Int, timeStr: String, isSilent: Boolean
        ) = PendingIntent.getBroadcast(
            ctx, id + ID_OFFSET,
            Intent(ctx, PreReminderReceiver::class.java).apply {
                putExtra(EXTRA_ID,       id)
                putExtra(EXTRA_NOTE,     note)
                putExtra(EXTRA_CATEGORY, category)
                putExtra(EXTRA_TIME,     timeStr)
                putExtra(EXTRA_SILENT,   isSilent)
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * An app cannot raise a channel's importance after the channel is created. For that reason a
     * channel below IMPORTANCE_HIGH is deleted and created again, while a channel that is already
     * high is left as it is.
     */
    private fun createChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val existing = nm.getNotificationChannel(CH_PRE)
        if (existing != null) {
            if (existing.importance >= NotificationManager.IMPORTANCE_HIGH) return
            // Düşük öncelikli eski kanalı sil, sesi açık olanı oluştur
            nm.deleteNotificationChannel(CH_PRE)
        }
        val ch = NotificationChannel(
            CH_PRE, Str.get(ctx, "ktPrChannelName", "Yaklaşan Hatırlatıcılar"),
            NotificationManager.IMPORTANCE_HIGH   // Yüksek öncelik → ses çalar
        ).apply {
            description  = Str.get(ctx, "ktPrChannelDesc", "Hatırlatıcıdan 15 dakika önce gelen uyarılar")
            enableVibration(true)
            setShowBadge(true)
        }
        nm.createNotificationChannel(ch)
    }

    override fun onReceive(context: android.content.Context, intent: android.content.Intent) {
        // The close button in showNotification sends this action back to this receiver. In that
        // case only the notification is cancelled, and the alarm extras are not read.
        if (intent.action == "com.iam_ok.PRE_DISMISS") {
            val prId = intent.getIntExtra("pre_hz_id", -1)
            if (prId != -1) {
                val nm = context.getSystemService(android.content.Context.NOTIFICATION_SERVICE)
                    as android.app.NotificationManager
                nm.cancel(prId + ID_OFFSET)
            }
            return
        }

        val id       = intent.getIntExtra(EXTRA_ID, -1)
        val note     = intent.getStringExtra(EXTRA_NOTE)     ?: ""
        // When the extra is missing, category 7 is passed on to categoryEmoji.
        val category = intent.getIntExtra(EXTRA_CATEGORY, 7)
        val timeStr  = intent.getStringExtra(EXTRA_TIME)     ?: ""
        val isSilent = intent.getBooleanExtra(EXTRA_SILENT, false)
        // An alarm intent without the reminder id is ignored, so no notification is posted.
        if (id == -1) return

        createChannel(context)
        showNotification(context, id, note, category, timeStr, isSilent)
    }

    private fun showNotification(
        ctx: android.content.Context, id: Int, note: String,
        category: Int, timeStr: String, isSilent: Boolean
    ) {
        val nm       = ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE)
                           as android.app.NotificationManager
        val catEmoji = ReminderReceiver.categoryEmoji(ctx, category)
        val title    = Str.get(ctx, "ktPrTitle",
                           "%emoji% 15 dakika sonra hatırlatıcınız var",
                           Pair("emoji", catEmoji))
        val text = if (note.isNotEmpty()) "$timeStr — $note" else timeStr

        // getLaunchIntentForPackage may return null. In that case an empty Intent is wrapped in
        // its place.
        val openIntent = ctx.packageManager
            .getLaunchIntentForPackage(ctx.packageName)
            ?.apply {
                flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                        android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("open_settings_tab", 0)
            }

        val openPi = android.app.PendingIntent.getActivity(
            ctx, id + ID_OFFSET,
            openIntent ?: android.content.Intent(),
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or
            android.app.PendingIntent.FLAG_IMMUTABLE
        )

        // Kapat butonu — tek tık
        val dismissIntent = android.content.Intent("com.iam_ok.PRE_DISMISS")
        dismissIntent.setClass(ctx, PreReminderReceiver::class.java)
        dismissIntent.putExtra("pre_hz_id", id)
        // Uses request code id + ID_OFFSET + 1 so that this broadcast PendingIntent stays separate
        // from the content PendingIntent built for the same id.
        val dismissPi = android.app.PendingIntent.getBroadcast(
            ctx, id + ID_OFFSET + 1, dismissIntent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or
            android.app.PendingIntent.FLAG_IMMUTABLE
        )

        // Ses/titreşim ayarına göre yapılandır
        val sp = ctx.getSharedPreferences("iam_ok_native", android.content.Context.MODE_PRIVATE)
        val vibrate    = sp.getBoolean("reminder_vibrate", true)
        val graceFlash = sp.getBoolean("grace_flash", false)

        val notif = NotificationCompat.Builder(ctx, CH_PRE).apply {
            setSmallIcon(android.R.drawable.ic_dialog_info)
            setContentTitle(title)
            setContentText(text)
            setStyle(NotificationCompat.BigTextStyle().bigText(text))
            setAutoCancel(true)
            setPriority(NotificationCompat.PRIORITY_DEFAULT)
            setContentIntent(openPi)
            addAction(android.R.drawable.ic_menu_close_clear_cancel, "✖ Kapat", dismissPi)
            // In silent mode the notification makes no sound and no vibration. When vibration is
            // turned off in the settings, a one-entry zero pattern stops the builder-level
            // vibration.
            when {
                isSilent -> {
                    // Sessiz modda ses ve titreşim yok
                    setSilent(true)
                }
                !vibrate -> {
                    // Titreşim kapalı ama ses açık: sadece ses çalacak, titreşim yok
                    setVibrate(longArrayOf(0))
                }
            }
        }.build()

        // Posts under the same id that the dismiss path cancels.
        nm.notify(id + ID_OFFSET, notif)

        // Ses ayarına göre çal
        if (!isSilent) {
            val vol = sp.getFloat("chime_volume", 0.5f).toDouble()
            val hzFile = java.io.File(ctx.filesDir, "selected_hz.cache")
            // Takes the cached file only when it exists and is not empty. Otherwise it falls back
            // to the custom path stored in preferences.
            val chimePath = if (hzFile.exists() && hzFile.length() > 0) hzFile.absolutePath
                            else sp.getString("chime_custom_path","") ?: ""
            ChimeManager.playChime(ctx, vol, chimePath)
        }

        // Grace Flash açıksa flaş göster
        if (!isSilent && graceFlash) {
            val flashIntent = android.content.Intent("com.iam_ok.PLAY_FLASH")
            flashIntent.setClass(ctx, SoundBroadcastReceiver::class.java)
            flashIntent.putExtra("times", 2)
            ctx.sendBroadcast(flashIntent)
        }
    }
}
