/*
 * Speaks the time each hour, or each hour and half hour, through a chain of one-shot exact alarms.
 * restore cancels any alarm and, if the setting is on, sets isLooping and schedules the next
 * target. Each tick broadcast calls onTick, which runs announce and then scheduleNext, so every
 * tick sets up the one after it. announce skips a tick when the clock is off, the tick is over ten
 * minutes late, the time falls in the quiet window, the ringer is silent, the phase is not idle,
 * or TtsManager reports a conflict. Otherwise it plays a chime and then speaks the time.
 */
package com.veltelix.iam_ok

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.util.Log
import logging.LogHelper
import java.util.Calendar

/**
 * Sesli Saat — her tam saatte (istenirse yarım saatte) yalnızca saati seslendirir.
 * Yalnızca kullanıcı "Sesli Saat"i açmışsa çalışır.
 */
object VoiceClockManager {

    /**
     * All flags here are stored as the strings "true" or "false", and the quiet bounds as
     * minute-of-day strings, so they are read with getString.
     */
    private const val PREFS = "iam_ok_native"
    private const val KEY_ENABLED = "vclock_enabled"
    private const val KEY_FORMAT = "vclock_format" // gunluk | resmi
    private const val KEY_HALF = "vclock_half"
    private const val KEY_QUIET_ON = "vclock_quiet_enabled"
    private const val KEY_QUIET_START = "vclock_quiet_start"
    private const val KEY_QUIET_END = "vclock_quiet_end"

    const val ACTION_TICK = "com.iam_ok.VCLOCK_TICK"
    const val EXTRA_TARGET_MS = "target_ms"

    /**
     * The same request code, action and package are used in every getBroadcast call, so
     * scheduling, checking and cancelling all match the same PendingIntent.
     */
    private const val REQ_CODE_TICK = 7310
    /**
     * 10 × 60 × 1000 = 600000 ms, the most a tick may lag its target and still be announced.
     */
    private const val TOLERANCE_MS = 10 * 60 * 1000L
    private const val APPROX_THRESHOLD_MS = 1 * 60 * 1000L
    /**
     * 21 × 60 = 1260 and 8 × 60 = 480, so the default quiet window runs from 21:00 across midnight
     * to 08:00.
     */
    private const val DEF_QUIET_START = 21 * 60
    private const val DEF_QUIET_END = 8 * 60

    /**
     * Only one chime player is kept at a time; each new chime and stopInternal release the one
     * before.
     */
    private var player: MediaPlayer? = null

    /** Yerleşik "imok_alarm_sound" sesini çalar; ses bitince, hata olursa ya da ses yoksa [onDone] çağrılır. */
    private fun playEmbeddedChimeThen(context: Context, volume: Float, onDone: () -> Any?) {
        try { player?.release() } catch (_: Exception) {}
        player = null
        try {
            val identifier = context.resources.getIdentifier("imok_alarm_sound", "raw", context.packageName)
            // getIdentifier returns 0 when the raw resource is absent, so the announcement goes
            // ahead without a chime.
            if (identifier == 0) { onDone.invoke(); return }
            val afd = context.resources.openRawResourceFd(identifier)
            val mediaPlayer = MediaPlayer()
            mediaPlayer.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
            mediaPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            mediaPlayer.setVolume(volume, volume)
            mediaPlayer.isLooping = false
            mediaPlayer.setOnCompletionListener(PlaybackCompletionListener(onDone, 1))
            mediaPlayer.setOnErrorListener(PlaybackErrorListener(onDone, 1))
            // player is assigned only after start succeeds; if any earlier step throws, the catch
            // below still runs onDone so the time is spoken.
            mediaPlayer.prepare(); mediaPlayer.start(); player = mediaPlayer
        } catch (_: Exception) { onDone.invoke() }
    }

    /**
     * Written by onTick, restore and stop and read by scheduleNext, which may run on different
     * threads.
     */
    @Volatile private var isLooping = false

    private fun tickPendingIntent(context: Context): PendingIntent {
        val intent = Intent(ACTION_TICK).setPackage(context.packageName)
        // Extras are not part of Intent matching, so this finds the alarm set in scheduleNext even
        // though that one carries EXTRA_TARGET_MS.
        return PendingIntent.getBroadcast(context, REQ_CODE_TICK, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }


    private fun stopInternal() {
        isLooping = false
        try { player?.release() } catch (_: Exception) {}
        player = null
    }

    /** Sesli Saat'in ayarlarda açık olup olmadığı. */
    fun isEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key or any value other than "true" counts as off.
        return prefs.getString(KEY_ENABLED, "false") == "true"
    }

