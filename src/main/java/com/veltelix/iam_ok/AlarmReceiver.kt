/*
 * Runs the check-in cycle natively: boot and package-replace broadcasts restore alarms, and clock
 * or time-zone changes reschedule the next check-in. The I'M OK broadcast clears all pending
 * alarms and schedules the next time, and the receiver's own AlarmManager intents run the waiting
 * or alert phase. A "HH:mm" time key maps through timeKeyToBaseId to a base id; base+1 to base+4
 * are waiting alarms, base+5 is the alert, and the same numbers serve as notification ids. Shared
 * state lives in the "iam_ok_native" preferences, and each phase change is mirrored to Flutter's
 * preferences. Slow handlers call goAsync and hold a CPU wake lock that a delayed runnable
 * releases.
 */
package com.veltelix.iam_ok

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.core.app.NotificationCompat

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * I'M OK — native kontrol zamanı alarmları.
 *
 * Her zaman için 5 alarm: 4 Bekleme + 1 Alarm.
 */

class AlarmReceiver : BroadcastReceiver() {

    /**
     * Dispatches in a fixed order: boot actions first, then time changes, then the check-in
     * action, and last the phase intents that scheduleAll's alarms carry. Each earlier branch
     * returns, so an intent is handled by only one branch.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Açılış ve paket güncellemesinde alarmlar yeniden kurulur
        when (intent.action) {
            "android.intent.action.BOOT_COMPLETED",
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
            "android.intent.action.MY_PACKAGE_REPLACED" -> { handleBoot(context); return }
        }

        val action = intent.action
        // Saat/saat dilimi değişimi; TimeChangeGuard çift kurulumu engeller
        if (TimeChangeGuard.isTimeChange(action)) {
            // The handler runs only when the guard allows it for the "kz" tag. Either way the
            // method returns, so a time-change broadcast never reaches the phase code below.
            if (TimeChangeGuard.shouldHandle(context, "kz")) handleTimeShift(context)
            return
        }

        if (action == "com.iam_ok.ACTION_CHECKIN") {
            // Kaynak: notification / overlay / flip / flash_note
            val sourceStr = intent.getStringExtra("source") ?: ""
            // goAsync keeps the broadcast open after onReceive returns. The pending result is
            // finished 4500 ms later by the runnable posted at the end of this branch, and the
            // 6000 ms wake-lock timeout outlasts that delay.
            val pendingResult = goAsync()
            // Onay akışı (TTS + titreşim) bitene kadar CPU uyanık kalsın
            val wakeLock = acquireCpuWakeLock(context, "checkinConfirm", 6000L)

            // Silences everything an alert may have started: the repeating speech from
            // startAlertAudio, the looping vibration and the START_LOOP sound.
            // ChimeManager.restore undoes the pauseLoop that handleAlert applied. Each step runs
            // even when no alert was ringing.
            TtsManager.stopRepeat()
            stopVibration(context)
            context.sendBroadcast(Intent("com.iam_ok.STOP_SOUND").also { it.setClass(context, SoundBroadcastReceiver::class.java) })
            try { ChimeManager.restore(context) } catch (_: Exception) { }

            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            // ── Tüm aktif zaman key'lerini temizle ──────────────────
            val activeKeysStr   = prefs.getString(KEY_ACTIVE_TIME_KEYS, "") ?: ""
            val nm              = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Splitting "" yields one empty string, which the filter drops, so an unset preference
            // gives an empty list.
            val activeTimeKeys  = activeKeysStr.split(",").filter { it.isNotEmpty() }
            // The empty key (alarms set without a time key, base 90000) is cancelled as well.
            for (tk in activeTimeKeys + "") {
                // For "08:30" the base is 8300, so notification ids 8301 to 8305 are cancelled,
                // covering the waiting id base+1 and the alert id base+5.
                val base = timeKeyToBaseId(tk)
                nm.cancel(base + 1); nm.cancel(base + 2); nm.cancel(base + 3); nm.cancel(base + 4); nm.cancel(base + 5)
                // Bildirimlerle birlikte AlarmManager'daki alarmları da iptal et
                cancelTimeAlarms(context, tk)
            }
            // Tüm timeKey durumlarını tek commit ile idle yap
            prefs.edit().putString(KEY_PHASE, PHASE_IDLE)
                .putString(KEY_ACTIVE_TIME_KEYS, "")
                .putString(KEY_RINGING_TIME_KEY, "")
                .commit()
            // Mirroring follows the commit, so the Flutter side reads idle only after the native
            // state already says so.
            mirrorPhaseToFlutter(context, PHASE_IDLE)
            // A check-in also calls off a pending safe-zone mail.
            try { GeofenceManager.onImOkPressed(context) } catch (_: Exception) { }

            // Sıradaki kontrol zamanını cz_all_times listesinden native olarak kur
            try {
                // The commit above leaves the protection flag unchanged. A next time is scheduled
                // only while protection is still on; otherwise the check-in just clears.
                if (prefs.getBoolean(KEY_PROTECTION, false)) {
                    val allTimesStr = prefs.getString(KEY_ALL_TIME_KEYS, "") ?: ""
                    val allTimes = allTimesStr.split(",").filter { it.isNotEmpty() }
                    // With no stored times nothing is scheduled. The user is told to open the app
                    // through the activity log and a notification with the fixed id 9811.
                    if (allTimes.isEmpty()) {
                        Log.w("IAM_OK_CZ", "cz_all_times boş — sıradaki KZ kurulamadı, uygulama açılınca kurulacak")
                        writeActivityLog(context, "ERROR", "system",
                            Str.get(context, "ktAlarmNextNotScheduled", "⚠️ Sıradaki kontrol zamanı kurulamadı — uygulamayı bir kez açın"))
                        SystemGuardian.notifyUser(context, 9811,
                            Str.get(context, "ktAlarmNextNotScheduledTitle", "⚠️ Sıradaki kontrol kurulamadı"),
                            Str.get(context, "ktAlarmNextNotScheduledBody", "Uygulamayı bir kez açın, kontrol zamanlarınız yeniden kurulsun."))
                    } else {
                        // Example: with times 08:00 and 20:00 and a check-in at 08:00:10, 08:00
                        // today is not more than 30 s ahead, so the next instant is 20:00 today.
                        // If every time has passed, the first sorted time tomorrow is used.
                        val nextMs = calculateNextCheckInMs(allTimes)
                        val cal = Calendar.getInstance().apply { timeInMillis = nextMs }
                        // The key is rebuilt from the computed instant in zero-padded form. A list
                        // entry "8:5" therefore yields "08:05", and its note is looked up under
                        // "checkin_note_08:05".
                        val nextTimeKey = String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
                        // 600 s is the default window when no length was ever saved.
                        val durationSec = prefs.getInt(KEY_REMINDER_SEC, 600)
                        val note      = prefs.getString("checkin_note_$nextTimeKey", "") ?: ""
                        val customUri = prefs.getString(KEY_CUSTOM_URI, "") ?: ""
                        // resetPhase is false because the phase was already committed as idle
                        // above. scheduleAll adds nextTimeKey to the active keys, which were just
                        // emptied, so it becomes the only active time.
                        scheduleAll(context, nextMs, durationSec, note, customUri, false, nextTimeKey)
                        Log.d("IAM_OK_CZ", "Check-in sonrası sıradaki KZ native kuruldu: $nextTimeKey")
                        writeActivityLog(context, "INFO", "system",
                            Str.get(context, "ktAlarmNextScheduled", "🔄 Sıradaki kontrol kuruldu: %time%", "time" to nextTimeKey))
                    }
                }
            } catch (e: Exception) {
                // A failure here is logged but does not stop the check-in: the reward, the
                // broadcast, the speech and the delayed finish below still run.
                Log.e("IAM_OK_CZ", "Sıradaki KZ kurulamadı: ${e.message}")
                writeActivityLog(context, "ERROR", "alarm",
                    Str.get(context, "ktAlarmNextFailed", "🔴 Sıradaki kontrol kurulamadı: %error%", "error" to e.message))
            }

            // Called on every check-in, after the alarms are cleared and whether or not the next
            // time could be scheduled.
            CoinEngine.award(context, 0.019, "kz_checkin")

            // Carries action "checkIn" besides the phase and is limited to this package.
            // notifyFlutter's form carries a time key instead.
            context.sendBroadcast(Intent("com.iam_ok.PHASE_CHANGED").putExtra("action", "checkIn").putExtra("phase", PHASE_IDLE).setPackage(context.packageName))
            // Kaynağa göre TTS yedeği ve etkinlik günlüğü metni
            val successText: String
            val okBody: String
            // The spoken fallback and the log text depend on the source. Unknown sources,
            // including the empty default, take the generic texts.
            when (sourceStr) {
                "flash_note" -> {
                    successText = Str.get(context, "ktAlarmSrcFlashNote", "Flash Not üzerinden kontrol sağlandı")
                    okBody    = Str.get(context, "ktAlarmOkFlashNote", "✅ Kontrol sağlandı — Flash Not")
                }
                "overlay" -> {
                    successText = Str.get(context, "ktAlarmSrcFloating", "Yüzen buton ile kontrol sağlandı")
                    okBody    = Str.get(context, "ktAlarmOkFloating", "✅ Kontrol sağlandı — Yüzen buton")
                }
                "flip" -> {
                    successText = Str.get(context, "ktAlarmSrcFlip", "Çevirme hareketi ile kontrol sağlandı")
                    okBody    = Str.get(context, "ktAlarmOkFlip", "✅ Kontrol sağlandı — Çevirme hareketi")
                }
                "notification" -> {
                    successText = Str.get(context, "ktAlarmSrcNotification", "Bildirim üzerinden kontrol sağlandı")
                    okBody    = Str.get(context, "ktAlarmOkNotification", "✅ Kontrol sağlandı — Bildirim")
                }
                else -> {
                    successText = Str.get(context, "ktAlarmSrcGeneric", "Kontrol sağlandı")
                    okBody    = Str.get(context, "ktAlarmOkGeneric", "✅ Kontrol sağlandı")
                }
            }
            // Unknown sources give an empty label, so the %source% slot in the spoken template
            // stays blank.
            val sourceLabel = when (sourceStr) {
                "flash_note"   -> Str.get(context, "ktAlarmSrcLabelFlashNote", "Flash Not")
                "overlay"      -> Str.get(context, "ktAlarmSrcLabelFloating", "Yüzen buton")
                "flip"         -> Str.get(context, "ktAlarmSrcLabelFlip", "Çevirme hareketi")
                "notification" -> Str.get(context, "ktAlarmSrcLabelNotification", "Bildirim")
                else           -> ""
            }
            // Native TTS başarı mesajı (tmpl_checkok_tts)
            val succBodyTts = Str.template(context, "tmpl_checkok_tts", "ktAlarmCheckOkTts", "Kontrol sağlandı", "source" to sourceLabel)
            // Onaya özel kısa titreşim
            confirmVibrate(context)
            TtsManager.init(context)
            // Şablon boşsa kaynak metnini seslendir
            TtsManager.speak(context, succBodyTts.takeIf { it.isNotBlank() } ?: successText)
            Log.d("IAM_OK_CZ", "Check-in: alarmlar temizlendi (kaynak=$sourceStr)")
            writeActivityLog(context, "INFO", "checkIn", okBody)
            // Kind 0 pairs with finishCheckIn, so after 4500 ms the broadcast is finished and the
            // wake lock released. The return keeps the check-in away from the phase code.
            Handler(Looper.getMainLooper()).postDelayed(AlarmReceiverRunnable(pendingResult, wakeLock, 0), 4500L)
            return
        }

        // Intents without a phase return before goAsync, so there is nothing to finish. This also
        // covers any action not handled above.
        val phase         = intent.getStringExtra("phase") ?: return
        val isLastWarning = intent.getBooleanExtra("is_last_warning", false)
        // time_key: hangi zamanın alarmı olduğunu simgeler ("HH:mm")
        val timeKey       = intent.getStringExtra("time_key") ?: ""

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Runs for every phase alarm, before the protection check, so geofence state is restored
        // even when the alarm is then ignored.
        GeofenceManager.handleBootRestore(context)
        // An alarm left over after protection was turned off reaches this return and does nothing
        // more.
        if (!prefs.getBoolean(KEY_PROTECTION, false)) return

        // Channels are created when a phase alarm fires, not at scheduling time. createChannels
        // skips any channel that already exists.
        createChannels(context)

        val pendingResult = goAsync()
        // Duyuru süresince CPU uyanık kalsın; üstüne 2 sn pay
        val expectedAnnounceMs = if (phase == PHASE_ALERT) 9000L else 3000L
        // The lock timeout is the announce time plus 2000 ms: 11000 ms for alert and 5000 ms for
        // waiting. It therefore outlives the delayed finish posted in the finally block.
        val announceWl = acquireCpuWakeLock(context, if (phase == PHASE_ALERT) "alertDispatch" else "waitingDispatch", 2000L + expectedAnnounceMs)

        // The finally block posts the finish even if a handler throws, so the goAsync result is
        // closed after the same delay either way.
        try {
            when (phase) {
                PHASE_WAITING -> handleWaiting(context, isLastWarning, timeKey)
                PHASE_ALERT   -> {
                    // Alert phase — hangi saatin alarmda olduğu saklanıyor
                    prefs.edit()
                        .putString(KEY_PHASE, PHASE_ALERT)
                        .putString(KEY_RINGING_TIME_KEY, timeKey)
                        .commit()
                    mirrorPhaseToFlutter(context, PHASE_ALERT)
                    handleAlert(context)
                    // Sent after handleAlert has posted its notification and started audio, with
                    // the ringing time key attached.
                    notifyFlutter(context, PHASE_ALERT, timeKey)
                }
            }
        } finally {
            // Kind 1 pairs with finishPhaseAnnouncement. The delay is 9000 ms for alert and 3000
            // ms for waiting.
            Handler(Looper.getMainLooper()).postDelayed(AlarmReceiverRunnable(pendingResult, announceWl, 1), expectedAnnounceMs)
        }
    }

    /**
     * Starts the launch activity from a non-activity context, which needs NEW_TASK.
     * REORDER_TO_FRONT brings an existing instance forward. Without a launch intent nothing
     * happens, and any start failure is swallowed.
     */
    private fun bringAppToFront(context: Context) {
        try {
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            if (launchIntent != null) {
                launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                context.startActivity(launchIntent)
            }
        } catch (_: Exception) { }
    }

