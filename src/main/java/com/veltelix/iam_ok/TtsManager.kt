/*
 * Speaks app messages through the device's own text-to-speech engine on the alarm audio stream,
 * after removing emoji-like symbols and recasing all-caps words. A single shared engine is created
 * lazily by init, and its result arrives asynchronously in a callback. speak therefore parks the
 * latest important message in pendingText until that callback runs. Language, voice, speed and
 * pitch come from the app language code and the "iam_ok_native" preferences, and applyLanguage
 * reapplies them whenever the engine's language drifts. A timestamp of the last important message
 * lets low-priority calls back off for two minutes, and speakRepeat drives repeated speaking from
 * a Timer thread.
 */
package com.veltelix.iam_ok

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Native Android TTS motoru.
 * Android cihazın kendi TTS motorunu kullanır.
 */
object TtsManager {
    /**
     * Stays null until init runs, and goes back to null on a failed init or on shutdown, so the
     * next important speak rebuilds it.
     */
    private var tts: TextToSpeech? = null
    /**
     * Set only in the init callback, so a non-null engine can still be unusable until then.
     */
    private var isReady = false
    /**
     * Holds one message only, so a second important call made before the engine is ready replaces
     * the first.
     */
    private var pendingText: String? = null
    private var repeatJob: Timer? = null

    // Tamamı büyük harfli (en az 2 harfli) kelimeler harf harf okunmasın diye
    // küçültülüp yalnızca ilk harfi büyük bırakılır.
    private val WORD_REGEX = Regex("\\p{L}+")

    private val MULTI_SPACE = "\\s{2,}".toRegex()

    // Emoji/piktograf kod noktaları — sesli okunmamaları için önce silinir.
    private fun isDecorative(cp: Int): Boolean =
        cp in 0x1F000..0x1FAFF || cp in 0x1F1E6..0x1F1FF || cp in 0x2190..0x21FF ||
        cp in 0x2300..0x23FF || cp in 0x2460..0x24FF || cp in 0x25A0..0x27BF ||
        cp in 0x2B00..0x2BFF || cp in 0xFE00..0xFE0F || cp in 0x20D0..0x20FF ||
        cp == 0x200D || cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299

    // Dekoratif karakterler boşlukla değiştirilir, ardışık boşluklar teke indirilir
    fun stripEmojis(input: String): String {
        val b = StringBuilder(input.length)
        var i = 0
        // Walks the string by code point so that a symbol made of two chars is tested and replaced
        // as one unit.
        while (i < input.length) {
            val cp = input.codePointAt(i)
            val sz = Character.charCount(cp)
            b.append(if (isDecorative(cp)) " " else input.substring(i, i + sz))
            i += sz
        }
        // For example, "Hi 😀 there" becomes "Hi   there" after replacement and then "Hi there"
        // here.
        return MULTI_SPACE.replace(b.toString(), " ").trim()
    }

    fun stripAllCapsSpelling(input: String, locale: Locale): String =
        WORD_REGEX.replace(input) { m ->
            val word = m.value
            // Single letters such as "A" are left alone, and "SOS" becomes "Sos"; the locale
            // matters for casing, e.g. Turkish "İLAÇ" lowercases to "ilaç" and becomes "İlaç".
            if (word.length >= 2 && word == word.uppercase(locale)) {
                word.lowercase(locale).replaceFirstChar { it.uppercase(locale) }
            } else {
                word
            }
        }

    // Uygulama dil koduna karşılık gelen TTS yereli
    private fun resolveLocale(context: Context): Locale {
        val code = Str.languageCode(context)
        // Unlisted codes get a language-only locale with no country.
        return when (code) {
            "de" -> Locale("de", "DE")
            "fr" -> Locale("fr", "FR")
            "it" -> Locale("it", "IT")
            "es" -> Locale("es", "ES")
            "en" -> Locale("en", "US")
            "ar" -> Locale("ar", "SA")
            "tr" -> Locale("tr", "TR")
            "ru" -> Locale("ru", "RU")
            else -> Locale(code)
        }
    }

