/*
 * Keeps a newest-first log of holiday events as one JSON array string in the iam_ok_ogt_logs
 * preferences. addLog puts an entry at the front and trims the list to 200. clearLogs writes an
 * empty array, and getLogs returns the raw string for callers to parse.
 */
package com.veltelix.iam_ok

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object HolidayLogManager {
    private const val KEY_LOGS = "ogt_logs_json"
    private const val MAX_LOGS = 200
    private const val PREFS_NAME = "iam_ok_ogt_logs"

    fun addLog(context: Context, title: String, note: String, holidayType: String, dateStr: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key parses as an empty array, but a stored value that is not valid JSON makes
        // JSONArray throw out of addLog.
        val current = JSONArray(prefs.getString(KEY_LOGS, "[]") ?: "[]")
        val nowMs = System.currentTimeMillis()

        val newLog = JSONObject().apply {
            // The id is the hash of date plus type, so the same holiday on the same date always
            // gets the same id, and repeated entries are not merged.
            put("id", (dateStr + holidayType).hashCode())
            put("title", title)
            put("note", note)
            put("holidayType", holidayType)
            put("triggeredAtMs", nowMs)
            // Both timestamps are set to now, so the entry is stored as already seen.
            put("seenAtMs", nowMs)
        }

        val kept = JSONArray().apply {
            put(newLog)
            // The new entry goes first, followed by at most 199 older ones. With 200 already
            // stored, the oldest is dropped and the size stays 200.
            for (i in 0 until minOf(current.length(), MAX_LOGS - 1)) {
                put(current.getJSONObject(i))
            }
        }
        prefs.edit().putString(KEY_LOGS, kept.toString()).apply()
        Log.d("IAM_OK_OGT", "OgtLog eklendi: $title ($holidayType)")
    }

    fun clearLogs(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_LOGS, "[]").apply()
        Log.d("IAM_OK_OGT", "OgtLog temizlendi")
    }

    fun getLogs(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_LOGS, "[]") ?: "[]"
    }
}