    /**
     * Creates the waiting and alert channels only when they are missing. The system fixes a
     * channel's importance and vibration once it exists, so edits to these settings reach only
     * devices where the channel was not created yet.
     */
    private fun createChannels(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CH_WAITING) == null) {
            val ch = NotificationChannel(CH_WAITING,
                Str.get(context, "ktAlarmChannelCheckin", "Kontrol Hatırlatmaları"),
                NotificationManager.IMPORTANCE_HIGH)
            ch.enableVibration(true)
            // Timings are in ms and start with a 0 ms delay, then alternate on and off: 500 on,
            // 200 off, and so on, ending with 1000 on, 4200 ms in total.
            ch.vibrationPattern = longArrayOf(0, 500, 200, 500, 200, 500, 300, 800, 200, 1000)
            nm.createNotificationChannel(ch)
        }
        if (nm.getNotificationChannel(CH_ALERT) == null) {
            // The alert channel name is a fixed string, not taken from Str.
            val ch = NotificationChannel(CH_ALERT, "Alarmlar", NotificationManager.IMPORTANCE_HIGH)
            ch.enableVibration(true)
            nm.createNotificationChannel(ch)
        }
    }

    /**
     * Runs for each of the four waiting alarms. It builds the title and body, posts the waiting
     * notification, plays the enabled cues, speaks and queues a flash note. Only then does it
     * commit the waiting phase and the ringing key. isLastWarning is true only for the fourth
     * alarm, base+4.
     */
    private fun handleWaiting(context: Context, isLastWarning: Boolean = false, timeKey: String = "") {
        val prefs        = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val baseId       = timeKeyToBaseId(timeKey)  // Bu zamana ait bildirim ID'si
        val userName     = prefs.getString("native_user_name", "") ?: ""
        val customUri    = prefs.getString(KEY_CUSTOM_URI, "") ?: ""
        // Bu zamanın alarm notu (saat-bazlı: checkin_note_HH:mm)
        val note         = prefs.getString("checkin_note_$timeKey", "") ?: ""

        // Sound and vibration default to on, and the flash to off, when never set.
        val reminderSound   = prefs.getBoolean(KEY_REMINDER_SOUND, true)
        val reminderVibrate = prefs.getBoolean(KEY_REMINDER_VIBRATE, true)
        val graceFlash      = prefs.getBoolean(KEY_GRACE_FLASH, false)

        // Bildirim başlığı
        val title = if (isLastWarning) Str.get(context, "ktAlarmLastWarnTitle", LAST_WARNING_TITLE)
                    else flutterPrefs.getString(KEY_TMPL_WAITING_TITLE, null)?.takeIf { it.isNotEmpty() } ?: Str.get(context, "ktAlarmWaitingTitle", DEFAULT_WAITING_TITLE)

        // Bildirim gövdesi
        val body = if (note.isNotEmpty()) {
            // Precedence: a saved note wins over the last-warning text, which wins over the
            // Flutter template, which wins over the localized default.
            note
        } else if (isLastWarning) {
            Str.get(context, "ktAlarmLastWarnBody", LAST_WARNING_BODY)
        } else {
            flutterPrefs.getString(KEY_TMPL_WAITING_BODY, null)?.takeIf { it.isNotEmpty() } ?: Str.get(context, "ktAlarmWaitingBody", DEFAULT_WAITING_BODY)
        }

        // Every waiting alarm of a time posts under base+1, so each reminder replaces the previous
        // one instead of stacking.
        showWaitingNotification(context, title, body, note, baseId, isLastWarning)

        // Ses/flash/titreşim
        if (reminderSound)  sendSoundOnce(context, customUri)  // Tek seferlik ses
        // A single 4200 ms pattern, not a loop; only the alert phase loops vibration.
        if (reminderVibrate) sendVibration(context)
        if (graceFlash)      sendFlash(context)

        // TTS — yalnızca bu zaman için TTS açıksa
        val ttsEnabled = prefs.getString("kz_tts_$timeKey", "true") == "true"
        if (ttsEnabled) {
            TtsManager.init(context)
            // The greeting already ends with ", ", so templates put %greeting% right before the
            // next word. With no name it is empty.
            val greeting = if (userName.isNotEmpty()) "$userName, " else ""
            // Cases are tried in order: last warning with a note, last warning, note only, plain.
            // The first two differ only in whether the note is read.
            val ttsBody = when {
                // Son uyarıda not varsa not da okunur
                isLastWarning && note.isNotEmpty() -> {
                    Str.get(context, "ktAlarmTtsWithNoteLast", "%greeting%kontrol zamanı. %note%. %lastWarning%", "greeting" to greeting, "note" to note, "lastWarning" to LAST_WARNING_TTS)
                }
                isLastWarning -> Str.template(context, "tmpl_lastwarn_tts", "ktAlarmLastWarnTts", "%greeting%$LAST_WARNING_TTS", "greeting" to greeting, "name" to userName, "note" to note)
                note.isNotEmpty()  -> {
                    Str.get(context, "ktAlarmTtsWithNote", "%greeting%kontrol zamanı. %note%", "greeting" to greeting, "note" to note)
                }
                // Normal TTS — şablondan besle
                else -> Str.template(context, "tmpl_cz_tts", "ktAlarmTtsPlain", "%greeting%kontrol zamanı geldi. I'M OK butonuna bas.", "greeting" to greeting, "name" to userName, "note" to note)
            }
            TtsManager.speak(context, ttsBody)
        }

        // Not/uyarı 0.8 sn sonra Flash Not olarak gösterilsin
        val noteTitle = if (isLastWarning)
            Str.template(context, "tmpl_lastwarn_title", "ktAlarmLastWarnTitle", "⚠️ Son Uyarı!", "note" to note)
        else
            Str.template(context, "tmpl_waiting_title", "ktAlarmWaitingTitle", "⏰ Kontrol Zamanı", "note" to note)
        // Ordinary waiting alarms without a note produce an empty message, so no flash note is
        // posted for them.
        val noteMsg = when {
            note.isNotEmpty() -> note
            isLastWarning     -> Str.template(context, "tmpl_lastwarn_body", "ktAlarmLastWarnBody", LAST_WARNING_BODY, "note" to note)
            else              -> ""
        }
        if (noteMsg.isNotEmpty()) {
            // Posted 800 ms after the notification on the main looper. It runs within the 3000 ms
            // that pass before the waiting-phase finish.
            Handler(Looper.getMainLooper()).postDelayed(DispatchTask(context, noteTitle, noteMsg, 0), 800L)
        }

        // The phase is committed after the cues and before the Flutter broadcast, so a listener
        // reacting to PHASE_CHANGED reads waiting and the ringing key from preferences.
        prefs.edit()
            .putString(KEY_PHASE, PHASE_WAITING)
            .putString(KEY_RINGING_TIME_KEY, timeKey)  // Hangi zaman şu an çalıyor
            .commit()
        mirrorPhaseToFlutter(context, PHASE_WAITING)
        notifyFlutter(context, PHASE_WAITING, timeKey)
        Log.d("IAM_OK_CZ", "Bekleme bildirimi: isLastWarning=$isLastWarning note='$note'")
    }

    /**
     * Escalates a time that got no check-in. It starts looping audio, vibration and speech, pauses
     * the chime loop and clears the waiting notifications. Then it posts the ongoing alert at
     * base+5, flashes, raises the app and sends the alert mail and Telegram message.
     */
    private fun handleAlert(context: Context) {
        val prefs        = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The ID base comes from the ringing time, which the alert branch stores from the
        // intent's time_key just before this call. An empty key gives 90000.
        val timeKey      = prefs.getString(KEY_RINGING_TIME_KEY, "") ?: ""
        val baseId       = timeKeyToBaseId(timeKey)
        val userName     = prefs.getString("native_user_name", "") ?: ""
        val customUri    = prefs.getString(KEY_CUSTOM_URI, "") ?: ""
        // Audio starts first. The check-in path undoes it with stopRepeat, stopVibration,
        // STOP_SOUND and ChimeManager.restore.
        startAlertAudio(context)
        // Alarm süresince saat başı zil döngüsünü durdur
        ChimeManager.pauseLoop(context)
        // Bekleme döneminden kalan bildirimleri temizle
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Waiting notifications are posted only at base+1, and cancelling base+1 to base+4 removes
        // it. The alert id base+5 is left for the new notification.
        nm.cancel(baseId + 1); nm.cancel(baseId + 2); nm.cancel(baseId + 3); nm.cancel(baseId + 4)

        // Alarm bildirimi için template'ten mesajları al
        val flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // Title and body use the Flutter templates when set and non-empty, and the localized
        // defaults otherwise.
        val alertTitle = flutterPrefs.getString(KEY_TMPL_ALERT_TITLE, null)?.takeIf { it.isNotEmpty() } ?: Str.get(context, "ktAlarmAlertTitle", DEFAULT_ALERT_TITLE)
        val alertBody  = flutterPrefs.getString(KEY_TMPL_ALERT_BODY, null)?.takeIf { it.isNotEmpty() } ?: Str.get(context, "ktAlarmAlertBody", DEFAULT_ALERT_BODY)
        showAlertNotification(context, alertTitle, alertBody, baseId)
        sendFlash(context)
        // Alarm verilince uygulamayı ön plana çıkar
        bringAppToFront(context)
        Log.d("IAM_OK_CZ", "ALERT tetiklendi — eskalasyon başladı")
        // Acil durum mesajı: e-posta/Telegram gönder
        NativeMailSender.sendTypedAlertMail(context, "cz")
        NativeMailSender.sendTypedAlertTelegram(context, "cz")
    }

    /**
     * Runs on boot and package replace. Pulse scheduling, geofence restore, service restore and
     * the audit run whatever the protection flag says. The alarm part then either reports a
     * check-in missed while the device was off and schedules the next one, or re-sets the alarms
     * of a check-in still pending.
     */
    private fun handleBoot(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        try { GuardianPulseReceiver.schedule(context) } catch (_: Exception) { }
        GeofenceManager.handleBootRestore(context)
        restoreServicesOnBoot(context)
        SystemGuardian.audit(context, "boot", true)

        // Everything below concerns check-in alarms and is skipped when protection is off.
        if (!prefs.getBoolean(KEY_PROTECTION, false)) return

        // Flip-down check-in dinleyicisini yeniden başlat
        FlipCheckInWatcher.start(context)

        // 0 is both the default and the sign that no check-in was ever scheduled, which ends the
        // restore.
        val nextCheckInMs    = prefs.getLong(KEY_NEXT_CHECKIN, 0L)
        val durationSec = prefs.getInt(KEY_REMINDER_SEC, 600)
        val now         = System.currentTimeMillis()

        if (nextCheckInMs == 0L) return

        // Example: a next check-in at 08:00 with a 600 s window gives 08:10. Booting at 08:15
        // takes the missed branch; booting at 08:05 re-sets the alarms.
        val waitingEnd = nextCheckInMs + durationSec * 1_000L

        if (waitingEnd < now) {
            // Cihaz açılmadan önce kaçırıldı — kaçan alarmı kurma, kullanıcıyı bilgilendir, sıradakini kur
            createChannels(context)
            val userName = prefs.getString("native_user_name", "") ?: ""

            // One pass of the 4200 ms pattern comes before the spoken message.
            sendVibration(context)

            TtsManager.init(context)
            val ttsMsg = if (userName.isNotEmpty())
                Str.get(context, "ktAlarmBootMissedTtsNamed", "%name%, kontrol zamanı geçildi. Bir sonraki kontrol kuruldu.", "name" to userName)
            else
                Str.get(context, "ktAlarmBootMissedTts", "Kontrol zamanı geçildi. Bir sonraki kontrol kuruldu.")
            TtsManager.speak(context, ttsMsg)

            // Posted with the fixed id 9998 on the waiting channel, so repeated missed boots
            // replace a single notification.
            showBootMissedNotification(context)
            // Sent with an empty time key.
            notifyFlutter(context, "boot_missed")
            // The next check-in is set from cz_all_times, as after a check-in.
            val allTimes = (prefs.getString(KEY_ALL_TIME_KEYS, "") ?: "").split(",").filter { it.isNotEmpty() }
            // With no stored times the stale alarms stay as they are and nothing new is set; the
            // warning below is logged regardless.
            if (allTimes.isNotEmpty()) {
                // Each active key and the keyless base are cancelled, the same sweep
                // handleTimeShift performs.
                for (tk in (prefs.getString(KEY_ACTIVE_TIME_KEYS, "") ?: "").split(",").filter { it.isNotEmpty() } + "") {
                    cancelTimeAlarms(context, tk)
                }
                // Clearing before scheduleAll leaves nextTimeKey as the only active key.
                prefs.edit().putString(KEY_ACTIVE_TIME_KEYS, "").commit()
                val nextMs = calculateNextCheckInMs(allTimes)
                val cal = Calendar.getInstance().apply { timeInMillis = nextMs }
                val nextTimeKey = String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
                val note = prefs.getString("checkin_note_$nextTimeKey", "") ?: ""
                scheduleAll(context, nextMs, durationSec, note, prefs.getString(KEY_CUSTOM_URI, "") ?: "", false, nextTimeKey)
            }
            writeActivityLog(context, "WARNING", "system", Str.get(context, "ktAlarmBootMissedLog", "⚠️ Cihaz açıldı — kontrol zamanı geçmişti, sonraki kuruldu"))

        } else {
            // AlarmManager alarms do not survive a reboot, so every active time is set again from
            // preferences.
            val bootCustomUri = prefs.getString(KEY_CUSTOM_URI, "") ?: ""
            val activeStr = prefs.getString(KEY_ACTIVE_TIME_KEYS, "") ?: ""
            val activeKeys = activeStr.split(",").filter { it.isNotEmpty() }
            // Keeps the stored instant unless it is recomputed below. The keyless case has no
            // active keys, so it always uses the stored value.
            var nextCheckInMsActual = nextCheckInMs
            if (activeKeys.isNotEmpty()) {
                // Kayıtlı next_checkin_ms yerine saatleri yerel takvimden yeniden hesapla
                val allTimesStr = prefs.getString(KEY_ALL_TIME_KEYS, "") ?: ""
                val allTimes = allTimesStr.split(",").filter { it.isNotEmpty() }
                // A window still running at boot keeps its instant, so the missed check-in still
                // reaches its alert.
                if (allTimes.isNotEmpty() && nextCheckInMs > now) {
                    // Recomputed against the current calendar, so a stored 20:00 is moved to 20:00
                    // local if the clock or zone changed while the device was off.
                    val nextFromNow = calculateNextCheckInMs(allTimes)
                    if (nextFromNow != nextCheckInMsActual) {
                        Log.w("IAM_OK_CZ", "Boot: saat referansı değişmiş — $nextCheckInMsActual yerine $nextFromNow")
                    }
                    nextCheckInMsActual = nextFromNow
                }
            }
            if (activeKeys.isEmpty()) {
                val bootNote = prefs.getString(KEY_NOTE, "") ?: ""
                // With no active keys the alarms are set keyless at base 90000 using the general
                // note, and scheduleAll then records "" as active.
                scheduleAll(context, nextCheckInMsActual, durationSec, bootNote, bootCustomUri, false)
            } else {
                // With several active keys each is set to its own next instant (a window still
                // running keeps its instant); a single key takes the recomputed time above.
                for (tk in activeKeys) {
                    val bootNote = prefs.getString("checkin_note_$tk", "") ?: ""
                    // The reference is the earlier of now and 30001 ms before the stored instant,
                    // so a key equal to the stored time still qualifies. Stored 08:00:00 and boot
                    // at 08:05 give reference 07:59:29.999; 08:00 is more than 30 s after it, so
                    // that window is re-set at 08:00.
                    val tkMs = if (activeKeys.size == 1) nextCheckInMsActual
                        else calculateNextCheckInMs(listOf(tk), minOf(now, nextCheckInMs - 30_001L))
                    // Exact alarms whose trigger time has passed fire at once. A window already
                    // running at boot therefore delivers its overdue reminders immediately and
                    // keeps its later alert instant.
                    scheduleAll(context, tkMs, durationSec, bootNote, bootCustomUri, false, tk)
                }
            }
            Log.d("IAM_OK_CZ", "Boot: Alarmlar restore edildi — keys=${activeKeys.joinToString(",")}")
            writeActivityLog(context, "INFO", "system", Str.get(context, "ktAlarmBootRestored", "🔄 Cihaz açıldı — kontrol zamanları geri yüklendi: %times%", "times" to activeKeys.joinToString(", ")))
        }
    }

    /**
     * Saat/saat dilimi değişti: sıradaki kontrol zamanı cz_all_times listesinden
     * yerel takvime göre yeniden hesaplanıp kurulur.
     */
    private fun handleTimeShift(context: Context) {
        // Voice clock and pulse are restored even when protection is off. Exceptions in the
        // check-in part are only logged.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        try { VoiceClockManager.restore(context) } catch (_: Exception) { }
        try { GuardianPulseReceiver.schedule(context) } catch (_: Exception) { }

        // KZ kapalıysa KZ tarafına dokunma.
        if (!prefs.getBoolean(KEY_PROTECTION, false)) return

        try {
            val allTimesStr = prefs.getString(KEY_ALL_TIME_KEYS, "") ?: ""
            val allTimes = allTimesStr.split(",").filter { it.isNotEmpty() }
            // With no stored times the old alarms are left untouched and nothing new is set.
            if (allTimes.isEmpty()) {
                Log.w("IAM_OK_CZ", "Saat değişimi: cz_all_times boş — uygulama açılınca kurulacak")
                return
            }
            // The active times' alarms stand at their old instants: they are cancelled first, as a check-in does.
            for (tk in (prefs.getString(KEY_ACTIVE_TIME_KEYS, "") ?: "").split(",").filter { it.isNotEmpty() } + "") {
                cancelTimeAlarms(context, tk)
            }
            // Emptied so that scheduleAll records only the recomputed key.
            prefs.edit().putString(KEY_ACTIVE_TIME_KEYS, "").commit()
            // Computed on the new clock: after a zone change, "20:00" still means 20:00 local,
            // which is a different absolute instant than before.
            val nextMs = calculateNextCheckInMs(allTimes)
            val cal = Calendar.getInstance().apply { timeInMillis = nextMs }
            val nextTimeKey = String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
            val durationSec = prefs.getInt(KEY_REMINDER_SEC, 600)
            val note      = prefs.getString("checkin_note_$nextTimeKey", "") ?: ""
            val customUri = prefs.getString(KEY_CUSTOM_URI, "") ?: ""
            scheduleAll(context, nextMs, durationSec, note, customUri, false, nextTimeKey)
            Log.d("IAM_OK_CZ", "Saat/dilim değişti — KZ yeniden kuruldu: $nextTimeKey")
            writeActivityLog(context, "INFO", "system",
                Str.get(context, "ktAlarmTzChanged", "🌍 Saat/saat dilimi değişti — kontrol zamanı yeniden kuruldu: %time%",
                    "time" to nextTimeKey))
        } catch (e: Exception) {
            Log.e("IAM_OK_CZ", "Saat değişimi restore hatası: ${e.message}")
        }
    }

    /**
     * Broadcasts the phase and time key only within this package. The boot-missed call passes an
     * empty key.
     */
    private fun notifyFlutter(context: Context, phase: String, timeKey: String = "") {
        context.sendBroadcast(Intent("com.iam_ok.PHASE_CHANGED").putExtra("phase", phase).putExtra("time_key", timeKey)
            .setPackage(context.packageName))
    }

    /**
     * Açılışta opt-in servisleri (SOS butonu, pano, düşme/hareketsizlik) yeniden başlatır
     * ve servis bildirimlerini tek grupta toplar.
     */
    private fun restoreServicesOnBoot(context: Context) {
        // Chime and voice clock restores run first, and their failures are ignored.
        try { ChimeManager.restore(context) } catch (_: Exception) { }
        try { VoiceClockManager.restore(context) } catch (_: Exception) { }

        val swPrefs = context.getSharedPreferences("iam_ok_widget", Context.MODE_PRIVATE)
        val widgetEnabled = swPrefs.getBoolean("widget_enabled", false)
        // The flag is stored as the string "true", not as a boolean. The overlay starts only when
        // the widget preference is also on.
        val sosEnabled = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("sos_enabled", "false") == "true"
        if (sosEnabled && widgetEnabled) {
            try {
                val intent = Intent(context, OverlayService::class.java).apply {
                    action = "com.iam_ok.OVERLAY_START"
                }
                // The platform expects a service started this way to call startForeground
                // promptly. A refused start is only logged.
                context.startForegroundService(intent)
                Log.d("IAM_OK_BOOT", "SOS butonu restore edildi")
            } catch (e: Exception) { Log.e("IAM_OK_BOOT", "SOS hata: ${e.message}") }
        }

        val clipPrefs = context.getSharedPreferences("iam_ok_clipboard", Context.MODE_PRIVATE)
        if (clipPrefs.getBoolean("clipboard_service_enabled", false)) {
            try {
                context.startForegroundService(Intent(context, ClipboardOverlayService::class.java))
                Log.d("IAM_OK_BOOT", "Pano restore edildi")
            } catch (e: Exception) { Log.e("IAM_OK_BOOT", "Pano hata: ${e.message}") }
        }

        // Düşme / Hareketsizlik — ikisi de tek FallDetectionService altında çalışır.
        // En az biri açıksa servisi başlat.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Both detectors use string flags, and either one alone starts the shared service.
        val fallOn = prefs.getString("fall_detection_enabled", "false") == "true"
        val immobOn = prefs.getString("immobility_detection_enabled", "false") == "true"
        if (fallOn || immobOn) {
            try {
                context.startForegroundService(Intent(context, FallDetectionService::class.java))
                Log.d("IAM_OK_BOOT", "Düşme/Hareketsizlik restore edildi")
            } catch (e: Exception) { Log.e("IAM_OK_BOOT", "Düşme hata: ${e.message}") }
        }

        // Servis bildirimlerini "refakatci_group" altında sessiz bir özetle topla
        try {
            // A missing NotificationManager returns from the whole method, skipping both delayed
            // posts.
            val nmGroup = context.getSystemService(NotificationManager::class.java) ?: return
            // The summary channel has minimum importance, with badge, lights and vibration off,
            // and like the other channels it is created only once.
            if (nmGroup.getNotificationChannel("refakatci_summary") == null) {
                val ch = NotificationChannel(
                    "refakatci_summary",
                    Str.get(context, "ktAlarmChannelServices", "I'M OK Servisleri"),
                    NotificationManager.IMPORTANCE_MIN
                ).apply {
                    setShowBadge(false); enableLights(false); enableVibration(false)
                }
                nmGroup.createNotificationChannel(ch)
            }
            // Group summary for "refakatci_group": silent and not ongoing, posted later under id
            // 9999 by postServiceSummary.
            val summary = NotificationCompat.Builder(context, "refakatci_summary")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(Str.get(context, "ktAlarmServiceTitle", "I'M OK"))
                .setContentText(Str.get(context, "ktAlarmServiceBody", "Arka plan servisleri çalışıyor"))
                .setGroup("refakatci_group")
                .setGroupSummary(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(false)
                .setSilent(true)
                .build()
            // Kind 1 pairs with postServiceSummary after 3000 ms. The regroup of the protection
            // notification follows at 4000 ms, once the summary exists.
            Handler(Looper.getMainLooper()).postDelayed(DispatchCall(nmGroup, 1, summary), 3000L)
            // Koruma bildirimi (id 1000) henüz grupta değilse aynı içerikle gruba taşı
            Handler(Looper.getMainLooper()).postDelayed(DispatchCall(nmGroup, 2, context), 4000L)
        } catch (_: Exception) {}
    }

    /**
     * Asks SoundBroadcastReceiver for a flash with "times" 3. The explicit class keeps the
     * broadcast inside the app.
     */
    private fun sendFlash(context: Context) {
        try {
            context.sendBroadcast(Intent("com.iam_ok.PLAY_FLASH").also {
                it.setClass(context, SoundBroadcastReceiver::class.java)
                it.putExtra("times", 3)
            })
        } catch (_: Exception) { }
    }

    /**
     * Sends the given action to SoundBroadcastReceiver with no extras.
     */
    private fun sendSound(context: Context, action: String) {
        try {
            context.sendBroadcast(Intent(action).also { it.setClass(context, SoundBroadcastReceiver::class.java) })
        } catch (_: Exception) { }
    }

    // Döngüsel alarm sesi
    private fun sendSoundLoop(context: Context, uri: String) {
        // Without a custom URI no extra is sent, which leaves the choice of sound to the receiver.
        try {
            context.sendBroadcast(Intent("com.iam_ok.START_LOOP").also {
                it.setClass(context, SoundBroadcastReceiver::class.java)
                if (uri.isNotEmpty()) it.putExtra("customUri", uri)
            })
        } catch (_: Exception) { }
    }

    // Bekleme aşaması için tek seferlik ses (döngü yok)
    private fun sendSoundOnce(context: Context, uri: String) {
        try {
            context.sendBroadcast(Intent("com.iam_ok.PLAY_ONCE").also {
                it.setClass(context, SoundBroadcastReceiver::class.java)
                if (uri.isNotEmpty()) it.putExtra("customUri", uri)
            })
        } catch (_: Exception) { }
    }

    /**
     * Android 12 and later reach the vibrator through VibratorManager, older versions directly. A
     * null vibrator is skipped.
     */
    private fun sendVibration(context: Context) {
        try {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(VibratorManager::class.java))?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Vibrator::class.java)
            }
            // Repeat index -1 plays the 4200 ms pattern once.
            vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 500, 200, 500, 200, 500, 300, 800, 200, 1000), -1))
        } catch (_: Exception) { }
    }

    private fun sendVibrationLoop(context: Context) {
        try {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(VibratorManager::class.java))?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Vibrator::class.java)
            }
            // Repeat index 0 restarts the pattern from its beginning until stopVibration cancels
            // it.
            vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 500, 200, 500, 200, 500, 300, 800, 200, 1000), 0))
        } catch (_: Exception) { }
    }

    /**
     * Posts the alert at base+5 on the alert channel as an ongoing, max-priority notification with
     * a full-screen intent and an I'M OK action. It stays until the check-in path cancels base+5.
     */
    private fun showAlertNotification(context: Context, title: String, body: String, baseId: Int = 90000) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val openIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        }
        // For "08:30" the notification and open intent use 8305, and the check-in action uses
        // request code 8800.
        val notifId = baseId + 5
        // With no launch intent an empty Intent is used, so the PendingIntent can still be built.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same code.
        val openPi = PendingIntent.getActivity(context, notifId, openIntent
            ?: Intent(), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // An implicit action limited to this package; onReceive reads "source" to pick its texts.
        val checkInIntent = Intent("com.iam_ok.ACTION_CHECKIN")
            .setPackage(context.packageName)
            .putExtra("source", "notification") // bildirimdeki I'M OK
        val checkInPi = PendingIntent.getBroadcast(
            context, baseId + 500, checkInIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CH_ALERT)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(openPi)
            .setFullScreenIntent(openPi, true) // heads-up + kilit ekranı üstünde açılır
            .setAutoCancel(false)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setVibrate(longArrayOf(0, 500, 200, 500, 200, 500, 300, 800, 200, 1000))
            .addAction(android.R.drawable.ic_menu_send, "✅ I'M OK", checkInPi)

        nm.notify(notifId, builder.build())
    }

    /** Cihaz kapalıyken kaçırılan kontrol zamanını bildirir. */
    private fun showBootMissedNotification(context: Context) {
        // Uses the fixed id and request code 9998 and cancels itself when tapped. The title goes
        // through Str; the body text is fixed.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val openIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val openPi = PendingIntent.getActivity(context, 9998, openIntent
            ?: Intent(), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(context, CH_WAITING)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(Str.get(context, "ktAlarmMissedTitle", "⏰ Kontrol zamanı geçildi"))
            .setContentText("Bir sonraki check-in kuruldu.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openPi)
            .setAutoCancel(true)
            .setVibrate(longArrayOf(0, 500, 200, 500, 200, 500, 300, 800, 200, 1000))
        nm.notify(9998, builder.build())
    }

    /**
     * Posts the reminder at base+1 with a check-in action whose request code is base+100. The last
     * warning goes to the alert channel, the others to the waiting channel. Unlike the alert, it
     * is not ongoing.
     */
    private fun showWaitingNotification(context: Context, title: String, body: String, note: String, baseId: Int = 90000, isLastWarning: Boolean = false) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val openIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val notifId = baseId + 1
        val openPi = PendingIntent.getActivity(context, notifId, openIntent
            ?: Intent(), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val checkInIntent = Intent("com.iam_ok.ACTION_CHECKIN")
            .setPackage(context.packageName)
            .putExtra("source", "notification") // bildirimdeki I'M OK
        // For "08:30" the notification uses 8301 and the check-in action uses request code 8400.
        val checkInPi = PendingIntent.getBroadcast(
            context, baseId + 100, checkInIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, if (isLastWarning) CH_ALERT else CH_WAITING)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(openPi)
            .setAutoCancel(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setVibrate(longArrayOf(0, 500, 200, 500, 200, 500, 300, 800, 200, 1000))
            .addAction(android.R.drawable.ic_menu_send, "✅ I'M OK", checkInPi)
            .setFullScreenIntent(openPi, false)

        // Son uyarıda not, gövdenin kendisi olduğu için ayrıca eklenmez
        val bigText = if (!isLastWarning && note.isNotEmpty()) "$body\n\n📝 $note" else body
        // The expanded view shows bigText under the same title, while the collapsed view keeps the
        // body.
        builder.setStyle(NotificationCompat.BigTextStyle()
            .bigText(bigText)
            .setBigContentTitle(title))

        nm.notify(notifId, builder.build())
    }

    /**
     * Constants used across the app, plus the scheduling helpers, which run without a receiver
     * instance.
     */
    companion object {
        const val CH_ALERT = "iam_ok_alerts_v5"
        const val CH_WAITING = "iam_ok_waiting_v1"
        const val DEFAULT_ALERT_BODY = "Acil kişiler uyarılıyor."
        const val DEFAULT_ALERT_TITLE = "🚨 ALARM Aktif!"
        const val DEFAULT_WAITING_BODY = "Güvende olduğunuzu bildirin."
        const val DEFAULT_WAITING_TITLE = "⏰ Kontrol Zamanı"
        const val KEY_ACTIVE_TIME_KEYS = "active_time_keys"
        const val KEY_ALL_TIME_KEYS = "cz_all_times"
        const val KEY_CUSTOM_URI = "custom_alarm_uri"
        const val KEY_GRACE_FLASH = "grace_flash"
        const val KEY_NEXT_CHECKIN = "next_checkin_ms"
        const val KEY_NOTE = "checkin_note"
        const val KEY_PHASE = "current_phase"
        const val KEY_PROTECTION = "protection_enabled"
        const val KEY_REMINDER_SEC = "reminder_sec"
        const val KEY_REMINDER_SOUND = "reminder_sound"
        const val KEY_REMINDER_VIBRATE = "reminder_vibrate"
        const val KEY_RINGING_TIME_KEY = "ringing_time_key"
        /**
         * The "flutter." prefix is how Flutter's shared_preferences plugin names its keys, so
         * these four are read from FlutterSharedPreferences, not from PREFS_NAME.
         */
        const val KEY_TMPL_ALERT_BODY = "flutter.tmpl_alert_body"
        const val KEY_TMPL_ALERT_TITLE = "flutter.tmpl_alert_title"
        const val KEY_TMPL_WAITING_BODY = "flutter.tmpl_waiting_body"
        const val KEY_TMPL_WAITING_TITLE = "flutter.tmpl_waiting_title"
        const val LAST_WARNING_BODY = "Alarm moduna geçilecek! Hemen Kontrol butonuna basın."
        const val LAST_WARNING_TITLE = "⚠️ Son Uyarı!"
        const val LAST_WARNING_TTS = "Bu son uyarı! Kontrol butonuna basmazsanız, alarm modu başlayacak ve acil kişiler uyarılacak. Hemen kontrol butonuna basın."
        /**
         * Phase values stored under KEY_PHASE and mirrored to Flutter.
         */
        const val PHASE_ALERT = "alert"
        const val PHASE_IDLE = "idle"
        const val PHASE_WAITING = "waiting"
        const val PREFS_NAME = "iam_ok_native"

        /**
         * Builds an explicit intent to this receiver, with the request code telling the five
         * alarms apart. FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent, and
         * setting an alarm with the same PendingIntent replaces the old alarm instead of adding
         * one.
         */
        private fun buildPendingIntent(context: Context, requestCode: Int, phase: String, isLastWarning: Boolean = false, timeKey: String = ""): PendingIntent {
            val intent = Intent(context, AlarmReceiver::class.java).putExtra("phase", phase)
                .putExtra("is_last_warning", isLastWarning).putExtra("time_key", timeKey)
            return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        /**
         * Listedeki "HH:mm" saatlerinden şu andan 30 sn sonrasındaki ilkini döndürür;
         * bugün kalmadıysa yarının ilk saatini, hiçbiri çözülemezse şu an + 1 saati.
         */
        fun calculateNextCheckInMs(checkInTimes: List<String>, nowMs: Long = System.currentTimeMillis()): Long {
            // An empty list gives one hour from now.
            if (checkInTimes.isEmpty()) return nowMs + 3_600_000L

            // Sorted as strings, which is chronological only for zero-padded "HH:mm": "9:00" sorts
            // after "10:00".
            val sortedTimes: List<String> = checkInTimes.sorted()

            // Builds the wall-clock instant of time on nowMs's day plus dayOffset. It returns null
            // unless the string has exactly two numeric parts.
            fun candidateMs(time: String, dayOffset: Int): Long? {
                val parts = time.split(":")
                if (parts.size != 2) return null
                val h = parts[0].toIntOrNull() ?: return null
                val min = parts[1].toIntOrNull() ?: return null
                // Calendar is lenient by default, so a value such as 25:00 rolls into the next day
                // instead of failing.
                return Calendar.getInstance().apply {
                    timeInMillis = nowMs
                    set(Calendar.HOUR_OF_DAY, h)
                    set(Calendar.MINUTE, min)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                    if (dayOffset > 0) add(Calendar.DAY_OF_YEAR, dayOffset)
                }.timeInMillis
            }

            for (time in sortedTimes) {
                val ms = candidateMs(time, 0) ?: continue
                // The 30000 ms margin skips a time about to arrive: at 07:59:40 an 08:00 entry is
                // passed over.
                if (ms > nowMs + 30_000L) return ms
            }

            // Only the first sorted entry is tried for tomorrow. If it cannot be parsed, the
            // result is one hour from now even when later entries are valid.
            val first = sortedTimes.first()
            val firstTimeMs = candidateMs(first, 1)
            return firstTimeMs ?: (nowMs + 3_600_000L)
        }

        /** The five alarms of [timeKey]: four waiting (base+1 to base+4) and the alert (base+5). */
        private fun cancelTimeAlarms(context: Context, timeKey: String) {
            val base = timeKeyToBaseId(timeKey)
            for (i in 1..4) cancelAlarm(context, base + i, PHASE_WAITING)
            cancelAlarm(context, base + 5, PHASE_ALERT)
        }

        /**
         * Rebuilds the PendingIntent with only the phase extra. Intent matching ignores extras, so
         * it still finds the one buildPendingIntent made for this request code. FLAG_NO_CREATE
         * returns null when none exists, and then nothing is cancelled.
         */
        private fun cancelAlarm(context: Context, requestCode: Int, phase: String) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = PendingIntent.getBroadcast(context, requestCode,
                Intent(context, AlarmReceiver::class.java).putExtra("phase", phase),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) ?: return
            am.cancel(pi)
        }

        /**
         * RTC_WAKEUP wakes the device at a wall-clock time, and setExactAndAllowWhileIdle fires
         * even in Doze. On Android 12 and later it throws SecurityException without the
         * exact-alarm permission, which trySetAlarm in scheduleAll catches.
         */
        private fun setExactAlarm(context: Context, requestCode: Int, phase: String, triggerAtMs: Long, isLastWarning: Boolean = false, timeKey: String = "") {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs,
                buildPendingIntent(context, requestCode, phase, isLastWarning, timeKey))
        }

        /**
         * Cancels vibration this app started, including the looping alert pattern.
         */
        private fun stopVibration(context: Context) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    context.getSystemService(VibratorManager::class.java)?.defaultVibrator?.cancel()
                    return
                }
                context.getSystemService(Vibrator::class.java)?.cancel()
            } catch (_: Exception) { }
        }

        /**
         * Returns a partial wake lock already acquired with a timeout, or null if the service or
         * the lock cannot be obtained. It is not reference-counted, so a single release frees it,
         * and the timeout frees it even if no release runs.
         */
        fun acquireCpuWakeLock(context: Context, tag: String, timeoutMs: Long): PowerManager.WakeLock? {
            try {
                val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
                if (pm != null) {
                    val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IamOk:$tag")
                    if (wl != null) {
                        wl.setReferenceCounted(false)
                        wl.acquire(timeoutMs)
                        return wl
                    }
                }
            } catch (_: Exception) { }
            return null
        }

        /**
         * Tüm zamanlar için tüm phase'leri iptal et.
         * @param timeKey Belirli bir zaman için iptal et; boşsa tümünü iptal et.
         */
        fun cancelAll(context: Context, timeKey: String = "") {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val activeKeysStr = prefs.getString(KEY_ACTIVE_TIME_KEYS, "") ?: ""
            // A set, so a key listed twice is handled once.
            val activeKeys = activeKeysStr.split(",").filter { it.isNotEmpty() }.toMutableSet()

            // An empty key cancels every active time, and the alarms set without a key, and turns
            // protection off.
            if (timeKey.isEmpty()) {
                for (tk in activeKeys + "") {
                    cancelTimeAlarms(context, tk)
                    Log.d("IAM_OK_CZ", "Alarmlar iptal: timeKey=$tk")
                }
                // Protection, phase, active keys and ringing key are cleared in one commit, before
                // the mirror and the broadcast.
                prefs.edit()
                    .putBoolean(KEY_PROTECTION, false)
                    .putString(KEY_PHASE, PHASE_IDLE)
                    .putString(KEY_ACTIVE_TIME_KEYS, "")
                    .putString(KEY_RINGING_TIME_KEY, "")
                    .commit()
                mirrorPhaseToFlutter(context, PHASE_IDLE)
                FlipCheckInWatcher.stop()
                stopVibration(context)
                context.sendBroadcast(Intent("com.iam_ok.PHASE_CHANGED").putExtra("phase", PHASE_IDLE).setPackage(context.packageName))
            } else {
                // A key not in the set still has its alarms cancelled; the remaining set decides
                // what follows.
                activeKeys.remove(timeKey)
                cancelTimeAlarms(context, timeKey)
                Log.d("IAM_OK_CZ", "Alarmlar iptal: timeKey=$timeKey kalan=${activeKeys.joinToString(",")}")

                if (activeKeys.isEmpty()) {
                    // Tüm zamanlar bitti — korumayı kapat
                    prefs.edit()
                        .putBoolean(KEY_PROTECTION, false)
                        .putString(KEY_PHASE, PHASE_IDLE)
                        .putString(KEY_ACTIVE_TIME_KEYS, "")
                        .putString(KEY_RINGING_TIME_KEY, "")
                        .commit()
                    mirrorPhaseToFlutter(context, PHASE_IDLE)
                    FlipCheckInWatcher.stop()
                    stopVibration(context)
                    context.sendBroadcast(Intent("com.iam_ok.PHASE_CHANGED").putExtra("phase", PHASE_IDLE).setPackage(context.packageName))
                } else {
                    // Other times stay scheduled, and only the shortened list is written.
                    prefs.edit()
                        .putString(KEY_ACTIVE_TIME_KEYS, activeKeys.joinToString(","))
                        .commit()
                }
            }
        }

        fun clearNativePhase(context: Context) {
        }

        /**
         * A short double pulse: 120 ms on, 90 off, 120 on, played once. Any failure, including a
         * missing service, is swallowed.
         */
        fun confirmVibrate(context: Context) {
            try {
                val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                }
                vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 120, 90, 120), -1))
            } catch (_: Exception) { }
        }

        /**
         * Returns idle when nothing was ever stored.
         */
        fun getCurrentPhase(context: Context): String {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_PHASE, PHASE_IDLE) ?: PHASE_IDLE
        }

        /**
         * Writes the phase under "flutter.kz_native_phase", which the Flutter side reads as
         * "kz_native_phase". commit is synchronous, so the value is stored before the caller
         * continues.
         */
        fun mirrorPhaseToFlutter(context: Context, phase: String) {
            try {
                context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                    .putString("flutter.kz_native_phase", phase).commit()
            } catch (e: Exception) {
                Log.e("IAM_OK_CZ", "Faz aynası yazılamadı: ${e.message}")
            }
        }

        /**
         * The isHeld check skips a lock whose timeout already released it, and null from a failed
         * acquire is accepted.
         */
        fun releaseWakeLock(wakeLock: PowerManager.WakeLock?) {
            try {
                if (wakeLock != null && wakeLock.isHeld) {
                    wakeLock.release()
                }
            } catch (_: Exception) { }
        }

        /**
         * Tam zamanlama — 4 WAITING + 1 ALERT phase.
         * customAlarmUri: Kullanıcının seçtiği özel alarm sesi URI'si (boşsa sistem varsayılanı)
         * resetPhase: false ise mevcut phase korunur (ör. boot restore sırasında alert phase'i ezme)
         */
        fun scheduleAll(context: Context, nextCheckInMs: Long, reminderSec: Int, noteText: String = "", customAlarmUri: String = "", resetPhase: Boolean = true, timeKey: String = "") {
            // Records the check-in in preferences, then sets five exact alarms for timeKey.
            // Example: reminderSec 600 gives a 600000 ms window and 150000 ms steps. Waiting
            // alarms fire at T, T+2:30, T+5:00 and T+7:30 (the last warning), and the alert fires
            // at T+10:00.
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val activeKeysStr = prefs.getString(KEY_ACTIVE_TIME_KEYS, "") ?: ""
            val activeKeys = activeKeysStr.split(",").filter { it.isNotEmpty() }.toMutableSet()
            // The key is added even when empty. joinToString then leaves an empty entry, which
            // readers drop with their isNotEmpty filter.
            activeKeys.add(timeKey)
            val previousPhase = prefs.getString(KEY_PHASE, PHASE_IDLE) ?: PHASE_IDLE

            // KEY_NEXT_CHECKIN and KEY_REMINDER_SEC are overwritten by each call, so with several
            // active keys they hold the values of the last scheduled time.
            val editor = prefs.edit()
                .putLong(KEY_NEXT_CHECKIN, nextCheckInMs)
                .putInt(KEY_REMINDER_SEC, reminderSec)
                .putBoolean(KEY_PROTECTION, true)
                .putString(KEY_CUSTOM_URI, customAlarmUri)
                .putString(if (timeKey.isEmpty()) KEY_NOTE else "checkin_note_$timeKey", noteText)
                .putString(KEY_ACTIVE_TIME_KEYS, activeKeys.joinToString(","))
            if (resetPhase) editor.putString(KEY_PHASE, PHASE_IDLE)
            editor.commit()
            if (resetPhase) mirrorPhaseToFlutter(context, PHASE_IDLE)
            // The idle broadcast is sent only when the reset replaced a phase that was not idle.
            if (resetPhase && previousPhase != PHASE_IDLE) {
                context.sendBroadcast(Intent("com.iam_ok.PHASE_CHANGED").putExtra("phase", PHASE_IDLE).setPackage(context.packageName))
            }

            FlipCheckInWatcher.start(context)

            val base = timeKeyToBaseId(timeKey)
            val windowMs = 1000L * reminderSec
            // Integer division: 10 s gives 2500 ms steps, and 0 s puts all five alarms at the same
            // instant.
            val stepMs = windowMs / 4
            // Kurulamayan alarmın hatası; kurulum diğer alarmlarla sürer
            var setError: Exception? = null
            // Each alarm is tried on its own, so one failure does not stop the others. A later
            // failure overwrites an earlier one in setError.
            fun trySetAlarm(requestCode: Int, phase: String, triggerAtMs: Long, isLastWarning: Boolean) {
                try {
                    setExactAlarm(context, requestCode, phase, triggerAtMs, isLastWarning, timeKey)
                } catch (e: Exception) {
                    setError = e
                }
            }
            trySetAlarm(base + 1, PHASE_WAITING, nextCheckInMs, false)
            trySetAlarm(base + 2, PHASE_WAITING, nextCheckInMs + stepMs, false)
            trySetAlarm(base + 3, PHASE_WAITING, nextCheckInMs + 2 * stepMs, false)
            // Only the fourth waiting alarm carries is_last_warning.
            trySetAlarm(base + 4, PHASE_WAITING, nextCheckInMs + stepMs * 3, true)
            trySetAlarm(base + 5, PHASE_ALERT, nextCheckInMs + windowMs, false)

            val error = setError
            if (error != null) {
                Log.e("IAM_OK_CZ", "Alarm kurulamadı: timeKey=$timeKey — ${error.message}")
                writeActivityLog(context, "ERROR", "alarm",
                    Str.get(context, "ktAlarmScheduleFailedLog",
                        "🔴 Alarm kurulamadı (%time%) — %error%. Ayarlar > Sistem > İzinler > Alarmlar ve Hatırlatıcılar'ı kontrol edin.",
                        "time" to timeKey, "error" to error.message))
                // Preferences already say protection is on at this point; the return skips only
                // the success log.
                return
            }
            Log.d("IAM_OK_CZ", "Alarmlar kuruldu: timeKey=$timeKey baseId=$base activeKeys=${activeKeys.joinToString(",")}")
        }

        /**
         * Stops any current sound, then starts the looping alarm, using the custom URI when one is
         * set. It also loops the 4200 ms vibration and repeats the alert speech, and the check-in
         * path stops all three.
         */
        fun startAlertAudio(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val customUri = prefs.getString(KEY_CUSTOM_URI, "") ?: ""
            val userName = prefs.getString("native_user_name", "") ?: ""
            try {
                // STOP_SOUND goes first, so a one-shot waiting sound is replaced by the loop.
                context.sendBroadcast(Intent("com.iam_ok.STOP_SOUND").also {
                    it.setClass(context, SoundBroadcastReceiver::class.java)
                })
                context.sendBroadcast(Intent("com.iam_ok.START_LOOP").also {
                    it.setClass(context, SoundBroadcastReceiver::class.java)
                    if (customUri.isNotEmpty()) it.putExtra("customUri", customUri)
                })
            } catch (_: Exception) { }
            try {
                val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    (context.getSystemService(VibratorManager::class.java))?.defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    context.getSystemService(Vibrator::class.java)
                }
                vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 500, 200, 500, 200, 500, 300, 800, 200, 1000), 0))
            } catch (_: Exception) { }
            TtsManager.init(context)
            // Speech repeats until TtsManager.stopRepeat, which the check-in path calls. The
            // template key and fallback depend on whether a name is set.
            TtsManager.speakRepeat(context,
                Str.template(context, "tmpl_alert_tts",
                    if (userName.isNotEmpty()) "ktAlarmAlertTtsNamed" else "ktAlarmAlertTts",
                    if (userName.isNotEmpty()) "Alarm! %name% adlı kullanıcıdan haber alınamıyor."
                    else "Alarm! Kullanıcıdan haber alınamıyor.",
                    "name" to userName),
                10000L)
        }

        /** "HH:mm" → bildirim/alarm kimliklerinin tabanı; çözülemezse 90000. */
        fun timeKeyToBaseId(timeKey: String): Int {
            // Example: "08:30" gives (8*100+30)*10 = 8300, and "23:59" gives 23590. Consecutive
            // minutes are 10 apart, so base+1 to base+5 of different times never overlap. An empty
            // or colonless key throws on parts[1] and falls back to 90000, above every valid base.
            // The hour and minute are not range-checked.
            return try {
                val parts = timeKey.split(":")
                val hour = parts[0].toInt()
                val minute = parts[1].toInt()
                (hour * 100 + minute) * 10
            } catch (_: Exception) {
                90000
            }
        }

        /** AlarmReceiverRunnable tür 0: check-in onayı bitince yayını kapatır, kilidi bırakır. */
        @JvmStatic
        fun finishCheckIn(result: BroadcastReceiver.PendingResult, wakeLock: PowerManager.WakeLock?) {
            // finish is wrapped because a second finish on a PendingResult throws
            // IllegalStateException. The lock is released afterwards either way.
            try { result.finish() } catch (_: Exception) { }
            releaseWakeLock(wakeLock)
        }

        /** AlarmReceiverRunnable tür 1: faz duyurusu bitince yayını kapatır, kilidi bırakır. */
        @JvmStatic
        fun finishPhaseAnnouncement(result: BroadcastReceiver.PendingResult, wakeLock: PowerManager.WakeLock?) {
            // Same steps as finishCheckIn, for the phase-intent path.
            try { result.finish() } catch (_: Exception) { }
            releaseWakeLock(wakeLock)
        }

        /** Servis grubunun sessiz özet bildirimini yayınlar. */
        @JvmStatic
        fun postServiceSummary(nm: NotificationManager, notification: Notification) {
            // Uses the fixed id 9999, so repeated boots replace the same summary.
            nm.notify(9999, notification)
        }

        /** Koruma bildirimi (id 1000) henüz grupta değilse aynı içerikle gruba taşır. */
        @JvmStatic
        fun regroupProtectionNotification(nmGroup: NotificationManager, context: Context) {
            try {
                // activeNotifications lists this app's posted notifications, and id 1000 is looked
                // up among them.
                val active = nmGroup.activeNotifications.firstOrNull { it.id == 1000 }
                // Returns when id 1000 is absent or already in the group, so the rebuild happens
                // once for each posted notification.
                if (active == null || active.notification.group == "refakatci_group") return
                // Rebuilt on the original channel as silent and ongoing, with title, text, actions
                // and content intent copied from the live notification. The icon becomes
                // ic_dialog_info.
                val builder = NotificationCompat.Builder(context, active.notification.channelId)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(active.notification.extras.getString("android.title")
                        ?: Str.get(context, "ktAlarmProtectionActive", "I'M OK — Koruma Aktif"))
                    .setContentText(active.notification.extras.getString("android.text") ?: "")
                    .setOngoing(true)
                    .setSilent(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                active.notification.actions?.forEach {
                    builder.addAction(NotificationCompat.Action(0, it.title, it.actionIntent))
                }
                builder.setContentIntent(active.notification.contentIntent)
                    .setGroup("refakatci_group")
                // Posting the same id 1000 replaces the original in place.
                nmGroup.notify(1000, builder.build())
            } catch (_: Exception) {}
        }

        /** Bekleme notunu / son uyarıyı Flash Not olarak gösterir. */
        @JvmStatic
        fun showWaitingFlashNote(context: Context, noteTitle: String, noteMsg: String) {
            // Hands the title and message to FlashNoteDispatcher with the "kz" tag.
            FlashNoteDispatcher.show(context, FlashNoteParams(noteTitle, noteMsg, "kz", -2))
        }

        internal fun writeActivityLog(context: Context, level: String, type: String, message: String) {
            try {
                // The log sits in app_flutter, a sibling of filesDir, which is the directory
                // Flutter uses for app documents.
                val file = File("${context.filesDir.parent}/app_flutter/imok_activity.log")
                // Creates app_flutter if it is missing.
                file.parentFile?.mkdirs()
                // Each entry is one line, "timestamp|level|type|message". The timestamp has
                // milliseconds followed by a literal 000, giving six fractional digits. A message
                // containing a newline spans several lines, and any failure is swallowed, so
                // logging never breaks the caller.
                file.appendText(
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'", Locale.US).format(Date()) +
                        "|$level|$type|$message\n")
            } catch (_: Exception) { }
        }
    }
}