    /** Döngünün (tetik zinciri) şu an bekleyip beklemediği. */
    fun isLoopRunning(context: Context): Boolean {
        return try {
            val intent = Intent(ACTION_TICK).setPackage(context.packageName)
            // FLAG_NO_CREATE makes getBroadcast return null when no matching PendingIntent exists
            // instead of creating one.
            PendingIntent.getBroadcast(context, REQ_CODE_TICK, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE) != null
        } catch (e: Exception) { false }
    }

    /**
     * Döngünün bir adımı: anonsu çal, sonraki saati kur.
     * Faz/settings/sessiz saat güvenlikleri announce içinde.
     */
    fun onTick(context: Context, scheduledMs: Long) {
        try {
            // Failures in announce are swallowed so the next tick is still scheduled.
            announce(context, scheduledMs)
        } catch (_: Exception) {}
        // This is set again from the setting here because a tick can arrive after the in-memory
        // flag was lost; a disabled clock ends the chain.
        isLooping = isEnabled(context)
        scheduleNext(context)
    }

    private fun announce(context: Context, scheduledMs: Long) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // When the clock is off, the player is released, and onTick then reads the same setting as
        // off, so no further tick is set.
        if (prefs.getString(KEY_ENABLED, "false") != "true") { stopInternal(); return }

        val now = System.currentTimeMillis()
        val diff = now - scheduledMs
        // Example: a tick aimed at 14:00 that arrives at 14:12 has diff 720000 > 600000 and is
        // skipped. A target of 0 from a missing extra gives a huge diff and is skipped too. An
        // early arrival has a negative diff and passes.
        if (diff > TOLERANCE_MS) {
            Log.w("IAM_OK_VCLOCK", "Anons atlandı — ${diff/60000}dk gecikmiş, artık güvenilmez")
            return
        }

