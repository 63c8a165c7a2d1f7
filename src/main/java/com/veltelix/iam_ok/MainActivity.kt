package com.veltelix.iam_ok

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class MainActivity : FlutterFragmentActivity() {

    private val channel = "iam_ok/oem"

    // ── SOS Broadcast Receiver — native Kotlin katmanı ───────────────────
    private val widgetSosReceiver = WidgetSosReceiver(this)

    private val overlayDisabledReceiver = OverlayDisabledReceiver(this)

    private var cameraId: String? = null

    private var pendingPhaseEvent: String? = null

    private val fallDetectedReceiver = FallDetectedReceiver(this)

    /**
     * Günlük login coin ödülü — Android native katman.
     */
    private fun checkDailyLoginCoin() {
        // SharedPreferences ile iam_ok_coin dosyasına yaz.
        val prefs = getSharedPreferences("iam_ok_coin", Context.MODE_PRIVATE)
        // The stored value is a day count since the Unix epoch, kept as a string; a missing or
        // unparsable value reads as 0, so the first run always awards.
        val lastDaily = (prefs.getString("last_daily_login_day", "0") ?: "0").toLongOrNull() ?: 0L
        // Whole days since the epoch, so the day rolls over at UTC midnight, not local midnight.
        // Example: 1_700_000_000_000 ms / 86_400_000 = day 19675.
        val todayMs = System.currentTimeMillis() / 86_400_000L
        // Strictly greater: a second call on the same day awards nothing, and if the clock moves
        // backwards no award is given until the stored day is passed.
        if (todayMs > lastDaily) {
            prefs.edit().putString("last_daily_login_day", todayMs.toString()).apply()
            CoinEngine.award(applicationContext, 0.5, "daily_login")
        }
    }

    /**
     * Generic async coin handler:
     *  • İşi coinExecutor thread'inde çalıştır
     *  • Bütün sonuç iletme UI thread'inde
     *  • Hatalar generic COIN_ERROR
     */
    private fun coinAsync(
        result: MethodChannel.Result,
        work: () -> Any?,
    ) {
        // Work runs off the UI thread. The result is always answered exactly once, on the UI
        // thread, because MethodChannel replies must be sent from the main thread.
        coinExecutor.execute {
            var data: Any? = null
            var error: Exception? = null
            try {
                data = work()
            } catch (e: Exception) {
                // Any exception from the work becomes COIN_ERROR; its message may be null.
                error = e
            }
            runOnUiThread {
                try {
                    val thrown = error
                    if (thrown != null) {
                        result.error("COIN_ERROR", thrown.message, null)
                        return@runOnUiThread
                    }
                    result.success(data)
                } catch (e: Exception) {
                    AppLogger.logError("Sonuç iletilemedi: ", e.message, tag = "IAM_OK_COIN")
                }
            }
        }
    }

    // ── Ringtone Picker ────────────────────────────────────────────────────
    companion object {
        private const val REQUEST_RINGTONE_PICKER = 9999
        private const val PICKER_MODE_ALARM = 0
        private const val PICKER_MODE_CHIME = 1
        private const val PICKER_MODE_HZ = 2
        private const val PICKER_MODE_KH_GIRINCE = 3
        private const val PICKER_MODE_KH_CIKINCA = 4
        private const val PICKER_MODE_TZ = 5
    }
    private var ringtonePickerResult: MethodChannel.Result? = null
    private var ringtonePickerMode = PICKER_MODE_ALARM

    // ── Faz geçiş event channel — native alarm → Flutter stream ──────────
    private val phaseEventChannel = "iam_ok/phase_events"
    private var phaseEventSink: EventChannel.EventSink? = null

    // ── Örüntü Takibi (RSF-Flow) — reminder event channel ────────────────
    // REMINDER_TRIGGERED broadcast'ini Flutter'a iletir.
    private val reminderEventChannel = "iam_ok/reminder_events"
    private var reminderEventSink: EventChannel.EventSink? = null
    // Sink hazır olmadan önce gelen event'ler burada bekler.
    private val pendingReminderEvents = mutableListOf<Map<String, Any>>()

    // ── Tuz Web Zekâsı (TZ) — tuz event channel ──────────────────────────
    // TZ_EVENT broadcast'ini Flutter'a iletir.
    private val tzEventChannel = "iam_ok/tz_events"
    private var tzEventSink: EventChannel.EventSink? = null

    // ── Coin thread ───────────────────────────────────────────────────────
    // Tek thread: coin işleri sıralı çalışır.
    private val coinExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private val phaseReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Broadcasts without a phase are ignored; time_key falls back to an empty string.
            val phase = intent.getStringExtra("phase") ?: return
            val timeKey = intent.getStringExtra("time_key") ?: ""
            sendPhaseEvent(phase, timeKey)
        }
    }

    // ── Bildirim Aksiyon Broadcast Receiver ─────────────────────────────
    private val notifCheckInReceiver = NotifCheckInReceiver(this)

    // ── Örüntü Takibi — REMINDER_TRIGGERED broadcast receiver ───────────
    // REMINDER_TRIGGERED broadcast'ini EventChannel üzerinden Flutter'a iletir.
    private val reminderReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action != "com.iam_ok.REMINDER_TRIGGERED") return
            val alertId   = intent.getIntExtra("reminder_id", -1)
            val triggeredAt = intent.getLongExtra("triggered_at", 0L)
            val action    = intent.getStringExtra("action") ?: ""
            // -1 marks a missing reminder_id, and such broadcasts are dropped.
            if (alertId == -1) return
            // Event sinks must be called on the main thread. If no Dart listener is attached, the
            // event is lost.
            runOnUiThread {
                reminderEventSink?.success(mapOf(
                    "reminder_id" to alertId,
                    "triggered_at" to triggeredAt,
                    "action" to action,
                ))
            }
        }
    }

    // ── Tuz Web Zekâsı — TZ_EVENT broadcast receiver ────────────────────
    // TZ_EVENT broadcast'ini EventChannel üzerinden Flutter'a iletir.
    private val tzReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action != "com.iam_ok.TZ_EVENT") return
            val tzId         = intent.getIntExtra("tz_id", -1)
            val isPreWarning = intent.getBooleanExtra("is_pre_warning", false)
            val daysLeft     = intent.getIntExtra("days_left", 0)
            val action       = intent.getStringExtra("action") ?: ""
            // -1 marks a missing tz_id. days_left defaults to 0 when absent.
            if (tzId == -1) return
            runOnUiThread {
                tzEventSink?.success(mapOf(
                    "tz_id"          to tzId,
                    "is_pre_warning" to isPreWarning,
                    "days_left"      to daysLeft,
                    "action"         to action,
                ))
            }
        }
    }

    // Kapanış öncesi kontrolleri JSON olarak toplar; okunamayan değerler varsayılanda kalır.
    private fun collectShutdownChecks(): String {
        val json = JSONObject()

        // A check that throws counts as passing (true), so a failing query never reports a
        // problem.
        val overlay = try {
            Settings.canDrawOverlays(this)
        } catch (e: Exception) {
            true
        }
        json.put("overlay", overlay)

        val exactAlarm = try {
            // Below API 31 exact alarms need no user grant, so they count as allowed.
            if (Build.VERSION.SDK_INT >= 31) {
                (getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
            } else {
                true
            }
        } catch (e: Exception) {
            true
        }
        json.put("exactAlarm", exactAlarm)

        val notifications = try {
            NotificationManagerCompat.from(this).areNotificationsEnabled()
        } catch (e: Exception) {
            true
        }
        json.put("notifications", notifications)

        val batteryOpt = try {
            (getSystemService(Context.POWER_SERVICE) as PowerManager)
                .isIgnoringBatteryOptimizations(packageName)
        } catch (e: Exception) {
            true
        }
        json.put("batteryOpt", batteryOpt)

        val bgLocation = try {
            // Background location exists from API 29. Earlier versions only need fine location.
            if (Build.VERSION.SDK_INT >= 29) {
                checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED
            } else {
                checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
            }
        } catch (e: Exception) {
            true
        }
        json.put("bgLocation", bgLocation)

        // Vibrate and silent both count as silent mode. An error reads as not silent.
        val silentMode = try {
            (getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode != AudioManager.RINGER_MODE_NORMAL
        } catch (e: Exception) {
            false
        }
        json.put("silentMode", silentMode)

        val batteryLevel = try {
            (getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        } catch (e: Exception) {
            -1
        }
        // A percentage from 0 to 100, or -1 when reading fails.
        json.put("batteryLevel", batteryLevel)

        return json.toString()
    }

}
