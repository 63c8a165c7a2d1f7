/*
 * Converts between a Quill delta JSON array and a list of checklist lines, and between those lines
 * and newline-separated plain text. parse gathers text across inserts in a buffer until a newline
 * closes a line, and takes that line's checked state from the list attribute of the op holding the
 * newline. build writes each non-blank trimmed line as a text insert followed by a newline insert
 * marked checked or unchecked. The plain-text helpers drop blank lines and lose the checked state.
 */
package com.veltelix.iam_ok

import org.json.JSONArray
import org.json.JSONObject

/**
 * Quill delta JSON (list attribute) <-> düz metin satır listesi dönüşümü.
 * Her liste satırı tek bir '\n' insert ile kapanır.
 */
object QuillTodoDelta {

    private const val ATTR_LIST = "list"
    private const val VALUE_CHECKED = "checked"

    data class Line(
        var text: String,
        var checked: Boolean,
    )

    fun parse(json: String?): List<Line> {
        /**
         * Null or blank input returns an empty list before any JSON parsing.
         */
        val text = json?.takeIf { !it.isBlank() } ?: return emptyList()
        return try {
            val ops = JSONArray(text)
            val out = ArrayList<Line>()
            val buf = StringBuilder()
            for (k in 0 until ops.length()) {
                val op = ops.optJSONObject(k) ?: continue
                val insert = op.opt("insert") as? String ?: continue
                val attrs = op.optJSONObject("attributes")
                // Checked is read per op, so a line takes the state of the op that holds its
                // newline. For example, in
                // [{"insert":"Milk"},{"insert":"\n","attributes":{"list":"checked"}}], "Milk" is
                // buffered from the first op and the second op closes it as checked.
                val checked = attrs?.optString(ATTR_LIST) == VALUE_CHECKED
                var start = 0
                while (true) {
                    val idx = insert.indexOf('\n', start)
                    if (idx < 0) {
                        buf.append(insert.substring(start))
                        break
                    }
                    buf.append(insert.substring(start, idx))
                    out.add(Line(buf.toString(), checked))
                    buf.setLength(0)
                    start = idx + 1
                }
            }
            // Trailing text with no closing newline still becomes a line, always unchecked.
            if (buf.isNotEmpty()) {
                out.add(Line(buf.toString(), false))
            }
            // Blank lines are dropped, but kept texts are not trimmed here, unlike in build.
            ArrayList(out.filter { !it.text.isBlank() })
        } catch (e: Exception) {
            // Any malformed JSON discards everything and yields an empty list, not a partial one.
            emptyList()
        }
    }

    fun build(lines: List<Line>): String {
        val ops = JSONArray()
        for (line in lines) {
            val t = line.text.trim()
            if (t.isEmpty()) continue
            ops.put(JSONObject().put("insert", t))
            val nl = JSONObject()
            nl.put("insert", "\n")
            nl.put(
                "attributes",
                JSONObject().put(ATTR_LIST, if (line.checked) VALUE_CHECKED else "unchecked"),
            )
            ops.put(nl)
        }
        // With no items, a single bare newline insert is written, so the result is never an empty
        // array.
        if (ops.length() == 0) {
            ops.put(JSONObject().put("insert", "\n"))
        }
        return ops.toString()
    }

    fun toPlainText(lines: List<Line>): String =
        lines.map { it.text.trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")

    /**
     * Each line is trimmed (which also strips a trailing carriage return) and starts unchecked.
     */
    fun fromPlainText(text: String): List<Line> =
        text.split("\n")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { Line(it, false) }
}
