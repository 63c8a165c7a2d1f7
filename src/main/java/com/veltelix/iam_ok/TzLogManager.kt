package com.veltelix.iam_ok

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object TzLogManager {

    private const val PREFS_NAME = "iam_ok_tz_logs"
    private const val KEY_LOGS   = "tz_logs_json"
    private const val MAX_LOGS   = 200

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
        val prefs   = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key is read as an empty array.
        val arr     = JSONArray(prefs.getString(KEY_LOGS, "[]") ?: "[]")
        val newLog  = JSONObject().apply {
            put("id",             id)
            put("title",          title)
            put("note",           note)
            put("categoryIndex",  categoryIndex)
            put("triggeredAtMs",  System.currentTimeMillis())
            // JSONObject.NULL keeps the key present, so isNull("seenAtMs") is true until the entry
            // is marked.
            put("seenAtMs",       JSONObject.NULL)
            put("isPreWarning",   isPreWarning)
            put("daysLeft",       daysLeft)
        }
        val newArr = JSONArray()
        newArr.put(newLog)
        // The newest entry is stored first. One new entry plus at most 199 old ones keeps the list
        // at 200, so the oldest entries are dropped.
        for (i in 0 until minOf(arr.length(), MAX_LOGS - 1)) {
            newArr.put(arr.getJSONObject(i))
        }
        prefs.edit().putString(KEY_LOGS, newArr.toString()).apply()
        android.util.Log.d("IAM_OK_TZ", "TzLog eklendi: id=$id title=$title preWarning=$isPreWarning")
    }

    fun markSeen(context: Context, id: Int) {
        val prefs  = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val arr    = JSONArray(prefs.getString(KEY_LOGS, "[]") ?: "[]")
        val now    = System.currentTimeMillis()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            // The scan starts from the front, so only the most recent unseen entry with this id is
            // marked. Older duplicates stay unseen.
            if (obj.getInt("id") == id && obj.isNull("seenAtMs")) {
                obj.put("seenAtMs", now); break
            }
        }
        prefs.edit().putString(KEY_LOGS, arr.toString()).apply()
        android.util.Log.d("IAM_OK_TZ", "TzLog görüldü: id=$id")
    }

    fun getLogs(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LOGS, "[]") ?: "[]"

    fun clearLogs(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_LOGS, "[]").apply()
        android.util.Log.d("IAM_OK_TZ", "TzLog temizlendi")
    }
}
