package com.veltelix.iam_ok

/** Notification text helpers. */
object NotifText {
    /**
     * [body] with the note on a line of its own, unless the note is empty or the body or the
     * [title] already show it.
     */
    @JvmStatic
    @JvmOverloads
    fun withNote(body: String, note: String?, title: String? = null): String {
        val n = note?.trim().orEmpty()
        if (n.isEmpty() || body.contains(n) || (title != null && title.contains(n))) return body
        if (body.isBlank()) return n
        return "$body\n📝 $n"
    }
}
