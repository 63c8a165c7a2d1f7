package com.veltelix.iam_ok

/**
 * Cihazı yüzü yukarı → yüzü aşağı kısa bir dönüşle çevirme ("flip")
 * hareketini tespit eder. [feed] her Z-ekseni ivme örneği için çağrılır;
 * zaman damgası isteğe bağlı olarak verilebilir.
 */
class FlipGestureDetector {

    companion object {
        private const val FACE_UP_THRESHOLD   =  7.5f
        private const val FACE_DOWN_THRESHOLD = -8.0f
        private const val STABLE_TIME_MS      = 150
        private const val MAX_FLIP_DURATION   = 2500
        private const val FLIP_COOLDOWN_MS    = 1500L
    }

    private var isFaceUp     = false
    private var faceUpTime   = 0L
    private var lastFlipTime = 0L

    /**
     * Returns true once per flip: z above 7.5, then below -8.0 within 150–2500 ms. Example:
     * face-up at 1000 and face-down at 1800 is 800 ms, so true. For the next 1500 ms all input is
     * dropped without updating state.
     */
    fun feed(zAxis: Float, now: Long = System.currentTimeMillis()): Boolean {
        if (now - lastFlipTime < FLIP_COOLDOWN_MS) return false

        when {
            zAxis > FACE_UP_THRESHOLD -> {
                // Duration is measured from the latest face-up sample, so a phone that lay
                // face-up for a while still counts only the turn itself.
                isFaceUp = true; faceUpTime = now
            }
            zAxis < FACE_DOWN_THRESHOLD -> {
                if (isFaceUp) {
                    val duration = (now - faceUpTime).toInt()
                    isFaceUp = false
                    if (duration in STABLE_TIME_MS..MAX_FLIP_DURATION) {
                        lastFlipTime = now
                        return true
                    }
                }
            }
            else -> {
                // Between the thresholds, a face-up older than 2500 ms is forgotten.
                if (isFaceUp && (now - faceUpTime) > MAX_FLIP_DURATION) isFaceUp = false
            }
        }
        return false
    }

    /**
     * lastFlipTime is kept, so an active cooldown still applies after reset.
     */
    fun reset() { isFaceUp = false; faceUpTime = 0L }
}
