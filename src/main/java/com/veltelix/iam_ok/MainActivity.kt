/*
 * Hosts the Flutter engine and connects Dart to native features through one method channel and
 * three event channels. configureFlutterEngine sets up the channels and sends every method call to
 * handleMethodCall. That handler mostly reads or writes SharedPreferences files, starts services
 * with action strings, or passes the work to receivers and managers elsewhere in the program.
 * Replies are sent on the UI thread: coin work and the shutdown audit run on other threads and
 * post their answers back, and sound pickers answer later from onActivityResult. Broadcasts are
 * forwarded to Dart through receivers registered in onStart and removed in onStop; they push maps
 * or strings into the sinks that Dart's listeners set. Intents that launch or re-enter the
 * activity can carry page, tab, notification and fall extras, and these become the same kind of
 * events.
 */
package com.veltelix.iam_ok

import android.accounts.AccountManager
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Flutter host activity. All platform-channel calls go through handleMethodCall in the companion
 * object. The instance itself keeps the torch camera id, the state of the one open sound picker,
 * the event sinks and the receivers that forward broadcasts to them.
 */
class MainActivity : FlutterFragmentActivity() {

    /**
     * Method channel name. Dart must use the same string. configureFlutterEngine binds
     * handleMethodCall to it, so every call listed in that handler arrives through this one
     * channel.
     */
    private val channel = "iam_ok/oem"

    // ── SOS Broadcast Receiver — native Kotlin katmanı ───────────────────
    private val widgetSosReceiver = WidgetSosReceiver(this)

    /**
     * The receiver is built with this activity, so its callback posts to this instance's phase
     * sink. Like the other receivers, it only listens between onStart and onStop.
     */
    private val overlayDisabledReceiver = OverlayDisabledReceiver(this)

    /**
     * Set to the first entry of the camera list in configureFlutterEngine. It is null when the
     * list is empty or cannot be read. In that case flashOn and flashOff change nothing but still
     * answer success.
     */
    private var cameraId: String?          = null

    /**
     * Holds a non-idle phase found in onCreate until Dart's phase listener attaches. It is then
     * sent once as {"phase": value} and cleared. Only the latest value is kept, and onNewIntent
     * does not use it.
     */
    private var pendingPhaseEvent: String? = null

    /**
     * Receives the four fall actions registered in onStart. A single receiver turns each action
     * into its own camel-case event name.
     */
    private val fallDetectedReceiver = FallDetectedReceiver(this)

