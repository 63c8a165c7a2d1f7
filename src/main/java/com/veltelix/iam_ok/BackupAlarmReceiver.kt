/*
 * Keeps a repeating automatic-backup alarm alive with AlarmManager, storing its settings and
 * bookkeeping as strings in one SharedPreferences file. Setup through scheduleAndRegister, and the
 * boot, restore and time-change paths in onReceive, all end in scheduleNext. scheduleNext books a
 * single alarm and records its target time. When the alarm fires, onReceive does not run the
 * backup itself. It leaves a pending flag for the app to act on when opened, then books the next
 * slot. Before booking, scheduleNext compares the recorded target with the last backup time, so a
 * slot lost while the device was off still leaves a pending flag.
 */
package com.veltelix.iam_ok

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File
import java.util.Calendar

/**
 * Otomatik yedekleme alarmı — AlarmManager kullanır.
 */
class BackupAlarmReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_TRIGGER = "com.iam_ok.AUTO_BACKUP_TRIGGER"
        /**
         * Fixed request code. Together with the receiver class and ACTION_TRIGGER, it makes cancel
         * and every reschedule address the same PendingIntent, so a new booking replaces the old
         * one instead of stacking.
         */
        private const val ALARM_ID = 4000

        /**
         * Settings are written before scheduleNext runs because scheduleNext reads them back from
         * preferences. apply() updates the in-memory copy at once, so that read already sees the
         * new values.
         */
        fun scheduleAndRegister(context: Context, hour: Int, minute: Int, frequency: String) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit()
                .putString("auto_backup_enabled", "true")
                .putString("auto_backup_hour", hour.toString())
                .putString("auto_backup_minute", minute.toString())
                .putString("auto_backup_frequency", frequency)
                .apply()
            scheduleNext(context)
        }

        /**
         * Clears the enabled flag as well as the alarm, so a later boot or time change through
         * handleBootRestore does not bring the alarm back.
         */
        fun cancel(context: Context) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("auto_backup_enabled", "false").apply()
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(buildPendingIntent(context))
            Log.d("IAM_OK_BACKUP", "Otomatik yedekleme kapatıldı")
        }

        /**
         * Reschedules only when the stored flag is exactly "true"; a missing key counts as off.
         */
        fun handleBootRestore(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            if (prefs.getString("auto_backup_enabled", "false") == "true") {
                scheduleNext(context)
                Log.d("IAM_OK_BACKUP", "Boot restore: otomatik yedekleme alarmı yeniden kuruldu")
            }
        }

        private fun scheduleNext(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Missing or unparsable values fall back to 03:00 daily, and any frequency other than
            // "weekly" behaves as daily.
            val hour = prefs.getString("auto_backup_hour", "3")?.toIntOrNull() ?: 3
            val minute = prefs.getString("auto_backup_minute", "0")?.toIntOrNull() ?: 0
            val frequency = prefs.getString("auto_backup_frequency", "daily") ?: "daily"

            // KAÇAN YEDEK TELAFİSİ: yeniden kurmadan ÖNCE, kayıtlı slot zamanı
            // geçmiş ama yedek o andan SONRA hiç alınmamışsa bekleyen telafi
            // bayrağı bırakılır — uygulama açılınca yedek alınır.
            val nowMs = System.currentTimeMillis()
            val nextMs = prefs.getString("auto_backup_next_trigger_ms", "0")?.toLongOrNull() ?: 0L
            val lastMs = prefs.getString("auto_backup_last_at_ms", "0")?.toLongOrNull() ?: 0L
            // Example: the target was 03:00 yesterday, the last backup was the day before, and it
            // is now 09:00. The target is past and newer than the last backup, so the flag is set
            // with the slot time. A target of 0 (never booked, or removed after a fire) fails the
            // range and is skipped.
            if (nextMs in 1 until nowMs && lastMs < nextMs &&
                prefs.getString("auto_backup_enabled", "false") == "true"
            ) {
                prefs.edit()
                    .putString("pending_auto_backup", "true")
                    .putString("pending_auto_backup_requested_at", nextMs.toString())
                    .apply()
                Log.d("IAM_OK_BACKUP",
                    "Kaçan yedek slotu (${java.util.Date(nextMs)}) → telafi bayrağı bırakıldı")
                writeActivityLog(context, "WARNING", Str.get(context, "ktBkMissedSlot", "🗂️ Yedek slotu kaçmıştı — telafi bayrağı bırakıldı, uygulama açılınca alınacak"))
            }

            // This uses today's date (a pending weekly slot's date) in the device's default time
            // zone, with seconds and millis cleared.
            val calendar = Calendar.getInstance().apply {
                // A weekly slot still ahead keeps its day, so a reboot or clock change mid-week
                // keeps the cadence.
                if (frequency == "weekly" && nextMs > nowMs) timeInMillis = nextMs
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val now = System.currentTimeMillis()
            // Example: daily at 03:00 with the time now 09:00 gives today 03:00, which has passed,
            // so the alarm moves to tomorrow 03:00; at 02:00 it stays today. A due time equal to
            // now also moves forward.
            if (calendar.timeInMillis <= now) {
                // Bu saat bugün geçtiyse bir sonraki güne/haftaya ertele
                calendar.add(Calendar.DAY_OF_YEAR, if (frequency == "weekly") 7 else 1)
            }

            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = buildPendingIntent(context)
            // One-shot alarm: repetition comes only from onReceive calling scheduleNext after each
            // fire.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pi)
            // Bir sonraki hedef zamanı sakla: kaçan slot telafisinde kullanılır
            prefs.edit()
                .putString("auto_backup_next_trigger_ms", calendar.timeInMillis.toString())
                .apply()
            Log.d("IAM_OK_BACKUP", "Otomatik yedekleme alarmı kuruldu: ${calendar.time} ($frequency)")
        }

        /**
         * imok_activity.log dosyasına zaman damgalı bir satır ekler; hatalar yok sayılır.
         */
        private fun writeActivityLog(context: Context, level: String, message: String) {
            try {
                // The log sits in an app_flutter folder beside filesDir, and the folder is created
                // if absent.
                val file = File("${context.filesDir.parent}/app_flutter/imok_activity.log")
                file.parentFile?.mkdirs()
                // The literal '000' after the milliseconds gives six fractional digits; the clock
                // reading uses the default time zone.
                val ts = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'", java.util.Locale.US)
                    .format(java.util.Date())
                // Each line is pipe-separated as timestamp, level, the fixed tag backup, and
                // message.
                file.appendText("$ts|$level|backup|$message\n")
            } catch (_: Exception) {}
        }

        /**
         * Default flags let a repeated call refresh the same PendingIntent, and the intent stays
         * immutable.
         */
        private fun buildPendingIntent(
            context: Context,
            flags: Int = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        ): PendingIntent {
            val intent = Intent(context, BackupAlarmReceiver::class.java).apply {
                action = ACTION_TRIGGER
            }
            return PendingIntent.getBroadcast(context, ALARM_ID, intent, flags)
        }

        const val PREFS_NAME = "iam_ok_native"
    }

    /**
     * Boot-type actions and the restore action only re-arm the alarm. Time changes re-arm only
     * when TimeChangeGuard.shouldHandle allows it and never count as a fire. Only ACTION_TRIGGER
     * sets the pending flag.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.iam_ok.GUARDIAN_RESTORE" -> {
                handleBootRestore(context)
            }
            else -> {
                // Saat/dilim değişimi: alarm yeniden kurulur.
                if (TimeChangeGuard.isTimeChange(intent.action)) {
                    if (TimeChangeGuard.shouldHandle(context, "backup")) {
                        Log.d("IAM_OK_BACKUP", "Saat/dilim değişti — otomatik yedek alarmı yeniden kuruluyor")
                        handleBootRestore(context)
                    }
                    return
                }
                if (intent.action == ACTION_TRIGGER) {
                    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    // A trigger arriving while the flag is off is ignored and not rebooked.
                    if (prefs.getString("auto_backup_enabled", "false") != "true") return

                    prefs.edit()
                        .putString("pending_auto_backup", "true")
                        .putString("pending_auto_backup_requested_at", System.currentTimeMillis().toString())
                        // The fired slot is handled, so scheduleNext does not count it as missed.
                        .remove("auto_backup_next_trigger_ms")
                        .apply()
                    Log.d("IAM_OK_BACKUP", "Otomatik yedekleme bayrağı bırakıldı — uygulama açılınca işlenecek")
                    writeActivityLog(context, "INFO", Str.get(context, "ktBkTimeToBackup", "🗂️ Otomatik yedekleme zamanı geldi — uygulama açılınca yedek alınacak"))

                    // The next-target key was removed just before, so scheduleNext skips the
                    // missed-slot check, and a weekly schedule counts seven days on from today's
                    // slot.
                    scheduleNext(context)
                }
            }
        }
    }
}
