/*
 * Keeps the location-reminder history as one JSON array, newest first and capped at 200 entries.
 * Unseen entries store seenAtMs as JSON null. writeLog adds an entry at the front, and markSeen
 * stamps the newest unseen entry for an id. All three methods are synchronized on this object.
 */
package com.veltelix.iam_ok

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

// Konum hatırlatma (KH) geçmişi: filesDir/kh_log.json (Dart'ın get/setKhLogJson'u aynı dosyayı okur/yazar)
object KhLogManager {
    private const val TAG = "IAM_OK_KH"
    private const val FILE_NAME = "kh_log.json"
    private const val MAX_LOGS = 200

    fun readLogs(context: Context): JSONArray = readLogFile(context, FILE_NAME)

    private fun save(context: Context, arr: JSONArray) = writeLogFile(context, FILE_NAME, arr)

    @Synchronized
    fun writeLog(context: Context, id: Int, title: String, note: String) {
        val current = readLogs(context)
        val kept = JSONArray().apply {
            put(JSONObject().apply {
                put("id", id)
                put("title", title)
                put("note", note)
                put("triggeredAtMs", System.currentTimeMillis())
                // Storing an explicit null lets markSeen find the entry with isNull, which is also
                // true when the key is missing.
                put("seenAtMs", JSONObject.NULL)
            })
            // En yeni başta; en eski 200'ün ötesi düşer
            for (i in 0 until minOf(current.length(), MAX_LOGS - 1)) put(current.getJSONObject(i))
        }
        save(context, kept)
        Log.d(TAG, "KhLog eklendi: id=$id title=$title")
    }

    @Synchronized
    fun markSeen(context: Context, id: Int) {
        val arr = readLogs(context)
        val now = System.currentTimeMillis()
        // Scanning from index 0 finds the newest match; break stops after one entry is marked.
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            if (obj.optInt("id", -1) == id && obj.isNull("seenAtMs")) {
                obj.put("seenAtMs", now); break
            }
        }
        // The file is rewritten even when no entry matched, leaving the content unchanged.
        save(context, arr)
        Log.d(TAG, "KhLog görüldü: id=$id")
    }

    @Synchronized
    fun clearAll(context: Context) {
        save(context, JSONArray())
        Log.d(TAG, "KhLog temizlendi")
    }
}
