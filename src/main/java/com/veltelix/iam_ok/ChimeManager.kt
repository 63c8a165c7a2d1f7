/*
 * Plays a chime sound through a broadcast and repeats it on a timer; separately, it plays a single
 * chime directly and reports when that chime ends. startLoop saves the enabled flag, interval,
 * volume and path to SharedPreferences, cancels any earlier timer, and schedules a Runnable on the
 * main-looper handler that plays the chime and posts itself again. restore reads those values back
 * and restarts the loop only when the flag is set. stopLoop clears the flag, while pauseLoop
 * leaves it set, so a later restore resumes. playChimeThen keeps one MediaPlayer in
 * sequencedPlayer, releases any earlier one, and relies on the completion and error callbacks to
 * release it and call onDone.
 */
package com.veltelix.iam_ok

import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * Bip sesi çalma, döngü ve sıralı çalma.
 * Volume 0.0..1.0; chimePath cache: geçerliyse bu dosya, değilse res/raw sesi.
 */
object ChimeManager {

    private const val PREFS_NAME = "iam_ok_native"
    private const val KEY_CHIME_ENABLED = "chime_enabled"
    private const val KEY_CHIME_INTERVAL = "chime_interval_sec"
    private const val KEY_CHIME_VOLUME = "chime_volume"
    private const val KEY_CHIME_PATH = "chime_custom_path"

    /**
     * Holds the one scheduled loop Runnable so that stopLoopInternal can remove it from the
     * handler; it is null when no loop is scheduled.
     */
    private var chimeRunnable: Runnable? = null
    /**
     * The Runnable checks this on each tick, so a tick already queued when the loop stops returns
     * without playing.
     */
    private var isLooping = false
    /**
     * The player owned by playChimeThen; each call releases and replaces it, and the completion
     * and error callbacks clear it.
     */
    private var sequencedPlayer: MediaPlayer? = null
    /**
     * Bound to the main looper, so loop ticks run on the main thread whichever thread started
     * them.
     */
    internal val handler = Handler(Looper.getMainLooper())

    /** Kayıtlı ayar etkinse döngüyü tekrar başlatır. */
    fun restore(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val enabled = prefs.getBoolean(KEY_CHIME_ENABLED, false)
        // Defaults used when nothing has been saved: 30 seconds between chimes and half volume.
        val intervalSec = prefs.getInt(KEY_CHIME_INTERVAL, 30)
        val volume = prefs.getFloat(KEY_CHIME_VOLUME, 0.5f).toDouble()
        val cachedPath = prefs.getString(KEY_CHIME_PATH, "") ?: ""

        if (enabled) {
            // startLoop writes these same values back, so restoring leaves the stored settings as
            // they were.
            startLoop(context, intervalSec, volume, cachedPath)
        }
    }

    /** Döngüyü başlatır ve ayarları SharedPreferences'a kaydeder. */
    fun startLoop(
        context: Context,
        intervalSec: Int,
        volume: Double,
        cachedChimePath: String = "",
        playNow: Boolean = false
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putBoolean(KEY_CHIME_ENABLED, true)
            .putInt(KEY_CHIME_INTERVAL, intervalSec)
            .putFloat(KEY_CHIME_VOLUME, volume.toFloat())
            .putString(KEY_CHIME_PATH, cachedChimePath)
            .apply()

        // Cancels any earlier loop first, so calling startLoop again replaces the schedule instead
        // of running two timers.
        stopLoopInternal()
        isLooping = true

        // Talep anında tek seferlik çal
        if (playNow) {
            playChime(context, volume, cachedChimePath)
        }

        // Döngü başlat
        chimeRunnable = object : Runnable {
            override fun run() {
                if (!isLooping) return
                playChime(context.applicationContext, volume, cachedChimePath)
                // Posts itself again, so chimes repeat every intervalSec seconds; for example, 30
                // gives a delay of 30000 ms.
                handler.postDelayed(this, intervalSec * 1000L)
            }
        }
        // The first looped chime comes one full interval after this call; only playNow gives an
        // immediate chime.
        handler.postDelayed(chimeRunnable!!, intervalSec * 1000L)
    }

    fun stopLoop(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Clearing the flag is what makes restore skip the loop later.
        prefs.edit().putBoolean(KEY_CHIME_ENABLED, false).apply()
        stopLoopInternal()
    }

    /** Sadece döngüyü durdurur; kayıtlı ayarları korur. */
    fun pauseLoop(context: Context) {
        stopLoopInternal()
    }

    fun isLoopRunning(): Boolean = isLooping