    fun init(context: Context) {
        // Returns even while the engine is still initialising, so repeated calls never create a
        // second engine.
        if (tts != null) return
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                isReady = true
                applyLanguage(context)
                // Bekleyen mesaj varsa şimdi oku
                pendingText?.let {
                    ensureAlarmVolume(context)
                    tts?.speak(it, TextToSpeech.QUEUE_ADD, buildAlarmParams(context), "iam_ok_tts")
                    pendingText = null
                }
                Log.d("IAM_OK_TTS", "TTS hazır")
            } else {
                // Clearing the engine lets a later important speak call init again.
                tts = null
                Log.e("IAM_OK_TTS", "TTS init başarısız: $status")
            }
        }
    }

    fun applyLanguage(context: Context) {
        val engine = tts ?: return
        val locale = resolveLocale(context)
        val prefs = context.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)

        // Dil verisi yoksa cihaz diline, o da yoksa İngilizceye düşülür ve kayda yazılır
        val avail = engine.isLanguageAvailable(locale)
        // Any non-negative availability result, whether language, country or variant level, counts
        // as usable; negative results mean missing data or no support.
        if (avail >= TextToSpeech.LANG_AVAILABLE) {
            engine.language = locale
            Log.d("IAM_OK_TTS", "Dil ayarlandı: ${locale.language}")
        } else {
            val fallback = if (engine.isLanguageAvailable(Locale.getDefault()) >= TextToSpeech.LANG_AVAILABLE)
                Locale.getDefault() else Locale.ENGLISH
            engine.language = fallback
            Log.w("IAM_OK_TTS", "Ses verisi yok (${locale.language}) — ${fallback.language} kullanılıyor")
            AlarmReceiver.writeActivityLog(
                context, "WARNING", "system",
                Str.get(context, "ktTtsLangMissing",
                        "🔊 %want% için sesli okuma verisi kurulu değil — anonslar %used% dilinde okunacak. Telefon ayarlarından o dilin ses paketini indirebilirsiniz.",
                    "want" to locale.language,
                    "used" to fallback.language
                )
            )
        }

        // Kayıtlı ses adı var mı? kontrol et
        val savedVoiceName = prefs.getString("tts_voice_name", null)
        if (savedVoiceName != null) {
            val targetVoice = engine.voices?.firstOrNull { it.name == savedVoiceName }
            // A saved voice is used only when its language matches the engine's current language,
            // so a voice from an earlier app language is ignored rather than overriding the
            // locale.
            if (targetVoice != null && targetVoice.locale.language == engine.language?.language) {
                engine.voice = targetVoice
                Log.d("IAM_OK_TTS", "Ses uygulandı: $savedVoiceName")
            } else {
                Log.d("IAM_OK_TTS", "Kayıtlı ses ($savedVoiceName) bu dile ait değil — atlandı")
            }
        }

        // Defaults of 1.0 mean normal rate and pitch when the user has never set them.
        val speed = prefs.getFloat("tts_speed", 1.0f)
        val pitch = prefs.getFloat("tts_pitch", 1.0f)
        engine.setSpeechRate(speed)
        engine.setPitch(pitch)
    }

    // ── Sesli okuma bütünlüğü ────────────────────────────────────────────
    // Son önemli okumanın zamanı
    @Volatile
    private var lastImportantSpeakAt: Long = 0L
    private const val IMPORTANT_GUARD_MS = 120_000L

    // Motor konuşuyorsa ya da son önemli okuma withinMs içindeyse true döner
    fun isBusyOrRecentImportant(withinMs: Long = IMPORTANT_GUARD_MS): Boolean {
        // isSpeaking errors count as not speaking; with the 0 initial timestamp the time check is
        // false until the first important speak, and a low-priority call 60 s after an important
        // one is still blocked, since 60000 < 120000.
        return try {
            tts?.isSpeaking ?: false
        } catch (_: Exception) {
            false
        }.let { speaking ->
            speaking || (System.currentTimeMillis() - lastImportantSpeakAt < withinMs)
        }
    }

    fun speak(context: Context, text: String, requireCompleteSpeech: Boolean = true) {
        // Cleaning runs first so text made only of symbols is dropped before it can affect the
        // timestamp or the engine.
        val clean = stripAllCapsSpelling(stripEmojis(text), resolveLocale(context))
        if (clean.isEmpty()) return

        // Low-priority messages never wait, queue or start the engine; they are simply dropped
        // while the engine talks or within the guard window.
        if (!requireCompleteSpeech && isBusyOrRecentImportant()) {
            Log.d("IAM_OK_TTS", "Düşük öncelikli TTS atlandı (hatırlatma meşgul): $clean")
            return
        }
        if (requireCompleteSpeech) {
            // The timestamp is set before readiness checks, so even a message parked in
            // pendingText blocks low-priority speech.
            lastImportantSpeakAt = System.currentTimeMillis()
        }

        // A low-priority call with no engine does not trigger init.
        if (tts == null) {
            if (requireCompleteSpeech) {
                pendingText = clean
                init(context)
            }
            return
        }
        if (!isReady) {
            if (requireCompleteSpeech) pendingText = clean
            return
        }
        // Motorun dili uygulama dilinden kaymışsa yeniden uygula
        val want = resolveLocale(context)
        val current = tts?.language?.language
        // Compares only language codes, so a country difference alone does not trigger reapplying.
        if (current != want.language) {
            Log.d("IAM_OK_TTS", "Dil kaymış ($current → ${want.language}) — yeniden uygulanıyor")
            applyLanguage(context)
        }
        // The alarm volume is raised if muted, then QUEUE_FLUSH cuts off anything already speaking
        // in favour of this message.
        ensureAlarmVolume(context)
        // ALARM ses kanalında oku
        tts?.speak(clean, TextToSpeech.QUEUE_FLUSH, buildAlarmParams(context), "iam_ok_tts")
        Log.d("IAM_OK_TTS", "Okunuyor: $clean")
    }

    fun speakRepeat(context: Context, text: String, intervalMs: Long = 10_000L) {
        // Cancels any previous loop and silences current speech, so only one repeat Timer exists
        // at a time.
        stopRepeat()
        speak(context, text)
        // The first tick comes after intervalMs, so with 10 000 ms the text is spoken at 0 s, 10
        // s, 20 s and so on; every tick is an important speak, which keeps low-priority messages
        // suppressed.
        repeatJob = Timer().also { timer ->
            timer.schedule(object : TimerTask() {
                override fun run() { speak(context, text) }
            }, intervalMs, intervalMs)
        }
    }

    fun stopRepeat() {
        repeatJob?.cancel()
        repeatJob = null
        // Also stops any speech in progress, not just future repeats.
        stop()
    }

    fun stop() {
        tts?.stop()
    }

    fun shutdown() {
        // A running repeat loop ends too, else its next tick would create the engine again.
        repeatJob?.cancel()
        repeatJob = null
        // Stops speech before releasing the engine, then clears readiness so later calls go
        // through init again.
        tts?.stop()
        tts?.shutdown()
        tts = null
        isReady = false
        Log.d("IAM_OK_TTS", "TTS kapatıldı")
    }

    // ── Ses yönetimi ─────────────────────────────────────────────────────────

    fun getAvailableVoices(context: Context): List<Map<String, String>> {
        val locale = resolveLocale(context)
        // Returns an empty list until the engine exists, even though the locale is already
        // resolved.
        val engine = tts ?: return emptyList()
        return engine.voices
            ?.filter { it.locale.language == locale.language && !it.isNetworkConnectionRequired }
            ?.sortedBy { it.name }
            ?.map { voice ->
                val gender = when {
                    // "female" is tested first because it also contains "male".
                    voice.name.lowercase().let { "female" in it || "#f" in it } -> "female"
                    voice.name.lowercase().let { "male" in it || "#m" in it } -> "male"
                    else -> ""
                }
                mapOf("name" to voice.name, "gender" to gender, "quality" to voice.quality.toString())
            } ?: emptyList()
    }

    fun setVoice(context: Context, voiceName: String) {
        val prefs = context.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
        // An empty name removes the saved choice and reapplies language settings through
        // applyLanguage.
        if (voiceName.isEmpty()) {
            prefs.edit().remove("tts_voice_name").apply()
            applyLanguage(context)
            return
        }
        prefs.edit().putString("tts_voice_name", voiceName).apply()
        // The preference is saved even when no engine or matching voice exists yet; applyLanguage
        // picks it up later.
        tts?.voices?.firstOrNull { it.name == voiceName }?.let { tts?.setVoice(it) }
    }

    fun getSelectedVoice(context: Context): String {
        return context.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
            .getString("tts_voice_name", "") ?: ""
    }

    fun setSpeed(context: Context, speed: Float) {
        context.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
            .edit().putFloat("tts_speed", speed).apply()
        tts?.setSpeechRate(speed)
    }

    fun setPitch(context: Context, pitch: Float) {
        context.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
            .edit().putFloat("tts_pitch", pitch).apply()
        tts?.setPitch(pitch)
    }

    // Ses kanalını ALARM olarak ayarla
    private fun buildAlarmParams(context: Context) = Bundle().apply {
        putInt(TextToSpeech.Engine.KEY_PARAM_STREAM,
            android.media.AudioManager.STREAM_ALARM)
    }

    // Alarm ses seviyesi sıfırsa TTS duyulmaz → alarm sesini en yüksek seviyenin %70'ine çek
    private fun ensureAlarmVolume(context: Context) {
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
            val current = am.getStreamVolume(android.media.AudioManager.STREAM_ALARM)
            val max = am.getStreamMaxVolume(android.media.AudioManager.STREAM_ALARM)
            if (current == 0) {
                // With a maximum of 7, the volume becomes (7 × 0.7).toInt() = 4; a non-zero volume
                // is never changed.
                am.setStreamVolume(android.media.AudioManager.STREAM_ALARM, (max * 0.7).toInt(), 0)
                Log.d("IAM_OK_TTS", "Alarm volume 0 idi — ${(max * 0.7).toInt()}/$max'e ayarlandı")
            }
        } catch (_: Exception) {}
    }
}