    /**
     * Günlük login coin ödülü — Android native katman.
     */
    private fun checkDailyLoginCoin() {
        // SharedPreferences ile iam_ok_coin dosyasına yaz.
        val prefs = getSharedPreferences("iam_ok_coin", Context.MODE_PRIVATE)
        // The last award day is stored as a string. A missing or unparseable value falls back to
        // 0, so the very first run always counts as a new day.
        val lastDaily = (prefs.getString("last_daily_login_day", "0") ?: "0").toLongOrNull() ?: 0L
        // Whole days since the epoch in UTC, so the day changes at UTC midnight, not local
        // midnight. Example: 172_800_000 ms divided by 86_400_000 is day 2.
        val todayMs = System.currentTimeMillis() / 86_400_000L
        // The test is strictly greater. If the clock moves back to an earlier day, nothing is
        // awarded until the stored day has passed again.
        if (todayMs > lastDaily) {
            // The new day is saved before the award. apply updates the in-memory prefs at once and
            // writes to disk in the background, so a second check in the same process already sees
            // today.
            prefs.edit().putString("last_daily_login_day", todayMs.toString()).apply()
            // Awards 0.5 with reason daily_login at most once per UTC day. onCreate is the only
            // caller, so the award depends on an activity being created on that day.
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
        // Work runs off the UI thread (runCoinWork). The result is always answered exactly
        // once, on the UI thread (replyCoinResult), because MethodChannel replies must be sent from
        // the main thread.
        coinExecutor.execute(DispatchTask(work, this, result, 2))
    }

    // ── Ringtone Picker ────────────────────────────────────────────────────
    companion object {
        /**
         * One request code is shared by all six sound pickers. onActivityResult returns early for
         * any other code and lets super handle it.
         */
        private const val REQ_RINGTONE = 9999
        /**
         * The picker modes choose the cache file name in onActivityResult. ALARM is also the value
         * the mode is reset to, and an unmatched mode writes selected_alarm.cache.
         */
        private const val PICKER_MODE_ALARM = 0
        private const val PICKER_MODE_CHIME = 1
        private const val PICKER_MODE_HZ = 2
        private const val PICKER_MODE_KH_GIRINCE = 3
        private const val PICKER_MODE_KH_CIKINCA = 4
        private const val PICKER_MODE_TZ = 5

        /**
         * Broadcast actions for the receivers registered in onStart; senders must use exactly
         * these strings. A phase broadcast carries the extras phase and time_key, and one without
         * phase is ignored.
         */
        const val ACTION_PHASE_CHANGED    = "com.iam_ok.PHASE_CHANGED"
        /**
         * Extras read: reminder_id (required, since a missing one gives -1 and the broadcast is
         * dropped), triggered_at and action.
         */
        const val ACTION_REMINDER_TRIGGER = "com.iam_ok.REMINDER_TRIGGERED"
        /**
         * Extras read: tz_id (required, -1 is dropped), is_pre_warning, days_left and action.
         */
        const val ACTION_TZ_EVENT         = "com.iam_ok.TZ_EVENT"
        /**
         * Triggers WidgetSosReceiver, which only forwards {"action": "widgetSos"} and reads no
         * extras.
         */
        const val ACTION_WIDGET_SOS       = "com.iam_ok.WIDGET_SOS_TRIGGERED"
        const val ACTION_OVERLAY_DISABLED = "com.iam_ok.OVERLAY_DISABLED"

        /**
         * Dispatches one method-channel call by its name. Each branch answers result once:
         * directly, from a callback, from the coin thread or the shutdown thread, or later from
         * onActivityResult for the sound pickers. Arguments arrive as values decoded by the
         * platform codec, so integers can be Int or Long. Many branches therefore accept both,
         * while a few require one exact type. Names that are not listed get notImplemented.
         */
        private fun handleMethodCall(
            activity: MainActivity,
            cameraManager: CameraManager,
            call: MethodCall,
            result: MethodChannel.Result
        ) {

            when (call.method) {

                // ── Pano ─────────────────────────────────

                "showClipboardPanel" -> {
                    // Without the draw-over-apps permission the answer is the string
                    // permission_required rather than an error, and the service is not touched.
                    // showQuickMenu uses the same convention.
                    if (!Settings.canDrawOverlays(activity.applicationContext)) {
                        result.success("permission_required")
                    } else {
                        val intent = Intent(activity.applicationContext, ClipboardOverlayService::class.java)
                        intent.action = "com.iam_ok.CLIPBOARD_SHOW"
                        // Uses the foreground start. showClipboardOverlay sends the same
                        // CLIPBOARD_SHOW action with a plain startService and does not check the
                        // permission.
                        activity.startForegroundService(intent)
                        result.success(null)
                    }
                }

                // Pano overlay servisini başlat
                "startClipboardService" -> {
                    val intent = Intent(activity.applicationContext, ClipboardOverlayService::class.java)
                    intent.action = "com.iam_ok.CLIPBOARD_START"
                    activity.startForegroundService(intent)
                    result.success(null)
                }

                // Pano overlay servisini durdur
                "stopClipboardService" -> {
                    val intent = Intent(activity.applicationContext, ClipboardOverlayService::class.java)
                    intent.action = "com.iam_ok.CLIPBOARD_STOP"
                    // Stopping uses a plain startService that carries CLIPBOARD_STOP, so the
                    // service handles the stop itself rather than being promoted to foreground
                    // first.
                    activity.startService(intent)
                    result.success(null)
                }

                // Overlay panelini göster
                "showClipboardOverlay" -> {
                    val intent = Intent(activity.applicationContext, ClipboardOverlayService::class.java)
                    intent.action = "com.iam_ok.CLIPBOARD_SHOW"
                    activity.startService(intent)
                    result.success(null)
                }

                "getClipboardJson" -> {
                    // The whole clipboard store is sent as one JSON string.
                    val json = ClipboardManager.exportJson(activity.applicationContext)
                    result.success(json)
                }

                "addClipboardEntry" -> {
                    // Missing text adds an empty entry. The new entry's id is sent back as a
                    // decimal string, not a number.
                    val text   = call.argument<String>("text") ?: ""
                    val entryId = ClipboardManager.addEntry(activity.applicationContext, text)
                    result.success(entryId.toString())
                }

                "updateClipboardEntry" -> {
                    // The platform codec sends ints that fit in 32 bits as Int and larger ones as
                    // Long, so both are widened to Long. A missing or other-typed id becomes 0.
                    val entryId = when (val v = call.argument<Any>("id")) {
                        is Long -> v; is Int -> v.toLong(); else -> 0L
                    }
                    val text      = call.argument<String>("text") ?: ""
                    // The returned value is sent back as a decimal string, like
                    // addClipboardEntry's id.
                    val resultLong = ClipboardManager.updateEntry(activity.applicationContext, entryId, text)
                    result.success(resultLong.toString())
                }

                // Int veya Long id kabul edilir
                "deleteClipboardEntry" -> {
                    val entryId = when (val v = call.argument<Any>("id")) {
                        is Long -> v; is Int -> v.toLong(); else -> 0L
                    }
                    // secure chooses which store the id is removed from. It defaults to the plain
                    // store.
                    val isSecure = call.argument<Boolean>("secure") ?: false
                    val resultLong = ClipboardManager.deleteEntry(activity.applicationContext, entryId, isSecure)
                    result.success(resultLong.toString())
                }

                "clearClipboard" -> {
                    // Only the clipboard store is cleared. The service flags kept in
                    // iam_ok_clipboard are not changed.
                    ClipboardManager.clearAll(activity.applicationContext)
                    result.success(null)
                }

                "setClipboardJson" -> {
                    // A missing json argument imports an empty array.
                    val json = call.argument<String>("json") ?: "[]"
                    ClipboardManager.importJson(activity.applicationContext, json)
                    result.success(null)
                }

                "getClipboardSecureJson" -> {
                    // The secure entries are sent in their toString form, one JSON string.
                    val entries = ClipboardManager.loadSecureEntriesSafe(activity.applicationContext)
                    result.success(entries.toString())
                }

                "addSecureClipboardEntry" -> {
                    val text = call.argument<String>("text") ?: ""
                    // Same shape as addClipboardEntry, but for the secure store: empty text if
                    // missing, and the id comes back as a string.
                    result.success(ClipboardManager.addSecureEntry(activity.applicationContext, text).toString())
                }

                "updateSecureClipboardEntry" -> {
                    val entryId = when (val v = call.argument<Any>("id")) {
                        is Long -> v; is Int -> v.toLong(); else -> 0L
                    }
                    val text = call.argument<String>("text") ?: ""
                    // The id follows the same Int/Long/0 rule as the plain update.
                    result.success(ClipboardManager.updateSecureEntry(activity.applicationContext, entryId, text).toString())
                }

                "setClipboardSecureJson" -> {
                    val json = call.argument<String>("json") ?: "[]"
                    // A missing json argument imports an empty array into the secure store.
                    ClipboardManager.importSecureJson(activity.applicationContext, json)
                    result.success(null)
                }

                // Verilen KH id'leri için snooze bitiş zamanlarını tek seferde al
                "getAllSnoozeUntil" -> {
                    // Ids can arrive as Int or Long. Any other value is dropped by mapNotNull, and
                    // Long ids are narrowed to Int to build the key.
                    val ids = call.argument<List<*>>("ids") ?: emptyList<Any>()
                    val intIds = ids.mapNotNull { v ->
                        when (v) {
                            is Long -> v.toInt()
                            is Int  -> v
                            else    -> null
                        }
                    }
                    val geofencePrefs = activity.applicationContext.getSharedPreferences("iam_ok_geofence", android.content.Context.MODE_PRIVATE)
                    // Maps each id, as a string, to its gf_snooze_until_<id> value, with 0 when
                    // nothing is stored. Example: ids [3, 7] with only 3 snoozed until t give
                    // {"3": t, "7": 0}. A duplicate id collapses into one key.
                    val snoozeUntil = intIds.associate { id ->
                        id.toString() to geofencePrefs.getLong("gf_snooze_until_$id", 0L)
                    }
                    result.success(snoozeUntil)
                }

                "setClipboardServiceEnabled" -> {
                    // The flag is saved before the service is touched, so it persists even if
                    // starting the service throws. That exception is swallowed and Dart still gets
                    // success.
                    val enabled = call.argument<Boolean>("enabled") ?: false
                    activity.getSharedPreferences("iam_ok_clipboard", android.content.Context.MODE_PRIVATE)
                        .edit().putBoolean("clipboard_service_enabled", enabled).apply()
                    val intent = Intent(activity.applicationContext, ClipboardOverlayService::class.java)
                    // Enabling sends CLIPBOARD_START through a foreground start. Disabling sends
                    // CLIPBOARD_STOP through a plain start.
                    intent.action = if (enabled) "com.iam_ok.CLIPBOARD_START" else "com.iam_ok.CLIPBOARD_STOP"
                    try { if (enabled) activity.startForegroundService(intent) else activity.startService(intent) } catch (e: Exception) {}
                    result.success(null)
                }

                "getClipboardServiceEnabled" -> {
                    val enabled = activity.getSharedPreferences("iam_ok_clipboard", android.content.Context.MODE_PRIVATE)
                        .getBoolean("clipboard_service_enabled", false)
                    result.success(enabled)
                }

                "setClipboardFlip" -> {
                    // The default is true, the same default getClipboardFlip reads, so an unset
                    // flag and a missing argument agree.
                    val enabled = call.argument<Boolean>("enabled") ?: true
                    activity.getSharedPreferences("iam_ok_clipboard", android.content.Context.MODE_PRIVATE)
                        .edit().putBoolean("clipboard_flip_enabled", enabled).apply()
                    // Servise yeniden yükleme isteği gönder
                    val reloadIntent = Intent(activity.applicationContext, ClipboardOverlayService::class.java)
                    reloadIntent.action = "com.iam_ok.CLIPBOARD_RELOAD"
                    // The service learns of the new flag when it handles CLIPBOARD_RELOAD. A
                    // failure to start it is ignored, and the saved flag still stands.
                    try { activity.startService(reloadIntent) } catch (e: Exception) {}
                    result.success(null)
                }

                "getClipboardFlip" -> {
                    val flip = activity.getSharedPreferences("iam_ok_clipboard", android.content.Context.MODE_PRIVATE)
                        .getBoolean("clipboard_flip_enabled", true)
                    result.success(flip)
                }

                // ── Google Kullanıcı Adı ────────────────────────────
                "getGoogleName" -> {
                    try {
                        // Reads the device accounts of the queried type. Only the first one
                        // returned is used.
                        val am = activity.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
                        val googleAccounts = am.getAccountsByType("com.google")
                        if (googleAccounts.isNotEmpty()) {
                            val email = googleAccounts[0].name
                            // Turns the part before @ into a display name: dots become spaces and
                            // each piece gets an upper-case first letter, so ab.cd becomes Ab Cd.
                            // A doubled dot leaves an empty piece, which gives two spaces.
                            val rawName = email.substringBefore("@")
                                .replace(".", " ")
                                .split(" ")
                                .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
                            result.success(rawName)
                        } else {
                            // No account of that type gives an empty string, not null, so Dart can
                            // test for emptiness.
                            result.success("")
                        }
                    } catch (e: Exception) {
                        // Any failure while reading accounts is also reported as an empty name,
                        // never as a channel error.
                        result.success("")
                    }
                }

                // ── Google Hesap E-postası ──────────────────────────
                "getGoogleEmail" -> {
                    try {
                        val am = activity.getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
                        val googleAccounts = am.getAccountsByType("com.google")
                        if (googleAccounts.isNotEmpty()) {
                            // The first account's name is sent unchanged. getGoogleName turns the
                            // same name into a display form.
                            result.success(googleAccounts[0].name)
                        } else {
                            result.success("")
                        }
                    } catch (e: Exception) {
                        result.success("")
                    }
                }

                "setKhPollInterval" -> {
                    // The interval is stored as a Long and read back with toInt in
                    // getKhPollInterval; the default is the poller's own both ways. The poll is
                    // cancelled before it is scheduled again, so the new interval replaces the
                    // running one.
                    val ms = call.argument<Int>("ms") ?: GeofenceManager.POLL_INTERVAL_DEFAULT.toInt()
                    activity.getSharedPreferences("iam_ok_native", android.content.Context.MODE_PRIVATE)
                        .edit()
                        .putLong("kh_poll_interval_ms", ms.toLong())
                        .apply()
                    GeofenceManager.cancelPoll(activity)
                    GeofenceManager.schedulePoll(activity)
                    Log.d("IAM_OK_KH", "Poll interval güncellendi: ${ms}ms")
                    result.success(null)
                }

                "getKhPollInterval" -> {
                    // Stored as a Long and narrowed to Int for Dart. When nothing is stored, the
                    // poller's default interval is returned.
                    val ms = activity.getSharedPreferences("iam_ok_native", android.content.Context.MODE_PRIVATE)
                        .getLong("kh_poll_interval_ms", GeofenceManager.POLL_INTERVAL_DEFAULT).toInt()
                    result.success(ms)
                }

                "closeAppSafely" -> {
                    // The reply is sent first and finishTask is delayed by 120 ms, so the answer can
                    // leave before the activity is torn down.
                    result.success(true)
                    activity.window.decorView.postDelayed(MainActivityTask(activity, 0), 120L)
                }

                "moveToBackground" -> {
                    // The true argument lets the task move back even when this activity is not the
                    // root of its task. The activity keeps running in the background.
                    activity.moveTaskToBack(true)
                    result.success(null)
                }

                "setKhMasterEnabled" -> {
                    // The default is true, matching getKhMasterEnabled. The flag is written before
                    // the poll is scheduled or cancelled, so the poller sees the new value.
                    val enabled = call.argument<Boolean>("enabled") ?: true
                    activity.getSharedPreferences("iam_ok_native", android.content.Context.MODE_PRIVATE)
                        .edit().putBoolean("kh_master_enabled", enabled).apply()
                    if (enabled) {
                        GeofenceManager.schedulePoll(activity)
                        Log.d("IAM_OK_KH", "Master Toggle: KH aktif")
                    } else {
                        GeofenceManager.cancelPoll(activity)
                        Log.d("IAM_OK_KH", "Master Toggle: KH pasif")
                    }
                    result.success(null)
                }

                "getKhMasterEnabled" -> {
                    val enabled = activity.getSharedPreferences("iam_ok_native", android.content.Context.MODE_PRIVATE)
                        .getBoolean("kh_master_enabled", true)
                    result.success(enabled)
                }

                "getNativePhase" -> {
                    // The phase string AlarmReceiver keeps. onCreate and onNewIntent treat "idle"
                    // as nothing to report.
                    result.success(AlarmReceiver.getCurrentPhase(activity.applicationContext))
                }
                "rearmAutoBackup" -> {
                    try {
                        // Re-arms the backup schedule through the same path used after boot. Any
                        // exception is ignored, and Dart always gets success.
                        BackupAlarmReceiver.handleBootRestore(activity.applicationContext)
                    } catch (_: Exception) {}
                    result.success(null)
                }
                // Widget ayarlarını SP'ye yaz + overlay servisini başlat/durdur
                "syncWidgetSettings" -> {
                    val args = call.arguments as Map<*, *>
                    // Every setting comes from the argument map. A missing or wrongly typed value
                    // falls back: widget off, opacity 80, size 1, snapping off.
                    val enabled = args["widget_enabled"] as? Boolean ?: false
                    activity.applicationContext.getSharedPreferences("iam_ok_widget", android.content.Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("widget_enabled", enabled)
                        .putInt("widget_opacity", args["widget_opacity"] as? Int ?: 80)
                        .putInt("widget_size", args["widget_size"] as? Int ?: 1)
                        .putBoolean("widget_snap_to_edge", args["widget_snap_to_edge"] as? Boolean ?: false)
                        .apply()
                    val serviceIntent = Intent(activity.applicationContext, OverlayService::class.java)
                    if (enabled) {
                        // Turning the widget on also stores sos_enabled as the string true in
                        // iam_ok_native. restoreServicesFromFg needs both flags. Turning it off
                        // leaves sos_enabled unchanged.
                        activity.applicationContext.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE).edit().putString("sos_enabled", "true").apply()
                        // The settings are already saved at this point. Without overlay permission
                        // the widget stays enabled in prefs but its service is not started, and
                        // Dart gets permission_required.
                        if (!android.provider.Settings.canDrawOverlays(activity.applicationContext)) {
                            result.success("permission_required")
                            // Leaves handleMethodCall after the first reply, so the success(null)
                            // below is not sent as a second answer.
                            return
                        }
                        serviceIntent.action = "com.iam_ok.OVERLAY_START"
                        activity.startService(serviceIntent)
                    } else {
                        serviceIntent.action = "com.iam_ok.OVERLAY_STOP"
                        activity.startService(serviceIntent)
                    }
                    result.success(null)
                }

                // Overlay izni var mı kontrol et
                "checkOverlayPermission" -> {
                    // Answers a Boolean, unlike showClipboardPanel and showQuickMenu, which answer
                    // with strings.
                    result.success(Settings.canDrawOverlays(activity.applicationContext))
                }

                // Kilit ekranında göster/gizle (showWhenLocked)
                "setShowOverLockScreen" -> {
                    val enable = call.argument<Boolean>("show") ?: false
                    // Applies immediately to this activity's window. Nothing is stored, so the
                    // setting lasts only as long as this activity instance.
                    activity.setShowOverLockScreen(enable)
                    result.success(null)
                }

                "getHzLogs" -> {
                    try {
                        // Logs are sent as the JSON array's string form. A read failure gives "[]"
                        // instead of an error.
                        val logs = HzLogManager.readLogs(activity.applicationContext)
                        result.success(logs.toString())
                    } catch (e: Exception) { result.success("[]") }
                }

                // HZ okunmamış kayıt sayısı (seenAtMs alanı olmayanlar)
                "getHzUnreadCount" -> {
                    try {
                        val logs = HzLogManager.readLogs(activity.applicationContext)
                        // Counts the entries without a seenAtMs field. For [{}, {"seenAtMs": 5}]
                        // the answer is "1". The count is sent as a string, and any parse failure
                        // gives "0".
                        var count = 0
                        for (j in 0 until logs.length()) {
                            val item = logs.getJSONObject(j)
                            if (!item.has("seenAtMs")) count++
                        }
                        result.success(count.toString())
                    } catch (e: Exception) { result.success("0") }
                }

                "saveGeofenceList" -> {
                    try {
                        val json = call.argument<String>("data") ?: "[]"
                        // Any exception from saving becomes GEOFENCE_ERROR with its message. A
                        // missing data argument saves an empty array.
                        GeofenceManager.saveList(activity.applicationContext, json)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("GEOFENCE_ERROR", e.message, null)
                    }
                }

                "getGeofenceList" -> {
                    result.success(GeofenceManager.loadList(activity.applicationContext))
                }

                "syncAlertSettings" -> {
                    val args = call.arguments as Map<*, *>
                    // Missing or non-Boolean values default to sound on, vibration on and flash
                    // off.
                    activity.applicationContext.getSharedPreferences("iam_ok_native", android.content.Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("reminder_sound",   args["reminder_sound"]  as? Boolean ?: true)
                        .putBoolean("reminder_vibrate", args["reminder_vibrate"] as? Boolean ?: true)
                        .putBoolean("grace_flash",      args["grace_flash"]      as? Boolean ?: false)
                        .apply()
                    result.success(null)
                }

                "clearKhSnooze" -> {
                    // -1 marks a missing or non-numeric id. Only ids of 0 or more clear a snooze,
                    // and Dart gets success either way.
                    val id = when (val v = call.argument<Any>("id")) {
                        is Int -> v
                        is Long -> v.toInt()
                        else -> -1
                    }
                    if (id >= 0) {
                        GeofenceManager.clearSnooze(activity.applicationContext, id)
                        Log.d("IAM_OK_KH", "Snooze temizlendi: id=$id")
                    }
                    result.success(null)
                }

                "getSnoozeUntil" -> {
                    // A missing or non-numeric id answers 0, the same answer as an id with no
                    // snooze, and leaves the handler.
                    val id = when (val v = call.argument<Any>("id")) {
                        is Int -> v
                        is Long -> v.toInt()
                        else -> return@handleMethodCall result.success(0L)
                    }
                    val sp = activity.applicationContext.getSharedPreferences("iam_ok_geofence", android.content.Context.MODE_PRIVATE)
                    // End time of the snooze in epoch milliseconds, or 0 when none is stored. It
                    // uses the same gf_snooze_until_<id> key as getAllSnoozeUntil.
                    val until = sp.getLong("gf_snooze_until_$id", 0L)
                    result.success(until)
                }

                // ── TTS ─────────────────────
                "ttsStop" -> {
                    TtsManager.stopRepeat()
                    result.success(null)
                }
                "ttsApplyLanguage" -> {
                    TtsManager.applyLanguage(activity)
                    result.success(null)
                }
                "ttsSpeak" -> {
                    val text = call.argument<String>("text") ?: ""
                    // Empty or missing text is skipped, and the call still answers success.
                    if (text.isNotEmpty()) TtsManager.speak(activity, text)
                    result.success(null)
                }
                "ttsSetPitch" -> {
                    // Dart doubles become floats. A missing value means 1.0, the same default
                    // speed uses.
                    val pitch = (call.argument<Double>("pitch") ?: 1.0).toFloat()
                    TtsManager.setPitch(activity, pitch)
                    result.success(null)
                }
                "ttsSetSpeed" -> {
                    val speed = (call.argument<Double>("speed") ?: 1.0).toFloat()
                    TtsManager.setSpeed(activity, speed)
                    result.success(null)
                }
                "ttsSetVoice" -> {
                    // A missing voiceName passes an empty id on unchanged.
                    val voiceId = call.argument<String>("voiceName") ?: ""
                    TtsManager.setVoice(activity, voiceId)
                    result.success(null)
                }
                "ttsGetVoices" -> {
                    result.success(TtsManager.getAvailableVoices(activity))
                }
                "ttsGetSelectedVoice" -> {
                    result.success(TtsManager.getSelectedVoice(activity))
                }
                "openTtsSettings" -> {
                    try {
                        // NEW_TASK is added. If no activity handles the action, Dart gets false
                        // instead of an error.
                        activity.startActivity(Intent("com.android.settings.TTS_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        result.success(true)
                    } catch (e: Exception) {
                        Log.w("IAM_OK", "TTS ayarlari acilamadi")
                        result.success(false)
                    }
                }

                "clearAllReminders" -> {
                    val sp = activity.applicationContext.getSharedPreferences("iam_ok_reminders", android.content.Context.MODE_PRIVATE)
                    // Reminders are stored under indexed keys hz_<j>_id, for j below hz_count.
                    // Each id of 0 or more has both its alarm and its pre-alarm cancelled before
                    // the file is wiped.
                    val count = sp.getInt("hz_count", 0)
                    for (j in 0 until count) {
                        val id = sp.getInt("hz_${j}_id", -1)
                        if (id >= 0) {
                            ReminderReceiver.cancel(activity.applicationContext, id)
                            PreReminderReceiver.cancel(activity.applicationContext, id)
                        }
                    }
                    // Removes every key in iam_ok_reminders, including hz_count and the passive-id
                    // pair read by getHzPassiveId.
                    sp.edit().clear().apply()
                    result.success(null)
                }

                "getHzPrefs" -> {
                    val sp = activity.applicationContext.getSharedPreferences("iam_ok_reminders", android.content.Context.MODE_PRIVATE)
                    // Every key is copied with its stored type into a plain map that the channel
                    // can encode.
                    val all = sp.all
                    val map = mutableMapOf<String, Any?>()
                    for ((k, v) in all) { map[k] = v }
                    result.success(map)
                }

                "scheduleAllAlarms" -> {
                    try {
                        // A missing nextCheckInMs answers ERR and returns before anything is
                        // stored or scheduled.
                        val nextCheckInMs = call.argument<Long>("nextCheckInMs") ?: return@handleMethodCall result.error("ERR", "nextCheckInMs null", null)
                        val noteText      = call.argument<String>("noteText") ?: ""
                        val customSoundUri = call.argument<String>("customAlarmUri") ?: ""
                        val timeKey       = call.argument<String>("timeKey") ?: ""
                        val allTimes      = call.argument<String>("allTimes") ?: ""

                        // allTimes is stored in cz_all_times only when it is not empty, so an
                        // empty argument keeps the previous list.
                        if (allTimes.isNotEmpty()) {
                            activity.getSharedPreferences("iam_ok_native", android.content.Context.MODE_PRIVATE)
                                .edit().putString("cz_all_times", allTimes).apply()
                        }

                        // The default reminder lead is 600 seconds.
                        val reminderSec   = call.argument<Int>("reminderSec") ?: 600
                        // timeKey is passed by name. An empty key from a missing argument is
                        // passed on as it is.
                        AlarmReceiver.scheduleAll(
                            activity.applicationContext,
                            nextCheckInMs,
                            reminderSec,
                            noteText,
                            customSoundUri,
                            timeKey = timeKey
                        )
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("ALARM_ERROR", e.message, null)
                    }
                }
                "stopOverlay" -> {
                    try {
                        val intent = Intent(activity, OverlayService::class.java)
                        // Sends STOP_FLASH_NOTE to OverlayService. A failure to start the service
                        // is ignored, and Dart still gets success.
                        intent.action = "com.iam_ok.STOP_FLASH_NOTE"
                        activity.startService(intent)
                    } catch (e: Exception) { /* sessiz */ }
                    result.success(null)
                }
                "getHzLogJson" -> {
                    // The file's raw text, or "[]" when the file does not exist yet.
                    val file = java.io.File(activity.applicationContext.filesDir, "hz_log.json")
                    result.success(if (file.exists()) file.readText() else "[]")
                }
                "setHzLogJson" -> {
                    val json = call.argument<String>("json") ?: "[]"
                    // Replaces the whole file with the given text; the text is not checked to be
                    // JSON. A missing json argument writes "[]".
                    java.io.File(activity.applicationContext.filesDir, "hz_log.json").writeText(json)
                    result.success(null)
                }
                "getKhLogJson" -> {
                    // Same read rule as the HZ log, for kh_log.json.
                    val file = java.io.File(activity.applicationContext.filesDir, "kh_log.json")
                    result.success(if (file.exists()) file.readText() else "[]")
                }
                "setKhLogJson" -> {
                    val json = call.argument<String>("json") ?: "[]"
                    // Overwrites kh_log.json with the given text, "[]" when missing.
                    java.io.File(activity.applicationContext.filesDir, "kh_log.json").writeText(json)
                    result.success(null)
                }

                "updateFallSettings" -> {
                    try {
                        val sp = activity.getSharedPreferences("iam_ok_native", android.content.Context.MODE_PRIVATE)
                        // Both flags are stored as the strings "true" or "false", like every value
                        // setNativePref writes. Anything other than "true" counts as off.
                        val fall = sp.getString("fall_detection_enabled", "false") == "true"
                        val immob = sp.getString("immobility_detection_enabled", "false") == "true"
                        val intent = Intent(activity.applicationContext, FallDetectionService::class.java)
                        intent.action = "com.iam_ok.UPDATE_FALL_SETTINGS"
                        // If either detector is on, the service is started in the foreground with
                        // the update action. If both are off, the service is stopped.
                        if (fall || immob) {
                            activity.startForegroundService(intent)
                        } else {
                            activity.stopService(intent)
                        }
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("FALL_ERROR", e.message, null)
                    }
                }

                "getTzLogJson" -> {
                    // Same read rule as the other log files, for tz_log.json.
                    val file = java.io.File(activity.applicationContext.filesDir, "tz_log.json")
                    result.success(if (file.exists()) file.readText() else "[]")
                }
                "setTzLogJson" -> {
                    val json = call.argument<String>("json") ?: "[]"
                    // Overwrites tz_log.json with the given text, "[]" when missing.
                    java.io.File(activity.applicationContext.filesDir, "tz_log.json").writeText(json)
                    result.success(null)
                }

                "isProtectionEnabled" -> {
                    // Read as a Boolean with a false default. setNativePref cannot produce this
                    // type, because it only writes strings.
                    result.success(activity.getSharedPreferences("iam_ok_native", android.content.Context.MODE_PRIVATE)
                        .getBoolean("protection_enabled", false))
                }
                "setNativePref" -> {
                    // Any key can be written to iam_ok_native. Values are always strings, which is
                    // why the flags in this class are compared with "true".
                    val key   = call.argument<String>("key") ?: ""
                    val value = call.argument<String>("value") ?: ""
                    activity.getSharedPreferences("iam_ok_native", android.content.Context.MODE_PRIVATE)
                        .edit().putString(key, value).apply()
                    result.success(null)
                }
                "getNativePref" -> {
                    val key = call.argument<String>("key") ?: ""
                    // null when the key is absent. A key stored with a non-string type would make
                    // getString throw here.
                    val value = activity.getSharedPreferences("iam_ok_native", android.content.Context.MODE_PRIVATE)
                        .getString(key, null)
                    result.success(value)
                }
                "getNativeAlarmTimes" -> {
                    val sp = activity.applicationContext
                        .getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
                    // A key that was never stored reads as 0.
                    result.success(mapOf(
                        "nextCheckInMs" to sp.getLong("next_checkin_ms", 0L),
                        "reminderSec"   to sp.getInt("reminder_sec", 0),
                        "graceSec"      to sp.getInt("grace_sec", 0)
                    ))
                }
                // Yalnızca "iam_ok_" önekli prefs dosyaları temizlenebilir
                "clearNativePrefs" -> {
                    try {
                        val name = call.argument<String>("name") ?: ""
                        // Only names starting with iam_ok_ are accepted, so
                        // FlutterSharedPreferences and other files cannot be cleared through this
                        // call.
                        if (name.isEmpty() || !name.startsWith("iam_ok_")) {
                            result.error("BAD_NAME", "Geçersiz prefs adı", null)
                        } else {
                            // commit writes synchronously, so the file is already empty on disk
                            // when true is returned.
                            activity.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
                            result.success(true)
                        }
                    } catch (e: Exception) {
                        result.error("CLEAR_ERROR", e.message, null)
                    }
                }
                "getHzPassiveId" -> {
                    val sp = activity.applicationContext
                        .getSharedPreferences("iam_ok_reminders", Context.MODE_PRIVATE)
                    // -1 means no passive reminder is recorded, and Dart gets null. Otherwise it
                    // gets the id and the passive_at time.
                    val id = sp.getInt("hz_passive_id", -1)
                    val at = sp.getLong("hz_passive_at",  0L)
                    result.success(if (id >= 0) mapOf("id" to id, "passive_at" to at) else null)
                }
                "clearHzPassiveId" -> {
                    activity.applicationContext
                        .getSharedPreferences("iam_ok_reminders", Context.MODE_PRIVATE)
                        .edit().remove("hz_passive_id").remove("hz_passive_at").apply()
                    result.success(null)
                }

                "decryptClipboardEntry" -> {
                    val entryId = when (val v = call.argument<Any>("id")) {
                        is Long -> v; is Int -> v.toLong(); else -> 0L
                    }
                    // Logs the id and the runtime type of the raw argument, not any text.
                    Log.d("IAM_OK_PANO", "decryptClipboardEntry id=$entryId rawType=${call.argument<Any>("id")?.javaClass?.simpleName}")
                    val decrypted = ClipboardManager.decryptEntry(entryId, activity.applicationContext)
                    Log.d("IAM_OK_PANO", "decryptClipboardEntry sonuc null mu=${decrypted == null}")
                    // The decrypted text, or null, is passed to Dart exactly as decryptEntry
                    // returned it.
                    result.success(decrypted)
                }

                "getManufacturer" -> {
                    result.success(android.os.Build.MANUFACTURER)
                }

                "resetStepData" -> {
                    StepCounterManager.resetAll(activity.applicationContext)
                    result.success(null)
                }

                // SOS ve widget açıksa overlay servisini ön planda başlat
                "restoreServicesFromFg" -> {
                    val nativePrefs = activity.applicationContext.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
                    val widgetPrefs = activity.applicationContext.getSharedPreferences("iam_ok_widget", Context.MODE_PRIVATE)
                    // sos_enabled is compared as the string "true", the form syncWidgetSettings
                    // writes.
                    val sosEnabled = nativePrefs.getString("sos_enabled", "false") == "true"
                    val widgetEnabled = widgetPrefs.getBoolean("widget_enabled", false)
                    // Only with both flags on is the overlay service started in the foreground.
                    // Otherwise nothing is stopped, and the call still succeeds.
                    if (sosEnabled && widgetEnabled) {
                        val osIntent = Intent(activity.applicationContext, OverlayService::class.java)
                        osIntent.action = "com.iam_ok.OVERLAY_START"
                        activity.startForegroundService(osIntent)
                        android.util.Log.d("IAM_OK_BOOT", "FG → SOS servisi başlatıldı")
                    }
                    result.success(null)
                }

                "checkNotificationPermission" -> {
                    // POST_NOTIFICATIONS exists from API 33. Below that the answer is always true.
                    val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        activity.checkSelfPermission(
                            android.Manifest.permission.POST_NOTIFICATIONS
                        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                    } else {
                        true  // Android < 13'te izin gerekmez
                    }
                    result.success(granted)
                }

                "checkExactAlarm" -> {
                    val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // canScheduleExactAlarms exists from API 31. Below that the answer is
                        // always true.
                        activity.getSystemService(AlarmManager::class.java)!!.canScheduleExactAlarms()
                    } else {
                        true  // Android 12 altında otomatik verilir
                    }
                    result.success(granted)
                }

                "getOemManufacturer" -> {
                    // sdk is an Int. The other three values are the build strings exactly as
                    // reported.
                    result.success(
                        mapOf(
                            "manufacturer" to Build.MANUFACTURER,
                            "brand"        to Build.BRAND,
                            "model"        to Build.MODEL,
                            "sdk"          to Build.VERSION.SDK_INT
                        )
                    )
                }

                "hasOemBackgroundScreen" -> {
                    // Bu üreticilerde arka plan / pil izni ekranı varsayalım
                    val known = listOf("xiaomi","redmi","poco","samsung",
                        "huawei","honor","oppo","realme","oneplus","vivo","iqoo","asus")
                    // Substring match on the lower-cased manufacturer only, so names with suffixes
                    // also match. openOemBackgroundScreenNative also checks BRAND, so the two can
                    // disagree on a device.
                    result.success(known.any { Build.MANUFACTURER.lowercase().contains(it) })
                }

                "openOemBackgroundScreen" -> {
                    // true when any settings screen opened, including the standard battery screen
                    // used as the last resort.
                    val ok = activity.openOemBackgroundScreenNative()
                    result.success(ok)
                }

                "openXiaomiSpecificSettings" -> {
                    // The called method answers result itself: true for the vendor permission
                    // editor, false for the app-details fallback, or an error if both fail.
                    activity.openXiaomiSpecificSettings(result)
                }

                // ── Yerel kullanıcı ────────────────────────────────

                "syncContacts" -> {
                    try {
                        // The contact lists arrive as JSON strings and are stored unparsed. A
                        // missing list stores "[]", and a missing location_share stores the string
                        // "false".
                        val args = call.arguments as Map<*, *>
                        activity.applicationContext
                            .getSharedPreferences("iam_ok_native", android.content.Context.MODE_PRIVATE)
                            .edit()
                            .putString("native_user_name",          args["user_name"]          as? String ?: "")
                            .putString("native_user_email",         args["user_email"]         as? String ?: "")
                            .putString("native_emergency_contacts", args["emergency_contacts"] as? String ?: "[]")
                            .putString("native_notification_contacts", args["notification_contacts"] as? String ?: "[]")
                            .putString("location_share",            args["location_share"]     as? String ?: "false")
                            .apply()
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("SYNC_ERROR", e.message, null)
                    }
                }

                // Mesaj şablonlarını SharedPreferences'e yaz (AlarmReceiver reads them there)
                "syncTemplates" -> {
                    // Written into FlutterSharedPreferences under flutter.-prefixed keys, with
                    // renaming: the tmpl_reminder_* arguments land in the tmpl_waiting_* keys.
                    // Missing values store empty strings.
                    val args = call.arguments as Map<*, *>
                    activity.applicationContext
                        .getSharedPreferences("FlutterSharedPreferences", android.content.Context.MODE_PRIVATE)
                        .edit()
                        .putString("flutter.tmpl_waiting_title",  args["tmpl_reminder_title"] as? String ?: "")
                        .putString("flutter.tmpl_alert_title",    args["tmpl_alert_title"]    as? String ?: "")
                        .putString("flutter.tmpl_waiting_body",   args["tmpl_reminder_body"]  as? String ?: "")
                        .putString("flutter.tmpl_alert_body",     args["tmpl_alert_body"]     as? String ?: "")
                        .apply()
                    result.success(null)
                }

                // ── Cüzdan ─────────────────────────────

                "setupWallet" -> {
                    // Missing arguments become empty strings and are passed on unchecked. The work
                    // and the reply both go through coinAsync, so this branch does not answer.
                    val nick = call.argument<String>("nickname") ?: ""
                    val pin = call.argument<String>("pin") ?: ""
                    activity.coinAsync(result, ResultDispatcher(activity, nick, pin, 0))
                }
                "loginWallet" -> {
                    val nick = call.argument<String>("nickname") ?: ""
                    val pin = call.argument<String>("pin") ?: ""
                    activity.coinAsync(result, ResultDispatcher(activity, nick, pin, 1))
                }
                "needsMigration" -> result.success(CoinEngine.needsMigration(activity.applicationContext))
                "migrateAddBackupCode" -> {
                    // The pin is the only argument. Like the other wallet calls, the answer comes
                    // later from the coin thread.
                    val pin = call.argument<String>("pin") ?: ""
                    activity.coinAsync(result, MainActivityStringSupplier(activity, pin, 0))
                }
                "resetPinWithBackup" -> {
                    val backup = call.argument<String>("backupCode") ?: ""
                    val newPin = call.argument<String>("newPin") ?: ""
                    // The backup code goes first and the new pin second, unlike changePin, which
                    // takes the old pin and then the new one.
                    activity.coinAsync(result, ResultDispatcher(activity, backup, newPin, 3))
                }
                "changePin" -> {
                    val oldPin = call.argument<String>("oldPin") ?: ""
                    val newPin = call.argument<String>("newPin") ?: ""
                    activity.coinAsync(result, ResultDispatcher(activity, oldPin, newPin, 2))
                }
                "verifyPin" -> {
                    val pin = call.argument<String>("pin") ?: ""
                    activity.coinAsync(result, MainActivityStringSupplier(activity, pin, 1))
                }
                "checkNickname" -> {
                    val nickname = call.argument<String>("nickname")
                    val url = "https://api.coin-sync.example/imok/imok_coin_sync.php?action=check_nick&nickname=" +
                        URLEncoder.encode(nickname ?: "", "UTF-8")
                    // The nickname is URL-encoded as UTF-8, so spaces and reserved characters
                    // survive the query, and a null nickname sends an empty value. The HTTP
                    // request runs on the coin thread, and its return value goes to Dart
                    // unchanged.
                    activity.coinAsync(result) { CoinEngine.httpGet(url) }
                }
                // Wallet oturumu açık mı?
                "isSessionValid" -> result.success(CoinEngine.isSessionValid(activity.applicationContext))
                "clearSession" -> {
                    // Only the wallet session is cleared. Balance and nickname reads go through
                    // their own calls.
                    CoinEngine.clearSession(activity.applicationContext)
                    result.success(null)
                }
                "getDeviceId" -> result.success(CoinEngine.getDeviceId(activity))
                "getWalletNick" -> result.success(CoinEngine.getWalletNick(activity.applicationContext))
                "manualCoinSync" -> {
                    // The reply is sent from manualSync's callback as {success, message}, not in
                    // this branch.
                    CoinEngine.manualSync(activity.applicationContext) { ok, message -> activity.replyWithStatusBody(result, ok, message) }
                }

                // ── Coin sekmesi ─────────────────────────────

                "getCoinSupply" -> result.success(mapOf(
                    "balance"          to CoinEngine.getBalance(activity.applicationContext).toString(),
                    "totalDistributed" to CoinEngine.getTotalDistributed(activity.applicationContext).toString(),
                    "remainingSupply"  to CoinEngine.getRemainingSupply(activity.applicationContext).toString()
                ))

                "coinAward" -> {
                    // amount defaults to 0.0 and reason to flutter_award. The reply is the balance
                    // after the award, as a string.
                    val amount = call.argument<Double>("amount") ?: 0.0
                    val reason = call.argument<String>("reason") ?: "flutter_award"
                    CoinEngine.award(activity.applicationContext, amount, reason)
                    result.success(CoinEngine.getBalance(activity.applicationContext).toString())
                }

                "resetKhState" -> {
                    val khId = when (val v = call.argument<Any>("id")) {
                        is Int -> v; is Long -> v.toInt(); else -> -1
                    }
                    // Both the current state and the confirmed state go back to "unknown". A
                    // missing id changes nothing, and the call still succeeds.
                    if (khId >= 0) {
                        // Hem anlık hem onay durumunu sıfırla
                        activity.getSharedPreferences("iam_ok_geofence", android.content.Context.MODE_PRIVATE)
                            .edit()
                            .putString("gf_state_$khId",   "unknown")
                            .putString("gf_confirm_$khId", "unknown")
                            .apply()
                        Log.d("IAM_OK_KH", "KH state sıfırlandı: id=$khId")
                    }
                    result.success(null)
                }

                "scheduleReminder" -> {
                    try {
                        // id and triggerMs are required and answer ERR when missing. Every other
                        // argument has a default: category 7, repeat surekli, activeDays 1111111,
                        // TTS on, pre-warning off, not persistent and no contacts.
                        val id = call.argument<Int>("id") ?: return@handleMethodCall result.error("ERR", "id null", null)
                        val triggerMs = call.argument<Long>("triggerMs") ?: return@handleMethodCall result.error("ERR", "triggerMs null", null)
                        val note = call.argument<String>("note") ?: ""
                        val categoryIndex = call.argument<Int>("categoryIndex") ?: 7
                        val silentMode = call.argument<Boolean>("silentMode") ?: false
                        val repeatType = call.argument<String>("repeatType") ?: "surekli"
                        val activeDays = call.argument<String>("activeDays") ?: "1111111"
                        val time = call.argument<String>("time") ?: ""
                        val isTtsEnabled = call.argument<Boolean>("isTtsEnabled") ?: true
                        val preWarnEnabled = call.argument<Boolean>("preWarnEnabled") ?: false
                        val isPersistent = call.argument<Boolean>("isPersistent") ?: false
                        val contactIds = call.argument<String>("contactIds") ?: "[]"

                        // The argument order differs from the order read above: contactIds comes
                        // before preWarnEnabled and isPersistent.
                        ReminderReceiver.scheduleAndRegister(
                            activity.applicationContext, id, triggerMs, note, categoryIndex, silentMode, repeatType, activeDays, time, isTtsEnabled, contactIds, preWarnEnabled, isPersistent
                        )
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("REMINDER_ERROR", e.message, null)
                    }
                }
                "cancelReminder" -> {
                    try {
                        val id = call.argument<Int>("id") ?: return@handleMethodCall result.error("ERR", "id null", null)
                        // Cancels both the alarm and the pre-alarm for the id.
                        ReminderReceiver.cancel(activity.applicationContext, id)
                        PreReminderReceiver.cancel(activity.applicationContext, id)

                        val spRem = activity.applicationContext.getSharedPreferences("iam_ok_reminders", android.content.Context.MODE_PRIVATE)
                        val count = spRem.getInt("hz_count", 0)
                        // Marks the first stored entry with this id as inactive (hz_<j>_active
                        // false) instead of removing it. Later entries with the same id are left
                        // as they are.
                        for (j in 0 until count) {
                            if (spRem.getInt("hz_${j}_id", -1) == id) {
                                spRem.edit().putBoolean("hz_${j}_active", false).apply()
                                break
                            }
                        }

                        result.success(null)
                    } catch (e: Exception) {
                        result.error("REMINDER_ERROR", e.message, null)
                    }
                }
                "stopAlarmSound" -> {
                    try {
                        // An explicit broadcast to SoundBroadcastReceiver with STOP_SOUND.
                        // stopChimePreview sends the same broadcast, so either one stops whatever
                        // that receiver is playing.
                        val stopIntent = Intent("com.iam_ok.STOP_SOUND")
                        stopIntent.setClass(activity.applicationContext, SoundBroadcastReceiver::class.java)
                        activity.applicationContext.sendBroadcast(stopIntent)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("SOUND_ERROR", e.message, null)
                    }
                }
                "clearKhLogs" -> {
                    try {
                        // A failure while clearing is ignored, and Dart still gets success.
                        KhLogManager.clearAll(activity.applicationContext)
                    } catch (e: Exception) { /* sessiz */ }
                    result.success(null)
                }
                "getKhLogs" -> {
                    try {
                        // Sent as the JSON array's string form. A failure gives "[]".
                        val logs = KhLogManager.readLogs(activity.applicationContext)
                        result.success(logs.toString())
                    } catch (e: Exception) { result.success("[]") }
                }

                "clearHzLogs" -> {
                    try {
                        HzLogManager.clearAll(activity.applicationContext)
                    } catch (e: Exception) { /* sessiz */ }
                    result.success(null)
                }

                "exportHzLogs" -> {
                    try {
                        // The text export of the HZ log, or an empty string when exporting fails.
                        val text = HzLogManager.exportAsText(activity.applicationContext)
                        result.success(text)
                    } catch (e: Exception) { result.success("") }
                }

                // Alarm + zil sesleri listelenir
                "openRingtonePicker" -> {
                    try {
                        val currentUri = call.argument<String>("currentUri")
                        // The alarm picker lists alarm and ringtone sounds, while the other five
                        // pickers list notification and ringtone sounds. Silent is hidden and a
                        // default entry is shown.
                        val pickerIntent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM or RingtoneManager.TYPE_RINGTONE)
                            putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, Str.get(activity, "ktMaPickAlarmSound", "Alarm Sesi Seç"))
                            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                            // A non-empty currentUri preselects the current sound. Because of
                            // null-or-empty, both a missing value and an empty one skip this.
                            if (!currentUri.isNullOrEmpty()) {
                                putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentUri))
                            }
                        }
                        // All sound pickers share request code REQ_RINGTONE, so ringtonePickerMode
                        // is the only thing that tells them apart when the picker returns. The
                        // modes are the PICKER_MODE_* codes: alarm, chime, HZ, KH enter, KH exit, TZ.
                        // result is stored here and answered when the picker returns, not in this
                        // branch.
                        activity.ringtonePickerResult = result
                        activity.ringtonePickerMode   = PICKER_MODE_ALARM
                        activity.startActivityForResult(pickerIntent, REQ_RINGTONE)
                    } catch (e: Exception) {
                        result.error("RINGTONE_ERROR", e.message, null)
                    }
                }

                // ── Düşme / hareketsizlik algılama ─────────────────
                "startFallDetection" -> {
                    try {
                        val immobIntent = Intent(activity.applicationContext, FallDetectionService::class.java)
                        immobIntent.action = "com.iam_ok.FALL_DETECTION_START"
                        // Starting uses a foreground start. Stopping sends FALL_DETECTION_STOP
                        // with a plain start, so the service ends itself.
                        activity.startForegroundService(immobIntent)
                        result.success(null)
                    } catch (e: Exception) { result.error("FALL_ERROR", e.message, null) }
                }
                "stopFallDetection" -> {
                    try {
                        val immobIntent = Intent(activity.applicationContext, FallDetectionService::class.java)
                        immobIntent.action = "com.iam_ok.FALL_DETECTION_STOP"
                        activity.startService(immobIntent)
                        result.success(null)
                    } catch (e: Exception) { result.error("FALL_ERROR", e.message, null) }
                }
                "simulateFallDetection" -> {
                    try {
                        val fallIntent = Intent(activity.applicationContext, FallDetectionService::class.java)
                        fallIntent.action = "com.iam_ok.SIMULATE_FALL"
                        // The simulation goes through the running or newly started service in the
                        // foreground, with SIMULATE_FALL as its action.
                        activity.startForegroundService(fallIntent)
                        result.success(null)
                    } catch (e: Exception) { result.error("SIMULATE_ERROR", e.message, null) }
                }
                "setFallDetectionParams" -> {
                    // A non-map argument is ignored, and the call succeeds either way.
                    val params = call.arguments as? Map<*, *>
                    if (params != null) {
                        FallDetectionService.updatePhysicalParams(activity.applicationContext, params)
                    }
                    result.success(null)
                }
                "fallUserOk" -> {
                    try {
                        val okIntent = Intent(activity.applicationContext, FallDetectionService::class.java)
                        okIntent.action = "com.iam_ok.FALL_USER_OK"
                        // FALL_USER_OK goes to the service with a plain start. Any failure answers
                        // FALL_ERROR.
                        activity.startService(okIntent)
                        result.success(null)
                    } catch (e: Exception) { result.error("FALL_ERROR", e.message, null) }
                }
                "simulateImmobility" -> {
                    try {
                        val simIntent = Intent(activity.applicationContext, FallDetectionService::class.java)
                        simIntent.action = "com.iam_ok.SIMULATE_IMMOBILITY"
                        activity.startForegroundService(simIntent)
                        result.success(null)
                    } catch (e: Exception) { result.error("SIMULATE_ERROR", e.message, null) }
                }

                "openLocationPermissionSettings" -> {
                    var opened = false
                    // 1. Doğrudan konum izni ekranı
                    try {
                        // First tries the per-permission screen for fine location, for this
                        // package and the current user. If starting it throws, the app-details
                        // screen is tried next.
                        val directIntent = Intent("android.intent.action.MANAGE_APP_PERMISSION").apply {
                            putExtra("android.intent.extra.PERMISSION_NAME", android.Manifest.permission.ACCESS_FINE_LOCATION)
                            putExtra(Intent.EXTRA_PACKAGE_NAME, activity.packageName)
                            putExtra(Intent.EXTRA_USER, android.os.Process.myUserHandle())
                        }
                        activity.startActivity(directIntent)
                        opened = true
                    } catch (_: Exception) {}
                    // 2. Uygulama detay ekranı — son çare
                    if (!opened) {
                        try {
                            val fallbackIntent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS").apply {
                                data = android.net.Uri.fromParts("package", activity.packageName, null)
                            }
                            activity.startActivity(fallbackIntent)
                            opened = true
                        } catch (_: Exception) {}
                    }
                    // An error is sent only when both screens failed to open. Its message is
                    // Str.get's text for the key, with the given fallback.
                    if (opened) result.success(true)
                    else result.error("SETTINGS_ERROR", Str.get(activity, "ktMaNoSettingsScreen", "Hiçbir ayar ekranı açılamadı"), null)
                }