    fun isEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_CHIME_ENABLED, false)
    }

    private fun stopLoopInternal() {
        isLooping = false
        chimeRunnable?.let { handler.removeCallbacks(it) }
        chimeRunnable = null
    }

    internal fun playChime(context: Context, volume: Double, cachedChimePath: String = "") {
        // Maps 0.0..1.0 to 0..100 by truncation; for example, 0.557 gives 55, while 1.5 gives 150,
        // which is clamped to 100 below, and negative values become 0.
        val volumeInt = (volume * 100).toInt()
        try {
            // setClass names the receiver explicitly, so the broadcast is delivered to
            // SoundBroadcastReceiver; the path extra is left out when the path is empty.
            val intent = Intent("com.iam_ok.PLAY_CHIME").apply {
                setClass(context, SoundBroadcastReceiver::class.java)
                putExtra("volumeInt", volumeInt.coerceIn(0, 100))
                if (cachedChimePath.isNotEmpty()) {
                    putExtra("cachedChimePath", cachedChimePath)
                }
            }
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            // Broadcast gönderilemezse sessizce atla
        }
    }

    /** Bip çalıp bitince (ya da hata olunca) onDone() çağırır. */
    fun playChimeThen(
        context: Context,
        volume: Double,
        cachedChimePath: String,
        onDone: () -> Unit
    ) {
        try {
            // Releases any chime still held from an earlier call, so only one sequenced player
            // exists at a time.
            sequencedPlayer?.release()
        } catch (_: Exception) {}
        sequencedPlayer = null
        val volumeFloat = volume.toFloat().coerceIn(0f, 1f)

        try {
            val cacheFile = cachedChimePath.takeIf { it.isNotEmpty() }?.let { File(it) }
            // The cached file is used only when it exists and is non-empty; otherwise the raw
            // resource is looked up by name.
            val useCache = cacheFile != null && cacheFile.exists() && cacheFile.length() > 0
            val assetFd: AssetFileDescriptor?

            if (useCache) {
                assetFd = null
            } else {
                val resId = context.resources.getIdentifier("imok_alarm_sound", "raw", context.packageName)
                // getIdentifier returns 0 when no such resource exists; onDone still runs so the
                // caller's sequence continues.
                if (resId == 0) {
                    onDone()
                    return
                }
                assetFd = context.resources.openRawResourceFd(resId)
            }

            val player = MediaPlayer().apply {
                // Held at once, so the catch below releases a player whose source or prepare failed.
                sequencedPlayer = this
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                if (useCache) {
                    setDataSource(cachedChimePath)
                } else {
                    // The descriptor is closed once setDataSource has returned or thrown.
                    assetFd!!.use { setDataSource(it.fileDescriptor, it.startOffset, it.length) }
                }
                setVolume(volumeFloat, volumeFloat)
                // Inside apply, this sets the MediaPlayer's own looping flag rather than the
                // object's isLooping, so the sound plays once and can complete.
                isLooping = false
                // Wraps onDone as a () -> Any?, the type both listener constructors take here.
                val done: () -> Any? = { onDone() }
                setOnCompletionListener(PlaybackCompletionListener(done, 0))
                setOnErrorListener(PlaybackErrorListener(done, 0))
                // prepare() is synchronous: it loads the source on the calling thread before
                // start().
                prepare()
                start()
            }
            sequencedPlayer = player
        } catch (_: Exception) {
            try { sequencedPlayer?.release() } catch (_: Exception) {}
            sequencedPlayer = null
            // A failure in the lookup, the source, prepare or start still ends in onDone, so a
            // caller waiting on it is not left hanging.
            onDone()
        }
    }

    /** PlaybackCompletionListener tür 0: sıralı bip bitti — oynatıcıyı bırak, onDone'u çağır. */
    @JvmStatic
    fun onChimeCompleted(onDone: () -> Any?, player: MediaPlayer) {
        // Releases the finished player and clears sequencedPlayer before running onDone, so onDone
        // can start another playChimeThen.
        try { player.release() } catch (_: Exception) {}
        sequencedPlayer = null
        onDone.invoke()
    }

    /** PlaybackErrorListener tür 0: hata işlendi sayılır (true), onDone yine bir kez çağrılır. */
    @JvmStatic
    fun onChimeError(onDone: () -> Any?, player: MediaPlayer, what: Int, extra: Int): Boolean {
        try { player.release() } catch (_: Exception) {}
        sequencedPlayer = null
        onDone.invoke()
        // Returning true tells MediaPlayer the error was handled, so it does not also call the
        // completion listener.
        return true
    }
}
