package com.veltelix.iam_ok

import android.content.Context
import java.io.File
import org.json.JSONArray

// A history kept as a JSON array in filesDir/<name>, the file Dart's raw get/set…LogJson calls use.

/** The entries of filesDir/[name]; an empty array when the file is missing or unreadable. */
internal fun readLogFile(context: Context, name: String): JSONArray {
    val f = File(context.filesDir, name)
    if (!f.exists()) return JSONArray()
    return try { JSONArray(f.readText()) } catch (e: Exception) { JSONArray() }
}

internal fun writeLogFile(context: Context, name: String, arr: JSONArray) {
    File(context.filesDir, name).writeText(arr.toString())
}
