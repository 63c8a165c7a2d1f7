/*
 * Keeps the app's protection chain running by checking its alarms, services and device conditions,
 * restarting what has stopped and warning the user about problems around it. `audit` passes a time
 * gate and a running flag, then hands `auditWork` to a single background thread. `auditNow` runs
 * nearly the same sequence on the caller's thread and returns the repairs it made. Each sub-audit
 * adds a readable line to a shared `repaired` list when it fixes something, and that list decides
 * whether a repair note or a once-a-day "all good" note is logged. State lives in the
 * "iam_ok_native" preferences: throttle timestamps, the protection flag and phase, and per-warning
 * date stamps that `warnOncePerDay` uses to allow each notification at most once per calendar day.
 */
package com.veltelix.iam_ok

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Sistem Bekçisi — koruma zincirinin parçalarını denetler, bozulanları onarır,
 * ortam sorunlarında kullanıcıyı günde en fazla bir kez uyarır ve sonuçları
 * etkinlik günlüğüne yazar.
 *
 * Denetimler:
 *  1. Günlük Kontrol alarmı pencereyi kaçırmışsa → AlarmReceiver.scheduleAll ile yeniden kur.
 *  2. ALERT fazında alarm sesi susmuşsa → yeniden başlat.
 *  3. Konum takibi nabzı → GeofenceManager.ensurePollAlive.
 *  4. Yüzen buton / düşme tespiti / çevirme dinleyici / Chime / Sesli Saat servisleri.
 *  5. HZ/Takvim/yedekleme alarmları en çok 6 saatte bir (boot'ta her zaman) tazelenir.
 *  6. Ortam: pil, depolama, bekleyen kayıtlar, otomatik yedek, acil kişiler, sessiz mod,
 *     internet, alarm izni, pil optimizasyonu muafiyeti.
 *  7. Lisans süresi yaklaşıyor / doldu.
 */
object SystemGuardian {

    /**
     * Preferences file holding both the app's settings (protection flag, phase, check-in times,
     * backup state) and this object's own throttle and warning stamps.
     */
    private const val PREFS = "iam_ok_native"
    /**
     * Epoch millis of the last audit that passed the 10-minute gate; both `audit` and `auditNow`
     * write it.
     */
    private const val KEY_LAST_AUDIT = "guardian_last_audit_ms"
    /**
     * Epoch millis of the last restore broadcast to the reminder, calendar and backup receivers,
     * checked against RESTORE_THROTTLE_MS.
     */
    private const val KEY_LAST_RESTORE = "guardian_last_hztz_restore_ms"
    /**
     * Date key (yyyy-MM-dd) of the last "all good" log line, so clean audits log it at most once
     * per day.
     */
    private const val KEY_DAILY_OK = "guardian_daily_ok_date"

    private const val AUDIT_THROTTLE_MS = 10L * 60L * 1000L      // 10 dk: işçiye girme kapısı
    /**
     * Equals 21,600,000 ms; a trigger named "boot" ignores it.
     */
    private const val RESTORE_THROTTLE_MS = 6L * 60L * 60L * 1000L // HZ/TZ tazeleme aralığı
    /**
     * Used both as the age limit for pending queues and as the divisor that turns remaining
     * license time into whole days.
     */
    private const val DAY_MS = 24L * 60L * 60L * 1000L

    /**
     * One channel for every guardian warning; notifyUser registers it again before each post.
     */
    private const val CHANNEL_ID = "guardian_channel"
    /**
     * Each warning kind posts under its own ID, so a newer warning replaces an older one of the
     * same kind while different kinds stay side by side; the ended and upcoming license warnings
     * share NOTIF_LICENSE.
     */
    private const val NOTIF_BATTERY = 9801
    private const val NOTIF_SILENT = 9802
    private const val NOTIF_OFFLINE = 9803
    private const val NOTIF_EXACT = 9804
    private const val NOTIF_BATT_OPT = 9805
    private const val NOTIF_STORAGE = 9806
    private const val NOTIF_PENDQ = 9807
    private const val NOTIF_CONTACTS = 9808
    private const val NOTIF_BACKUP = 9809
    private const val NOTIF_LICENSE = 9812

    /**
     * A single thread, and because auditRunning blocks new submissions, at most one audit job is
     * queued or running at a time.
     */
    private val auditExecutor = Executors.newSingleThreadExecutor()
    @Volatile private var auditRunning = false

    /**
     * Denetimi tek işçi iş parçacığında başlatır. Zaten çalışan ya da son 10 dk içinde
     * yapılmış bir denetim varsa sessizce çıkar.
     *
     * @param force `true` ise 10 dk kapısını atlar.
     */
    fun audit(context: Context, trigger: String, force: Boolean = false) {
        // The application context is kept because the work runs later on another thread, after the
        // caller may be gone.
        val app = context.applicationContext
        // Check and set happen under one lock, so two callers arriving together cannot both pass
        // the gate and queue two audits.
        synchronized(this) {
            if (auditRunning) return
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            // Example: last stamp at 09:00 and a call at 09:07 gives 7 min, under 10 min, so it
            // returns; at 09:11 it proceeds. A missing stamp reads as 0, so the first audit always
            // passes.
            if (!force && now - prefs.getLong(KEY_LAST_AUDIT, 0L) < AUDIT_THROTTLE_MS) return
            // The stamp is written before the work runs, so an audit that later throws still
            // blocks non-forced calls for the next 10 minutes.
            prefs.edit().putLong(KEY_LAST_AUDIT, now).apply()
            auditRunning = true
        }
        auditExecutor.execute {
            try {
                auditWork(app, trigger)
            } catch (e: Exception) {
                Log.e("IAM_OK_GUARD", "Denetim hatası: ${e.message}")
            } finally {
                // Reset even when the work throws; without it every later call would return at the
                // first check for the life of the process.
                auditRunning = false
            }
        }
    }

    /**
     * Runs on the audit worker thread. The sub-audits wrap their steps in try blocks, so a failure
     * in one check normally leaves the others running, and the list filled by the repair steps
     * decides which summary is logged at the end.
     */
    private fun auditWork(context: Context, trigger: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val repaired = ArrayList<String>()

        // Called before any check, with failures swallowed, so a problem here never stops the
        // audit.
        try { GuardianPulseReceiver.ensureAlive(context) } catch (_: Exception) {}

        // ── 1. Günlük Kontrol alarmı ──
        auditKz(context, repaired)
        // ── 1b. ALERT fazında alarm sesi öldü mü ──
        auditAlertAudio(context, repaired)
        // ── 2. Konum takibi ──
        auditKh(context, repaired)
        // ── 3. Servisler + HZ/TZ/yedekleme alarmları ──
        auditServices(context, repaired)
        // `now` is read once at the start of the audit and used for the 6-hour restore gate.
        auditHzTz(context, trigger, now, prefs, repaired)

        // ── Ortam denetimleri ──
        auditEnvironment(context, prefs)
        // ── 4. Lisans süresi yaklaşıyor / bitti mi? (bir kez/gün) ──
        auditLicense(context, prefs)

        // ── 5. Gönderilemeyen alarm maili varsa yeniden dene ──
        try { NativeMailSender.retryPendingAlert(context) } catch (_: Exception) {}

        // ── Günlüğe sonuç notu düş ──
        if (repaired.isNotEmpty()) {
            // Repairs are joined with " · " for the user-facing log line and with " | " for
            // logcat.
            writeActivityLog(
                context, "INFO", "guardian",
                Str.get(context, "ktSgRepaired", "🛡️ Bekçi bakım yaptı: %items%",
                    "items" to repaired.joinToString(" · "))
            )
            Log.w("IAM_OK_GUARD", "Onarım ($trigger): ${repaired.joinToString(" | ")}")
        } else {
            // Günde bir kere «her şey yolunda» notu
            val today = todayKey()
            // A missing key reads as "", which never equals a date, so the first clean audit of a
            // day writes the note and later clean audits that day skip it.
            if (prefs.getString(KEY_DAILY_OK, "") != today) {
                prefs.edit().putString(KEY_DAILY_OK, today).apply()
                writeActivityLog(
                    context, "INFO", "guardian",
                    Str.get(context, "ktSgAllGood", "🛡️ Bekçi kontrol etti — her şey yolunda")
                )
            }
            Log.d("IAM_OK_GUARD", "Denetim temiz ($trigger)")
        }
    }

    /**
     * Denetimleri çağıran iş parçacığında hemen çalıştırır ve yapılan onarımların
     * listesini döndürür. Boş liste ⇒ onarım gerekmedi.
     */
    fun auditNow(context: Context, trigger: String): List<String> {
        // Unlike `audit`, this ignores both the 10-minute gate and auditRunning, leaves out
        // auditAlertAudio, and runs on the calling thread.
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val repaired = ArrayList<String>()
        try { GuardianPulseReceiver.ensureAlive(app) } catch (_: Exception) {}
        try {
            auditKz(app, repaired)
            auditKh(app, repaired)
            auditServices(app, repaired)
            auditHzTz(app, trigger, System.currentTimeMillis(), prefs, repaired)
            auditEnvironment(app, prefs)
            auditLicense(app, prefs)
        } catch (e: Exception) {
            Log.w("IAM_OK_GUARD", "auditNow hatası: ${e.message}")
            // If any step throws past its own handler, the partial list is returned at once and
            // the mail retry, audit stamp and log line are all skipped.
            return repaired
        }
        try { NativeMailSender.retryPendingAlert(app) } catch (_: Exception) {}
        // Onarım yapıldıysa etkinlik günlüğüne yaz
        try {
            // Stamped after the run, so an `audit` call without force in the next 10 minutes
            // returns without repeating the work.
            prefs.edit().putLong(KEY_LAST_AUDIT, System.currentTimeMillis()).apply()
            if (repaired.isNotEmpty()) {
                writeActivityLog(
                    app, "INFO", "guardian",
                    Str.get(app, "ktSgRepaired", "🛡️ Bekçi bakım yaptı: %items%",
                        "items" to repaired.joinToString(" · "))
                )
            }
        } catch (e: Exception) {
            Log.w("IAM_OK_GUARD", "auditNow hatası: ${e.message}")
        }
        return repaired
    }

    // ─────────────────────── Denetim 0: ALERT fazı alarm sesi ───────────────────────

    /**
     * Koruma açık ve faz ALERT iken alarm sesi çalmıyorsa yeniden başlatır.
     */
    private fun auditAlertAudio(context: Context, repaired: MutableList<String>) {
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (!prefs.getBoolean("protection_enabled", false)) return
            if ((prefs.getString("current_phase", "idle") ?: "idle") != "alert") return
            // A null player, or an exception while reading it, counts as silent and leads to a
            // restart.
            val alive = try {
                SoundBroadcastReceiver.alarmPlayer?.isPlaying == true
            } catch (_: Exception) { false }
            if (!alive) {
                AlarmReceiver.startAlertAudio(context)
                repaired.add(
                    Str.get(context, "ktSgAlertAudioFixed",
                        "Alarm sesi susmuştu — yeniden başlatıldı")
                )
                Log.w("IAM_OK_GUARD", "ALERT sesi ölmüş — geri getirildi")
            }
        } catch (e: Exception) {
            Log.w("IAM_OK_GUARD", "ALERT ses denetimi hatası: ${e.message}")
        }
    }

    // ─────────────────────────── Denetim 1: Günlük Kontrol ───────────────────────────

    private fun auditKz(context: Context, repaired: MutableList<String>) {
        // Acts only when protection is on and the phase is "idle"; in any other phase the
        // scheduled check-in is left untouched here.
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (!prefs.getBoolean("protection_enabled", false)) return
            val phase = prefs.getString("current_phase", "idle") ?: "idle"
            if (phase != "idle") return

            val nextCheckInMs = prefs.getLong("next_checkin_ms", 0L)
            val reminderSec = prefs.getInt("reminder_sec", 600)
            // No stored check-in time (0 or negative) leaves nothing to compare against, so the
            // check ends.
            if (nextCheckInMs <= 0L) return
            // reminder_sec defaults to 600 when absent. Example: a check-in at 08:00 with 600 s
            // gives a deadline of 08:10.
            val deadlineMs = nextCheckInMs + reminderSec * 1000L
            val now = System.currentTimeMillis()
            // Hatırlatma penceresi kapandıktan 5 dk sonra hâlâ idle ise kontrol zamanı yeniden kurulur
            if (now < deadlineMs + 5 * 60 * 1000L) return
            // Comma-separated list; empty segments from a blank value or stray commas are dropped.
            val times = (prefs.getString("cz_all_times", "") ?: "")
                .split(",").filter { it.isNotEmpty() }
            // With no times to choose from, the next check-in cannot be computed, so an error line
            // asking the user to open the app is logged and nothing is added to `repaired`.
            if (times.isEmpty()) {
                writeActivityLog(
                    context, "ERROR", "guardian",
                    Str.get(context, "ktSgCheckInFailed", "🛡️ Kontrol zamanı düzenlenemedi — uygulamayı bir kez açın")
                )
                return
            }
            val nextMs = AlarmReceiver.calculateNextCheckInMs(times)
            val nextCal = Calendar.getInstance().apply { timeInMillis = nextMs }
            // Locale.US and zero padding give an "HH:mm" key such as "07:05", which also selects
            // the note stored under "checkin_note_07:05".
            val timeStr = String.format(Locale.US, "%02d:%02d",
                nextCal.get(Calendar.HOUR_OF_DAY),
                nextCal.get(Calendar.MINUTE))
            // The per-time note and custom alarm sound come from preferences, and missing values
            // are passed as empty strings.
            AlarmReceiver.scheduleAll(
                context, nextMs, reminderSec,
                prefs.getString("checkin_note_$timeStr", "") ?: "",
                prefs.getString("custom_alarm_uri", "") ?: "",
                false,
                timeStr
            )
            repaired.add(
                Str.get(context, "ktSgCheckInFixed", "Kontrol zamanı %time% yeniden düzenlendi",
                    "time" to timeStr)
            )
        } catch (e: Exception) {
            Log.w("IAM_OK_GUARD", "KZ denetim hatası: ${e.message}")
        }
    }

    // ─────────────────────────── Denetim 2: Konum takibi ───────────────────────────

    private fun auditKh(context: Context, repaired: MutableList<String>) {
        try {
            // A false return from ensurePollAlive is recorded as a repair.
            val pollAlive = GeofenceManager.ensurePollAlive(context)
            if (!pollAlive) {
                repaired.add("Konum takibi yenilendi")
            }
        } catch (e: Exception) {
            Log.w("IAM_OK_GUARD", "KH denetim hatası: ${e.message}")
        }
    }

    // ──────────── Denetim 3: Yüzen buton / düşme / çevirme / saat servisleri ────────────

    /**
     * Açık olması gereken servisler çalışmıyorsa yeniden başlatır; kapalı olanların
     * artakalan bildirimlerini ve dinleyicilerini temizler. Her adım ayrı yakalanır.
     */
    private fun auditServices(context: Context, repaired: MutableList<String>) {
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Each service gets its own runCatching, so a failure with one still lets the next
            // ones be checked.
            runCatching {
                // The floating button's on/off flag lives in a separate "iam_ok_widget"
                // preferences file, not in PREFS.
                val overlayPrefs = context.getSharedPreferences("iam_ok_widget", Context.MODE_PRIVATE)
                val want = overlayPrefs.getBoolean("widget_enabled", false)
                if (want && !OverlayService.isRunning()) {
                    val intent = Intent(context, OverlayService::class.java)
                    intent.action = "com.iam_ok.OVERLAY_START"
                    context.startForegroundService(intent)
                    repaired.add(Str.get(context, "ktSgFloatingFixed", "Yüzen buton yeniden hazırlandı"))
                }
            }.onFailure { Log.e("IAM_OK_GUARD", "Yüzen buton onarımı: ${it.message}") }

            runCatching {
                // Stored as the strings "true"/"false", not booleans, so only an exact "true"
                // counts as on.
                val fallOn = prefs.getString("fall_detection_enabled", "false") == "true"
                // Düşme ya da hareketsizlik tespitinden biri açıksa servis çalışmalı
                val want = fallOn || prefs.getString("immobility_detection_enabled", "false") == "true"
                if (want && !FallDetectionService.isRunning()) {
                    context.startForegroundService(Intent(context, FallDetectionService::class.java))
                    repaired.add(Str.get(context, "ktSgFallFixed", "Düşme tespiti yeniden hazırlandı"))
                } else if (!want) {
                    // Tespit kapalıysa artakalan bildirimleri temizle
                    FallDetectionService.cancelOrphanNotification(context)
                    ServiceNotifications.cancelSummaryIfOrphan(context)
                }
            }.onFailure { Log.e("IAM_OK_GUARD", "Düşme servisi onarımı: ${it.message}") }

            runCatching {
                // The flip watcher follows the protection flag both ways: it is started when
                // protection is on and it is not running, and stopped when protection is off and
                // it still runs.
                val enabled = prefs.getBoolean("protection_enabled", false)
                if (enabled && !FlipCheckInWatcher.isRunning) {
                    FlipCheckInWatcher.start(context)
                    repaired.add(
                        Str.get(context, "ktSgFlipFixed", "Çevirme ile kontrol sağlama yeniden hazırlandı")
                    )
                } else if (!enabled && FlipCheckInWatcher.isRunning) {
                    FlipCheckInWatcher.stop()
                }
            }.onFailure { Log.e("IAM_OK_GUARD", "Çevirme dinleyici onarımı: ${it.message}") }

            // Saat modülleri: açık ama döngüsü durmuşsa yeniden kurulur
            runCatching {
                // Chime and Voice Clock are only restored here, never stopped; a disabled module
                // is left as it is.
                if (ChimeManager.isEnabled(context) && !ChimeManager.isLoopRunning()) {
                    ChimeManager.restore(context)
                    repaired.add(Str.get(context, "ktSgChimeFixed", "Arada Bir Ses Ver yeniden hazırlandı"))
                }
            }.onFailure { Log.e("IAM_OK_GUARD", "Chime onarımı: ${it.message}") }

            runCatching {
                if (VoiceClockManager.isEnabled(context) && !VoiceClockManager.isLoopRunning(context)) {
                    VoiceClockManager.restore(context)
                    repaired.add(Str.get(context, "ktSgVoiceClockFixed", "Sesli Saat yeniden hazırlandı"))
                }
            }.onFailure { Log.e("IAM_OK_GUARD", "Sesli Saat onarımı: ${it.message}") }
        } catch (e: Exception) {
            Log.w("IAM_OK_GUARD", "Servis denetim hatası: ${e.message}")
        }
    }

    // ─────────────────────────── Denetim 4: HZ / Takvim ───────────────────────────

    /**
     * Hatırlatıcı, takvim ve yedekleme alıcılarına GUARDIAN_RESTORE yayını göndererek
     * alarmlarını yeniden kurdurur.
     */
    private fun auditHzTz(
        context: Context,
        trigger: String,
        now: Long,
        prefs: android.content.SharedPreferences,
        repaired: MutableList<String>
    ) {
        try {
            // Example: last restore at 06:00 and a non-boot trigger at 11:00 gives 5 h, under 6 h,
            // so it returns; from 12:00 on it proceeds. Boot always proceeds.
            val lastRestore = prefs.getLong(KEY_LAST_RESTORE, 0L)
            // Boot'ta her zaman; diğer tetiklerde en çok 6 saatte bir
            if (trigger != "boot" && now - lastRestore < RESTORE_THROTTLE_MS) return
            // Stamped before sending, so if a broadcast call throws, the next attempt still waits
            // 6 hours.
            prefs.edit().putLong(KEY_LAST_RESTORE, now).apply()

            // All three receivers get explicit intents naming their class, with the same
            // GUARDIAN_RESTORE action.
            context.sendBroadcast(
                Intent(context, ReminderReceiver::class.java).setAction("com.iam_ok.GUARDIAN_RESTORE")
            )
            context.sendBroadcast(
                Intent(context, CalendarReceiver::class.java).setAction("com.iam_ok.GUARDIAN_RESTORE")
            )
            // Otomatik yedek alarmı
            context.sendBroadcast(
                Intent(context, BackupAlarmReceiver::class.java).setAction("com.iam_ok.GUARDIAN_RESTORE")
            )
            Log.d("IAM_OK_GUARD", "HZ/TZ/yedekleme alarmları tazelendi ($trigger)")
        } catch (e: Exception) {
            Log.w("IAM_OK_GUARD", "HZ/TZ denetim hatası: ${e.message}")
        }
    }

    // ─────────────────────────── Denetim 5: Ortam ───────────────────────────

    private fun auditEnvironment(context: Context, prefs: android.content.SharedPreferences) {
        // Read once. The silent-mode, network, exact-alarm and battery-exemption checks run only
        // when it is true, and the contacts check runs when it or a detection is on.
        val protectionOn = prefs.getBoolean("protection_enabled", false)

        // ── Pil: saat 21-24 arası, pil %1-30 ve şarjda değilse → bildirim + sesli hatırlatma ──
        try {
            // A local hour from 21 to 23 covers 21:00 through 23:59.
            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            if (hour in 21..23) {
                val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                val charging = bm.isCharging
                // A reported level of 0 is outside 1..30 and gets no warning. warnOncePerDay is
                // evaluated last, so the day's slot is used only when the level and charging
                // conditions already hold; the other checks follow the same order.
                if (level in 1..30 && !charging && warnOncePerDay(prefs, "battery")) {
                    notifyUser(
                        context, NOTIF_BATTERY,
                        Str.get(context, "ktSgBatteryTitle", "🔋 Telefonu şarja takmayı unutma"),
                        "Pil %$level — gece biterse koruma ve alarmlar da durur."
                    )
                    val speech = Str.get(context, "ktSgBatteryBody",
                        "Telefonun şarjı azalıyor. Şarja takmayı unutma.")
                    // The spoken reminder is posted to the main thread's looper rather than run on
                    // the current thread; DispatchCall receives the context, the number 11 and the
                    // text.
                    android.os.Handler(android.os.Looper.getMainLooper()).post(DispatchCall(context, 11, speech))
                    writeActivityLog(context, "WARNING", "guardian",
                        Str.get(context, "ktSgBatteryLog", "🛡️ Pil azalmış (%%%level%) — hatırlatıldı",
                            "level" to level))
                }
            }
        } catch (_: Exception) {}

        // ── Depolama: boş alan 1-50 MB arasındaysa günde bir kez uyar ──
        try {
            val free = context.filesDir.usableSpace
            // Integer division by 1,048,576: 30 MiB free gives 30 and warns, while under 1 MiB
            // gives 0, which is outside 1..50 and stays silent.
            val mb = free / (1024 * 1024)
            if (mb in 1L..50L && warnOncePerDay(prefs, "storage")) {
                notifyUser(
                    context, NOTIF_STORAGE,
                    Str.get(context, "ktSgStorageTitle", "💾 Depolama alanı azalıyor"),
                    Str.get(context, "ktSgStorageBody",
                        "Boş alan %free%MB — loglar ve yedekler yazılamayabilir.",
                        "free" to mb)
                )
                writeActivityLog(context, "WARNING", "guardian",
                    Str.get(context, "ktSgStorageLog", "🛡️ Depolama azalıyor (%free%MB) — hatırlatıldı",
                        "free" to mb))
            }
        } catch (_: Exception) {}

        // ── Hızlı erişim kuyrukları: bir gün boyunca işlenmeden bekleyen kayıt varsa uyar ──
        // Başlangıç zamanı kuyruk ilk dolu görüldüğünde yazılır.
        try {
            val queues = listOf(
                "pending_fav_locations", "pending_sticky_notes", "pending_reminders", "pending_tz"
            )
            // A queue counts as non-empty unless its value is missing, empty or exactly "[]".
            val nonEmpty = queues.any { (prefs.getString(it, "") ?: "").let { v -> v.isNotEmpty() && v != "[]" } }
            if (nonEmpty) {
                val ed = prefs.edit()
                // Written only when no start time exists yet, so the first moment a queue was seen
                // non-empty is kept across audits.
                if (prefs.getLong("guardian_pendq_since", 0L) == 0L) ed.putLong("guardian_pendq_since", System.currentTimeMillis())
                ed.apply()
                // apply() updates the in-memory preferences at once, so this read sees the value
                // just written. Example: first seen non-empty at time T, the warning can fire only
                // after T + 24 h, and then at most once per day.
                val since = prefs.getLong("guardian_pendq_since", 0L)
                if (System.currentTimeMillis() - since > DAY_MS && warnOncePerDay(prefs, "pendq")) {
                    notifyUser(
                        context, NOTIF_PENDQ,
                        Str.get(context, "ktSgPendingTitle", "🕓 Bekleyen kayıtların var"),
                        Str.get(context, "ktSgPendingBody",
                            "Hızlı erişimden eklenen kayıtlar uygulamaya işlenmeyi bekliyor — uygulamayı bir kez açman yeterli.")
                    )
                    writeActivityLog(context, "INFO", "guardian",
                        Str.get(context, "ktSgPendingLog", "🛡️ Bekleyen kayıtlar var — hatırlatıldı"))
                }
            } else {
                // Kuyruklar boş — sayacı sıfırla
                prefs.edit().remove("guardian_pendq_since").apply()
            }
        } catch (_: Exception) {}

        // ── Otomatik yedek ──
        // Beklenen tetik anının üzerinden 30 dk geçmiş ve o zamandan beri yedek alınmamışsa
        // telafi bayrağı bırakılır ve alarm yeniden kurulur. Bekleyen yedek 3 saati aşarsa
        // günde bir kez uyarılır.
        try {
            // Backup settings are stored as strings; values that fail to parse fall back to 0,
            // which turns off the missed-trigger check (expectedMs > 0) and the age warning
            // (requestedAt > 0).
            val obEnabled = (prefs.getString("auto_backup_enabled", "false") ?: "false") == "true"
            if (obEnabled) {
                val nowMs = System.currentTimeMillis()
                var pending = (prefs.getString("pending_auto_backup", "false") ?: "false") == "true"
                var requestedAt = (prefs.getString("pending_auto_backup_requested_at", "0") ?: "0").toLongOrNull() ?: 0L
                val expectedMs = (prefs.getString("auto_backup_next_trigger_ms", "0") ?: "0").toLongOrNull() ?: 0L
                val lastAt = (prefs.getString("auto_backup_last_at_ms", "0") ?: "0").toLongOrNull() ?: 0L

                // Example: expected trigger 02:00, now 02:45, last backup before 02:00 and nothing
                // pending. 45 min is over 30 min, so the pending flag is set with requestedAt =
                // 02:00; at 02:20 nothing happens yet.
                if (!pending && expectedMs > 0 && expectedMs < nowMs - 30 * 60_000L && lastAt < expectedMs) {
                    prefs.edit()
                        .putString("pending_auto_backup", "true")
                        .putString("pending_auto_backup_requested_at", expectedMs.toString())
                        .apply()
                    // handleBootRestore rebuilds the alarm, and its failure is ignored, so the log
                    // line is still written.
                    try { BackupAlarmReceiver.handleBootRestore(context) } catch (_: Exception) {}
                    writeActivityLog(context, "WARNING", "guardian",
                        "🛡️ Yedek alarmı kaçmış (tetik ${java.text.SimpleDateFormat("d MMM HH:mm", java.util.Locale("tr")).format(java.util.Date(expectedMs))}) — telafi bayrağı bırakıldı, alarm yeniden kuruldu")
                    // The local values are updated so the age check below works on the flag just
                    // set in this pass, without reading preferences again.
                    requestedAt = expectedMs
                    pending = true
                }

                if (pending && requestedAt > 0) {
                    val ageMs = nowMs - requestedAt
                    // With requestedAt = 02:00 the warning becomes possible after 05:00; hours
                    // uses integer division, so 5 h 59 min shows as 5.
                    if (ageMs > 3 * 3600_000L && warnOncePerDay(prefs, "backup")) {
                        val hours = ageMs / 3_600_000L
                        notifyUser(
                            context, NOTIF_BACKUP,
                            "💾 Otomatik yedek bekliyor",
                            Str.get(context, "ktSgBackupBody",
                                "Yedek %hours% saattir alınamadı (telefon kapalı/uykuda olabilir). Uygulamayı bir kez aç, yedek hemen alınsın.",
                                "hours" to hours)
                        )
                        writeActivityLog(context, "WARNING", "guardian",
                            Str.get(context, "ktSgBackupLog", "🛡️ Otomatik yedek %hours% saattir alınamadı — hatırlatıldı",
                                "hours" to hours))
                    }
                }
            }
        } catch (_: Exception) {}

        // ── Acil kişi listesi boş: koruma ya da düşme/hareketsizlik tespiti açıksa günde bir kez bildir ──
        try {
            // True when either fall or immobility detection is stored as the string "true".
            val hasFall = (prefs.getString("fall_detection_enabled", "false") == "true") ||
                (prefs.getString("immobility_detection_enabled", "false") == "true")
            if (protectionOn || hasFall) {
                // A missing key defaults to "[]"; an empty string or "[]" both count as no
                // contacts, and any other value counts as having some.
                val contactsJson = prefs.getString("native_emergency_contacts", "[]") ?: "[]"
                if (contactsJson.isEmpty() || contactsJson == "[]") {
                    if (warnOncePerDay(prefs, "contacts")) {
                        notifyUser(
                            context, NOTIF_CONTACTS,
                            Str.get(context, "ktSgNoContactTitle", "👥 Acil kişi tanımlı değil"),
                            Str.get(context, "ktSgNoContactBody",
                                "Koruma aktif ama alarm anında haber verilecek kimse kayıtlı değil. Ayarlar → Acil Kişiler'den ekleyin.")
                        )
                        writeActivityLog(context, "ERROR", "guardian",
                            Str.get(context, "ktSgNoContactLog", "🛡️ Acil kişi tanımlı değil — hatırlatıldı"))
                    }
                }
            }
        } catch (_: Exception) {}

        // ── Koruma AÇIKKEN: sessiz mod + internet yok + alarm izni / pil muafiyeti kaldırılmış ──
        if (protectionOn) {
            try {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Only RINGER_MODE_SILENT triggers this; vibrate mode does not.
                if (audioManager.ringerMode == AudioManager.RINGER_MODE_SILENT &&
                    warnOncePerDay(prefs, "silent")
                ) {
                    notifyUser(
                        context, NOTIF_SILENT,
                        "🔇 Telefon sessizde",
                        Str.get(context, "ktSgSilentBody",
                            "Koruma aktif ama telefon sessiz modda — alarmları duyamayabilirsin.")
                    )
                    writeActivityLog(context, "WARNING", "guardian",
                        Str.get(context, "ktSgSilentLog", "🛡️ Telefon sessizde — hatırlatıldı"))
                }
            } catch (_: Exception) {}

            try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Checks only that some active network exists, not that it actually reaches the
                // internet.
                val hasNet = cm.activeNetwork != null
                if (!hasNet && warnOncePerDay(prefs, "offline")) {
                    notifyUser(
                        context, NOTIF_OFFLINE,
                        Str.get(context, "ktSgNoInternetTitle", "📡 İnternet bağlantısı yok"),
                        Str.get(context, "ktSgNoInternetBody",
                            "Acil durumda yakınlarına mail/Telegram ulaştıramam.")
                    )
                    writeActivityLog(context, "WARNING", "guardian",
                        Str.get(context, "ktSgNoInternetLog", "🛡️ İnternet bağlantısı yok — hatırlatıldı"))
                }
            } catch (_: Exception) {}

            try {
                // canScheduleExactAlarms exists from Android 12 (API 31); on older versions the
                // check is skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    if (!am.canScheduleExactAlarms() && warnOncePerDay(prefs, "exact")) {
                        notifyUser(
                            context, NOTIF_EXACT,
                            Str.get(context, "ktSgAlarmPermTitle", "⏰ Alarm izni kapanmış"),
                            Str.get(context, "ktSgAlarmPermBody",
                                "İzin kapalı — kontroller kurulamaz. Ayarlar → Sistem'den açın.")
                        )
                        writeActivityLog(context, "ERROR", "guardian",
                            Str.get(context, "ktSgAlarmPermLog", "🛡️ Alarm izni kapanmış — hatırlatıldı"))
                    }
                }
            } catch (_: Exception) {}

            try {
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                // Warns when the package is not exempt from battery optimization.
                val ignoring = pm.isIgnoringBatteryOptimizations(context.packageName)
                if (!ignoring && warnOncePerDay(prefs, "battopt")) {
                    notifyUser(
                        context, NOTIF_BATT_OPT,
                        Str.get(context, "ktSgBatteryOptTitle", "⚙️ Pil kısıtlaması aktif"),
                        Str.get(context, "ktSgBatteryOptBody",
                            "Pil optimizasyonu muafiyeti kapanmış — sistem alarmları geciktirebilir.")
                    )
                    writeActivityLog(context, "WARNING", "guardian",
                        Str.get(context, "ktSgBatteryOptLog", "🛡️ Pil ayarı değişmiş — hatırlatıldı"))
                }
            } catch (_: Exception) {}
        }
    }

    // ──────────── Denetim 6: Lisans süresi (yaklaşma / bitiş) ────────────

    /**
     * Lisans süresi yaklaşıyor veya dolmuş mu?
     *
     * Eşikler: 7 / 3 / 1 / 0 gün (her biri için günde BİR kez — [warnOncePerDay]).
     * Düşme ya da hareketsizlik tespiti açıksa bildirim metni buna göre değişir.
     *
     * Veri: lic_expires_at_ms; boş, geçersiz ya da 0 ise sessiz çık.
     */
    private fun auditLicense(context: Context, prefs: android.content.SharedPreferences) {
        try {
            // Stored as a string; empty, non-numeric and non-positive values all end the check
            // without a warning.
            val expMs = (prefs.getString("lic_expires_at_ms", "") ?: "")
            if (expMs.isEmpty()) return
            val exp = expMs.toLongOrNull() ?: return
            if (exp <= 0L) return
            val left = exp - System.currentTimeMillis()
            val fallOn = (prefs.getString("fall_detection_enabled", "false") == "true") ||
                (prefs.getString("immobility_detection_enabled", "false") == "true")

            // At or past expiry only the "ended" warning is considered, once per day, and the
            // upcoming-expiry buckets are skipped.
            if (left <= 0L) {
                if (warnOncePerDay(prefs, "license_ended")) {
                    notifyUser(
                        context, NOTIF_LICENSE,
                        Str.get(context, "ktSgLicenseEndedTitle", "⌛ Pro süreniz doldu"),
                        if (fallOn) Str.get(context, "ktSgLicenseEndedFallBody",
                            "Pro süreniz doldu ve DÜŞME TESPİTİ KAPANDI. Yeni bir jeton girerek geri açabilirsiniz.")
                        else Str.get(context, "ktSgLicenseEndedBody",
                            "Pro süreniz doldu. Yeni bir jeton girerek Pro özelliklerini geri açabilirsiniz.")
                    )
                    writeActivityLog(context, "WARNING", "license",
                        Str.get(context, "ktSgLicenseEndedLog", "⌛ Pro süresi doldu"))
                }
                return
            }

            // Kalan süre yukarı yuvarlanarak gün sayısına çevrilir
            val daysLeft = ((left + DAY_MS - 1) / DAY_MS).toInt()
            // 1 day maps to bucket 1, 2–3 days to 3 and 4–7 days to 7. Each bucket has its own
            // once-per-day key, so moving from bucket 7 to bucket 3 on the same day can notify
            // twice.
            val bucket = when {
                daysLeft <= 1 -> 1
                daysLeft <= 3 -> 3
                daysLeft <= 7 -> 7
                else -> return                       // 8+ gün: uyarı yok
            }
            if (warnOncePerDay(prefs, "license_$bucket")) {
                val body = if (fallOn) Str.get(context, "ktSgLicenseSoonFallBody",
                    "Pro süreniz %days% gün sonra doluyor. Süre dolunca düşme tespiti KAPANIR.",
                    "days" to daysLeft)
                else Str.get(context, "ktSgLicenseSoonBody",
                    "Pro süreniz %days% gün sonra doluyor.",
                    "days" to daysLeft)
                // Ended and upcoming warnings both use NOTIF_LICENSE, so the newer one replaces
                // the older one in the shade.
                notifyUser(
                    context, NOTIF_LICENSE,
                    Str.get(context, "ktSgLicenseSoonTitle", "⌛ Pro süreniz bitmek üzere"),
                    body
                )
                writeActivityLog(context, "INFO", "license",
                    Str.get(context, "ktSgLicenseSoonLog",
                        "⌛ Pro süresi %days% gün sonra doluyor — hatırlatıldı",
                        "days" to daysLeft))
            }
        } catch (e: Exception) {
            Log.w("IAM_OK_GUARD", "Lisans denetimi hatası: ${e.message}")
        }
    }

    // ─────────────────────────── Yardımcılar ───────────────────────────

    private fun todayKey(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * Example: key "battery" uses the preference "guardian_warn_battery_date". The first call on a
     * local day returns true and later calls that day return false. The date is stored before the
     * caller posts its warning, so a true return uses up the day's slot even if notifyUser then
     * fails.
     */
    private fun warnOncePerDay(prefs: android.content.SharedPreferences, key: String): Boolean {
        val today = todayKey()
        val k = "guardian_warn_${key}_date"
        if (prefs.getString(k, "") == today) return false
        prefs.edit().putString(k, today).apply()
        return true
    }

    /** Uygulama etkinlik günlüğüne satır düş. Best-effort. */
    private fun writeActivityLog(
        context: Context,
        level: String,
        tag: String,
        message: String
    ) {
        try {
            // The log sits in an "app_flutter" folder beside filesDir, inside the app's data
            // directory, and the folder is created if missing.
            val logFile = File(context.filesDir.parent + "/app_flutter/imok_activity.log")
            logFile.parentFile?.mkdirs()
            // Yerel saat; mikro saniye haneleri '000' ile doldurulur
            val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'", Locale.US)
                .format(Date())
            // One line per entry in the form time|level|tag|message; appendText opens and closes
            // the file on each call.
            logFile.appendText("$time|$level|$tag|$message\n")
        } catch (_: Exception) {
            // günlük yazılamadı diye bekçi durmaz
        }
    }

    /** Bekçi uyarısını ana iş parçacığında sesli okur (TTS motoru orada kurulur). */
    @JvmStatic
    fun speakWarning(context: Context, text: String) {
        TtsManager.init(context)
        TtsManager.speak(context, text)
    }

    internal fun notifyUser(context: Context, notifId: Int, title: String, body: String) {
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is built and registered on every post. Registering an existing ID
            // creates no duplicate, and the name and description are refreshed from Str.get.
            val channel = NotificationChannel(
                CHANNEL_ID,
                Str.get(context, "ktSgChannelName", "Sistem Bekçisi"),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = Str.get(context, "ktSgChannelDesc", "Koruma zinciri sağlık uyarıları")
            }
            nm.createNotificationChannel(channel)

            val activityIntent = mainPageIntent(context, "activity_log")

            // notifId doubles as the request code, so each warning kind has its own PendingIntent
            // and FLAG_UPDATE_CURRENT refreshes only that one.
            val pending = PendingIntent.getActivity(
                context, notifId, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val notif = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pending)
                .build()
            // Posting with an ID already shown replaces that notification, and setAutoCancel
            // removes it once tapped.
            nm.notify(notifId, notif)
        } catch (_: Exception) {
            // Bildirim verilemedi diye denetim kırılmaz
        }
    }
}
