/*
 * Keeps the reminder history as one JSON array, newest first and capped at 200 entries. onMissed
 * always adds a fresh unseen entry at the front. onSeen marks the newest unseen entry with the
 * same id, or adds an already-seen entry when none is found. Both are synchronized on this object,
 * so their read-modify-write steps do not interleave within the process. exportAsText renders the
 * same array as one text line per entry.
 */
package com.veltelix.iam_ok

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Hatırlatıcı (HZ) geçmişi: filesDir/hz_log.json — Dart'ın get/setHzLogJson çağrıları aynı dosyayı
 * okur/yazar. Görülmemiş kayıtlarda seenAtMs alanı hiç yoktur (okunmamış sayısı bunu sayar).
 */
object HzLogManager {

    private const val FILE_NAME = "hz_log.json"
    /**
     * The cap counts the new entry, so each insert keeps at most 199 older entries.
     */
    private const val MAX_LOGS  = 200

    /** Kayıtlar, en yenisi başta; dosya yoksa ya da bozuksa boş dizi. */
    fun readLogs(context: Context): JSONArray = readLogFile(context, FILE_NAME)

    private fun writeLogs(context: Context, arr: JSONArray) = writeLogFile(context, FILE_NAME, arr)

    private fun entry(id: Int, category: Int, time: String, note: String, now: Long) = JSONObject().apply {
        put("id", id)
        put("category", category)
        put("time", time)
        put("note", note)
        put("triggeredAtMs", now)
    }

    /** Hatırlatıcı ilk kez tetiklendi, henüz görülmedi: seenAtMs'siz yeni kayıt başa eklenir. */
    @Synchronized
    fun onMissed(context: Context, id: Int, category: Int, time: String, note: String) {
        val arr = readLogs(context)
        val kept = JSONArray().put(entry(id, category, time, note, System.currentTimeMillis()))
        // Example: with 200 stored, the new entry plus the first 199 are kept and the oldest is
        // dropped.
        for (i in 0 until minOf(arr.length(), MAX_LOGS - 1)) kept.put(arr.get(i))
        writeLogs(context, kept)
        Log.d("IAM_OK_HZ", "HzLog görülmedi: id=$id time=$time")
    }

    /**
     * "Gördüm": bu id'nin en yeni görülmemiş kaydı işaretlenir; hiç yoksa (kayıt silinmişse)
     * görülmüş olarak yeni bir kayıt eklenir.
     */
    @Synchronized
    fun onSeen(context: Context, id: Int, category: Int, time: String, note: String) {
        val arr = readLogs(context)
        val now = System.currentTimeMillis()
        // The scan starts at index 0, the newest entry, so only the newest unseen entry for this
        // id is marked and older unseen ones stay unseen.
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            if (obj.optInt("id", -1) == id && !obj.has("seenAtMs")) {
                obj.put("seenAtMs", now)
                writeLogs(context, arr)
                Log.d("IAM_OK_HZ", "HzLog görüldü: id=$id")
                return
            }
        }
        // This entry is created already seen, with triggeredAtMs and seenAtMs both set to now.
        val kept = JSONArray().put(entry(id, category, time, note, now).put("seenAtMs", now))
        for (i in 0 until minOf(arr.length(), MAX_LOGS - 1)) kept.put(arr.get(i))
        writeLogs(context, kept)
        Log.d("IAM_OK_HZ", "HzLog görüldü (yeni kayıt): id=$id")
    }

    fun clearAll(context: Context) {
        writeLogs(context, JSONArray())
        Log.d("IAM_OK_HZ", "HzLog temizlendi")
    }

    /** Paylaşım için düz metin: kayıt başına bir satır. */
    fun exportAsText(context: Context): String {
        val arr = readLogs(context)
        // This format includes the year, unlike the history screen.
        val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
        val sb = StringBuilder()
        sb.append(Str.get(context, "ktHzLogExportTitle", "Hatırlatıcı Geçmişi")).append('\n')
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val cat = o.optInt("category", 7)
            val status = if (o.has("seenAtMs"))
                Str.get(context, "ktHzLogSeen", "✅ Görüldü %at%", "at" to fmt.format(Date(o.optLong("seenAtMs"))))
            else Str.get(context, "ktHzLogMissed", "⏰ Görülmedi")
            // Each line reads trigger time | emoji label | time | note | status, e.g. "05.03.2024
            // 09:00 | … | 09:00 | note | ⏰ Görülmedi".
            sb.append(fmt.format(Date(o.optLong("triggeredAtMs")))).append(" | ")
                .append(ReminderReceiver.categoryEmoji(context, cat)).append(' ')
                .append(ReminderReceiver.categoryLabel(context, cat)).append(" | ")
                .append(o.optString("time")).append(" | ")
                .append(o.optString("note")).append(" | ")
                .append(status).append('\n')
        }
        return sb.toString()
    }
}
