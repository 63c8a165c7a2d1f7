/*
 * Robolectric tests for the sound broadcasts, the speech repeat loop and the voice clock tick.
 * setUp gives every fake MediaPlayer a 500 ms duration, collects each created player in players,
 * and calls SoundBroadcastReceiver.stopAll() and resetSpeech(), so shared players and engines do
 * not carry over between tests. Sound broadcasts go to the receiver class and ticks go to the app
 * package; the main looper is then idled so the receiver's work runs before anything is asserted.
 * The voice clock tests rely on the tick's target time, which decides what is spoken and whether
 * quiet hours mute it.
 */
package com.veltelix.iam_ok

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SoundTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val players = ArrayList<MediaPlayer>()

    @Before fun setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // MediaInfo(500, 0) gives every player a 500 ms duration and no preparation delay, so
        // idling 600 ms later lets a chime finish.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        ShadowMediaPlayer.setCreateListener { p, _ -> players.add(p) }
        SoundBroadcastReceiver.stopAll()
        resetSpeech()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun sound(action: String, extras: Intent.() -> Unit = {}) {
        // setClass makes the intent explicit, so it reaches SoundBroadcastReceiver directly.
        app.sendBroadcast(Intent(action).setClass(app, SoundBroadcastReceiver::class.java).apply(extras)); idle()
    }

    @Test fun soundBroadcastsLoopStopAndChime() {
        sound("com.iam_ok.START_LOOP")
        val alarm = SoundBroadcastReceiver.alarmPlayer!!
        // START_LOOP is expected to leave the alarm player playing with looping on.
        assertTrue(alarm.isPlaying && alarm.isLooping)
        sound("com.iam_ok.STOP_SOUND")
        assertNull(SoundBroadcastReceiver.alarmPlayer)

        val picked = java.io.File(app.filesDir, "selected_chime.cache").apply { writeBytes(ByteArray(64)) }
        sound("com.iam_ok.PLAY_CHIME") { putExtra("volumeInt", 40); putExtra("cachedChimePath", picked.path) }
        assertTrue(SoundBroadcastReceiver.chimePlayer!!.isPlaying)
        idle(600)  // the chime ends and releases its player
        assertNull(SoundBroadcastReceiver.chimePlayer)
    }

    @Test fun shutdownEndsTheSpeechRepeatLoop() {
        // The loop repeats every 50 ms. Sleeping 300 ms afterwards covers about six periods, and
        // any of them would create a new engine if the loop survived shutdown.
        TtsManager.speakRepeat(app, "Alarm!", 50L)
        TtsManager.shutdown()
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        Thread.sleep(300); idle()
        assertSame(engine, ShadowTextToSpeech.getLastTextToSpeechInstance())  // no tick made a new engine
    }

    /** The next [hour]:[minute] from now. */
    private fun nextAt(hour: Int, minute: Int) = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        // Rolls to tomorrow once today's time has passed. For example, at 14:00, nextAt(13, 30)
        // gives tomorrow at 13:30.
        if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
    }.timeInMillis

    private fun tick(targetMs: Long) {
        // setPackage limits delivery to this app's registered receivers.
        app.sendBroadcast(Intent(VoiceClockManager.ACTION_TICK).setPackage(app.packageName)
            .putExtra(VoiceClockManager.EXTRA_TARGET_MS, targetMs))
        // One second of fake time covers the 500 ms chime before the speech.
        idle(1000)
    }

    @Test fun voiceClockTickChimesSpeaksAndReArms() {
        prefs.edit().putString("vclock_enabled", "true").putString("vclock_quiet_enabled", "false").commit()
        TtsManager.init(app)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Reports engine init success by hand, which the shadow engine does not do on its own.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)

        tick(nextAt(13, 30))
        assertNotNull(shadowOf(players.single()).dataSource)  // the built-in chime played, then the speech
        // The spoken text for a 13:30 target is expected to be exactly this string.
        assertEquals("Saat öğlen 1 buçuk", tts.lastSpokenText)
        val next = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == VoiceClockManager.ACTION_TICK }
        val at = Calendar.getInstance().apply { timeInMillis = next.triggerAtMs }
        assertEquals(0, at.get(Calendar.MINUTE))
        // The next tick is armed on a full hour, at most one hour from now.
        assertTrue(next.triggerAtMs - System.currentTimeMillis() in 0..3_600_000L)
    }

    @Test fun voiceClockKeepsQuietHours() {
        prefs.edit().putString("vclock_enabled", "true").commit()  // quiet hours default 21:00–08:00
        // 22:00 and 07:30 both fall inside the quiet window, so neither tick creates a player.
        tick(nextAt(22, 0)); tick(nextAt(7, 30))
        assertEquals(0, players.size)
        // 08:00 is the end of the window and is expected to chime.
        tick(nextAt(8, 0))
        assertEquals(1, players.size)
        // The tick alarm is still armed after the quiet ticks and the audible one.
        assertTrue(alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.action == VoiceClockManager.ACTION_TICK })
    }
}
