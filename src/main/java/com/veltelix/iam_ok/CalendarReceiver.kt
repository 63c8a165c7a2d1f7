/*
 * Schedules, fires and restores special-day reminders through AlarmManager and one
 * BroadcastReceiver. scheduleAndRegister arms the main trigger and any pre-warnings still ahead,
 * then stores the event in numbered slots of the iam_ok_tz preferences. handleBoot later rebuilds
 * alarms from those slots after boot, package replacement or a time change. When an alarm fires,
 * onReceive reads the event from intent extras, shows a notification, may play sound and speech,
 * mails stored contacts, chains retries and, on the first fire of a repeating event, arms the next
 * occurrence. Each PendingIntent is keyed by offset plus id and by a scheme-specific data URI, and
 * cancelAll and handleGordum rebuild those same keys to cancel alarms.
 */
package com.veltelix.iam_ok

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat

import java.io.File
import java.util.Calendar

import org.json.JSONArray

/**
 * Handles restore actions, time changes, ACTION_GORDUM and alarm broadcasts. Alarm intents carry
 * the event data as extras, so on the firing path the slot store is read only to find mail
 * contacts.
 */
class CalendarReceiver : BroadcastReceiver() {

    companion object {
        const val CH_TZ = "iam_ok_tz_v1"
        const val PREFS_NAME = "iam_ok_tz"
        const val ACTION_GORDUM = "com.iam_ok.TZ_GORDUM"

        /**
         * Request-code and notification-id bases, each added to the event id. For example, id 7
         * gives 6007 for the trigger, 3007 for retries, 4007 for the ACTION_GORDUM button and 5007
         * for every pre-warning.
         */
        const val TZ_ID_OFFSET = 6000
        const val TZ_RETRY_OFFSET = 3000
        const val TZ_GORDUM_OFFSET = 4000
        const val TZ_PRE_ID_OFFSET = 5000

        /**
         * Base of 300,000 ms handed to RetryPolicy.intervalMs. MAX_RETRY_COUNT stops the retry
         * chain after retry 3 unless the event is persistent.
         */
        const val RETRY_INTERVAL_MS = 5 * 60 * 1000L
        const val MAX_RETRY_COUNT = 3

        /**
         * These keys are shared by buildTriggerPi, buildPreWarningPi and onReceive. If a key is
         * changed on one side only, onReceive silently falls back to its default for that value.
         */
        const val EXTRA_ID = "tz_id"
        const val EXTRA_TITLE = "tz_title"
        const val EXTRA_NOTE = "tz_note"
        const val EXTRA_CATEGORY = "tz_category"
        const val EXTRA_HOUR = "tz_hour"
        const val EXTRA_MINUTE = "tz_minute"
        const val EXTRA_TTS = "tz_tts"
        const val EXTRA_REPEAT_TYPE = "tz_repeat_type"
        const val EXTRA_PRE_DAYS = "tz_pre_days"
        const val EXTRA_IS_PRE = "tz_is_pre_warning"
        const val EXTRA_DAYS_LEFT = "tz_days_left"
        const val EXTRA_RETRY_COUNT = "tz_retry_count"
        const val EXTRA_PERSISTENT = "tz_persistent"
        const val EXTRA_DAY = "tz_day"
        const val EXTRA_MONTH = "tz_month"

        /** ReceiverFinishRunnable tür 0: goAsync sonucunu bırakır; finish hataları yutulur. */
        @JvmStatic
        fun finishPendingResult(pendingResult: BroadcastReceiver.PendingResult?) {
            // A null pendingResult makes !! throw, and the catch swallows it, so passing null does
            // nothing.
            try { pendingResult!!.finish() } catch (_: Exception) {}
        }

        /** ReceiverManagerSupplier tür 0: zil bitince özel gün metnini seslendirir. */
        @JvmStatic
        fun speakText(context: Context, text: String): Any {
            // The Any return type is met with Unit; the spoken text is not returned.
            TtsManager.speak(context, text)
            return Unit
        }

        /**
         * Looks up the key built from the category number, e.g. ktTzEmoji2 for category 2, with
         * the calendar emoji passed as the third argument; categoryLabel does the same with
         * ktTzCat.
         */
        fun categoryEmoji(context: Context, cat: Int) = Str.get(context, "ktTzEmoji$cat", "📅")
        fun categoryLabel(context: Context, cat: Int) = Str.get(context, "ktTzCat$cat", "Özel Gün")

        /**
         * Uses a wall-clock RTC_WAKEUP alarm that may fire while the device is idle. Every
         * scheduling path here goes through this helper except scheduleRetry, which makes the same
         * call directly.
         */
        private fun setExact(am: AlarmManager, triggerMs: Long, pi: PendingIntent) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pi)
        }

        /**
         * Cancels alarms under all four request codes of one id, each rebuilt with the action and
         * data URI it was armed with (pre-warnings: one per day left, up to the slot's preDays).
         */
        fun cancelAll(context: Context, id: Int) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // preDays comes from the slot whose id matches, or 3 when no slot matches, and decides
            // how many tz_pre URIs are rebuilt.
            val preDays = (0 until prefs.getInt("tz_count", 0)).firstOrNull { prefs.getInt("tz_${it}_id", -1) == id }
                ?.let { prefs.getInt("tz_${it}_pre_days", 3) } ?: 3
            val offsets = listOf(
                Triple(TZ_ID_OFFSET + id, "com.iam_ok.TZ_ALARM", "tz_trigger://$id"),
                Triple(TZ_RETRY_OFFSET + id, "com.iam_ok.TZ_ALARM", "tz_retry://$id"),
                Triple(TZ_GORDUM_OFFSET + id, ACTION_GORDUM, "tz_gordum://$id"),
            ) + (1..preDays).map { Triple(TZ_PRE_ID_OFFSET + id, "com.iam_ok.TZ_PRE_ALARM", "tz_pre://$id/$it") }
            // FLAG_NO_CREATE returns null rather than creating an intent when no match exists, so
            // keys that were never armed are skipped. Matching uses request code, action, data and
            // component, not extras.
            offsets.forEach { (code, act, uri) ->
                val pi = PendingIntent.getBroadcast(
                    context, code,
                    Intent(act, Uri.parse(uri), context, CalendarReceiver::class.java),
                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
                if (pi != null) am.cancel(pi)
            }
            android.util.Log.d("IAM_OK_TZ", "Alarmlar iptal edildi: id=$id")
        }

        /**
         * Arms the trigger first, then the pre-warnings still ahead, and then saves or overwrites
         * the event's slot. handleBoot, cancelAll and sendTzMailIfNeeded look the event up in that
         * slot later.
         */
        fun scheduleAndRegister(
            context: Context,
            id: Int,
            triggerMs: Long,
            title: String,
            note: String,
            category: Int,
            hour: Int,
            minute: Int,
            repeatType: String,
            tts: Boolean,
            preDays: Int,
            day: Int,
            month: Int,
            contactIds: List<Int>,
            persistent: Boolean = false,
        ) {
            scheduleTrigger(context, id, triggerMs, title, note, category, hour, minute,
                repeatType, tts, preDays, day, month, persistent)

            val nowMs = System.currentTimeMillis()
            // Built from preDays down to 1, which is the order schedulePreWarnings expects when it
            // derives daysLeft from list position. Times not after now are dropped.
            val preMsList = (preDays downTo 1).map { CalendarReceiverKt.preWarningMsFor(triggerMs, it) }
                .filter { it > nowMs }
            if (preMsList.isNotEmpty()) schedulePreWarnings(context, id, preMsList, title, note, category, hour, repeatType, tts, preDays, day, month)

            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val count = prefs.getInt("tz_count", 0)
            // Aynı id varsa üzerine yaz, yoksa yeni slot aç
            var idx = -1
            // Linear scan over slots 0 until tz_count. A matching id reuses its index; otherwise
            // idx becomes count. For example, with 4 slots and no match, the event goes to slot 4
            // and tz_count becomes 5.
            for (i in 0 until count) {
                if (prefs.getInt("tz_${i}_id", -1) == id) { idx = i; break }
            }
            if (idx < 0) idx = count
            // All keys are written through one editor and one apply, so the slot and tz_count
            // change together. Every registration resets active to true, and contact ids are
            // stored as JSON text such as [2,5].
            prefs.edit()
                .putInt("tz_${idx}_id", id)
                .putString("tz_${idx}_title", title)
                .putString("tz_${idx}_note", note)
                .putInt("tz_${idx}_category", category)
                .putInt("tz_${idx}_hour", hour)
                .putInt("tz_${idx}_minute", minute)
                .putLong("tz_${idx}_trigger_ms", triggerMs)
                .putInt("tz_${idx}_day", day)
                .putInt("tz_${idx}_month", month)
                .putBoolean("tz_${idx}_tts", tts)
                .putString("tz_${idx}_repeat_type", repeatType)
                .putInt("tz_${idx}_pre_days", preDays)
                .putString("tz_${idx}_contact_ids", JSONArray(contactIds).toString())
                .putBoolean("tz_${idx}_active", true)
                .putBoolean("tz_${idx}_persistent", persistent)
                .putInt("tz_count", if (idx >= count) count + 1 else count)
                .apply()
            android.util.Log.d("IAM_OK_TZ", "scheduleAndRegister: id=$id idx=$idx repeatType=$repeatType")
        }

        fun schedulePreWarnings(
            context: Context, id: Int, preWarningMsList: List<Long>,
            title: String, note: String, category: Int,
            hour: Int, repeatType: String, tts: Boolean, preDays: Int,
            day: Int = 1, month: Int = 1,
        ) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val total = preWarningMsList.size
            preWarningMsList.forEachIndexed { index, ms ->
                val daysLeft = total - index
                setExact(am, ms, buildPreWarningPi(
                    context, id, title, note, category, hour,
                    repeatType, tts, preDays, daysLeft, day, month
                ))
                android.util.Log.d("IAM_OK_TZ", "Ön uyarı kuruldu: id=$id daysLeft=$daysLeft ms=$ms")
            }
        }

        /**
         * Always uses retryCount 0, so the trigger takes code TZ_ID_OFFSET + id and the tz_trigger
         * URI. FLAG_CANCEL_CURRENT in buildTriggerPi cancels any earlier intent under that key, so
         * only the newest extras can be delivered.
         */
        fun scheduleTrigger(
            context: Context, id: Int, triggerMs: Long,
            title: String, note: String, category: Int,
            hour: Int, minute: Int = 0, repeatType: String, tts: Boolean, preDays: Int,
            day: Int = 1, month: Int = 1, persistent: Boolean = false,
        ) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            setExact(am, triggerMs, buildTriggerPi(
                context, id, title, note, category, hour, minute,
                repeatType, tts, preDays, day, month, retryCount = 0, persistent = persistent
            ))
            android.util.Log.d("IAM_OK_TZ", "Trigger kuruldu: id=$id repeatType=$repeatType ms=$triggerMs")
        }

        /**
         * EXTRA_MINUTE and EXTRA_PERSISTENT are not put, so onReceive reads minute 0 and
         * persistent false for pre-warnings. The pre-warning branch uses neither value.
         */
        private fun buildPreWarningPi(
            context: Context, id: Int, title: String, note: String,
            category: Int, hour: Int, repeatType: String, tts: Boolean,
            preDays: Int, daysLeft: Int, day: Int, month: Int,
        ): PendingIntent {
            val intent = Intent(context, CalendarReceiver::class.java).apply {
                action = "com.iam_ok.TZ_PRE_ALARM"
                data = Uri.parse("tz_pre://$id/$daysLeft")
                putExtra(EXTRA_ID, id); putExtra(EXTRA_TITLE, title); putExtra(EXTRA_NOTE, note)
                putExtra(EXTRA_CATEGORY, category); putExtra(EXTRA_HOUR, hour); putExtra(EXTRA_TTS, tts)
                putExtra(EXTRA_REPEAT_TYPE, repeatType); putExtra(EXTRA_PRE_DAYS, preDays)
                putExtra(EXTRA_IS_PRE, true); putExtra(EXTRA_DAYS_LEFT, daysLeft)
                putExtra(EXTRA_RETRY_COUNT, 0)
                putExtra(EXTRA_DAY, day); putExtra(EXTRA_MONTH, month)
            }
            return PendingIntent.getBroadcast(context, TZ_PRE_ID_OFFSET + id, intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        private fun buildTriggerPi(
            context: Context, id: Int, title: String, note: String,
            category: Int, hour: Int, minute: Int, repeatType: String, tts: Boolean,
            preDays: Int, day: Int, month: Int, retryCount: Int, persistent: Boolean = false,
        ): PendingIntent {
            val intent = Intent(context, CalendarReceiver::class.java).apply {
                action = "com.iam_ok.TZ_ALARM"
                data = if (retryCount == 0) Uri.parse("tz_trigger://$id") else Uri.parse("tz_retry://$id")
                putExtra(EXTRA_ID, id); putExtra(EXTRA_TITLE, title); putExtra(EXTRA_NOTE, note)
                putExtra(EXTRA_CATEGORY, category); putExtra(EXTRA_HOUR, hour); putExtra(EXTRA_MINUTE, minute)
                putExtra(EXTRA_TTS, tts); putExtra(EXTRA_REPEAT_TYPE, repeatType)
                putExtra(EXTRA_PRE_DAYS, preDays); putExtra(EXTRA_IS_PRE, false)
                putExtra(EXTRA_DAYS_LEFT, 0); putExtra(EXTRA_RETRY_COUNT, retryCount)
                putExtra(EXTRA_DAY, day); putExtra(EXTRA_MONTH, month)
                putExtra(EXTRA_PERSISTENT, persistent)
            }
            val requestCode = if (retryCount == 0) TZ_ID_OFFSET + id else TZ_RETRY_OFFSET + id
            return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }

    /**
     * Dispatches in a fixed order: restore actions, then time changes, then ACTION_GORDUM, and
     * only then alarm intents.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        android.util.Log.d("IAM_OK_TZ", "onReceive action=$action")

        when (action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.iam_ok.GUARDIAN_RESTORE" -> { handleBoot(context); return }
        }

        // Time-change broadcasts always return here. TimeChangeGuard.shouldHandle with key tz
        // decides whether to rebuild, and a rebuild re-arms from the slots the same way boot does.
        if (TimeChangeGuard.isTimeChange(action)) {
            if (TimeChangeGuard.shouldHandle(context, "tz")) {
                android.util.Log.d("IAM_OK_TZ", "Saat/dilim değişti — TZ alarmları yeniden kuruluyor")
                handleBoot(context)
            }
            return
        }

        if (action == ACTION_GORDUM) { handleGordum(context, intent); return }

        val id = intent.getIntExtra(EXTRA_ID, -1)
        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        val note = intent.getStringExtra(EXTRA_NOTE) ?: ""
        val category = intent.getIntExtra(EXTRA_CATEGORY, 0)
        val hour = intent.getIntExtra(EXTRA_HOUR, 9)
        val minute = intent.getIntExtra(EXTRA_MINUTE, 0)
        val tts = intent.getBooleanExtra(EXTRA_TTS, true)
        // Intents without EXTRA_REPEAT_TYPE fall back to the boolean tz_repeat_yearly extra, which
        // itself defaults to yearly.
        val repeatType = intent.getStringExtra(EXTRA_REPEAT_TYPE)
            ?: if (intent.getBooleanExtra("tz_repeat_yearly", true)) "yearly" else "once"
        val preDays = intent.getIntExtra(EXTRA_PRE_DAYS, 3)
        val isPreWarning = intent.getBooleanExtra(EXTRA_IS_PRE, false)
        val daysLeft = intent.getIntExtra(EXTRA_DAYS_LEFT, 0)
        val retryCount = intent.getIntExtra(EXTRA_RETRY_COUNT, 0)
        val persistent = intent.getBooleanExtra(EXTRA_PERSISTENT, false)
        val day = intent.getIntExtra(EXTRA_DAY, 1)
        val month = intent.getIntExtra(EXTRA_MONTH, 1)

        // Checked before goAsync, so an intent without an id leaves no pending result open.
        if (id == -1) return

        // goAsync keeps the broadcast open after onReceive returns. The finally block below
        // releases it on every exit.
        val pendingResult = goAsync()
        try {
            createChannel(context)

            // The pre-warning branch shows its own notification, logs, mails only on the first
            // day, broadcasts and returns. It plays no sound or speech and schedules no retry.
            if (isPreWarning) {
                showPreWarningNotification(context, id, title, note, category, daysLeft)
                TzLogManager.addLog(context, id, title, note, category, isPreWarning = true, daysLeft = daysLeft)
                // Mail sadece ilk günde gönderilir (preDays == daysLeft ilk ön uyarı)
                if (daysLeft == preDays) {
                    // If the preDays-day warning had already passed when the warnings were armed,
                    // none of the remaining ones match, so no pre-warning mail is sent for that
                    // occurrence.
                    sendTzMailIfNeeded(context, id, title, note, category)
                }
                notifyFlutter(context, id, isPreWarning = true, daysLeft = daysLeft)
                return
            }

            showTriggerNotification(context, id, title, note, category, repeatType, retryCount)

            // Spoken only when tts is on and there is a title or note. Example with the default
            // text, title T and an empty note: the result "Özel Gün. T. " is trimmed to "Özel Gün.
            // T." and then trimEnd('.') gives "Özel Gün. T".
            val textToSpeak: String? = if (tts && (title.isNotEmpty() || note.isNotEmpty())) {
                val tmpl = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                    .getString("flutter.tmpl_tz_tts", null)
                    ?: Str.get(context, "ktTzTtsDefault", "Özel Gün. %title%. %note%")
                            .replace("%title%", "{title}").replace("%note%", "{note}")
                tmpl.replace("{title}", title).replace("{note}", note)
                    .replace("{emoji}", categoryEmoji(context, category)).trim().trimEnd('.')
            } else null

            // Throttles the flash note per id. A fire less than 150,000 ms after the stored time
            // shows none, while one at 150,001 ms shows one. The new time is stored before show is
            // called.
            val flashPrefs = context.getSharedPreferences("iam_ok_tz_flash", Context.MODE_PRIVATE)
            val lastFlash = flashPrefs.getLong("flash_$id", 0L)
            val nowMs = System.currentTimeMillis()
            if (nowMs - lastFlash > 150_000L) {
                flashPrefs.edit().putLong("flash_$id", nowMs).apply()
                FlashNoteDispatcher.show(
                    context,
                    FlashNoteParams(
                        title = categoryEmoji(context, category) + " " + categoryLabel(context, category),
                        note = if (note.isNotEmpty()) note else title,
                        kind = FlashNoteParams.KIND_TZ, tzId = id,
                    ),
                )
            }

            // Ses çal, ardından TTS
            if (context.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
                    .getBoolean("reminder_sound", true)) {
                // Speech waits for the chime through playTzSoundThen. When reminder_sound is off,
                // speech starts at once.
                playTzSoundThen(context, textToSpeak)
            } else if (textToSpeak != null) {
                TtsManager.speak(context, textToSpeak)
            }

            // Logging and mail happen on the first fire only, so retries of the same occurrence
            // add no log entries and send no mail.
            if (retryCount == 0) TzLogManager.addLog(context, id, title, note, category, isPreWarning = false, daysLeft = 0)
            if (retryCount == 0) sendTzMailIfNeeded(context, id, title, note, category)

            if (repeatType == "once") {
                // A single tz_passive_id key is overwritten, so only the most recent once event
                // fired is held there.
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("tz_passive_id", id).putLong("tz_passive_at", System.currentTimeMillis()).apply()
                android.util.Log.d("IAM_OK_TZ", "once — pasif işaretlendi id=$id")
            }

            // Fire 0 schedules retry 1, retry 1 schedules 2, retry 2 schedules 3, and retry 3
            // stops. A non-persistent occurrence therefore fires at most four times. A persistent
            // one keeps chaining until its tz_retry alarm is cancelled, as handleGordum does.
            if (retryCount < MAX_RETRY_COUNT || persistent) {
                // Persistent modda max retry sınırı yok
                notifyFlutter(context, id, isPreWarning = false, daysLeft = 0)
                scheduleRetry(context, id, title, note, category, hour, minute, repeatType, tts, preDays, day, month, retryCount + 1, persistent)
            } else {
                android.util.Log.d("IAM_OK_TZ", "Max retry doldu id=$id")
                notifyFlutter(context, id, isPreWarning = false, daysLeft = 0)
            }

            // The next occurrence of a repeating event is scheduled on the first fire, so "Gördüm"
            // or a persistent retry chain doesn't keep it from coming back. Retries use the other
            // request code, so this doesn't cut the retry chain.
            if (retryCount == 0 && !repeatType.equals("once")) {
                // Returns -1 for any repeat type other than yearly, monthly or monthlyLast, and
                // then nothing is armed.
                val nextTriggerMs = calculateNextTriggerMs(repeatType, day, month, hour, minute, context, id)
                if (nextTriggerMs > 0) {
                    scheduleTrigger(context, id, nextTriggerMs, title, note, category, hour, minute, repeatType, tts, preDays, day, month, persistent)
                    val preMsList = calculatePreWarningMsList(nextTriggerMs, preDays)
                    if (preMsList.isNotEmpty()) schedulePreWarnings(context, id, preMsList, title, note, category, hour, repeatType, tts, preDays, day, month)
                    android.util.Log.d("IAM_OK_TZ", "Sonraki alarm kuruldu: id=$id repeatType=$repeatType ms=$nextTriggerMs")
                }
            }

        } finally {
            // Runs on every exit from the try, including the pre-warning return. The pending
            // result is handed to ReceiverFinishRunnable with kind 0 after a fixed 12,000 ms on
            // the main looper, not when the work above ends.
            Handler(Looper.getMainLooper()).postDelayed(ReceiverFinishRunnable(pendingResult, 0), 12_000)
        }
    }

    /**
     * Re-arms the trigger and pre-warnings of every active slot from stored values. Slots hold no
     * retry state, so retries pending before the restore are not re-armed.
     */
    private fun handleBoot(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val count = prefs.getInt("tz_count", 0)
        android.util.Log.d("IAM_OK_TZ", "Boot restore: $count kayıt")
        for (i in 0 until count) {
            val savedId = prefs.getInt("tz_${i}_id", -1)
            val title = prefs.getString("tz_${i}_title", "") ?: ""
            val note = prefs.getString("tz_${i}_note", "") ?: ""
            val category = prefs.getInt("tz_${i}_category", 0)
            val hour = prefs.getInt("tz_${i}_hour", 9)
            val minute = prefs.getInt("tz_${i}_minute", 0)
            val savedDay = prefs.getInt("tz_${i}_day", 1)
            val savedMonth = prefs.getInt("tz_${i}_month", 1)
            val tts = prefs.getBoolean("tz_${i}_tts", true)
            // Slots without tz_N_repeat_type fall back to the boolean tz_N_yearly, which defaults
            // to yearly.
            val repeatType = prefs.getString("tz_${i}_repeat_type", null)
                ?: if (prefs.getBoolean("tz_${i}_yearly", true)) "yearly" else "once"
            val preDays = prefs.getInt("tz_${i}_pre_days", 3)
            // active false ise restore etme
            val active = prefs.getBoolean("tz_${i}_active", true)
            if (savedId == -1 || !active) continue
            val persistent = prefs.getBoolean("tz_${i}_persistent", false)
            // "once" keeps its saved time while that is still ahead; a passed one is not rescheduled.
            val triggerMs = if (repeatType == "once") prefs.getLong("tz_${i}_trigger_ms", -1L).takeIf { it > System.currentTimeMillis() } ?: -1L
                else calculateNextTriggerMs(repeatType, savedDay, savedMonth, hour, minute, context, savedId)
            // triggerMs is -1 for a passed once event or an unknown repeat type, and then nothing
            // is armed, although the log line below still runs.
            if (triggerMs > 0) {
                scheduleTrigger(context, savedId, triggerMs, title, note, category, hour, minute, repeatType, tts, preDays, savedDay, savedMonth, persistent)
                val preMsList = calculatePreWarningMsList(triggerMs, preDays)
                if (preMsList.isNotEmpty()) schedulePreWarnings(context, savedId, preMsList, title, note, category, hour, repeatType, tts, preDays, savedDay, savedMonth)
            }
            android.util.Log.d("IAM_OK_TZ", "Boot: id=$savedId repeatType=$repeatType kuruldu")
        }
    }

    /**
     * Clears both trigger and retry notifications, stops repeated speech, cancels the retry alarm,
     * marks the log entry seen, asks OverlayService to dismiss and broadcasts tzSeen. The trigger
     * and pre-warnings stay armed, so later occurrences still fire.
     */
    private fun handleGordum(context: Context, intent: Intent) {
        val id = intent.getIntExtra(EXTRA_ID, -1)
        if (id == -1) return
        android.util.Log.d("IAM_OK_TZ", "handleGordum: id=$id")
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(TZ_ID_OFFSET + id)
        nm.cancel(TZ_RETRY_OFFSET + id)
        TtsManager.stopRepeat()
        // Retry alarmını tamamen iptal et
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val retryIntent = Intent(context, CalendarReceiver::class.java).apply {
            action = "com.iam_ok.TZ_ALARM"
            data = Uri.parse("tz_retry://$id")
        }
        // Same action, URI and code that buildTriggerPi uses for retries. FLAG_CANCEL_CURRENT
        // cancels the armed retry intent, and am.cancel plus retryPi.cancel then clear the alarm
        // and the fresh intent.
        val retryPi = PendingIntent.getBroadcast(context, TZ_RETRY_OFFSET + id, retryIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        am.cancel(retryPi); retryPi.cancel()

        // Okundu olarak işaretle
        TzLogManager.markSeen(context, id)

        // Floating pencere widget'ını da kapat
        try {
            // Any exception from startService is swallowed, so the tzSeen broadcast below still
            // goes out.
            context.startService(
                Intent("com.iam_ok.OVERLAY_DISMISS_TZ", null, context, OverlayService::class.java)
                    .putExtra("tz_id", id)
            )
        } catch (_: Exception) {}

        // setPackage limits delivery to this app's own receivers.
        context.sendBroadcast(Intent("com.iam_ok.TZ_EVENT").apply {
            setPackage(context.packageName); putExtra("tz_id", id); putExtra("action", "tzSeen")
        })
    }

    /**
     * Sent for every fire and pre-warning, including the last retry. is_pre_warning and days_left
     * tell these apart, while handleGordum's broadcast carries action tzSeen instead.
     */
    private fun notifyFlutter(context: Context, id: Int, isPreWarning: Boolean, daysLeft: Int) {
        context.sendBroadcast(Intent("com.iam_ok.TZ_EVENT").apply {
            setPackage(context.packageName); putExtra("tz_id", id)
            putExtra("is_pre_warning", isPreWarning); putExtra("days_left", daysLeft)
        })
    }

    /**
     * Returns early once the channel exists. Android keeps a channel's importance and vibration
     * after creation, so later changes to these arguments do not reach an existing channel.
     */
    private fun createChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CH_TZ) != null) return
        NotificationChannel(CH_TZ, Str.get(context, "ktTzChannelName", "Özel Günler"), NotificationManager.IMPORTANCE_HIGH).apply {
            description = Str.get(context, "ktTzChannelDesc", "Özel gün hatırlatıcısı bildirimleri")
            enableVibration(true)
        }.also { nm.createNotificationChannel(it) }
    }

    // ─── Ses: süre dolunca TTS ─────────────────────────────────────────────────

    private fun playTzSoundThen(context: Context, textToSpeak: String?) {
        try {
            val prefs = context.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
            val volume = prefs.getFloat("chime_volume", 0.5f).toDouble()
            val cacheFile = File(context.filesDir, "selected_tz.cache")
            val customPath = prefs.getString("chime_custom_path", "") ?: ""
            // The selected_tz.cache file in filesDir takes priority over chime_custom_path. When
            // neither exists, an empty path is passed to ChimeManager.
            val path = if (cacheFile.exists()) cacheFile.absolutePath else customPath
            ChimeManager.playChimeThen(context, volume, path) {
                // Runs as the chime's completion callback and hands the text to
                // ReceiverManagerSupplier with kind 0. A null text means nothing follows the
                // chime.
                if (textToSpeak != null) ReceiverManagerSupplier(context, 0, textToSpeak).invoke()
            }
        } catch (_: Exception) {
            // Ses çalınamadıysa hemen TTS dene
            if (textToSpeak != null) TtsManager.speak(context, textToSpeak)
        }
    }

    /**
     * retryCount here is already the next number. Its delay from now comes from
     * RetryPolicy.intervalMs with the 300,000 ms base, and buildTriggerPi's retry key allows one
     * pending retry per id.
     */
    private fun scheduleRetry(context: Context, id: Int, title: String, note: String, category: Int, hour: Int, minute: Int, repeatType: String, tts: Boolean, preDays: Int, day: Int, month: Int, retryCount: Int, persistent: Boolean = false) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val nowMs = System.currentTimeMillis()
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, RetryPolicy.intervalMs(retryCount, RETRY_INTERVAL_MS) + nowMs, buildTriggerPi(context, id, title, note, category, hour, minute, repeatType, tts, preDays, day, month, retryCount, persistent))
    }

    private fun calculateNextTriggerMs(repeatType: String, day: Int, month: Int, hour: Int, minute: Int, context: Context, id: Int): Long {
        // now is pushed 60,000 ms ahead, so a time within the next minute, including the one that
        // just fired, counts as passed.
        val now = Calendar.getInstance().timeInMillis + 60_000L
        return when (repeatType) {
            "yearly" -> {
                // Example: month 12, day 25, 09:00 firing at 09:00:05 gives this year's time. That
                // is not after now plus a minute, so one year is added.
                Calendar.getInstance().apply { set(Calendar.MONTH, month - 1); set(Calendar.DAY_OF_MONTH, day); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); if (timeInMillis <= now) add(Calendar.YEAR, 1) }.timeInMillis
            }
            "monthly" -> {
                // Example: day 5 at 09:00 evaluated on day 10 of a month gives day 5 of this
                // month, which has passed, so the result moves to day 5 of the next month.
                Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, day); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); if (timeInMillis <= now) add(Calendar.MONTH, 1) }.timeInMillis
            }
            "monthlyLast" -> {
                // Day 1, plus one month, minus one day gives this month's last day, e.g. day 30 of
                // a 30-day month. If that has passed, the same steps with two months give the
                // following month's last day, e.g. day 31.
                Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, 1); add(Calendar.DAY_OF_MONTH, -1); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); if (timeInMillis <= now) { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, 2); add(Calendar.DAY_OF_MONTH, -1); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) } }.timeInMillis
            }
            else -> -1L  // "once"
        }
    }

    /**
     * Same list that scheduleAndRegister builds inline: preDays down to 1, keeping only times
     * after now. A preDays of 0 or less gives an empty list.
     */
    private fun calculatePreWarningMsList(triggerMs: Long, preDays: Int): List<Long> {
        val nowMs = System.currentTimeMillis()
        val result = mutableListOf<Long>()
        for (daysBefore in preDays downTo 1) {
            val preMs = CalendarReceiverKt.preWarningMsFor(triggerMs, daysBefore)
            if (preMs > nowMs) result.add(preMs)
        }
        return result
    }

    // ─── Bildirim: ön uyarı (%title% — %days% gün kaldı) ─────────────────────

    private fun showPreWarningNotification(context: Context, id: Int, title: String, note: String, category: Int, daysLeft: Int) {
        // Notification id TZ_PRE_ID_OFFSET + id is shared by all pre-warnings of one event, so
        // each day's warning replaces the previous one.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val emoji = categoryEmoji(context, category)
        val flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // Flutter templates use {title}, {days_left} and {emoji}. The Str default uses %title% and
        // %days%, which are turned into braces first, so both go through the same replacements.
        val tmplPreTitle = flutterPrefs.getString("flutter.tmpl_tz_pre_title", null)
        val tmplPreBody  = flutterPrefs.getString("flutter.tmpl_tz_pre_body", null)
        // Varsayılan: "⏰ %title% — %days% gün kaldı" → %→{} dönüşümüyle tutarlı tut
        val contentTitle = (tmplPreTitle
            ?: Str.get(context, "ktTzPreTitle", "⏰ %title% — %days% gün kaldı")
                .replace("%title%", "{title}").replace("%days%", "{days_left}"))
            .replace("{emoji}", emoji)
            .replace("{title}", title).replace("{days_left}", daysLeft.toString())
        // With no Flutter body template, daysLeft 1 picks the tomorrow text and any other count
        // picks the days-left text, passed daysLeft as days. The replacements below then fill
        // braces in a Flutter template.
        val contentBody = tmplPreBody
            ?: if (daysLeft == 1) Str.get(context, "ktTzPreTomorrow", "Yarın özel bir gün!")
               else Str.get(context, "ktTzPreDaysLeft", "%days% gün kaldı.", ("days" to daysLeft))
        val body = contentBody.replace("{days_left}", daysLeft.toString())
            .replace("{title}", title).replace("{note}", note)
        val fullBody = NotifText.withNote(body, note, contentTitle)
        // Opens the launcher activity, or an empty Intent when the package has none.
        val pi = PendingIntent.getActivity(context, TZ_PRE_ID_OFFSET + id,
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            } ?: Intent(), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        nm.notify(TZ_PRE_ID_OFFSET + id, NotificationCompat.Builder(context, CH_TZ)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(contentTitle).setContentText(fullBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(fullBody))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setContentIntent(pi).build())
    }

    // ─── Bildirim: özel gün tetiklendi ────────────────────────────────────────

    private fun showTriggerNotification(context: Context, id: Int, title: String, note: String, category: Int, repeatType: String, retryCount: Int) {
        // Uses notification id TZ_ID_OFFSET + id on the first fire and TZ_RETRY_OFFSET + id on
        // retries, so retries replace each other but not the first notice. Because it is not
        // auto-cancelled, it stays after a tap; handleGordum cancels both ids.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val emoji = categoryEmoji(context, category)
        val label = categoryLabel(context, category)
        val flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val tmplTitle = flutterPrefs.getString("flutter.tmpl_tz_title", null)
        val tmplBody  = flutterPrefs.getString("flutter.tmpl_tz_body", null)
        // Retry titles get a count suffix; for example, retry 2 appends (2. tekrar).
        val contentTitle = (tmplTitle ?: "{emoji} {title}")
            .replace("{emoji}", emoji).replace("{title}", title)
            .let { if (retryCount != 0) "$it (${retryCount}. tekrar)" else it }
        // The default body is the note, or the category label when the note is empty. The {note}
        // placeholder in a template gets the same fallback.
        val body = (tmplBody ?: if (note.isEmpty()) label else note)
            .replace("{note}", if (note.isEmpty()) label else note)
            .replace("{category}", label).replace("{title}", title)
        val fullBody = NotifText.withNote(body, note, contentTitle)
        val gordumIntent = Intent(context, CalendarReceiver::class.java).apply {
            action = ACTION_GORDUM; data = Uri.parse("tz_gordum://$id")
            putExtra(EXTRA_ID, id); putExtra(EXTRA_REPEAT_TYPE, repeatType)
        }
        // Same request code and tz_gordum URI that cancelAll rebuilds.
        val gordumPi = PendingIntent.getBroadcast(context, TZ_GORDUM_OFFSET + id, gordumIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val tapPi = PendingIntent.getActivity(context, TZ_ID_OFFSET + id, reminderHistoryIntent(context, id, "tz"), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notifPrefs = context.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
        val reminderVibrate = notifPrefs.getBoolean("reminder_vibrate", true)
        val notification = NotificationCompat.Builder(context, CH_TZ)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(contentTitle).setContentText(fullBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(fullBody))
            .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setContentIntent(tapPi)
            .addAction(android.R.drawable.ic_menu_send, Str.get(context, "ktTzGotIt", "✅ Gördüm"), gordumPi).build()
        // Pattern values alternate off and on in ms: start at once, 300 on, 100 off, 300 on, 100
        // off, 600 on. The direct vibration below follows the same reminder_vibrate setting.
        if (reminderVibrate) notification.vibrate = longArrayOf(0, 300, 100, 300, 100, 600)
        nm.notify(if (retryCount == 0) TZ_ID_OFFSET + id else TZ_RETRY_OFFSET + id, notification)

        // Titreşim
        try {
            // VibratorManager is used from Android S on, and the older VIBRATOR_SERVICE below
            // that. Any failure is ignored.
            val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                context.getSystemService(VibratorManager::class.java)?.defaultVibrator
            else @Suppress("DEPRECATION") context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            // Repeat index -1 plays the waveform once, and only while reminder vibration is on.
            if (reminderVibrate) vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 400, 200, 400, 200, 800), -1))
        } catch (_: Exception) {}
    }

    // ─── Mail ─────────────────────────────────────────────────────────────────

    private fun sendTzMailIfNeeded(context: Context, id: Int, title: String, note: String, category: Int) {
        // Contact ids come from the slot with the same id, so an event that was never registered
        // sends no mail. A stored empty list, written as [], also ends here.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val count = prefs.getInt("tz_count", 0)
        var contactIdsJson = "[]"
        for (i in 0 until count) {
            if (prefs.getInt("tz_${i}_id", -1) == id) {
                contactIdsJson = prefs.getString("tz_${i}_contact_ids", "[]") ?: "[]"
                break
            }
        }
        // Kişi seçilmemişse mail gönderme
        if (contactIdsJson == "[]" || contactIdsJson.isEmpty()) return
        // Failures are logged and not rethrown, so a failed send does not stop the rest of
        // onReceive.
        try {
            NativeMailSender.sendTzMail(
                context,
                emoji         = categoryEmoji(context, category),
                categoryLabel = categoryLabel(context, category),
                title         = title,
                note          = note,
                contactIdsJson = contactIdsJson,
            )
        } catch (e: Exception) {
            android.util.Log.e("IAM_OK_TZ", "Mail hatası: ${e.message}")
        }
    }
}
