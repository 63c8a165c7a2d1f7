/*
 * Keeps a newest-first JSON list of trigger records for reminder items in a file that the Dart
 * side also reads and writes. Each call reads the whole array, changes it, and writes it all back.
 * addLog prepends a record with a null seen time, markSeen stamps one, getLogs returns the raw
 * JSON text, and clearLogs empties the file.
 */
package com.veltelix.iam_ok

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object TzLogManager {

    private const val PREFS_NAME = "iam_ok_tz_logs"
    private const val KEY_LOGS   = "tz_logs_json"
    /**
     * The cap covers the new entry plus the kept old ones.
     */
    private const val MAX_LOGS   = 200
    // Kayıtlar Dart'ın get/setTzLogJson ile okuyup yazdığı filesDir/tz_log.json dosyasında tutulur.
    private const val FILE_NAME  = "tz_log.json"

    private fun read(context: Context): JSONArray = readLogFile(context, FILE_NAME)

    private fun write(context: Context, arr: JSONArray) = writeLogFile(context, FILE_NAME, arr)

    /**
     * id             : tetiklenen öğenin id'si
     * title          : öğe başlığı
     * note           : öğe notu
     * categoryIndex  : kategori indeksi
     * isPreWarning   : true → erken uyarı, false → gerçek tarihi geldi
     * daysLeft       : kalan gün sayısı (uyarıda anlamlı)
     */
    fun addLog(
        context: Context,
        id: Int,
        title: String,
        note: String,
        categoryIndex: Int,
        isPreWarning: Boolean,
        daysLeft: Int
    ) {
        // A missing or unreadable file is read as an empty array.
        val arr     = read(context)
        val newLog  = JSONObject().apply {
            put("id",             id)
            put("title",          title)
            put("note",           note)
            put("categoryIndex",  categoryIndex)
            put("triggeredAtMs",  System.currentTimeMillis())
            put("seenAtMs",       JSONObject.NULL)
            put("isPreWarning",   isPreWarning)
            put("daysLeft",       daysLeft)
        }
        val newArr = JSONArray()
        newArr.put(newLog)
        // The new record goes at index 0 and at most 199 older ones follow, so a file of 200
        // entries loses its oldest.
        for (i in 0 until minOf(arr.length(), MAX_LOGS - 1)) {
            newArr.put(arr.getJSONObject(i))
        }
        write(context, newArr)
        android.util.Log.d("IAM_OK_TZ", "TzLog eklendi: id=$id title=$title preWarning=$isPreWarning")
    }

    fun markSeen(context: Context, id: Int) {
        val arr    = read(context)
        val now    = System.currentTimeMillis()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            // Scanning from index 0 marks the newest unseen entry for that id, and entries that
            // are already stamped keep their original time.
            if (obj.getInt("id") == id && obj.isNull("seenAtMs")) {
                obj.put("seenAtMs", now); break
            }
        }
        // The array is written back even when no entry matched.
        write(context, arr)
        android.util.Log.d("IAM_OK_TZ", "TzLog görüldü: id=$id")
    }

    /**
     * Returns the array as a JSON string, "[]" when empty.
     */
    fun getLogs(context: Context): String = read(context).toString()

    fun clearLogs(context: Context) {
        write(context, JSONArray())
        android.util.Log.d("IAM_OK_TZ", "TzLog temizlendi")
    }
}
