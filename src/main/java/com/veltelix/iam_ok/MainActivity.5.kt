package com.veltelix.iam_ok

import android.content.Intent
import android.content.IntentFilter
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream

class MainActivity : FlutterFragmentActivity() {

    companion object {
        private const val REQ_RINGTONE = 9999

        const val ACTION_PHASE_CHANGED    = "com.iam_ok.PHASE_CHANGED"
        const val ACTION_REMINDER_TRIGGER = "com.iam_ok.REMINDER_TRIGGERED"
        const val ACTION_TZ_EVENT         = "com.iam_ok.TZ_EVENT"
        const val ACTION_WIDGET_SOS       = "com.iam_ok.WIDGET_SOS_TRIGGERED"
        const val ACTION_OVERLAY_DISABLED = "com.iam_ok.OVERLAY_DISABLED"
    }

    var phaseEventSink:    EventChannel.EventSink? = null
    private var reminderEventSink: EventChannel.EventSink? = null
    private var pendingPhaseEvent: String? = null

    private var ringtonePickerResult: MethodChannel.Result? = null
    private var ringtonePickerMode: Int = 0
    // ringtonePickerMode: 1=Chime, 2=Hz, 3=KH girince, 4=KH çıkınca, 5=TZ, otherwise Alarm

    private val phaseReceiver       = PhaseReceiver()
    private val notifCheckInReceiver = NotifCheckInReceiver()
    private val reminderReceiver    = ReminderReceiver()
    private val tzReceiver          = TzReceiver()
    private val widgetSosReceiver   = WidgetSosReceiver()
    private val fallDetectedReceiver = FallDetectedReceiver()
    private val overlayDisabledReceiver = OverlayDisabledReceiver()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the ringtone picker's result is handled here; other request codes are left to the
        // superclass.
        if (requestCode != REQ_RINGTONE) return
        val result = ringtonePickerResult
        val mode = ringtonePickerMode
        // The pending reply and mode are cleared before answering, so each picker launch is
        // answered at most once and a later launch starts from mode 0.
        ringtonePickerResult = null
        ringtonePickerMode = 0
        // Cancelling the picker answers null rather than an empty map, so the caller can tell it
        // apart from choosing the default sound.
        if (resultCode != RESULT_OK) {
            result?.success(null)
            return
        }
        @Suppress("DEPRECATION")
        val uri: Uri? = data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        // Picked sound is copied into a per-mode cache file
        val cacheName = when (mode) {
            1 -> "selected_chime.cache"
            2 -> "selected_hz.cache"
            3 -> "selected_kh_girince.cache"
            4 -> "selected_kh_cikinca.cache"
            5 -> "selected_tz.cache"
            else -> "selected_alarm.cache"
        }
        // A null URI means the system default was chosen; the old cache file for that mode is
        // deleted and an empty "uri" is returned.
        if (uri != null) {
            val title = try {
                RingtoneManager.getRingtone(applicationContext, uri)
                    ?.getTitle(applicationContext) ?: "Bilinmeyen"
            } catch (e: Exception) {
                "Bilinmeyen"
            }
            // Stays empty if the stream cannot be opened or the copy fails, yet the title is still
            // returned.
            var path = ""
            try {
                val input = contentResolver.openInputStream(uri)
                if (input == null) {
                    Log.w("IAM_OK", "InputStream null \u2014 URI a\u00e7\u0131lamad\u0131: $uri")
                } else {
                    val file = File(filesDir, cacheName)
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
        setupShortcuts()
        ChimeManager.restore(applicationContext)
        VoiceClockManager.restore(applicationContext)
        FallDetectionService.cancelOrphanNotification(applicationContext)
        ServiceNotifications.cancelSummaryIfOrphan(applicationContext)
        // The handlers take a non-null Intent, so an empty one stands in when none is set.
        handleHzNotificationTap(intent ?: Intent())
        handleOpenSettingsTab(intent ?: Intent())
        handleOpenPage(intent ?: Intent())
        if (intent?.getBooleanExtra("fall_detected", false) == true) {
            runOnUiThread { showFallAlertDialog() }
        }
        // The event sink is not attached yet during onCreate, so a non-idle phase is held in
        // pendingPhaseEvent instead of being sent.
        val present = AlarmReceiver.getCurrentPhase(applicationContext)
        if (present != "idle") pendingPhaseEvent = present
        TtsManager.init(this)
        checkDailyLoginCoin()
        postGroupSummaryNotification()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the sinks stops events from going to a channel whose activity is gone.
        phaseEventSink    = null
        reminderEventSink = null
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates getIntent() so later reads see this intent rather than the one that started the
        // activity.
        setIntent(intent)
        handleHzNotificationTap(intent)
        handleOpenSettingsTab(intent)
        handleOpenPage(intent)
        val phase = AlarmReceiver.getCurrentPhase(applicationContext)
        if (phase != "idle") sendPhaseEvent(phase)
    }

    override fun onResume() {
        super.onResume()
        // Uygulama ön plana gelince GuardianPulse'ı canlı tutmayı dene
        try { GuardianPulseReceiver.ensureAlive(applicationContext) } catch (e: Exception) {}
        SystemGuardian.audit(applicationContext, "app_open")
    }

    override fun onStart() {
        super.onStart()
        val pf = IntentFilter(ACTION_PHASE_CHANGED)
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps these receivers from getting
        // broadcasts sent by other apps. Each receiver registered here must be unregistered in
        // onStop.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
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
        // unregisterReceiver throws if the receiver is not registered, so each call is wrapped
        // separately and one failure does not skip the rest.
        try { unregisterReceiver(phaseReceiver)       } catch (_: Exception) {}
        try { unregisterReceiver(notifCheckInReceiver) } catch (_: Exception) {}
        try { unregisterReceiver(reminderReceiver)    } catch (_: Exception) {}
        try { unregisterReceiver(tzReceiver)          } catch (_: Exception) {}
        try { unregisterReceiver(widgetSosReceiver)   } catch (_: Exception) {}
        try { unregisterReceiver(fallDetectedReceiver) } catch (_: Exception) {}
        try { unregisterReceiver(overlayDisabledReceiver) } catch (_: Exception) {}
    }

    /**
     * The payload is "phase:timeKey". With the default key, "alarm" becomes "alarm:".
     */
    fun sendPhaseEvent(phase: String, timeKey: String = "") {
        // Flutter event sinks must be called on the main thread.
        runOnUiThread { phaseEventSink?.success("$phase:$timeKey") }
    }

    fun setShowOverLockScreen(show: Boolean) {
        // setShowWhenLocked and setTurnScreenOn exist from API 27. Older versions use the window
        // flags instead.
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