        // Anons edilen saat, tetiğin hedeflendiği andır.
        val scheduled = Calendar.getInstance()
        scheduled.timeInMillis = scheduledMs
        val mm = scheduled.get(Calendar.MINUTE)
        // Example: 21:30 gives 21 × 60 + 30 = 1290.
        val minuteOfDay = scheduled.get(Calendar.HOUR_OF_DAY) * 60 + scheduled.get(Calendar.MINUTE)
        val quietOn = prefs.getString(KEY_QUIET_ON, "true") == "true"
        if (quietOn) {
            val qs = prefs.getString(KEY_QUIET_START, null)?.toIntOrNull() ?: DEF_QUIET_START
            val qe = prefs.getString(KEY_QUIET_END, null)?.toIntOrNull() ?: DEF_QUIET_END
            // Equal bounds mean no quiet window. With the defaults (1260 and 480, start > end) the
            // window wraps: 23:00 (1380) and 07:59 (479) are quiet, 08:00 (480) is not.
            val inQuiet = if (qs != qe) {
                if (qs < qe) minuteOfDay in qs until qe else minuteOfDay >= qs || minuteOfDay < qe
            } else false
            if (inQuiet) return
        }

        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // If the audio service cannot be read, the ringer check is skipped and the
            // announcement continues.
            if (audioManager.ringerMode == AudioManager.RINGER_MODE_SILENT) return
        } catch (_: Exception) {}

        val phase = prefs.getString("current_phase", "idle")
        // A missing current_phase counts as idle; any other stored phase skips the announcement.
        if (phase != "idle") return

        if (TtsManager.isBusyOrRecentImportant()) { Log.d("IAM_OK_VCLOCK", "Sesli saat atlandı — hatırlatma çakışması"); return }

        val hour = scheduled.get(Calendar.HOUR_OF_DAY)
        val format = prefs.getString(KEY_FORMAT, "gunluk") ?: "gunluk"
        // Example: a 14:00 tick arriving at 14:03 has diff 180000 > 60000, so the approximate
        // wording is used.
        val isApprox = diff > APPROX_THRESHOLD_MS
        val timeText = timeText(context, hour, mm, format, isApprox)
        // The chime volume defaults to 0.5. The supplier is the callback run once the chime ends,
        // fails, or cannot be played.
        playEmbeddedChimeThen(context, prefs.getFloat("chime_volume", 0.5f),
            ReceiverManagerSupplier(context, timeText))
    }

    internal fun timeText(context: Context, hour: Int, minute: Int, format: String, isApprox: Boolean = false): String {
        // scheduleNext only targets :00 or :30, so in practice this adds the half-hour word only
        // for :30 ticks.
        val half = if (minute >= 30) Str.get(context, "ktVcHalfPast", " buçuk") else ""
        return if (format == "resmi") {
            if (isApprox) Str.get(context, "ktVcFormalApprox", "Saat %hour%%half% civarı",
                "hour" to hour, "half" to half)
            else Str.get(context, "ktVcFormal", "Saat %hour%%half%",
                "hour" to hour, "half" to half)
        } else {
            // Hours 5–11, 12–16 and 17–21 get their own period words, and 22–4 count as night.
            val period = when (hour) {
                in 5..11 -> Str.get(context, "ktVcMorning", "sabah")
                in 12..16 -> Str.get(context, "ktVcNoonP", "öğlen")
                in 17..21 -> Str.get(context, "ktVcEveningP", "akşam")
                else -> Str.get(context, "ktVcNight", "gece") }
            val displayHour = hour % 12
            // Example: hour 15 gives 3 with the 12..16 period word, and hours 0 and 12 both give
            // 12.
            val h12 = if (displayHour == 0) 12 else displayHour
            if (isApprox) Str.get(context, "ktVcCasualApprox", "Saat %period% %hour%%half% civarı",
                "period" to period, "hour" to h12, "half" to half)
            else Str.get(context, "ktVcCasual", "Saat %period% %hour%%half%",
                "period" to period, "hour" to h12, "half" to half)
        }
    }

    // Sonraki tam saate (yarım saat açıksa :30'a) tetik kurar.
    private fun scheduleNext(context: Context) {
        // The chain continues only while isLooping is true, so restore must set it before calling
        // here.
        if (!isLooping) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val hybrid = prefs.getString(KEY_HALF, "false") == "true"
        
        val now = Calendar.getInstance()
        val next = now.clone() as Calendar
        next.set(Calendar.SECOND, 0); next.set(Calendar.MILLISECOND, 0)
        
        // Example: with half hours on, 14:10 goes to 14:30 and 14:40 to 15:00; with them off, both
        // go to 15:00. At 23:40, adding an hour rolls over to 00:00 the next day.
        if (hybrid && now.get(Calendar.MINUTE) < 30) {
            next.set(Calendar.MINUTE, 30)
        } else {
            next.set(Calendar.MINUTE, 0)
            next.add(Calendar.HOUR_OF_DAY, 1)
        }
        
        val targetMs = next.timeInMillis
        // delay is only logged, and is never below 1000 ms.
        val delay = maxOf(targetMs - System.currentTimeMillis(), 1000L)

        try {
            // FLAG_UPDATE_CURRENT replaces the extras on the existing PendingIntent, so the
            // receiver reads this new target.
            val intent = Intent(ACTION_TICK).setPackage(context.packageName).putExtra(EXTRA_TARGET_MS, targetMs)
            val pi = PendingIntent.getBroadcast(context, REQ_CODE_TICK, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The alarm fires once, so the chain lives only as long as every tick reaches
            // scheduleNext; a failure here is logged and ends the chain.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, targetMs, pi)
            Log.d("IAM_OK_VCLOCK", "Sonraki anons kuruldu: ${delay/1000}sn sonra")
        } catch (e: Exception) {
            LogHelper.logWithPrefix("Tetik kurulamadı: ", e.message, "IAM_OK_VCLOCK")
        }
    }

    /** Bekleyen tetiği iptal eder. */
    private fun cancelTick(context: Context) {
        try {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(tickPendingIntent(context))
        } catch (_: Exception) {}
    }

    /** Tetiği sıfırlar; Sesli Saat açıksa döngüyü yeniden başlatır. */
    fun restore(context: Context) {
        val app = context.applicationContext
        // Any pending alarm and player are cleared first, so a disabled clock stays silent and an
        // enabled one keeps only one alarm.
        cancelTick(app)
        stopInternal()
        if (!isEnabled(app)) return
        
        isLooping = true
        scheduleNext(app)
    }

    fun stop(context: Context) {
        val app = context.applicationContext
        // The stored setting is left as it is, so a later restore starts the chain again if it is
        // on.
        cancelTick(app)
        stopInternal()
    }

    /** PlaybackCompletionListener tür 1: bip bitti — oynatıcıyı bırak, anonsa geç. */
    @JvmStatic
    fun onChimeDone(onDone: () -> Any?, mp: MediaPlayer) {
        try { mp.release() } catch (_: Exception) {}
        // The shared field is cleared so that stopInternal and the next chime do not release this
        // player a second time.
        player = null
        onDone.invoke()
    }

    /** PlaybackErrorListener tür 1: hata işlendi sayılır (true), anons yine bir kez yapılır. */
    @JvmStatic
    fun onChimeError(onDone: () -> Any?, mp: MediaPlayer, what: Int, extra: Int): Boolean {
        try { mp.release() } catch (_: Exception) {}
        player = null
        onDone.invoke()
        // Returning true tells MediaPlayer the error was handled, so the completion listener is
        // not also called and onDone runs only once.
        return true
    }

    /** ReceiverManagerSupplier (varsayılan tür): saati düşük öncelikle seslendirir. */
    @JvmStatic
    fun speakAnnouncement(context: Context, text: String): Any {
        try {
            TtsManager.init(context)
            TtsManager.speak(context, text, false)
        } catch (_: Exception) {}
        // Unit is returned so the method meets the Any return type.
        return Unit
    }
}
