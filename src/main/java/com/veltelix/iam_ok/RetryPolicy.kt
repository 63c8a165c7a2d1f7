package com.veltelix.iam_ok

/** Yeniden deneme politikasi.
 *
 *  3 deneme / 5 dk, sonrasi kademeli olarak 30 dk'ya kadar uzar.
 */
object RetryPolicy {

    /** Normal deneme araligi (5 dakika). */
    const val BASE_INTERVAL_MS = 5 * 60 * 1000L

    /** Bu kadar denemeden sonra yavaslama basliyor. */
    const val MAX_NORMAL_RETRY = 3

    /**
     * Retry sayacina gore bekleme suresini doner.
     *
     * @param retryCount Kacinci deneme
     * @param baseIntervalMs Normal yeniden deneme araligi. Varsayilan [BASE_INTERVAL_MS] (5 dk).
     */
    fun intervalMs(retryCount: Int, baseIntervalMs: Long = BASE_INTERVAL_MS): Long = when {
        // Counts up to 3 use baseIntervalMs. Later counts use fixed 10, 20 and 30 minute waits
        // that ignore baseIntervalMs, so count 5 waits 20 minutes even with a custom base.
        retryCount <= MAX_NORMAL_RETRY -> baseIntervalMs
        retryCount == 4 -> 10 * 60 * 1000L
        retryCount == 5 -> 20 * 60 * 1000L
        else -> 30 * 60 * 1000L // 6+ deneme
    }
}
