package com.veltelix.iam_ok

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.app.NotificationCompat
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterFragmentActivity() {

    private val channel: String
    private val phaseEventChannel: String
    private val reminderEventChannel: String
    private val tzEventChannel: String

    /**
     * Each sink is null while no Dart listener is attached.
     */
    private var phaseEventSink: EventChannel.EventSink? = null
    private var reminderEventSink: EventChannel.EventSink? = null
    private var tzEventSink: EventChannel.EventSink? = null

    /**
     * Holds the latest phase that had no listener to receive it.
     */
    private var pendingPhaseEvent: String? = null
    /**
     * Reminder events that arrive with no listener attached are kept here until one subscribes.
     */
    private val pendingReminderEvents = mutableListOf<Map<String, Any>>()

    private var cameraId: String? = null

    // ── Pil Optimizasyonu Yardımcı Metotları ──────────────────────────────

    /** Standart pil optimizasyonu ekranını aç */
    private fun openStandardBatteryOptimization(): Boolean {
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
            val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
            intent.putExtra("extra_pkgname", packageName)
            startActivity(intent)
            // true tells Dart the MIUI permission editor opened. false (below) means only the
            // generic app-details screen opened.
            result.success(true) // MIUI yolu başarılı olduğunda true
        } catch (e: Exception) {
            try {
                val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                fallback.data = Uri.parse("package:$packageName")
                startActivity(fallback)
                result.success(false) // Fallback yapıldığında false (başarısız yol)
            } catch (e2: Exception) {
                // An error is reported only when both the MIUI screen and the app-details screen
                // fail to start.
                result.error("XIAOMI_ERROR", e2.message, null)
            }
        }
    }

    /** Ses ID'sine göre sistem sesi çal */
    private fun playSysSound(soundId: String) {
        try {
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Any unknown sound id falls back to the key-click effect.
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
        val nm = getSystemService(NotificationManager::class.java)
        val channelId = "refakatci_summary"
        // The channel is created only when missing. Android keeps the first settings of an
        // existing channel, so later edits to importance here would not reach devices that already
        // have it.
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
        // Id 9999 is the group summary. Grouped notifications collapse under it.
        nm.notify(9999, summaryBuilder.build())

        // 1000 kimlikli bildirimi aynı gruba alarak yeniden yayınla
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                val active = nm.activeNotifications.firstOrNull { it.id == 1000 }
                    ?: return@postDelayed
                val n = active.notification
                val builder = NotificationCompat.Builder(this, n.channelId)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(n.extras.getString(Notification.EXTRA_TITLE) ?: Str.get(this, "ktAlarmProtectionActive", "I'M OK — Koruma Aktif"))
                    .setContentText(n.extras.getString(Notification.EXTRA_TEXT) ?: "")
                    .setOngoing(true)
                    .setSilent(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                // Actions are copied with icon 0, so only their titles and PendingIntents carry
                // over. Any other fields of the old notification are not carried over.
                n.actions?.forEach { action ->
                    builder.addAction(0, action.title, action.actionIntent)
                }
                n.contentIntent?.let { builder.setContentIntent(it) }
                builder.setGroup("refakatci_group")
                // Posting under the same id 1000 replaces the existing notification instead of
                // adding a second one.
                nm.notify(1000, builder.build())
            } catch (_: Exception) {}
        }, 2000L)
    }

    private fun setupShortcuts() {
        // When ShortcutManager is unavailable, no shortcuts are published.
        val sm = getSystemService(ShortcutManager::class.java) ?: return

        fun makeIntent(page: String): Intent {
            val intent = Intent(this, MainActivity::class.java)
            intent.action = Intent.ACTION_VIEW
            intent.putExtra("open_page", page)
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on top and delivers the
            // extra through onNewIntent.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            return intent
        }

        fun makeNativeIntent(target: Class<*>): Intent {
            val intent = Intent(this, target)
            intent.action = Intent.ACTION_VIEW
            // NEW_TASK is set because these intents start activities from a shortcut, outside an
            // existing task.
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
            intent.putExtra("target", target)
            return intent
        }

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
            // setDynamicShortcuts replaces the whole dynamic set, so this list is the complete set
            // after each call.
            sm.setDynamicShortcuts(shortcuts)
        } catch (_: Exception) {}
    }

    /** Sırayla çözülebilen ilk intent'i aç; hiçbiri açılamazsa standart pil ekranına düş */
    private fun tryIntents(intents: List<Intent>): Boolean {
        for (intent in intents) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Intents with no matching activity are skipped instead of started. This way a
                // missing vendor screen moves on to the next candidate.
                if (packageManager.resolveActivity(intent, 0) != null) {
                    startActivity(intent)
                    return true
                }
            } catch (_: Exception) {}
        }
        // This fallback is reached only when no intent in the list resolved or every start threw.
        return openStandardBatteryOptimization()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Ekran kapandığında uygulamayı arka plana gönder
        try {
            val screenReceiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    // Each time the screen turns off, the task goes to the background without
                    // finishing the activity.
                    if (intent.action == Intent.ACTION_SCREEN_OFF) moveTaskToBack(true)
                }
            }
            // ACTION_SCREEN_OFF is delivered only to receivers registered at runtime, which is why
            // it is registered here and not in the manifest.
            registerReceiver(screenReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
        } catch (_: Exception) {}

        // Phase Engine olayları için EventChannel
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, phaseEventChannel)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    phaseEventSink = events
                    // A phase that arrived before Dart subscribed is sent once on the new sink and
                    // then cleared. Only the latest phase is ever held, so earlier ones that were
                    // never delivered are lost.
                    pendingPhaseEvent?.let { phase ->
                        events?.success(mapOf("phase" to phase))
                        pendingPhaseEvent = null
                    }
                }
                override fun onCancel(arguments: Any?) { phaseEventSink = null }
            })

        // Hatırlatma olayları için EventChannel
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, reminderEventChannel)
            .setStreamHandler(object : EventChannel.StreamHandler {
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
                    tzEventSink = events
                }
                override fun onCancel(arguments: Any?) { tzEventSink = null }
            })

        val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // Uses the first camera id. It stays null when there are no cameras or the query
            // throws.
            cameraId = cameraManager.cameraIdList.firstOrNull()
        } catch (_: Exception) { cameraId = null }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channel)
            .setMethodCallHandler { call, result ->
                handleMethodCall(this, cameraManager, call, result)
            }
    }

}
