/*
 * Fires, repeats and restores timed reminders through AlarmManager broadcasts that all come back
 * to this receiver. Callers register a reminder with scheduleAndRegister, which does three things:
 * it sets an exact alarm, arms or clears a pre-warning, and upserts the reminder into indexed
 * SharedPreferences keys. handleBoot later rebuilds alarms from those same keys. When an alarm
 * fires, onReceive shows a notification, plays a chime and then optional speech, and opens a flash
 * window. It also schedules a retry under a separate request code and, for repeating reminders,
 * the next occurrence. The notification's acknowledge button returns here as ACTION_GORDUM, which
 * clears retries and records the reminder as seen.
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
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.Calendar

class ReminderReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Channel id for every reminder notification; createChannel builds it only once, so its
         * name, importance and vibration setting stay as they were first created.
         */
        const val CH_REMINDER  = "iam_ok_hz_v1"
        const val ACTION_GORDUM = "com.iam_ok.HZ_GORDUM"
        /**
         * Added to a reminder id to form the request code of its main alarm, its notification id
         * and its content tap request code, so all three share id + 8000.
         */
        const val ID_OFFSET    = 8000  
        const val PREFS_NAME   = "iam_ok_reminders"

        const val EXTRA_ID       = "hz_id"
        const val EXTRA_NOTE     = "hz_note"
        const val EXTRA_CATEGORY = "hz_category"
        const val EXTRA_SILENT   = "hz_silent"
        const val EXTRA_REPEAT   = "hz_repeat"
        const val EXTRA_DAYS     = "hz_days"
        const val EXTRA_TIME     = "hz_time"

        const val EXTRA_RETRY_COUNT = "hz_retry_count"
        /**
         * Five-minute base handed to RetryPolicy.intervalMs when computing the delay before each
         * retry.
         */
        const val RETRY_INTERVAL_MS  = 5 * 60 * 1000L  
        /**
         * A non-persistent reminder stops retrying once a firing arrives with retry count 3, so
         * one occurrence fires at most four times: with counts 0, 1, 2 and 3.
         */
        const val MAX_RETRY_COUNT    = 3                 
        /**
         * Request-code offset for retry alarms, kept apart from ID_OFFSET so a pending retry and
         * the next occurrence's main alarm can both be set for the same id.
         */
        const val ID_RETRY_OFFSET    = 7000
        const val EXTRA_TTS          = "hz_tts_enabled"

        const val EXTRA_PERSISTENT = "hz_persistent"

        /** ReceiverFinishRunnable tür 3: goAsync sonucunu bırakır (ikinci finish hatası yutulur). */
        @JvmStatic
        fun finishPendingResult(pendingResult: BroadcastReceiver.PendingResult?) {
            // The !! turns a null result into an exception, so a null argument and a second finish
            // on an already finished result are both swallowed here.
            try { pendingResult!!.finish() } catch (e: Exception) {}
        }

        /** ReceiverManagerSupplier tür 2: zil bittikten sonra hatırlatıcı metnini seslendirir. */
        @JvmStatic
        fun speakText(context: Context, text: String): Any {
            TtsManager.speak(context, text)
            return Unit
        }

        /**
         * Packs every reminder field into an explicit intent for this receiver; extras take no
         * part in PendingIntent matching, so the request code alone decides which earlier alarm of
         * the same id FLAG_UPDATE_CURRENT replaces.
         */
        private fun buildPendingIntent(
            context: Context,
            id: Int,
            note: String,
            category: Int,
            silent: Boolean,
            repeatType: String,
            days: String,
            time: String,
            retryCount: Int,
            ttsEnabled: Boolean = true,
            persistent: Boolean = false
        ): PendingIntent {
            val triggerIntent = Intent(context, ReminderReceiver::class.java).apply {
                putExtra(EXTRA_ID,          id)
                putExtra(EXTRA_NOTE,        note)
                putExtra(EXTRA_CATEGORY,    category)
                putExtra(EXTRA_SILENT,      silent)
                putExtra(EXTRA_REPEAT,      repeatType)
                putExtra(EXTRA_DAYS,        days)
                putExtra(EXTRA_TIME,        time)
                putExtra(EXTRA_RETRY_COUNT, retryCount)
                putExtra(EXTRA_TTS,         ttsEnabled)
                putExtra(EXTRA_PERSISTENT,  persistent)
            }
            // Example: id 12 gives request code 8012 on the main firing and 7012 for every retry,
            // so each new retry replaces the previous retry alarm and leaves the main alarm
            // untouched.
            val reqCode = if (retryCount == 0) id + ID_OFFSET else id + ID_RETRY_OFFSET
            return PendingIntent.getBroadcast(
                context, reqCode, triggerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * Returns the epoch millis of the next moment at time "HH:mm" that falls on a day marked
         * '1' in activeDays, or -1 when no day in the seven checked matches.
         */
        fun calculateNextTriggerMs(time: String, activeDays: String): Long {
            val parts = time.split(":")
            val hh = parts[0].toIntOrNull() ?: 0
            val mm = parts[1].toIntOrNull() ?: 0
            val now = Calendar.getInstance()
            val target = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hh)
                set(Calendar.MINUTE, mm)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // A time at or before now moves to tomorrow, so a reminder firing at its own minute
            // schedules a later day rather than the same moment again.
            if (target.timeInMillis <= now.timeInMillis) target.add(Calendar.DAY_OF_MONTH, 1)
            repeat(7) {
                // activeDays: Pazartesi = 0 ... Pazar = 6
                val idx = (target.get(Calendar.DAY_OF_WEEK) + 5) % 7
                // A days string shorter than the index, or one with no '1', never matches, so
                // after seven misses the loop ends and -1 is returned.
                if (activeDays.length > idx && activeDays[idx] == '1') {
                    return target.timeInMillis
                }
                target.add(Calendar.DAY_OF_MONTH, 1)
            }
            return -1
        }

        /**
         * Cancels both the main and the retry alarm of an id by rebuilding bare intents, which
         * match the stored ones because extras are ignored in matching. FLAG_NO_CREATE yields null
         * when no such alarm exists, and the let calls then do nothing.
         */
        fun cancel(context: Context, id: Int) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val mainPi = PendingIntent.getBroadcast(context, id + ID_OFFSET,
                Intent(context, ReminderReceiver::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
            mainPi?.let { am.cancel(it) }

            val retryPi = PendingIntent.getBroadcast(context, id + ID_RETRY_OFFSET,
                Intent(context, ReminderReceiver::class.java),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
            retryPi?.let { am.cancel(it) }
        }

        // ── Kategori yardımcıları ─────────────────────────────────────────
        fun categoryEmoji(context: Context, category: Int): String =
            Str.get(context, "ktHzEmoji$category", "📝")

        /**
         * The category number picks the label key, and the generic label string is passed as the
         * fallback.
         */
        fun categoryLabel(context: Context, category: Int): String =
            Str.get(context, "ktHzCat$category", Str.get(context, "ktHzCatFallback", "Özel"))

        // ── Schedule ──────────────────────────────────────────────────────────
        fun schedule(
            context: Context, id: Int, triggerMs: Long,
            note: String, category: Int, silent: Boolean,
            repeatType: String, activeDays: String, time: String,
            ttsEnabled: Boolean = true,
            persistent: Boolean = false
        ) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = buildPendingIntent(context, id, note, category, silent, repeatType, activeDays, time, 0, ttsEnabled, persistent)
            // RTC_WAKEUP with setExactAndAllowWhileIdle targets the wall-clock time even in idle
            // mode; retry count 0 marks this as a main firing, which is what lets onReceive do its
            // first-firing work.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pi)
        }

        /**
         * Zamanla + SharedPreferences + Pre-Reminder tek çağrıda.
         */
        fun scheduleAndRegister(
            context: Context,
            id: Int,
            triggerMs: Long,
            note: String,
            category: Int,
            silent: Boolean,
            repeatType: String,
            activeDays: String,
            time: String,
            ttsEnabled: Boolean,
            contactIdsJson: String,
            preWarn: Boolean,
            persistent: Boolean = false
        ) {
            schedule(context, id, triggerMs, note, category, silent, repeatType, activeDays, time, ttsEnabled, persistent)

            // The pre-warning follows preWarn on every call, so re-registering with preWarn false
            // clears one set earlier.
            if (preWarn) {
                PreReminderReceiver.schedule(context, id, triggerMs, note, category, time, silent)
            } else {
                PreReminderReceiver.cancel(context, id)
            }

            val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val count = sp.getInt("hz_count", 0)

            // Reminders are stored as hz_count plus keys hz_{i}_field, and this linear search by
            // id makes the write an upsert. Example: with count 2 holding ids 5 and 9, registering
            // 9 rewrites slot 1 and keeps count 2, while registering 12 writes slot 2 and raises
            // count to 3.
            var existingIdx = -1
            for (i in 0 until count) {
                if (sp.getInt("hz_${i}_id", -1) == id) { existingIdx = i; break }
            }
            val idx = if (existingIdx >= 0) existingIdx else count

            // All fields and the new count go in one apply, and active is reset to true on every
            // registration.
            sp.edit()
                .putInt("hz_${idx}_id",          id)
                .putString("hz_${idx}_time",     time)
                .putString("hz_${idx}_note",     note)
                .putInt("hz_${idx}_category",    category)
                .putBoolean("hz_${idx}_silent",  silent)
                .putString("hz_${idx}_repeat",   repeatType)
                .putString("hz_${idx}_days",     activeDays)
                .putString("hz_${idx}_contact_ids", contactIdsJson)
                .putBoolean("hz_${idx}_active",  true)
                .putBoolean("hz_${idx}_preWarn",     preWarn)
                .putBoolean("hz_${idx}_ttsEnabled",  ttsEnabled)
                .putBoolean("hz_${idx}_persistent",  persistent)
                .putInt("hz_count", if (existingIdx < 0) count + 1 else count)
                .apply()
        }
    }

    private fun createChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Returns early once the channel exists, so later changes to the channel strings never
        // reach an existing channel.
        if (nm.getNotificationChannel(CH_REMINDER) != null) return
        val channel = NotificationChannel(CH_REMINDER,
            Str.get(context, "ktHzChannelName", "Hatırlatıcılar"), NotificationManager.IMPORTANCE_HIGH).apply {
            description = Str.get(context, "ktHzChannelDesc", "Hatırlatıcı zamanı bildirimleri")
            enableVibration(true)
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * Dispatch order matters: first system restore actions, then time changes, then the
     * acknowledge action. Anything else is treated as an alarm firing that carries reminder
     * extras.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("IAM_OK_HZ", "onReceive action=${intent.action}")

        if (intent.action == Intent.ACTION_BOOT_COMPLETED ||
            intent.action == Intent.ACTION_MY_PACKAGE_REPLACED ||
            intent.action == "android.intent.action.QUICKBOOT_POWERON" ||
            intent.action == "com.iam_ok.GUARDIAN_RESTORE") {
            handleBoot(context); return
        }
        // Time and timezone changes pass through TimeChangeGuard under the "hz" tag to decide
        // whether to rebuild; either way, such a broadcast is never handled as an alarm.
        if (TimeChangeGuard.isTimeChange(intent.action)) {
            if (TimeChangeGuard.shouldHandle(context, "hz")) {
                Log.d("IAM_OK_HZ", "Saat/dilim değişti — HZ alarmları yeniden kuruluyor")
                handleBoot(context)
            }
            return
        }

        if (intent.action == ACTION_GORDUM) {
            handleGordum(context, intent); return
        }

        // Missing extras fall back to defaults: category 7, repeat "surekli", all seven days,
        // retry count 0 and speech on. Only a missing id stops processing.
        val id          = intent.getIntExtra(EXTRA_ID, -1)
        val note        = intent.getStringExtra(EXTRA_NOTE) ?: ""
        val category    = intent.getIntExtra(EXTRA_CATEGORY, 7)
        val silent      = intent.getBooleanExtra(EXTRA_SILENT, false)
        val repeatType  = intent.getStringExtra(EXTRA_REPEAT) ?: "surekli"
        val days        = intent.getStringExtra(EXTRA_DAYS) ?: "1111111"
        val time        = intent.getStringExtra(EXTRA_TIME) ?: ""
        val retryCount  = intent.getIntExtra(EXTRA_RETRY_COUNT, 0)  
        val ttsEnabled  = intent.getBooleanExtra(EXTRA_TTS, true)
        val persistent  = intent.getBooleanExtra(EXTRA_PERSISTENT, false)

        if (id == -1) return
        // goAsync keeps the broadcast open past onReceive's return; the result is released by the
        // runnable posted in the finally block, 12,000 ms later on the main looper.
        val pendingResult = goAsync()
        try {

        createChannel(context)
        showNotification(context, id, note, category, silent, retryCount, repeatType, time)

        // Work done only on the first firing of an occurrence, never on retries: logging it as
        // missed, mailing contacts and awarding coins.
        if (retryCount == 0) {
            HzLogManager.onMissed(context, id, category, time, note)
            Log.d("IAM_OK_HZ", "İlk tetiklenme — görülmedi loglandı id=${id}")

            // Contacts come from the stored slot with the same id; an empty list "[]" or no slot
            // means no mail is sent.
            val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val count = sp.getInt("hz_count", 0)
            var contactIdsJson = "[]"
            for (i in 0 until count) {
                if (sp.getInt("hz_${i}_id", -1) == id) {
                    contactIdsJson = sp.getString("hz_${i}_contact_ids", "[]") ?: "[]"
                    break
                }
            }
            if (contactIdsJson != "[]") {
                // Only birKere gets a readable label; other repeat types go into the mail
                // unchanged.
                val displayRepeat = if (repeatType == "birKere") "Bir kez" else repeatType
                NativeMailSender.sendHzMail(
                    context, categoryEmoji(context, category), categoryLabel(context, category),
                    time, note, displayRepeat, contactIdsJson
                )
            }

            // Silent reminders earn nothing here; handleGordum awards its own amount on
            // acknowledgement whether silent or not.
            if (!silent) CoinEngine.award(context, 0.013, "hz_completed")
        }

        val nativePref = context.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
        val soundEnabled = nativePref.getBoolean("reminder_sound", true)
        val flashEnabled = nativePref.getBoolean("grace_flash", false)

        Log.d("IAM_OK_HZ", "TTS kontrol: id=$id ttsEnabled=$ttsEnabled")

        // ── TTS: zil bitince konuş, paralel çakışmayı önle ───────────────
        val speechText: String? = if (!silent && ttsEnabled && note.isNotEmpty()) {
            val emoji = categoryEmoji(context, category)
            Str.template(context, "tmpl_hz_tts", "ktHzTts", "%emoji% Hatırlatıcı. %note%", "emoji" to emoji, "note" to note)
        } else null
        // With the chime on, speech waits for onDone, so the chime and the speech never overlap.
        // With the chime off, speech starts at once, and a silent reminder gets neither.
        if (!silent && soundEnabled) playHzSoundThen(context) {
            // Type 2 is the ReceiverManagerSupplier kind that the companion's speakText comment
            // ties to speaking the reminder text.
            if (speechText != null) ReceiverManagerSupplier(context, 2, speechText).invoke()
        }
        else if (speechText != null) TtsManager.speak(context, speechText)

        // ── FlashNote: hızlı pencere ──
        if (!silent && note.isNotEmpty()) {
            // The flash window carries the reminder's id, repeat type, category and time alongside
            // the note.
            val emoji = categoryEmoji(context, category)
            val flashTitle = Str.get(context, "ktHzTitle", "%emoji% Hatırlatıcı", "emoji" to emoji)
            FlashNoteDispatcher.show(
                context,
                FlashNoteParams(
                    title = flashTitle, note = note,
                    kind = FlashNoteParams.KIND_HZ, hzId = id, hzRepeat = repeatType,
                    hzNote = note, hzCategory = category, hzTime = time
                )
            )
        }

        // The screen flash is a separate opt-in preference, sent as an explicit broadcast to
        // SoundBroadcastReceiver asking for 3 flashes.
        if (flashEnabled) {
            val fi = Intent("com.iam_ok.PLAY_FLASH").apply {
                setClass(context, SoundBroadcastReceiver::class.java)
                putExtra("times", 3)
            }
            context.sendBroadcast(fi)
        }

        // For a non-persistent reminder, the firings with counts 0, 1 and 2 each schedule count +
        // 1, and the firing with count 3 stops. Persistent reminders keep scheduling retries. At
        // the stop, birKere cancels its alarms and records hz_passive_id and hz_passive_at, while
        // repeating reminders keep their next main alarm.
        if (retryCount >= MAX_RETRY_COUNT && !persistent) {
            Log.d("IAM_OK_HZ", "Max retry doldu id=$id repeatType=$repeatType")
            if (repeatType == "birKere") {
                cancel(context, id)
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putInt("hz_passive_id", id)
                    .putLong("hz_passive_at", System.currentTimeMillis())
                    .apply()
            }
            notifyFlutter(context, id)
        } else {
            notifyFlutter(context, id)
            scheduleRetry(context, id, note, category, silent, repeatType, days, time, retryCount + 1, ttsEnabled, persistent)
        }

        // Only the first firing schedules the next occurrence, so retries never push it forward.
        // It reuses request code id + ID_OFFSET, replacing the alarm that just fired, and re-arms
        // the pre-warning when one is stored for this id.
        if (retryCount == 0 && repeatType != "birKere") {
            val nextTriggerMs = calculateNextTriggerMs(time, days)
            if (nextTriggerMs > 0) {
                schedule(context, id, nextTriggerMs, note, category, silent, repeatType, days, time, ttsEnabled, persistent)
                val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val count = sp.getInt("hz_count", 0)
                for (i in 0 until count) {
                    if (sp.getInt("hz_${i}_id", -1) == id) {
                        if (sp.getBoolean("hz_${i}_preWarn", false)) {
                            PreReminderReceiver.schedule(context, id, nextTriggerMs, note, category, time, silent)
                        }
                        break
                    }
                }
            }
        }
        } finally {
            Handler(Looper.getMainLooper()).postDelayed(
                ReceiverFinishRunnable(pendingResult, 3),
                12_000L
            )
        }
    }

    /**
     * Rebuilds the main alarm and pre-warning of every stored active reminder from
     * SharedPreferences, skipping slots with no id or an empty time. Repeat type is not checked,
     * so an active birKere reminder is also set for its next matching day. Retry alarms are not
     * rebuilt.
     */
    private fun handleBoot(context: Context) {
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val count = sp.getInt("hz_count", 0)

        for (i in 0 until count) {
            val id         = sp.getInt("hz_${i}_id", -1)
            val time       = sp.getString("hz_${i}_time", "") ?: ""
            val note       = sp.getString("hz_${i}_note", "") ?: ""
            val category   = sp.getInt("hz_${i}_category", 7)
            val silent     = sp.getBoolean("hz_${i}_silent", false)
            val repeatType = sp.getString("hz_${i}_repeat", "surekli") ?: "surekli"
            val days       = sp.getString("hz_${i}_days", "1111111") ?: "1111111"
            val active     = sp.getBoolean("hz_${i}_active", true)
            val persistent = sp.getBoolean("hz_${i}_persistent", false)

            if (id == -1 || time.isEmpty() || !active) continue

            // A result of -1, meaning no active day, skips both the alarm and the pre-warning.
            val nextTriggerMs = calculateNextTriggerMs(time, days)

            val ttsEnabled = sp.getBoolean("hz_${i}_ttsEnabled", true)
            if (nextTriggerMs > 0) {
                schedule(context, id, nextTriggerMs, note, category, silent, repeatType, days, time, ttsEnabled, persistent)
            }

            val preWarn = sp.getBoolean("hz_${i}_preWarn", false)
            if (preWarn && nextTriggerMs > 0) {
                PreReminderReceiver.schedule(context, id, nextTriggerMs, note, category, time, silent)
            }
        }
    }

    /**
     * Acknowledge path from the notification button: it removes the notification, stops repeated
     * speech, logs the reminder as seen, cancels the pending retry and broadcasts markSeen.
     */
    private fun handleGordum(context: Context, intent: Intent) {
        val id = intent.getIntExtra(EXTRA_ID, -1)
        val repeatType = intent.getStringExtra(EXTRA_REPEAT) ?: "surekli"
        Log.d("IAM_OK_HZ", "handleGordum: id=$id repeatType=$repeatType")
        if (id == -1) return

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(id + ID_OFFSET)
        TtsManager.stopRepeat()

        val noteText = intent.getStringExtra(EXTRA_NOTE) ?: ""
        val catCode  = intent.getIntExtra(EXTRA_CATEGORY, 7)
        val hzTime   = intent.getStringExtra(EXTRA_TIME) ?: ""
        HzLogManager.onSeen(context, id, catCode, hzTime, noteText)

        // Only the retry alarm is cancelled here, so a repeating reminder still fires at its next
        // occurrence.
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        PendingIntent.getBroadcast(context, id + ID_RETRY_OFFSET,
            Intent(context, ReminderReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )?.let { am.cancel(it) }

        notifyFlutterSeen(context, id)

        CoinEngine.award(context, 0.019, "hz_completed")

        // A one-time reminder is also fully cancelled and recorded as passive, the same
        // bookkeeping the max-retry path does.
        if (repeatType == "birKere") {
            cancel(context, id)
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt("hz_passive_id", id)
                .putLong("hz_passive_at", System.currentTimeMillis())
                .apply()
        }
    }

    /**
     * Both notify methods send the same REMINDER_TRIGGERED action as an implicit broadcast; the
     * seen variant differs only by its action extra "markSeen".
     */
    private fun notifyFlutter(context: Context, reminderId: Int) {
        val i = Intent("com.iam_ok.REMINDER_TRIGGERED").apply {
            putExtra("reminder_id",  reminderId)
            putExtra("triggered_at", System.currentTimeMillis())
        }
        context.sendBroadcast(i)
    }

    private fun notifyFlutterSeen(context: Context, reminderId: Int) {
        val i = Intent("com.iam_ok.REMINDER_TRIGGERED").apply {
            putExtra("reminder_id",  reminderId)
            putExtra("triggered_at", System.currentTimeMillis())
            putExtra("action", "markSeen")
        }
        context.sendBroadcast(i)
    }

    // Zil çalar, bitince onDone çağrılır
    private fun playHzSoundThen(context: Context, onDone: () -> Unit) {
        try {
            // The cached file selected_hz.cache in filesDir takes precedence over the
            // chime_custom_path preference, which may be empty; volume defaults to 0.5.
            val pref     = context.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
            val volume   = pref.getFloat("chime_volume", 0.5f).toDouble()
            val cacheDst = java.io.File(context.filesDir, "selected_hz.cache")
            val customPath = pref.getString("chime_custom_path", "") ?: ""
            val finalPath  = if (cacheDst.exists()) cacheDst.absolutePath else customPath
            ChimeManager.playChimeThen(context, volume, finalPath, onDone)
        } catch (e: Exception) {
            // Any exception calls onDone at once, so speech still follows when the chime cannot
            // start.
            onDone()
        }
    }

    private fun scheduleRetry(
        context: Context, id: Int, note: String, category: Int,
        silent: Boolean, repeatType: String, days: String, time: String,
        nextRetryCount: Int, ttsEnabled: Boolean = true,
        persistent: Boolean = false
    ) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The retry time counts from now, not from the set time, using the five-minute base and
        // the upcoming retry count.
        val retryTimeMs = System.currentTimeMillis() + RetryPolicy.intervalMs(nextRetryCount, RETRY_INTERVAL_MS)
        val pi = buildPendingIntent(context, id, note, category, silent, repeatType, days, time, nextRetryCount, ttsEnabled, persistent)
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, retryTimeMs, pi)
    }

    // ── Bildirim göster ────────────────────────────────────────────────────────
    private fun showNotification(
        context: Context, id: Int, note: String, category: Int,
        silent: Boolean, retryCount: Int, repeatType: String, hzTimeStr: String
    ) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val emoji     = categoryEmoji(context, category)
        // Retry firings get a numbered title; for example, retry count 2 fills %no% with 2.
        val title     = if (retryCount == 0) Str.template(context, "tmpl_hz_title", "ktHzTitle", "%emoji% Hatırlatıcı", "emoji" to emoji, "note" to note)
                       else Str.get(context, "ktHzTitleRetry", "%emoji% Hatırlatıcı (%no%. tekrar)", "emoji" to emoji, "no" to retryCount)

        val bodyBase = Str.template(context, "tmpl_hz_body", "ktHzDefaultBody", "Hatırlatma zamanı geldi.", "emoji" to emoji, "note" to note)
        // If the body template comes out blank, the note is used, and if the note is also empty,
        // the default body string is used.
        val body = NotifText.withNote(bodyBase.ifBlank { note.ifEmpty { Str.get(context, "ktHzDefaultBody", "Hatırlatma zamanı geldi.") } }, note, title)

        val gotIntent = Intent(context, ReminderReceiver::class.java).apply {
            action = ACTION_GORDUM
            putExtra(EXTRA_ID,       id)
            putExtra(EXTRA_REPEAT,   repeatType)
            putExtra(EXTRA_NOTE,     note)
            putExtra(EXTRA_CATEGORY, category)
            putExtra(EXTRA_TIME,     hzTimeStr)
            data = Uri.parse("gordum://$id")
        }
        val gotPi = PendingIntent.getBroadcast(context, id + 5000, gotIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val contentPi = PendingIntent.getActivity(
            context, id + ID_OFFSET,
            reminderHistoryIntent(context, id, "hz"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Titreşim ayarı
        val nativePrefs  = context.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
        val vibrate      = nativePrefs.getBoolean("reminder_vibrate", true)

        // Auto-cancel is off, so tapping the content opens the history screen but leaves the
        // notification; handleGordum removes it by the same id + ID_OFFSET.
        val nb = NotificationCompat.Builder(context, CH_REMINDER)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(contentPi)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(android.R.drawable.ic_menu_send, Str.get(context, "ktHzGotIt", "✅ Gördüm"), gotPi)

        // A silent reminder is muted, a single-zero pattern means no vibration when vibration is
        // off, and otherwise the fixed pattern is used.
        if (silent) {
            nb.setSilent(true)
        } else if (!vibrate) {
            nb.setVibrate(longArrayOf(0L))
        } else {
            nb.setVibrate(longArrayOf(0L, 300L, 100L, 300L, 100L, 300L, 200L, 600L))
        }

        // Posting under id + ID_OFFSET replaces any earlier notification of the same reminder, so
        // retries update one notification instead of stacking.
        nm.notify(id + ID_OFFSET, nb.build())

        try {
            // The vibrator comes from VibratorManager on Android 12 and later, and from the
            // deprecated Vibrator service before that.
            val vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                context.getSystemService(android.os.VibratorManager::class.java)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(android.os.Vibrator::class.java)
            }
            // Repeat index -1 plays the waveform once, and only for a reminder that is not silent
            // while reminder vibration is on. Failures such as a missing vibrator service are ignored.
            if (!silent && vibrate) vibrator?.vibrate(
                android.os.VibrationEffect.createWaveform(
                    longArrayOf(0, 500, 200, 500, 200, 500, 300, 800, 200, 1000), -1
                )
            )
        } catch (e: Exception) {}
    }
}
