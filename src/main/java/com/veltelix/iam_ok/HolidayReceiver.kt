/*
 * Runs a once-a-day check for listed holidays and alerts the user when today matches one.
 * scheduleWithCache stores Dart's whole argument map as JSON in prefs, sets an active flag and
 * arms a one-shot exact alarm for the next notification time. onReceive reads that cache and stops
 * if it is inactive. Boot, package-replace and restore broadcasts only re-arm the alarm, and time
 * changes re-arm it when TimeChangeGuard allows. The check action runs checkToday and then re-arms
 * for the next day, because no repeating alarm exists. checkToday saves today's date before
 * alerting, so a day is handled at most once.
 */
package com.veltelix.iam_ok

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Tatil günleri (OGT) kontrolü. Dart `scheduleHolidayCheck` ile tatil listesini ve ayarları verir;
 * liste önbelleğe (prefs) yazılır ve her gün bildirim saatinde bir alarm kontrolü çalıştırır.
 * O gün listedeki bir tatilse: bildirim, `ogt` türünde flash not, geçmiş kaydı
 * (HolidayLogManager) ve açıksa tatil maili.
 *
 * Dart argümanları: `holidays` (liste; her öğe `date` "yyyy-MM-dd…", `title`, `note`, `type`),
 * `notificationHour` (varsayılan 9), `notificationMinute` (0), `mailEnabled` (false).
 */
class HolidayReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_CHECK = "com.iam_ok.HOLIDAY_CHECK"
        const val CH_OGT = "iam_ok_ogt_v1"
        const val PREFS_NAME = "iam_ok_holiday"
        const val KEY_CACHE = "holiday_cache_json"
        const val KEY_ACTIVE = "holiday_active"
        const val KEY_LAST_DATE = "holiday_last_checked"
        /**
         * Request code of the single check PendingIntent; buildPi always uses it with the same
         * action and class, so cancel finds the armed alarm and a new schedule replaces it.
         */
        const val REQ_CODE = 9400
        /**
         * Notification ids and content-intent request codes are this plus the holiday's list
         * index, e.g. index 2 gives 9502, so two holidays on one day get separate notifications.
         */
        const val NOTIF_BASE = 9500

        /** Dart'ın tüm argümanlarını önbelleğe yazar ve günlük kontrolü kurar. */
        @JvmStatic
        fun scheduleWithCache(context: Context, args: Map<*, *>) {
            // The whole map is cached, so later reads use the keys Dart sent (holidays,
            // notificationHour, notificationMinute, mailEnabled).
            val cache = JSONObject(args)
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_CACHE, cache.toString())
                .putBoolean(KEY_ACTIVE, true)
                .apply()
            schedule(context, cache)
        }

        @JvmStatic
        fun cancel(context: Context) {
            // Only the alarm and the active flag are cleared; the cached JSON stays, but cache()
            // returns null until scheduleWithCache runs again.
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(buildPi(context))
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_ACTIVE, false).apply()
            Log.d("IAM_OK_OGT", "Tatil kontrolü iptal edildi")
        }

        /** Bir sonraki kontrol anı: bugün bildirim saatinde, geçtiyse yarın. */
        fun nextCheckMs(hour: Int, minute: Int, nowMs: Long = System.currentTimeMillis()): Long {
            // Example: now 10:30 with hour 9 gives today 09:00, which has passed, so the result is
            // tomorrow 09:00; at 08:00 it is today 09:00. Time zone is the device default.
            val cal = Calendar.getInstance().apply {
                timeInMillis = nowMs
                set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }
            // Uses <=, so a time exactly equal to now counts as passed and moves to the next day.
            if (cal.timeInMillis <= nowMs) cal.add(Calendar.DAY_OF_MONTH, 1)
            return cal.timeInMillis
        }

        private fun schedule(context: Context, cache: JSONObject) {
            // optInt falls back to 09:00 when Dart sent no hour or minute.
            val at = nextCheckMs(cache.optInt("notificationHour", 9), cache.optInt("notificationMinute", 0))
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // One-shot alarm: the daily cycle continues only because every check and every re-arm
            // broadcast calls schedule again.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, buildPi(context))
            Log.d("IAM_OK_OGT", "Tatil kontrolü kuruldu: ms=$at")
        }

        private fun buildPi(context: Context): PendingIntent =
            PendingIntent.getBroadcast(
                context, REQ_CODE,
                Intent(ACTION_CHECK).setClass(context, HolidayReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        /**
         * Returns null when the flag is off, nothing is cached, or the stored text is not valid
         * JSON.
         */
        private fun cache(context: Context): JSONObject? {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            if (!prefs.getBoolean(KEY_ACTIVE, false)) return null
            return try { JSONObject(prefs.getString(KEY_CACHE, null) ?: return null) } catch (e: Exception) { null }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d("IAM_OK_OGT", "onReceive action=$action")
        // Without an active cache (never scheduled, or cancelled) there is nothing to do.
        val cache = cache(context) ?: return

        // These broadcasts only re-arm the alarm and never run a holiday check, so a boot after
        // the notification time notifies nothing that day.
        when (action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.iam_ok.GUARDIAN_RESTORE" -> { schedule(context, cache); return }
        }
        if (TimeChangeGuard.isTimeChange(action)) {
            if (TimeChangeGuard.shouldHandle(context, "ogt")) schedule(context, cache)
            return
        }
        // Any other action is ignored without re-arming.
        if (action != ACTION_CHECK) return

        try {
            checkToday(context, cache)
        } finally {
            // The next day's check is armed even if this one failed.
            schedule(context, cache)
        }
    }

    private fun checkToday(context: Context, cache: JSONObject) {
        // Locale.US keeps the digits ASCII so they compare with Dart's date strings; the date
        // follows the device time zone.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // One check per day: a second firing the same day (clock change, restore) notifies nothing.
        if (prefs.getString(KEY_LAST_DATE, "") == today) return
        // Saved before the loop, so if a later step throws, the day is still marked done and its
        // remaining holidays are not retried.
        prefs.edit().putString(KEY_LAST_DATE, today).apply()

        // A missing list loops zero times, but today stays marked as checked.
        val holidays = cache.optJSONArray("holidays") ?: JSONArray()
        for (i in 0 until holidays.length()) {
            val h = holidays.optJSONObject(i) ?: continue
            // Dart may send a full ISO time stamp; only its date part is compared.
            if (h.optString("date").take(10) != today) continue
            val title = h.optString("title")
            val note = h.optString("note")
            val type = h.optString("type")
            Log.d("IAM_OK_OGT", "Bugün tatil: $title ($type)")
            notifyHoliday(context, i, title, note)
            // The flash-note id is the hash of date plus type, so two holidays of the same type on
            // one day get the same id.
            FlashNoteDispatcher.show(
                context,
                FlashNoteParams(
                    title = Str.get(context, "ktOgtTitle", "🎉 %title%", "title" to title),
                    note = note.ifEmpty { title },
                    kind = FlashNoteParams.KIND_OGT, id = (today + type).hashCode()
                )
            )
            HolidayLogManager.addLog(context, title, note, type, today)
            // The mail is sent inside the loop, so each matching holiday sends its own mail.
            if (cache.optBoolean("mailEnabled", false)) {
                NativeMailSender.sendHolidayMail(
                    context,
                    Str.get(context, "ktOgtMailSubject", "🎉 %title%", "title" to title),
                    Str.get(context, "ktOgtMailBody", "Bugün %date%: %title%\n%note%",
                        "date" to today, "title" to title, "note" to note).trim()
                )
            }
        }
    }

    private fun notifyHoliday(context: Context, index: Int, title: String, note: String) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only once; a later change to the channel-name string does not
        // rename an existing channel.
        if (nm.getNotificationChannel(CH_OGT) == null) {
            nm.createNotificationChannel(NotificationChannel(CH_OGT,
                Str.get(context, "ktOgtChannelName", "Tatil Günleri"), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val openPi = PendingIntent.getActivity(
            context, NOTIF_BASE + index,
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            } ?: Intent(),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val contentTitle = Str.get(context, "ktOgtTitle", "🎉 %title%", "title" to title)
        val body = note.ifEmpty { Str.get(context, "ktOgtBody", "Bugün resmi tatil.") }
        nm.notify(NOTIF_BASE + index, NotificationCompat.Builder(context, CH_OGT)
            .setSmallIcon(android.R.drawable.ic_menu_today)
            .setContentTitle(contentTitle).setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true).setContentIntent(openPi)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).build())
    }
}
