package com.veltelix.iam_ok

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * Native user-facing text. The Dart side stores its localized native strings in
 * FlutterSharedPreferences under "flutter.<key>"; a key it has not stored gives the call site's
 * Turkish fallback. Strings are cached until [invalidate] (MA `ktStringsInvalidate`).
 * `%name%` placeholders are filled from the pairs; a `{name}` placeholder in a stored string or
 * template is read as `%name%`.
 */
object Str {
    private const val PREFS = "FlutterSharedPreferences"
    private const val PREFIX = "flutter."
    private const val MISSING = "\u0000"

    private val BRACE_PLACEHOLDER = Regex("\\{([A-Za-z_][A-Za-z0-9_]*)\\}")
    private val cache = ConcurrentHashMap<String, String>()

    @JvmStatic
    fun get(ctx: Context, key: String, fallback: String, vararg pairs: Pair<String, Any?>): String =
        fill(stored(ctx, key) ?: fallback, pairs)

    /**
     * The user's template [tmplKey] (FlutterSharedPreferences, not cached: the Dart side syncs it)
     * when it is not blank, else the string [key].
     */
    @JvmStatic
    fun template(ctx: Context, tmplKey: String, key: String, fallback: String, vararg pairs: Pair<String, Any?>): String {
        val user = readFlutterString(ctx, tmplKey)
        return if (!user.isNullOrBlank()) fill(user, pairs) else get(ctx, key, fallback, *pairs)
    }

    @JvmStatic
    fun languageCode(ctx: Context): String = get(ctx, "ktLangCode", "tr")

    @JvmStatic
    fun invalidate() {
        cache.clear()
    }

    /** The native form `%name%` of a `{name}` placeholder. */
    @JvmStatic
    fun placeholderText(match: MatchResult): String = "%" + match.groupValues[1] + "%"

    private fun stored(ctx: Context, key: String): String? {
        val cached = cache.getOrPut(key) {
            readFlutterString(ctx, key)?.takeIf { it.isNotEmpty() } ?: MISSING
        }
        return if (cached == MISSING) null else cached
    }

    private fun readFlutterString(ctx: Context, key: String): String? = try {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREFIX + key, null)
    } catch (_: ClassCastException) {
        null
    }

    private fun fill(text: String, pairs: Array<out Pair<String, Any?>>): String {
        var out = if (text.indexOf('{') >= 0) BRACE_PLACEHOLDER.replace(text) { sequence.generator.DispatchingFunction(11).invoke(it) as String } else text
        for ((name, value) in pairs) {
            out = out.replace("%$name%", value?.toString() ?: "")
        }
        return out
    }
}