                "openLocationSettings" -> {
                    try {
                        // Started from the activity without NEW_TASK. A missing settings activity
                        // gives LOCATION_ERROR.
                        activity.startActivity(Intent("android.settings.LOCATION_SOURCE_SETTINGS"))
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("LOCATION_ERROR", e.message, null)
                    }
                }

                "openExactAlarmSettings" -> {
                    try {
                        // Below API 31 nothing opens, but the call still answers success with
                        // null.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                            activity.startActivity(Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM"))
                        }
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("SETTINGS_ERROR", e.message, null)
                    }
                }

                // ── Chime ─────────────────────────────
                "startChimeLoop" -> {
                    try {
                        // Defaults: a chime every 30 seconds at volume 0.5. An empty cached path
                        // is passed on as it is.
                        val intervalSec     = call.argument<Int>("intervalSec")     ?: 30
                        val volume          = call.argument<Double>("volume")        ?: 0.5
                        val cachedChimePath = call.argument<String>("cachedChimePath") ?: ""
                        ChimeManager.startLoop(activity.applicationContext, intervalSec, volume, cachedChimePath)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("CHIME_ERROR", e.message, null)
                    }
                }
                "stopChimeLoop" -> {
                    try {
                        ChimeManager.stopLoop(activity.applicationContext)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("CHIME_ERROR", e.message, null)
                    }
                }
                "getChimeEnabled" -> {
                    result.success(ChimeManager.isEnabled(activity.applicationContext))
                }
                // volumeInt (0–100) verilmişse o, yoksa volume (0.0–1.0) kullanılır
                "previewChime" -> {
                    try {
                        val volumeInt = call.argument<Int>("volumeInt") ?: -1
                        val volumeArg = call.argument<Double>("volume")
                        // volumeInt 40 gives 0.4. With no volumeInt and volume 0.25 the result is
                        // 0.25, and with neither it is 0.5.
                        val volume = if (volumeInt >= 0) volumeInt / 100f else (volumeArg?.toFloat() ?: 0.5f)
                        val cachedChimePath = call.argument<String>("cachedChimePath") ?: ""
                        val chimeIntent = Intent("com.iam_ok.PLAY_CHIME")
                        chimeIntent.setClass(activity.applicationContext, SoundBroadcastReceiver::class.java)
                        // Turned back into an int percent and clamped to 0..100: 0.4 becomes 40,
                        // and a volume of 1.7 becomes 100.
                        chimeIntent.putExtra("volumeInt", (volume * 100).toInt().coerceIn(0, 100))
                        // Without a cached path no extra is added. An empty path and a missing one
                        // are treated the same.
                        if (cachedChimePath.isNotEmpty()) chimeIntent.putExtra("cachedChimePath", cachedChimePath)
                        activity.applicationContext.sendBroadcast(chimeIntent)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("CHIME_ERROR", e.message, null)
                    }
                }

                "scheduleHolidayCheck" -> {
                    try {
                        val args = call.arguments as Map<*, *>
                        // The whole argument map is passed on. A non-map argument fails the cast
                        // and becomes HOLIDAY_ERROR.
                        HolidayReceiver.scheduleWithCache(activity.applicationContext, args)
                        Log.d("IAM_OK_HOLIDAY", "scheduleHolidayCheck çağrıldı")
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("HOLIDAY_ERROR", e.message, null)
                    }
                }
                "cancelHolidayCheck" -> {
                    try {
                        HolidayReceiver.cancel(activity.applicationContext)
                        Log.d("IAM_OK_HOLIDAY", "cancelHolidayCheck çağrıldı")
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("HOLIDAY_ERROR", e.message, null)
                    }
                }
                "scheduleTz" -> {
                    try {
                        val id               = call.argument<Int>("id")           ?: return@handleMethodCall result.error("ERR", "id null", null)
                        // triggerMs arrives as a string and is parsed to Long. A missing value
                        // answers ERR, while a non-numeric string throws and answers
                        // TZ_SCHEDULE_ERROR.
                        val triggerMs        = call.argument<String>("triggerMs")?.toLong() ?: return@handleMethodCall result.error("ERR", "triggerMs null", null)
                        val title            = call.argument<String>("title")          ?: ""
                        val note             = call.argument<String>("note")           ?: ""
                        val tzCategoryIdx    = call.argument<Int>("categoryIndex")     ?: 0
                        val notificationHour = call.argument<Int>("notificationHour")  ?: 9
                        val repeatType       = call.argument<String>("repeatType")     ?: "yearly"
                        val isTtsEnabled     = call.argument<Boolean>("ttsEnabled")    ?: true
                        // Defaults: notification hour 9, yearly repeat, a pre-warning 3 days
                        // ahead, and day 1 of month 1.
                        val preWarningDays   = call.argument<Int>("preWarningDays")    ?: 3
                        val day              = call.argument<Int>("day")                ?: 1
                        val month            = call.argument<Int>("month")              ?: 1
                        // Bildirim gidecek kişilerin listesi, yoksa boş liste
                        val tzContactIds     = (call.argument<Any>("notificationContactIds") as? List<*>)?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList()
                        val isPersistent     = call.argument<Boolean>("isPersistent") ?: false

                        // A fixed 0 is passed between notificationHour and repeatType. The
                        // remaining arguments follow in the order they were read.
                        CalendarReceiver.scheduleAndRegister(
                            activity.applicationContext, id, triggerMs, title,
                            note, tzCategoryIdx, notificationHour, 0,
                            repeatType, isTtsEnabled, preWarningDays,
                            day, month, tzContactIds, isPersistent
                        )
                        Log.d("IAM_OK_TZ", "scheduleTz: id=$id repeatType=$repeatType triggerMs=$triggerMs")
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("TZ_SCHEDULE_ERROR", e.message, null)
                    }
                }
                "cancelTz" -> {
                    try {
                        val id = call.argument<Int>("id") ?: return@handleMethodCall result.error("ERR", "id null", null)

                        // Cancels every alarm for the id.
                        CalendarReceiver.cancelAll(activity.applicationContext, id)

                        val spTz = activity.applicationContext.getSharedPreferences("iam_ok_tz", android.content.Context.MODE_PRIVATE)
                        val tzCount = spTz.getInt("tz_count", 0)
                        // Then marks the first matching tz_<j> entry inactive, the same way
                        // cancelReminder does for reminders.
                        for (j in 0 until tzCount) {
                            if (spTz.getInt("tz_${j}_id", -1) == id) {
                                spTz.edit().putBoolean("tz_${j}_active", false).apply()
                                break
                            }
                        }

                        Log.d("IAM_OK_TZ", "cancelTz: id=$id")
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("TZ_CANCEL_ERROR", e.message, null)
                    }
                }

                // ── Adım sayar ─────────────────────────────
                "getStepHistory" -> {
                    result.success(StepCounterManager.getHistory(activity.applicationContext))
                }
                "importStepHistory" -> {
                    val json = call.argument<String>("json") ?: "[]"
                    StepCounterManager.importHistory(activity.applicationContext, json)
                    result.success(null)
                }
                "getVehicleMinutes" -> {
                    // The number of minutes is sent as a string.
                    val minutes = StepCounterManager.getVehicleMinutesToday(activity.applicationContext)
                    result.success(minutes.toString())
                }
                // Canlı sayım açıksa önbellekten, değilse tek seferlik okumayla döner
                "getTodayStepCount" -> {
                    // startLive is called first, so live counting may already be running when
                    // isLive is checked. Otherwise readOnce answers later from its callback.
                    StepCounterManager.startLive(activity.applicationContext)
                    if (StepCounterManager.isLive()) {
                        StepCounterManager.flushLive()
                        result.success(StepCounterManager.getCachedToday(activity.applicationContext).toString())
                    } else {
                        StepCounterManager.readOnce(activity.applicationContext) { steps -> result.success(steps.toString()) }
                    }
                }
                "startStepLive" -> {
                    StepCounterManager.startLive(activity.applicationContext)
                    result.success(null)
                }
                "stopStepLive" -> {
                    StepCounterManager.stopLive(activity.applicationContext)
                    result.success(null)
                }

                "cancelAutoBackup" -> {
                    try {
                        BackupAlarmReceiver.cancel(activity.applicationContext)

                        result.success(null)
                    } catch (e: Exception) {
                        result.error("AUTO_BACKUP_ERROR", e.message, null)
                    }
                }
                "scheduleAutoBackup" -> {
                    try {
                        // The default schedule is 03:00, daily.
                        val hour      = call.argument<Int>("hour") ?: 3
                        val minute    = call.argument<Int>("minute") ?: 0
                        val frequency = call.argument<String>("frequency") ?: "daily"
                        BackupAlarmReceiver.scheduleAndRegister(activity.applicationContext, hour, minute, frequency)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("AUTO_BACKUP_ERROR", e.message, null)
                    }
                }

                "previewAlarmSound" -> {
                    try {
                        val uriStr   = call.argument<String>("uri") ?: ""
                        // An explicit broadcast to SoundBroadcastReceiver. Without a uri, no
                        // customUri extra is sent.
                        val previewIntent = Intent("com.iam_ok.PLAY_ONCE").apply {
                            setClass(activity.applicationContext, SoundBroadcastReceiver::class.java)
                            if (uriStr.isNotEmpty()) putExtra("customUri", uriStr)
                        }
                        activity.applicationContext.sendBroadcast(previewIntent)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("SOUND_ERROR", e.message, null)
                    }
                }

                "simulateKhTrigger" -> {
                    try {
                        // The id is widened to Long here, while the other KH calls narrow it to
                        // Int. A missing id answers ERR and leaves.
                        val khId = when (val rawId = call.argument<Any>("id")) {
                            is Int  -> rawId.toLong()
                            is Long -> rawId
                            else    -> { result.error("ERR", "id null", null); return@handleMethodCall }
                        }
                        GeofenceManager.simulateTrigger(activity.applicationContext, khId)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("KH_SIM_ERROR", e.message, null)
                    }
                }

                "cancelAllAlarms" -> {
                    try {
                        // An empty timeKey is passed on when none is given.
                        val timeKey = call.argument<String>("timeKey") ?: ""
                        AlarmReceiver.cancelAll(activity.applicationContext, timeKey)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("ALARM_ERROR", e.message, null)
                    }
                }

                "confirmVibrate" -> {
                    AlarmReceiver.confirmVibrate(activity.applicationContext)
                    result.success(null)
                }

                // ── Activity / Servis ───────────────────────────
                "launchApp" -> {
                    val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
                    if (intent != null) {
                        // REORDER_TO_FRONT with SINGLE_TOP brings an existing instance forward
                        // instead of adding a copy. With no launch intent, nothing starts but Dart
                        // still gets success.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        activity.startActivity(intent)
                    }
                    result.success(null)
                }
                "exitApp" -> {
                    // finish ends only this activity. closeAppSafely also removes the task.
                    activity.finish()
                    result.success(null)
                }
                "getSdkVersion" -> {
                    result.success(android.os.Build.VERSION.SDK_INT)
                }
                "ktStringsInvalidate" -> {
                    Str.invalidate()
                    result.success(null)
                }
                "stopChimePreview" -> {
                    try {
                        val stopChimeIntent = Intent("com.iam_ok.STOP_SOUND")
                        stopChimeIntent.setClass(activity.applicationContext, SoundBroadcastReceiver::class.java)
                        activity.applicationContext.sendBroadcast(stopChimeIntent)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("SOUND_ERROR", e.message, null)
                    }
                }
                "getOgtLogs" -> {
                    result.success(HolidayLogManager.getLogs(activity.applicationContext))
                }
                "clearOgtLogs" -> {
                    HolidayLogManager.clearLogs(activity.applicationContext)
                    result.success(null)
                }
                "getTzLogs" -> {
                    result.success(TzLogManager.getLogs(activity.applicationContext))
                }
                "clearTzLogs" -> {
                    TzLogManager.clearLogs(activity.applicationContext)
                    result.success(null)
                }
                "checkRecentAppLock" -> {
                    // true in any lock-task state, pinned or locked, and false only for
                    // LOCK_TASK_MODE_NONE.
                    val am = activity.getSystemService(ActivityManager::class.java)!!
                    result.success(am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE)
                }
                "showQuickMenu" -> {
                    // Answers the string "ok" or "permission_required". A failed service start is
                    // still reported as "ok".
                    if (!Settings.canDrawOverlays(activity.applicationContext)) {
                        result.success("permission_required")
                    } else {
                        val intent = Intent(activity.applicationContext, OverlayService::class.java)
                        intent.action = "com.iam_ok.OVERLAY_SHOW_MENU"
                        try { activity.startService(intent) } catch (e: Exception) { /* sessiz */ }
                        result.success("ok")
                    }
                }
                // ── Ses Seçiciler ─────────────────────────────────────
                "openHzSoundPicker" -> {
                    try {
                        // Same flow as openRingtonePicker with notification and ringtone sounds.
                        // PICKER_MODE_HZ makes onActivityResult write selected_hz.cache.
                        val currentUri = call.argument<String>("currentUri") ?: ""
                        val hzIntent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,         RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_RINGTONE)
                            putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,        Str.get(activity, "ktMaPickReminderSound", "Hatırlatıcı Sesi Seç"))
                            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,  false)
                            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                            if (currentUri.isNotEmpty()) {
                                putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentUri))
                            }
                        }
                        activity.ringtonePickerResult = result
                        activity.ringtonePickerMode   = PICKER_MODE_HZ
                        activity.startActivityForResult(hzIntent, REQ_RINGTONE)
                    } catch (e: Exception) {
                        result.error("RINGTONE_ERROR", e.message, null)
                    }
                }
                "cancelGeofence" -> {
                    try {
                        // A missing or non-numeric id answers ERR and leaves. A Long id is
                        // narrowed to Int.
                        val id = when (val v = call.argument<Any>("id")) {
                            is Long -> v.toInt()
                            is Int  -> v
                            else    -> { result.error("ERR", "id null", null); return@handleMethodCall }
                        }
                        GeofenceManager.cancel(activity.applicationContext, id)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("GEOFENCE_ERROR", e.message, null)
                    }
                }
                "scheduleGeofence" -> {
                    try {
                        val args     = call.arguments as Map<*, *>
                        // id, lat, lng and radius use hard casts, so a missing or differently
                        // typed value throws and answers GEOFENCE_ERROR. radius must arrive as a
                        // double.
                        val id       = when (val v = args["id"]) { is Long -> v.toInt(); else -> v as Int }
                        val lat      = args["lat"]      as Double
                        val lng      = args["lng"]      as Double
                        val radius   = (args["radius"]  as Double).toFloat()
                        val trigger  = args["trigger"]  as? String ?: "onEnter"
                        val title    = args["title"]    as? String ?: ""
                        val note      = args["note"] as? String ?: ""
                        val isSafeZone  = args["isSafeZone"] as? Boolean ?: false
                        val contactIds  = args["contactIds"] as? String ?: "[]"
                        // Defaults: trigger onEnter, not a safe zone, no contacts, repeat always.
                        val repeat      = args["repeat"] as? String ?: "always"

                        GeofenceManager.schedule(activity.applicationContext, id, lat, lng, radius, trigger, title, note, isSafeZone, contactIds, repeat)
                        // Each scheduled geofence also schedules the poll, whatever the stored
                        // master flag says.
                        GeofenceManager.schedulePoll(activity.applicationContext)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("GEOFENCE_ERROR", e.message, null)
                    }
                }
                // Örnek başlık ve notla test flash notu gönder
                "testFlashNote" -> {
                    // setPackage limits the broadcast to this app's receivers.
                    val flashIntent = Intent("com.iam_ok.KH_FLASH_NOTE").setPackage(activity.packageName)
                    flashIntent.putExtra("title", Str.get(activity, "ktMaTestTitle", "Test Başlık"))
                    flashIntent.putExtra("note", "• Süt al\n• Ekmek al\n• Kapıyı kilitle")
                    activity.sendBroadcast(flashIntent)
                    result.success(null)
                }
                "openOverlayPermission" -> {
                    // The package: URI opens the overlay permission screen for this app only.
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.packageName)
                        )
                    )
                    result.success(null)
                }

                "openChimeSoundPicker" -> {
                    try {
                        val currentUri = call.argument<String>("currentUri") ?: ""
                        val pickerIntent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_RINGTONE)
                            putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, Str.get(activity, "ktMaPickChimeSound", "Chime Sesi Seç"))
                            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                            if (currentUri.isNotEmpty()) {
                                putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentUri))
                            }
                        }
                        activity.ringtonePickerResult = result
                        activity.ringtonePickerMode   = PICKER_MODE_CHIME
                        activity.startActivityForResult(pickerIntent, REQ_RINGTONE)
                    } catch (e: Exception) {
                        result.error("RINGTONE_ERROR", e.message, null)
                    }
                }

                "getRingtoneTitle" -> {
                    try {
                        val uriStr = call.argument<String>("uri") ?: ""
                        // Here uri is a file path, the cache path that onActivityResult returns.
                        // An empty path or a missing file is named as the system sound.
                        if (uriStr.isEmpty() || !java.io.File(uriStr).exists()) {
                            result.success("Sistem sesi")
                        } else {
                            // Known cache names map to fixed labels. Any other file shows its name
                            // without the extension, so selected_chime.cache shows as
                            // selected_chime.
                            val title = when {
                                uriStr.contains("selected_hz.cache")         -> "HZ Sesi"
                                uriStr.contains("selected_tz.cache")         -> Str.get(activity, "ktMaTzSound", "Özel Gün Sesi")
                                uriStr.contains("selected_kh_girince.cache") -> "KH Girince Sesi"
                                uriStr.contains("selected_kh_cikinca.cache") -> Str.get(activity, "ktMaKhExitSound", "KH Çıkınca Sesi")
                                else -> java.io.File(uriStr).nameWithoutExtension
                                    .ifEmpty { Str.get(activity, "ktMaCustomSound", "Özel ses") }
                            }
                            result.success(title)
                        }
                    } catch (e: Exception) {
                        // Any failure gives the generic custom-sound label instead of an error.
                        result.success(Str.get(activity, "ktMaCustomSound", "Özel ses"))
                    }
                }
                "openTzSoundPicker" -> {
                    try {
                        // Same flow as the HZ picker. PICKER_MODE_TZ selects selected_tz.cache.
                        val currentUri = call.argument<String>("currentUri") ?: ""
                        val pickerIntent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_RINGTONE)
                            putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, Str.get(activity, "ktMaPickTzSound", "Özel Gün Sesi Seç"))
                            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                            if (currentUri.isNotEmpty()) {
                                putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentUri))
                            }
                        }
                        activity.ringtonePickerResult = result
                        activity.ringtonePickerMode   = PICKER_MODE_TZ
                        activity.startActivityForResult(pickerIntent, REQ_RINGTONE)
                    } catch (e: Exception) {
                        result.error("RINGTONE_ERROR", e.message, null)
                    }
                }

                // KH Girince sesi
                "openKhGirinceSoundPicker" -> {
                    try {
                        // PICKER_MODE_KH_GIRINCE makes onActivityResult write
                        // selected_kh_girince.cache.
                        val currentUri = call.argument<String>("currentUri") ?: ""
                        val pickerIntent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_RINGTONE)
                            putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, Str.get(activity, "ktMaPickEnterSound", "Girince Sesi Seç"))
                            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                            if (currentUri.isNotEmpty()) {
                                putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentUri))
                            }
                        }
                        activity.ringtonePickerResult = result
                        activity.ringtonePickerMode   = PICKER_MODE_KH_GIRINCE
                        activity.startActivityForResult(pickerIntent, REQ_RINGTONE)
                    } catch (e: Exception) {
                        result.error("RINGTONE_ERROR", e.message, null)
                    }
                }

                // KH Çıkınca sesi
                "openKhCikincaSoundPicker" -> {
                    try {
                        // PICKER_MODE_KH_CIKINCA makes onActivityResult write
                        // selected_kh_cikinca.cache.
                        val currentUri = call.argument<String>("currentUri") ?: ""
                        val pickerIntent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_RINGTONE)
                            putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, Str.get(activity, "ktMaPickExitSound", "Çıkınca Sesi Seç"))
                            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                            if (currentUri.isNotEmpty()) {
                                putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(currentUri))
                            }
                        }
                        activity.ringtonePickerResult = result
                        activity.ringtonePickerMode   = PICKER_MODE_KH_CIKINCA
                        activity.startActivityForResult(pickerIntent, REQ_RINGTONE)
                    } catch (e: Exception) {
                        result.error("RINGTONE_ERROR", e.message, null)
                    }
                }

                // ── Ayar ekranları ───────────
                "checkBatteryOptimization" -> {
                    // true when the app is already exempt from battery optimisation.
                    result.success(
                        (activity.getSystemService(PowerManager::class.java))!!
                            .isIgnoringBatteryOptimizations(activity.packageName)
                    )
                }
                "openBatterySettings" -> {
                    try {
                        // Opens the system-wide exemption list, not a screen for this app alone.
                        activity.startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("SETTINGS_ERROR", e.message, null)
                    }
                }
                // Uygulamanın bildirim ayarları ekranı
                "openNotificationSettings" -> {
                    try {
                        // The package name is put in both the older app_package extra and
                        // EXTRA_APP_PACKAGE.
                        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                            putExtra("app_package", activity.packageName)
                            putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                        }
                        activity.startActivity(intent)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("SETTINGS_ERROR", e.message, null)
                    }
                }
                "openAppSettings" -> {
                    try {
                        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                        // The package: scheme with this package name opens this app's details
                        // page.
                        intent.data = Uri.fromParts("package", activity.packageName, null)
                        activity.startActivity(intent)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("SETTINGS_ERROR", e.message, null)
                    }
                }

                "playSysSound" -> {
                    // A missing type plays the click sound.
                    val type = call.argument<String>("type")
                    activity.playSysSound(type ?: "click")
                    result.success(null)
                }
                "openSpeedTest" -> {
                    try {
                        // A failure to start the activity is ignored, and the call still succeeds.
                        activity.startActivity(Intent(activity, SpeedTestActivity::class.java))
                    } catch (e: Exception) { /* sessiz */ }
                    result.success(null)
                }
                "openSystemStatus" -> {
                    try {
                        activity.startActivity(Intent(activity, SystemStatusActivity::class.java))
                    } catch (e: Exception) { /* sessiz */ }
                    result.success(null)
                }

                "stopVibration" -> {
                    try {
                        // From API 31 the default vibrator comes from VibratorManager. Earlier
                        // versions use the Vibrator service directly. Errors are ignored.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator.cancel()
                        } else {
                            activity.getSystemService(Vibrator::class.java)!!.cancel()
                        }
                    } catch (e: Exception) { /* sessiz */ }
                    result.success(null)
                }

                "isDeviceSecure" -> {
                    val km = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                    // true when the device has a PIN, pattern or password set.
                    result.success(km.isDeviceSecure)
                }

                // ── Fener ───────────
                "flashOn" -> {
                    try {
                        // Uses the id stored on the activity and the camera manager captured in
                        // configureFlutterEngine. setTorchMode can throw CameraAccessException,
                        // for example when the camera is busy, which becomes FLASH_ERROR.
                        val cameraId = activity.cameraId
                        if (cameraId != null) {
                            cameraManager.setTorchMode(cameraId, true)
                        }
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("FLASH_ERROR", e.message, null)
                    }
                }
                "flashOff" -> {
                    try {
                        // Same rule as flashOn: a null id is a silent success.
                        val cameraId = activity.cameraId
                        if (cameraId != null) {
                            cameraManager.setTorchMode(cameraId, false)
                        }
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("FLASH_ERROR", e.message, null)
                    }
                }

                // Sesli saat açıksa yeniden kur, kapalıysa durdur
                "voiceClockChanged" -> {
                    try {
                        // Restores or stops according to the stored enabled flag, so Dart only
                        // needs to say that something changed. Errors are ignored.
                        if (VoiceClockManager.isEnabled(activity.applicationContext)) {
                            VoiceClockManager.restore(activity.applicationContext)
                        } else {
                            VoiceClockManager.stop(activity.applicationContext)
                        }
                    } catch (e: Exception) { /* sessiz */ }
                    result.success(null)
                }

                "shutdownAudit" -> {
                    // The audit and the checks run on their own thread (runShutdownAudit); result
                    // methods must run on the platform main thread, so the reply is posted back
                    // through runOnUiThread (replyShutdownAudit).
                    Thread(DispatchCall(activity, 6, result)).start()
                }

                else -> result.notImplemented()
            }
        }

        /** coinAsync's coin-thread half: runs the work, then answers on the UI thread. */
        @JvmStatic
        fun runCoinWork(work: () -> Any?, activity: MainActivity, result: MethodChannel.Result) {
            // The Ref holders let the UI-thread task read the outcome captured here. error is set
            // only when work threw, and data can legitimately be null.
            val data = Ref.ObjectRef<Any?>()
            val error = Ref.ObjectRef<Any?>()
            try {
                // Exceptions are caught and carried, never thrown on the coin thread, so one
                // failing job does not stop the queued ones.
                data.element = work()
            } catch (e: Exception) {
                error.element = e
            }
            // The reply moves to the UI thread, where channel results must be answered.
            activity.runOnUiThread(DispatchTask(data, result, error, 3))
        }

        /** coinAsync's UI-thread half: the error as COIN_ERROR, else the data. */
        @JvmStatic
        fun replyCoinResult(data: Ref.ObjectRef<Any?>, result: MethodChannel.Result, error: Ref.ObjectRef<Any?>) {
            try {
                // A non-null error means work threw. Its message goes out as COIN_ERROR, and the
                // data is not sent.
                val thrown = error.element as Exception?
                if (thrown != null) {
                    result.error("COIN_ERROR", thrown.message, null)
                    return
                }
                // The work's return value is sent as it is, and null is allowed.
                result.success(data.element)
            } catch (e: Exception) {
                // If replying itself throws, for example on a value the codec cannot encode, the
                // failure is only logged and Dart gets no answer.
                AppLogger.logError("Sonuç iletilemedi: ", e.message, tag = "IAM_OK_COIN")
            }
        }

        /** First letter upper-cased (labels, event names; DispatchingFunction calls it too). */
        @JvmStatic
        fun formatLabel(text: String) =
            if (text.isNotEmpty()) text[0].uppercase() + text.substring(1) else text

        // Sistem denetimini ve kapanış kontrollerini arka planda toplar, sonucu UI thread'de döner.
        @JvmStatic
        fun runShutdownAudit(activity: MainActivity, result: MethodChannel.Result) {
            // A failed audit counts as no repairs and failed checks as an empty object, so a reply
            // is always produced.
            val repairs = try {
                SystemGuardian.auditNow(activity.applicationContext, "safe_shutdown")
            } catch (_: Exception) {
                emptyList()
            }
            val checksJson = try {
                activity.collectShutdownChecks()
            } catch (_: Exception) {
                "{}"
            }
            // Both parts are handed to the UI thread together and answered there as one reply.
            activity.runOnUiThread(DispatchTask(result, repairs, checksJson))
        }

        /** The UI-thread half of the shutdown audit: repairs and checks as one JSON reply. */
        @JvmStatic
        fun replyShutdownAudit(result: MethodChannel.Result, repairs: List<*>, checksJson: String) {
            // The reply is one JSON string: {"repairs": [...], "checks": {...}}.
            val out = JSONObject()
            out.put("repairs", JSONArray(repairs))
            // checksJson is either collectShutdownChecks' output or "{}", so it always parses as
            // an object.
            out.put("checks", JSONObject(checksJson))
            result.success(out.toString())
        }

        /**
         * Ends the activity and removes its task from recents. If that throws, plain finish is
         * used instead.
         */
        @JvmStatic
        fun finishTask(activity: MainActivity) {
            try {
                activity.finishAndRemoveTask()
            } catch (_: Exception) {
                activity.finish()
            }
        }

        /**
         * Passes the setup straight to CoinEngine and sends Dart only success and backupCode.
         */
        @JvmStatic
        fun setupWalletBody(activity: MainActivity, nickname: String, pin: String): Map<String, Any?> {
            val res = CoinEngine.setupWallet(activity.applicationContext, nickname, pin)
            return mapOf(
                "success" to res.success,
                "backupCode" to res.backupCode
            )
        }

        /**
         * The balance is sent as its string form. error is passed on as it is, and can be null.
         */
        @JvmStatic
        fun loginBody(activity: MainActivity, nickname: String, pin: String): Map<String, Any?> {
            val res = CoinEngine.loginToWallet(activity.applicationContext, nickname, pin)
            return mapOf(
                "success" to res.success,
                "balance" to res.balance.toString(),
                "error" to res.error
            )
        }

        /**
         * The Boolean from CoinEngine is returned unchanged.
         */
        @JvmStatic
        fun verifyPinBody(activity: MainActivity, pin: String): Boolean {
            return CoinEngine.verifyPin(activity.applicationContext, pin)
        }

        /**
         * On success the new backup code is also kept under coin_new_backup_temp. resetPinBody
         * later reads that key and removes it.
         */
        @JvmStatic
        fun migrateBackupCodeBody(activity: MainActivity, pin: String): Map<String, Any?> {
            val res = CoinEngine.migrateAddBackupCode(activity.applicationContext, pin)
            // Yedek kodu SharedPreferences'a geçici sakla
            if (res.success) {
                activity.applicationContext
                    .getSharedPreferences("iam_ok_coin", android.content.Context.MODE_PRIVATE)
                    .edit()
                    .putString("coin_new_backup_temp", res.backupCode)
                    .apply()
            }
            return mapOf(
                "success" to res.success,
                "backupCode" to res.backupCode
            )
        }

        @JvmStatic
        fun changePinBody(activity: MainActivity, oldPin: String, newPin: String): Boolean {
            return CoinEngine.changePin(activity.applicationContext, oldPin, newPin)
        }

        /**
         * After a successful reset, the code left in coin_new_backup_temp is returned as
         * newBackupCode and then removed, so it is handed out once. On failure the key is left
         * alone and newBackupCode is empty.
         */
        @JvmStatic
        fun resetPinBody(activity: MainActivity, backupCode: String, newPin: String): Map<String, Any?> {
            val success = CoinEngine.resetPinWithBackup(activity.applicationContext, backupCode, newPin)
            // Yeni yedek kodu temp'ten al
            val newCode = if (success) {
                activity.applicationContext
                    .getSharedPreferences("iam_ok_coin", android.content.Context.MODE_PRIVATE)
                    .getString("coin_new_backup_temp", "") ?: ""
            } else { "" }
            if (success) {
                activity.applicationContext
                    .getSharedPreferences("iam_ok_coin", android.content.Context.MODE_PRIVATE)
                    .edit()
                    .remove("coin_new_backup_temp")
                    .apply()
            }
            return mapOf(
                "success" to success,
                "newBackupCode" to newCode
            )
        }

        /**
         * Sent on the phase channel. With a null sink, because Dart is not listening, the tap is
         * dropped and not stored.
         */
        @JvmStatic
        fun notifyHzTap(activity: MainActivity, notifId: Int) {
            activity.phaseEventSink?.success(mapOf(
                "action" to "hzNotificationTap",
                "reminder_id" to notifId
            ))
        }

        /**
         * Dropped when Dart is not listening. handleOpenPage has already saved the page as
         * pending_open_page, so the request is not lost.
         */
        @JvmStatic
        fun notifyOpenPage(activity: MainActivity, page: String) {
            activity.phaseEventSink?.success(mapOf(
                "action" to "openPage",
                "page" to page
            ))
        }

        /**
         * The tab index goes out as "tab". With no listener the event is dropped.
         */
        @JvmStatic
        fun notifyOpenSettingsTab(activity: MainActivity, tabIndex: Int) {
            activity.phaseEventSink?.success(mapOf(
                "action" to "openSettingsTab",
                "tab" to tabIndex
            ))
        }

        // Düşme algılandı → Flutter event gönder
        @JvmStatic
        fun notifyFallDetected(activity: MainActivity) {
            // Only reached with a listener in place when it comes from showFallAlertDialog, which
            // queues the alert otherwise.
            activity.phaseEventSink?.success(mapOf("action" to "fallDetected"))
        }

        /** sendPhaseEvent's UI-thread part: "phase:timeKey" on the phase channel. */
        @JvmStatic
        fun deliverPhaseEvent(activity: MainActivity, phase: String, timeKey: String) {
            // Sends "phase:timeKey". A phase x with an empty key arrives as "x:".
            activity.phaseEventSink?.success("$phase:$timeKey")
        }

        /** Re-posts the protection notification (id 1000) under the summary's group. */
        @JvmStatic
        fun regroupProtectionNotification(nm: NotificationManager, activity: MainActivity) {
            try {
                // Does nothing if notification 1000 is not currently shown.
                val active = nm.activeNotifications.firstOrNull { it.id == 1000 }
                    ?: return
                val n = active.notification
                // Rebuilt on the original's channel with its title and text, and a missing title
                // uses the Str.get fallback. Icon, ongoing, silent and low priority are set here,
                // not copied.
                val builder = NotificationCompat.Builder(activity, n.channelId)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(n.extras.getString(Notification.EXTRA_TITLE) ?: Str.get(activity, "ktAlarmProtectionActive", "I'M OK — Koruma Aktif"))
                    .setContentText(n.extras.getString(Notification.EXTRA_TEXT) ?: "")
                    .setOngoing(true)
                    .setSilent(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                // Actions keep their titles and intents, but their icons are replaced with 0.
                n.actions?.forEach { action ->
                    builder.addAction(0, action.title, action.actionIntent)
                }
                n.contentIntent?.let { builder.setContentIntent(it) }
                // The same group key as the summary posted as 9999, so the two are shown together.
                builder.setGroup("refakatci_group")
                // Posting under the same id replaces the shown notification. Any failure leaves
                // the original as it was.
                nm.notify(1000, builder.build())
            } catch (_: Exception) {}
        }
    }

    /**
     * The result of the open sound picker. onActivityResult answers it and clears it, and it is
     * null while no picker is open.
     */
    private var ringtonePickerResult: MethodChannel.Result? = null
    /**
     * Identifies which sound picker is open: 0 alarm, 1 chime, 2 HZ, 3 KH enter, 4 KH exit, 5 TZ.
     * It must be set before each startActivityForResult, because all pickers use request code
     * REQ_RINGTONE.
     */
    private var ringtonePickerMode = PICKER_MODE_ALARM

    // ── Faz geçiş event channel — native alarm → Flutter stream ──────────
    private val phaseEventChannel = "iam_ok/phase_events"
    /**
     * Set by Dart's phase listener and public so the receiver companions and the notify helpers
     * can push events. It is null before onListen, after onCancel and after onDestroy. Every
     * sender uses ?., so events are dropped while it is null.
     */
    var phaseEventSink: EventChannel.EventSink? = null

    // ── Örüntü Takibi (RSF-Flow) — reminder event channel ────────────────
    // REMINDER_TRIGGERED broadcast'ini Flutter'a iletir.
    private val reminderEventChannel = "iam_ok/reminder_events"
    /**
     * Only reminder events are queued while this sink is null. TZ events are not.
     */
    private var reminderEventSink: EventChannel.EventSink? = null
    // Sink hazır olmadan önce gelen event'ler burada bekler.
    private val pendingReminderEvents = mutableListOf<Map<String, Any>>()

    // ── Tuz Web Zekâsı (TZ) — tuz event channel ──────────────────────────
    // TZ_EVENT broadcast'ini Flutter'a iletir.
    private val tzEventChannel = "iam_ok/tz_events"
    /**
     * While this is null, TZ events are dropped, and onListen has no backlog to send.
     */
    private var tzEventSink: EventChannel.EventSink? = null

    // ── Coin thread ───────────────────────────────────────────────────────
    // Tek thread: coin işleri sıralı çalışır.
    private val coinExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * A broadcast without a phase extra is ignored, and a missing time_key becomes empty.
     */
    private val phaseReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val phase = intent.getStringExtra("phase") ?: return
            val timeKey = intent.getStringExtra("time_key") ?: ""
            // sendPhaseEvent moves the delivery to the UI thread.
            sendPhaseEvent(phase, timeKey)
        }
    }

    // ── Bildirim Aksiyon Broadcast Receiver ─────────────────────────────
    private val notifCheckInReceiver = NotifCheckInReceiver(this)

    // ── Örüntü Takibi — REMINDER_TRIGGERED broadcast receiver ───────────
    // REMINDER_TRIGGERED broadcast'ini EventChannel üzerinden Flutter'a iletir.
    private val reminderReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Checked again even though the filter already matches only this action.
            if (intent.action != "com.iam_ok.REMINDER_TRIGGERED") return
            val alertId   = intent.getIntExtra("reminder_id", -1)
            val triggeredAt = intent.getLongExtra("triggered_at", 0L)
            val action    = intent.getStringExtra("action") ?: ""
            // -1 is the default for a missing reminder_id, so such broadcasts are dropped.
            if (alertId == -1) return
            // Event sinks must be called on the main thread. If no Dart listener is attached, the
            // event waits in pendingReminderEvents until one subscribes.
            runOnUiThread {
                val event = mapOf<String, Any>(
                    "reminder_id" to alertId,
                    "triggered_at" to triggeredAt,
                    "action" to action,
                )
                // The queue is filled here on the UI thread and drained in onListen on the
                // platform thread, so only one thread touches it.
                reminderEventSink?.success(event) ?: pendingReminderEvents.add(event)
            }
        }
    }

    // ── Tuz Web Zekâsı — TZ_EVENT broadcast receiver ────────────────────
    // TZ_EVENT broadcast'ini EventChannel üzerinden Flutter'a iletir.
    private val tzReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Checked again even though the filter already matches only this action.
            if (intent.action != "com.iam_ok.TZ_EVENT") return
            val tzId         = intent.getIntExtra("tz_id", -1)
            val isPreWarning = intent.getBooleanExtra("is_pre_warning", false)
            val daysLeft     = intent.getIntExtra("days_left", 0)
            val action       = intent.getStringExtra("action") ?: ""
            // A missing tz_id reads as -1, and the broadcast is dropped.
            if (tzId == -1) return
            // Delivered on the UI thread. With no listener the map is discarded.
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
        // Each check that throws reports as passing: true for the permissions, false for silent
        // mode, -1 for the battery level.
        val json = JSONObject()

        val overlay = try {
            Settings.canDrawOverlays(this)
        } catch (e: Exception) {
            true
        }
        json.put("overlay", overlay)

        val exactAlarm = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 background location is a separate permission. Below that, fine
                // location is checked instead.
                checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED
            } else {
                checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
            }
        } catch (e: Exception) {
            true
        }
        json.put("bgLocation", bgLocation)

        // Vibrate and silent both count as silent mode: anything other than RINGER_MODE_NORMAL.
        val silentMode = try {
            (getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode != AudioManager.RINGER_MODE_NORMAL
        } catch (e: Exception) {
            false
        }
        json.put("silentMode", silentMode)

        // Remaining charge as a percentage, from BATTERY_PROPERTY_CAPACITY.
        val batteryLevel = try {
            (getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        } catch (e: Exception) {
            -1
        }
        json.put("batteryLevel", batteryLevel)

        return json.toString()
    }


    private fun replyWithInt(result: MethodChannel.Result, value: Int) {
        result.success(value.toString())
    }

    /**
     * The map reply used by manualCoinSync's callback.
     */
    private fun replyWithStatusBody(result: MethodChannel.Result, success: Boolean, message: String) {
        result.success(mapOf(
            "success" to success,
            "message" to message
        ))
    }

    // Sunucuya ulaşılamazsa kullanılabilir kabul edilir.
    private fun checkAvailabilityBody(url: String): Boolean {
        return try {
            val conn = java.net.URL(url).openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = 5000
            val json = JSONObject(
                conn.inputStream.bufferedReader().readText()
            )
            json.optBoolean("available", false)
        } catch (e: Exception) { true }
    }

    private fun deactivateTzInPrefs(notifId: Int) {
        val prefs = getApplicationContext()
            .getSharedPreferences("iam_ok_tz", Context.MODE_PRIVATE)
        val count = prefs.getInt("tz_count", 0)
        for (i in 0 until count) {
            if (prefs.getInt("tz_${i}_id", -1) == notifId) {
                prefs.edit().putBoolean("tz_${i}_active", false).apply()
                break
            }
        }
    }

    private fun handleHzNotificationTap(intent: Intent) {
        // Only an id of 0 or more posts anything. The id goes to the UI thread together with this
        // activity.
        val notifId = intent.getIntExtra("hz_notification_id", -1)
        if (notifId < 0) return
        runOnUiThread(MainActivityIntTask(this, notifId, 0))
    }

    private fun handleOpenPage(intent: Intent) {
        // The page, and a highlight pair when both parts are valid, are saved as pending_* keys
        // before the UI-thread task runs. A page request therefore survives even when Dart is not
        // listening yet.
        val page = intent.getStringExtra("open_page") ?: return
        getSharedPreferences("iam_ok_native", MODE_PRIVATE).edit().apply {
            putString("pending_open_page", page)
            val hId = intent.getIntExtra("highlight_id", -1)
            val hType = intent.getStringExtra("highlight_type") ?: ""
            // Both parts are needed: an id of 0 or more and a non-empty type. Otherwise any older
            // highlight keys are left unchanged.
            if (hId >= 0 && hType.isNotEmpty()) {
                putString("pending_highlight_id", hId.toString())
                putString("pending_highlight_type", hType)
            }
            apply()
        }
        runOnUiThread(MainActivityStringTask(this, page, 0))
    }

    private fun handleOpenSettingsTab(intent: Intent) {
        // A negative or missing index posts nothing.
        val tabIndex = intent.getIntExtra("open_settings_tab", -1)
        if (tabIndex < 0) return
        runOnUiThread(MainActivityIntTask(this, tabIndex, 1))
    }

    private fun openOemBackgroundScreenNative(): Boolean {
        // Manufacturer and brand are joined, so a match on either picks a branch. Branches are
        // checked top to bottom, and a string that matches two groups takes the first.
        val m = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
        // Each branch lists vendor screens in order of preference for tryIntents. Manufacturers
        // not listed skip it and go straight to the standard battery screen.
        val intents: List<Intent> = when {
            m.contains("xiaomi") || m.contains("redmi") || m.contains("poco") ->
                listOf(
                    Intent().setComponent(ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity")),
                    Intent().setComponent(ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.securitycenter.MainActivity"))
                )
            // The second entry is this app's details page, tried when the vendor screen does not
            // resolve.
            m.contains("samsung") ->
                listOf(
                    Intent("com.samsung.android.sm.ACTION_OPEN_CHECKABLE_LISTACTIVITY").apply {
                        setPackage("com.samsung.android.lool")
                        putExtra("activity_type", 2)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    },
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.parse("package:$packageName")
                    }
                )
            m.contains("huawei") || m.contains("honor") ->
                listOf(
                    Intent().setComponent(ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),
                    Intent().setComponent(ComponentName(
                        "com.huawei.systemmanager",
                        "com.huawei.systemmanager.optimize.process.ProtectActivity"))
                )
            m.contains("oppo") || m.contains("realme") ->
                listOf(
                    Intent().setComponent(ComponentName(
                        "com.coloros.safecenter",
                        "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
                    Intent().setComponent(ComponentName(
                        "com.coloros.oppoguardelf",
                        "com.coloros.oppoguardelf.virusscan.VisAppListActivity")),
                    Intent().setComponent(ComponentName(
                        "com.oppo.safe",
                        "com.oppo.safe.permission.startup.StartupAppListActivity"))
                )
            // This branch returns directly. tryIntents already falls back to the battery screen,
            // so the || runs only after that also failed, and then tries it once more.
            m.contains("oneplus") ->
                return tryIntents(listOf(
                    Intent().setComponent(ComponentName(
                        "com.oneplus.security",
                        "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"))
                )) || openStandardBatteryOptimization()
            m.contains("vivo") || m.contains("iqoo") ->
                listOf(
                    Intent().setComponent(ComponentName(
                        "com.vivo.permissionmanager",
                        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"))
                )
            m.contains("asus") ->
                listOf(
                    Intent().setComponent(ComponentName(
                        "com.asus.mobilemanager",
                        "com.asus.mobilemanager.powersaver.PowerSaverSettings")),
                    Intent().setComponent(ComponentName(
                        "com.asus.mobilemanager",
                        "com.asus.mobilemanager.autostart.AutostartSettings"))
                )
            else -> return openStandardBatteryOptimization()
        }
        // true if a listed screen or the standard battery screen opened.
        return tryIntents(intents)
    }


    // ── Pil Optimizasyonu Yardımcı Metotları ──────────────────────────────

    /** Standart pil optimizasyonu ekranını aç */
    private fun openStandardBatteryOptimization(): Boolean {
        // false when starting the screen throws, for example when no activity handles the action.
        return try {
            val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            true
        } catch (e: Exception) { false }
    }

    /** Xiaomi/MIUI özel ekranını dene — MIUI ekranı açılırsa true, uygulama ayrıntılarına düşülürse false bildirir */
    private fun openXiaomiSpecificSettings(result: MethodChannel.Result) {
        try {
            // Starts the vendor permission editor by explicit class name, passing this package as
            // extra_pkgname. If that throws, the app-details page is tried.
            val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
            intent.putExtra("extra_pkgname", packageName)
            startActivity(intent)
            result.success(true) // MIUI yolu başarılı olduğunda true
        } catch (e: Exception) {
            try {
                val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                fallback.data = Uri.parse("package:$packageName")
                startActivity(fallback)
                result.success(false) // Fallback yapıldığında false (başarısız yol)
            } catch (e2: Exception) {
                result.error("XIAOMI_ERROR", e2.message, null)
            }
        }
    }

    /** Ses ID'sine göre sistem sesi çal */
    private fun playSysSound(soundId: String) {
        try {
            // Unknown ids play the click effect. 1f is the full effect volume.
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            when (soundId) {
                "tick" -> audioManager.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_UP, 1f)
                "click" -> audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 1f)
                "success" -> audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN, 1f)
                else -> audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 1f)
            }
        } catch (_: Exception) {
            // Sessizlik — ses başarısız olursa sessiz devam et
        }
    }

    // ── Grup Bildirim Özeti ────────────────────────────────────────────────

    private fun postGroupSummaryNotification() {
        // The channel is created only once, at minimum importance with badge, lights and vibration
        // off. An existing channel keeps its settings, because the system does not let these be
        // changed after creation.
        val nm = getSystemService(NotificationManager::class.java)!!
        val channelId = "refakatci_summary"
        if (nm.getNotificationChannel(channelId) == null) {
            val ch = NotificationChannel(
                channelId,
                Str.get(this, "ktAlarmChannelServices", "I'M OK Servisleri"),
                NotificationManager.IMPORTANCE_MIN
            )
            ch.setShowBadge(false)
            ch.enableLights(false)
            ch.enableVibration(false)
            nm.createNotificationChannel(ch)
        }
        val summaryBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(Str.get(this, "ktAlarmServiceTitle", "I'M OK"))
            .setContentText(Str.get(this, "ktAlarmServiceBody", "Arka plan servisleri çalışıyor"))
            .setGroup("refakatci_group")
            .setGroupSummary(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(false)
            .setSilent(true)
        // Id 9999 is the group summary for refakatci_group. It is not ongoing and posts silently.
        nm.notify(9999, summaryBuilder.build())

        // 1000 kimlikli bildirimi aynı gruba alarak yeniden yayınla
        Handler(Looper.getMainLooper()).postDelayed(DispatchCall(nm, 5, this), 2000L)
    }

    private fun setupShortcuts() {
        // Returns without doing anything if the shortcut service is unavailable.
        val sm = getSystemService(ShortcutManager::class.java) ?: return

        fun makeIntent(page: String): Intent {
            val intent = Intent(this, MainActivity::class.java)
            intent.action = Intent.ACTION_VIEW
            intent.putExtra("open_page", page)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }

        // Starts the target activity directly in its own task, without going through MainActivity.
        fun makeNativeIntent(target: Class<*>): Intent {
            val intent = Intent(this, target)
            intent.action = Intent.ACTION_VIEW
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            return intent
        }

        fun makeSettingsIntent(tab: Int): Intent {
            val intent = Intent(this, MainActivity::class.java)
            intent.action = Intent.ACTION_VIEW
            intent.putExtra("open_settings_tab", tab)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }

        // Kısayollar ShortcutTrampolineActivity üzerinden hedef sayfaya yönlendirilir
        fun makeTrampoline(target: String): Intent {
            val intent = Intent(this, ShortcutTrampolineActivity::class.java)
            intent.action = Intent.ACTION_VIEW
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // target names the destination: "pano" or "menu".
            intent.putExtra("target", target)
            return intent
        }

        // Four dynamic shortcuts. Their labels come from Str.get with fallbacks, and the short and
        // long labels are identical.
        val shortcuts = listOf(
            // Hızlı Pano Aç
            ShortcutInfo.Builder(this, "quick_pano")
                .setShortLabel(Str.get(this, "ktOvOpenClipboard", "Hızlı Pano Aç"))
                .setLongLabel(Str.get(this, "ktOvOpenClipboard", "Hızlı Pano Aç"))
                .setIcon(Icon.createWithResource(this, android.R.drawable.ic_menu_agenda))
                .setIntent(makeTrampoline("pano"))
                .build(),

            // Hızlı Konum Kaydet
            ShortcutInfo.Builder(this, "quick_location")
                .setShortLabel(Str.get(this, "ktOvSaveLocation", "Hızlı Konum Kaydet"))
                .setLongLabel(Str.get(this, "ktOvSaveLocation", "Hızlı Konum Kaydet"))
                .setIcon(Icon.createWithResource(this, android.R.drawable.ic_menu_mylocation))
                .setIntent(makeNativeIntent(QuickLocationActivity::class.java))
                .build(),

            // Özel Gün Takvimi
            ShortcutInfo.Builder(this, "quick_calendar")
                .setShortLabel(Str.get(this, "ktOvCalendar", "Özel Gün Takvimi"))
                .setLongLabel(Str.get(this, "ktOvCalendar", "Özel Gün Takvimi"))
                .setIcon(Icon.createWithResource(this, android.R.drawable.ic_menu_month))
                .setIntent(makeNativeIntent(CalendarViewActivity::class.java))
                .build(),

            // Hızlı Erişim Menü
            ShortcutInfo.Builder(this, "quick_menu")
                .setShortLabel(Str.get(this, "ktMaShortcutMenu", "Hızlı Erişim Menü"))
                .setLongLabel(Str.get(this, "ktMaShortcutMenu", "Hızlı Erişim Menü"))
                .setIcon(Icon.createWithResource(this, android.R.drawable.ic_menu_sort_by_size))
                .setIntent(makeTrampoline("menu"))
                .build()
        )
        try {
            // Replaces any earlier dynamic set. Failures such as the system's rate limit are
            // ignored.
            sm.setDynamicShortcuts(shortcuts)
        } catch (_: Exception) {}
    }

    /** Sırayla çözülebilen ilk intent'i aç; hiçbiri açılamazsa standart pil ekranına düş */
    private fun tryIntents(intents: List<Intent>): Boolean {
        // Only intents that resolve are started, and a start that throws moves on to the next one.
        // NEW_TASK is added to each intent object passed in.
        for (intent in intents) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (packageManager.resolveActivity(intent, 0) != null) {
                    startActivity(intent)
                    return true
                }
            } catch (_: Exception) {}
        }
        return openStandardBatteryOptimization()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Called once the engine exists. Everything below is bound to this engine's messenger.
        super.configureFlutterEngine(flutterEngine)

        // Ekran kapandığında uygulamayı arka plana gönder
        try {
            // Each screen-off moves the task to the back. It is registered here rather than in
            // onStart, so it also fires while the activity is stopped.
            val screenReceiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    if (intent.action == Intent.ACTION_SCREEN_OFF) moveTaskToBack(true)
                }
            }
            registerReceiver(screenReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
        } catch (_: Exception) {}

        // Phase Engine olayları için EventChannel
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, phaseEventChannel)
            .setStreamHandler(object : EventChannel.StreamHandler {
                // A new listener replaces the sink. A pending phase is sent as {"phase": p}, a
                // different shape from the "phase:timeKey" strings that sendPhaseEvent produces.
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    phaseEventSink = events
                    pendingPhaseEvent?.let { phase ->
                        events?.success(mapOf("phase" to phase))
                        pendingPhaseEvent = null
                    }
                    // A fall alert from the launching intent waits for this listener too.
                    if (pendingFallAlert) {
                        // Cleared before posting, so a second onListen does not repeat the alert.
                        pendingFallAlert = false
                        runOnUiThread(MainActivityTask(this@MainActivity, 1))
                    }
                }
                // After cancel, every phase-channel sender drops its events until Dart listens
                // again.
                override fun onCancel(arguments: Any?) { phaseEventSink = null }
            })

        // Hatırlatma olayları için EventChannel
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, reminderEventChannel)
            .setStreamHandler(object : EventChannel.StreamHandler {
                // The queued events are sent in arrival order; removeAt(0) keeps first in, first
                // out.
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    reminderEventSink = events
                    // Bekleyen olayları gönder
                    while (pendingReminderEvents.isNotEmpty()) {
                        reminderEventSink?.success(pendingReminderEvents.removeAt(0))
                    }
                }
                override fun onCancel(arguments: Any?) { reminderEventSink = null }
            })

        // Saat dilimi olayları için EventChannel
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, tzEventChannel)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // TZ events that arrived before this point are already lost, because no queue
                    // is kept.
                    tzEventSink = events
                }
                override fun onCancel(arguments: Any?) { tzEventSink = null }
            })

        val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // The first listed camera is used, and it may have no flash. Then setTorchMode throws
            // and the flash calls answer FLASH_ERROR.
            cameraId = cameraManager.cameraIdList.firstOrNull()
        } catch (_: Exception) { cameraId = null }

        // Bound last, after the sinks' handlers and the camera id are in place. Each call reaches
        // handleMethodCall on the platform thread.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channel)
            .setMethodCallHandler { call, result ->
                handleMethodCall(this, cameraManager, call, result)
            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only picker results are handled here. Other request codes are left to super.
        if (requestCode != REQ_RINGTONE) return
        val result = ringtonePickerResult
        val mode = ringtonePickerMode
        // Result and mode are taken and reset before any work, so the next picker starts clean and
        // this result is answered only once.
        ringtonePickerResult = null
        ringtonePickerMode = PICKER_MODE_ALARM
        // Cancel or back answers null. The previous choice and its cache file stay as they are.
        if (resultCode != RESULT_OK) {
            result?.success(null)
            return
        }
        // The typed getParcelableExtra overload needs API 33, while this one works on every level.
        @Suppress("DEPRECATION")
        val uri: Uri? = data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        // Picked sound is copied into a per-mode cache file
        val cacheName = when (mode) {
            // The mode selects one cache file per use, so each use keeps its own sound. Two picks
            // for the same mode overwrite each other.
            PICKER_MODE_CHIME -> "selected_chime.cache"
            PICKER_MODE_HZ -> "selected_hz.cache"
            PICKER_MODE_KH_GIRINCE -> "selected_kh_girince.cache"
            PICKER_MODE_KH_CIKINCA -> "selected_kh_cikinca.cache"
            PICKER_MODE_TZ -> "selected_tz.cache"
            else -> "selected_alarm.cache"
        }
        if (uri != null) {
            // A missing or failing ringtone lookup falls back to a fixed title and does not abort
            // the copy.
            val title = try {
                RingtoneManager.getRingtone(applicationContext, uri)
                    ?.getTitle(applicationContext) ?: "Bilinmeyen"
            } catch (e: Exception) {
                "Bilinmeyen"
            }
            var path = ""
            try {
                // Copies the content into filesDir/<cacheName>, replacing the last choice for this
                // mode. The reply returns this file path, not the content URI.
                val input = contentResolver.openInputStream(uri)
                if (input == null) {
                    Log.w("IAM_OK", "InputStream null \u2014 URI a\u00e7\u0131lamad\u0131: $uri")
                } else {
                    val file = File(filesDir, cacheName)
                    // use closes both streams, even if the copy throws.
                    FileOutputStream(file).use { output ->
                        input.use { it.copyTo(output) }
                    }
                    Log.d("IAM_OK", "Ses kopyaland\u0131 [$cacheName]: ${file.absolutePath}")
                    path = file.absolutePath
                }
            } catch (e: Exception) {
                Log.e("IAM_OK", "Dosya kopyalama hatas\u0131: ${e.message}")
            }
            Log.d("IAM_OK", "Se\u00e7ildi mode=$mode title=$title path=$path")
            result?.success(mapOf("uri" to path, "title" to title))
        } else {
            // Choosing the default, which gives a null URI, deletes the mode's cache file. The
            // reply carries an empty uri and the system-default title.
            try { File(filesDir, cacheName).delete() } catch (_: Exception) {}
            result?.success(
                mapOf(
                    "uri" to "",
                    "title" to Str.get(this, "ktMaSystemDefault", "Sistem Varsay\u0131lan\u0131")
                )
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shortcuts, chime and voice clock are restored before the intent extras are handled.
        setupShortcuts()
        ChimeManager.restore(applicationContext)
        VoiceClockManager.restore(applicationContext)
        FallDetectionService.cancelOrphanNotification(applicationContext)
        ServiceNotifications.cancelSummaryIfOrphan(applicationContext)
        // intent ?: Intent() gives each handler an empty intent, and none of them acts on an empty
        // one.
        handleHzNotificationTap(intent ?: Intent())
        handleOpenSettingsTab(intent ?: Intent())
        handleOpenPage(intent ?: Intent())
        // A fall flag in the launch intent is handled on the UI thread through
        // showFallAlertDialog.
        if (intent?.getBooleanExtra("fall_detected", false) == true) {
            runOnUiThread { showFallAlertDialog() }
        }
        // A non-idle phase at launch is kept for the first listener, because Dart is not listening
        // yet during onCreate.
        val present = AlarmReceiver.getCurrentPhase(applicationContext)
        if (present != "idle") pendingPhaseEvent = present
        TtsManager.init(this)
        // Runs on every creation. The day check inside allows one award per UTC day.
        checkDailyLoginCoin()
        // Posted on every creation. The same id 9999 replaces the previous summary.
        postGroupSummaryNotification()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared so later notify helpers find null sinks and drop their events. tzEventSink is
        // left as it is.
        phaseEventSink    = null
        reminderEventSink = null
        // Each activity instance has its own coin thread; it ends here after its queued work.
        coinExecutor.shutdown()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the new intent from now on.
        setIntent(intent)
        handleHzNotificationTap(intent)
        handleOpenSettingsTab(intent)
        handleOpenPage(intent)
        val phase = AlarmReceiver.getCurrentPhase(applicationContext)
        // Sends the current non-idle phase with an empty time key each time the activity is
        // re-entered through an intent.
        if (phase != "idle") sendPhaseEvent(phase)
    }

    override fun onResume() {
        super.onResume()
        // Uygulama ön plana gelince GuardianPulse'ı canlı tutmayı dene
        try { GuardianPulseReceiver.ensureAlive(applicationContext) } catch (e: Exception) {}
        // The audit runs with reason app_open on every resume, not only the first one.
        SystemGuardian.audit(applicationContext, "app_open")
    }

    override fun onStart() {
        super.onStart()
        // Each receiver is registered here and removed in onStop, so these broadcasts reach Dart
        // only while the activity is started.
        val pf = IntentFilter(ACTION_PHASE_CHANGED)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            // From API 33 a receiver registered at runtime must state whether it is exported.
            // NOT_EXPORTED limits it to broadcasts from this app.
            registerReceiver(phaseReceiver, pf, RECEIVER_NOT_EXPORTED)
        else registerReceiver(phaseReceiver, pf)

        val cf = IntentFilter("com.iam_ok.CHECKIN_FROM_NOTIFICATION")
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            registerReceiver(notifCheckInReceiver, cf, RECEIVER_NOT_EXPORTED)
        else registerReceiver(notifCheckInReceiver, cf)

        val rf = IntentFilter(ACTION_REMINDER_TRIGGER)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            registerReceiver(reminderReceiver, rf, RECEIVER_NOT_EXPORTED)
        else registerReceiver(reminderReceiver, rf)

        val tzf = IntentFilter(ACTION_TZ_EVENT)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            registerReceiver(tzReceiver, tzf, RECEIVER_NOT_EXPORTED)
        else registerReceiver(tzReceiver, tzf)

        val sf = IntentFilter(ACTION_WIDGET_SOS)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            registerReceiver(widgetSosReceiver, sf, RECEIVER_NOT_EXPORTED)
        else registerReceiver(widgetSosReceiver, sf)

        // One receiver for four fall actions. It turns each one into its own event name.
        val fdf = IntentFilter().apply {
            addAction("com.iam_ok.FALL_DETECTED")
            addAction("com.iam_ok.FALL_CLEARED")
            addAction("com.iam_ok.FALL_MAIL_SENT")
            addAction("com.iam_ok.FALL_SETTINGS_DISABLED")
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            registerReceiver(fallDetectedReceiver, fdf, RECEIVER_NOT_EXPORTED)
        else registerReceiver(fallDetectedReceiver, fdf)

        val odf = IntentFilter(ACTION_OVERLAY_DISABLED)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            registerReceiver(overlayDisabledReceiver, odf, RECEIVER_NOT_EXPORTED)
        else registerReceiver(overlayDisabledReceiver, odf)
    }

    override fun onStop() {
        super.onStop()
        // Each unregister is wrapped on its own, so one failure does not leave the rest
        // registered.
        try { unregisterReceiver(phaseReceiver)       } catch (_: Exception) {}
        try { unregisterReceiver(notifCheckInReceiver) } catch (_: Exception) {}
        try { unregisterReceiver(reminderReceiver)    } catch (_: Exception) {}
        try { unregisterReceiver(tzReceiver)          } catch (_: Exception) {}
        try { unregisterReceiver(widgetSosReceiver)   } catch (_: Exception) {}
        try { unregisterReceiver(fallDetectedReceiver) } catch (_: Exception) {}
        try { unregisterReceiver(overlayDisabledReceiver) } catch (_: Exception) {}
    }

    /**
     * Can be called from any thread. The default empty timeKey gives "phase:".
     */
    fun sendPhaseEvent(phase: String, timeKey: String = "") {
        runOnUiThread(DispatchTask(this, phase, timeKey, 4))
    }

    /** True while a fall alert (extra fall_detected) waits for Dart's phase listener. */
    private var pendingFallAlert = false

    /** Dart draws the fall alert: it gets "fallDetected" now, or once its phase listener attaches. */
    private fun showFallAlertDialog() {
        if (phaseEventSink == null) pendingFallAlert = true else notifyFallDetected(this)
    }

    fun setShowOverLockScreen(show: Boolean) {
        // API 27 adds activity methods for both behaviours. Older versions set or clear the window
        // flags. Both behaviours always follow the same Boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(show)
            setTurnScreenOn(show)
        } else {
            @Suppress("DEPRECATION")
            val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            if (show) window.addFlags(flags) else window.clearFlags(flags)
        }
    }
}

// The receivers MainActivity registers in onStart. Each passes its event to Dart on the phase
// channel from the UI thread, through its companion's static (run by MainActivityTask or
// MainActivityStringTask).

/** WIDGET_SOS_TRIGGERED (the SOS countdown ran out) → {"action": "widgetSos"}. */
class WidgetSosReceiver(private val activity: MainActivity) : BroadcastReceiver() {
    /**
     * Posts to the UI thread, so the phase sink is called there. The intent's extras are not read.
     */
    override fun onReceive(ctx: Context, intent: Intent) = activity.runOnUiThread(MainActivityTask(activity, 4))

    companion object {
        @JvmStatic
        fun notifyWidgetSos(activity: MainActivity) {
            activity.phaseEventSink?.success(mapOf("action" to "widgetSos"))
        }
    }
}

/** OVERLAY_DISABLED (the overlay turned itself off) → {"action": "overlayDisabled"}. */
class OverlayDisabledReceiver(private val activity: MainActivity) : BroadcastReceiver() {
    /**
     * Same pattern as the SOS receiver: no extras are read, only the UI-thread post.
     */
    override fun onReceive(ctx: Context, intent: Intent) = activity.runOnUiThread(MainActivityTask(activity, 3))

    companion object {
        @JvmStatic
        fun notifyOverlayDisabled(activity: MainActivity) {
            activity.phaseEventSink?.success(mapOf("action" to "overlayDisabled"))
        }
    }
}

/** CHECKIN_FROM_NOTIFICATION → {"action": "notifCheckIn"}. */
class NotifCheckInReceiver(private val activity: MainActivity) : BroadcastReceiver() {
    /**
     * Forwards the check-in tap to Dart. No extras are read.
     */
    override fun onReceive(ctx: Context, intent: Intent) = activity.runOnUiThread(MainActivityTask(activity, 2))

    companion object {
        @JvmStatic
        fun notifyNotifCheckIn(activity: MainActivity) {
            activity.phaseEventSink?.success(mapOf("action" to "notifCheckIn"))
        }
    }
}

/**
 * FALL_DETECTED / FALL_CLEARED / FALL_MAIL_SENT / FALL_SETTINGS_DISABLED → {"action": "fallDetected"},
 * "fallCleared", "fallMailSent", "fallSettingsDisabled" (the action's name in camel case).
 */
class FallDetectedReceiver(private val activity: MainActivity) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Takes the last segment after the dot, lower-cases it and splits it on underscores:
        // com.iam_ok.FALL_MAIL_SENT gives [fall, mail, sent]. An intent without an action is
        // ignored.
        val words = (intent.action ?: return).substringAfterLast('.').lowercase().split('_')
        // The first word is kept as it is and the rest get a capital letter, so the result is
        // fallMailSent.
        val event = words.first() + words.drop(1).joinToString("") { MainActivity.formatLabel(it) }
        activity.runOnUiThread(MainActivityStringTask(activity, event, 1))
    }

    companion object {
        @JvmStatic
        fun notifyFallEvent(activity: MainActivity, event: String) {
            // Dropped when Dart is not listening. Unlike the launch-intent path, nothing is
            // queued.
            activity.phaseEventSink?.success(mapOf("action" to event))
        }
    }
}
