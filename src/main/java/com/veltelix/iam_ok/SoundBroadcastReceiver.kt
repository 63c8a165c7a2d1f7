/*
 * Plays alarm and chime sounds and blinks the camera torch in response to broadcast actions,
 * holding a short partial wake lock while each action is set up. The companion holds at most one
 * alarm player and one chime player. Each play method first stops the current player, then stores
 * the new one before configuring it, so the stop methods can release it if any later step fails. A
 * timed alarm stop and the torch blink steps share one main-looper handler, and stopAll releases
 * both players.
 */
package com.veltelix.iam_ok

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import java.io.File

class SoundBroadcastReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "IAM_OK_SOUND"
        /**
         * Set by playAlarm, and cleared by stopAlarm or by the completion listener of a
         * non-looping alarm.
         */
        var alarmPlayer: MediaPlayer? = null
        var chimePlayer: MediaPlayer? = null
        /**
         * Pending timed stop for the current alarm; stopAlarm removes it so a timer from an
         * earlier alarm cannot cut a later one short.
         */
        private var stopRunnable: Runnable? = null
        /**
         * Last scheduled blink step; removing it stops a running blink sequence before a new one
         * starts.
         */
        private var flashRunnable: Runnable? = null
        private val handler = Handler(Looper.getMainLooper())
        /**
         * Upper bound for PLAY_ONCE: a longer sound is stopped after 30 s.
         */
        private const val REMINDER_MAX_MS = 30_000L  // 30 saniye

        // ---- Ses cache dosyaları ----
        const val CACHED_ALARM_FILENAME = "selected_alarm.cache"
        const val CACHED_CHIME_FILENAME = "selected_chime.cache"
        const val CACHED_HZ_FILENAME = "selected_hz.cache"
        const val CACHED_KH_CIKINCA_FILENAME = "selected_kh_cikinca.cache"
        const val CACHED_KH_GIRINCE_FILENAME = "selected_kh_girince.cache"
        const val CACHED_TZ_FILENAME = "selected_tz.cache"

        // ---- Helpers ----
        fun getCachedAlarmPath(context: Context): String? {
            // A zero-byte cache file counts as absent and yields null.
            val f = File(context.filesDir, CACHED_ALARM_FILENAME)
            return if (f.exists() && f.length() > 0) f.absolutePath else null
        }

        // ---- Stop Alarm ----
        @Synchronized
        fun stopAlarm() {
            stopRunnable?.let { handler.removeCallbacks(it) }
            stopRunnable = null

            // The field is cleared before stop and release, so it is null even if either call
            // throws.
            val p = alarmPlayer
            alarmPlayer = null
            try {
                if (p?.isPlaying == true) p.stop()
                p?.release()
            } catch (e: Exception) { /* sessiz */ }
            Log.d(TAG, "Alarm stopped")
        }

        // ---- Stop Chime ----
        @Synchronized
        fun stopChime() {
            val p = chimePlayer
            chimePlayer = null
            try {
                if (p?.isPlaying == true) p.stop()
                p?.release()
            } catch (e: Exception) { /* sessiz */ }
            Log.d(TAG, "Chime stopped")
        }

        // ---- Flash (Torch) ----
        fun triggerFlash(context: Context, times: Int = 3) {
            try {
                val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                val cameraList = cm.cameraIdList
                // Uses the first listed camera id; setTorchMode failures are logged per step and
                // the sequence keeps going.
                val cameraId: String? = if (cameraList.isNotEmpty()) cameraList[0] else null
                Log.d(TAG, "triggerFlash cameraId=$cameraId times=$times")
                if (cameraId != null) {
                    flashRunnable?.let { handler.removeCallbacks(it) }
                    // Basit blink: aç-kapat
                    var flashRunCount = 0
                    // Each blink is one on step and one off step, so times=3 gives 6 steps: on,
                    // off, on, off, on, off.
                    val maxF = times * 2
                    fun step() {
                        // Reaching the step limit turns the torch off explicitly, so it ends off
                        // even if an earlier off step failed.
                        if (flashRunCount >= maxF) {
                            try { cm.setTorchMode(cameraId, false) } catch (e: Exception) {}
                            Log.d(TAG, "Flash bitti")
                            return
                        }
                        // Even steps turn the torch on for 200 ms and odd steps turn it off for
                        // 150 ms; times=3 lasts about 3 × 350 = 1050 ms.
                        val on = flashRunCount % 2 == 0
                        try {
                            cm.setTorchMode(cameraId, on)
                            Log.d(TAG, "Flash step=$flashRunCount isOn=$on")
                        } catch (e: Exception) {
                            Log.e(TAG, "Flash setTorchMode hata: ${e.message}")
                        }
                        flashRunCount++
                        flashRunnable = Runnable { step() }
                        handler.postDelayed(flashRunnable!!, if (on) 200L else 150L)
                    }
                    step()
                }
            } catch (e: Exception) {
                Log.e(TAG, "triggerFlash hata: ${e.message}")
            }
        }

        /** SoundCompletionListener: tek seferlik bip bitti — oynatıcıyı bırak. */
        @JvmStatic
        fun onChimeCompleted(mp: MediaPlayer) {
            mp.release()
            chimePlayer = null
        }

        // ---- Public API: Tüm sesleri durdur ----
        @Synchronized
        fun stopAll() {
            // Both stop methods are synchronized on the same companion lock, which is reentrant,
            // so calling them from inside stopAll does not block.
            stopAlarm()
            stopChime()
            Log.d(TAG, "All sounds stopped")
        }
    }

    // ---- Play Alarm (tek seferlik veya döngü) ----
    private fun playAlarm(context: Context, looping: Boolean, durationMs: Long, uriString: String = "") {
        // Stopping first also cancels the previous alarm's timed stop.
        stopAlarm()
        try {
            // Alarm ses seviyesini %70'e ayarla
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxVol = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            // Changes the device-wide alarm stream volume and does not restore it; for example, a
            // max of 7 gives (4.9).toInt() = 4.
            am.setStreamVolume(AudioManager.STREAM_ALARM, (maxVol * 0.7).toInt(), 0)

            // Cache'den oku, yoksa sistem alarm sesi
            val cachedFile = if (uriString.isNotEmpty()) File(uriString) else null
            val hasCache = cachedFile != null && cachedFile.exists() && cachedFile.length() > 0

            val mp = MediaPlayer()
            // Held at once, so stopAlarm in the catch below frees a player that failed to start.
            alarmPlayer = mp
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            if (hasCache) {
                Log.d(TAG, "Cached alarm: $uriString")
                mp.setDataSource(uriString)
            } else {
                Log.d(TAG, "Sistem alarm sesi")
                val fallbackUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                mp.setDataSource(context, fallbackUri)
            }
            mp.isLooping = looping
            mp.prepare()
            mp.start()
            Log.d(TAG, "Alarm basladi, looping=$looping, cache=$hasCache")

            // Only non-looping playback reaches completion. The 30 s timer still fires afterwards,
            // and stopAlarm then finds a null player and only logs.
            mp.setOnCompletionListener {
                if (!looping) {
                    it.release()
                    alarmPlayer = null
                }
            }

            // Long.MAX_VALUE means no timeout (START_LOOP), so the loop plays until STOP_SOUND.
            if (durationMs < Long.MAX_VALUE) {
                val r = Runnable { stopAlarm() }
                handler.postDelayed(r, durationMs)
                stopRunnable = r
            }
        } catch (e: Exception) {
            Log.e(TAG, "playAlarm error: ${e.message}")
            // Releases the half-configured player stored in alarmPlayer and clears any pending
            // timer.
            stopAlarm()
        }
    }

    // ---- Play Chime (tek seferlik) ----
    private fun playChimeSound(context: Context, volume: Float, uriString: String = "") {
        stopChime()
        try {
            val cachedFile = if (uriString.isNotEmpty()) File(uriString) else null
            val hasCache = cachedFile != null && cachedFile.exists() && cachedFile.length() > 0

            val mp = MediaPlayer()
            // Held at once, so stopChime in the catch below frees a player that failed to start.
            chimePlayer = mp
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            if (hasCache) {
                Log.d(TAG, "Custom chime: $uriString, volume=$volume")
                mp.setDataSource(uriString)
            } else {
                // Cache yoksa uygulama içi imok_alarm_sound kaynağı
                val resId = context.resources.getIdentifier("imok_alarm_sound", "raw", context.packageName)
                if (resId == 0) {
                    Log.w(TAG, "imok_alarm_sound bulunamadi")
                    // Releases the player already stored in chimePlayer before returning without
                    // sound.
                    stopChime()
                    return
                }
                val fd = context.resources.openRawResourceFd(resId)
                mp.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                fd.close()
                Log.d(TAG, "App chime, volume=$volume")
            }
            // The volume is a 0 to 1 factor applied to both channels, on top of the alarm stream
            // volume.
            mp.setVolume(volume, volume)
            mp.isLooping = false
            mp.prepare()
            mp.start()
            mp.setOnCompletionListener(SoundCompletionListener())
        } catch (e: Exception) {
            Log.e(TAG, "playChimeSound error: ${e.message}")
            stopChime()
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Intents without an action return before any wake lock is taken.
        val action = intent.action ?: return
        Log.d(TAG, "Action received: $action")

        // İşlem sırasında CPU'yu uyanık tut
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "iam_ok:sound_lock"
        )
        // The lock only covers setup inside onReceive, because MediaPlayer and the handler steps
        // keep running after this method returns.
        wl.acquire(10_000L) // 10 sn max

        when (action) {
            "com.iam_ok.PLAY_ONCE" -> {
                val uri = intent.getStringExtra("customUri") ?: ""
                playAlarm(context, false, REMINDER_MAX_MS, uri)
            }
            "com.iam_ok.START_LOOP" -> {
                val uri = intent.getStringExtra("customUri") ?: ""
                playAlarm(context, true, Long.MAX_VALUE, uri)
            }
            "com.iam_ok.PLAY_CHIME" -> {
                val volInt = intent.getIntExtra("volumeInt", -1)
                // A percent value in volumeInt takes priority when it is 0 or more (70 gives
                // 0.7f); otherwise the float extra is used, defaulting to 0.5f.
                val volume = if (volInt >= 0) volInt / 100.0f else intent.getFloatExtra("volume", 0.5f)
                val chimeUri = intent.getStringExtra("cachedChimePath") ?: ""
                playChimeSound(context, volume, chimeUri)
            }
            "com.iam_ok.PLAY_FLASH" -> {
                val times = intent.getIntExtra("times", 3)
                Log.d(TAG, "PLAY_FLASH alindi, times=$times")
                triggerFlash(context, times)
            }
            "com.iam_ok.STOP_SOUND" -> {
                stopAll()
            }
        }
        // The check matters because the 10 s timeout may already have released the lock; unknown
        // actions also reach this release.
        if (wl.isHeld) wl.release()
    }
}
