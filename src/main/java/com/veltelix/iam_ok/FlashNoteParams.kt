/*
 * Carries flash-note settings through Intent extras. writeTo stores every property under a key
 * made of the "fn_" prefix plus the property name, and fromIntent reads the same keys back, so a
 * round trip reproduces the object. fallbackNotifId derives a notification id from the kind and
 * from the id field that belongs to that kind.
 */
package com.veltelix.iam_ok

import android.content.Intent

/**
 * Flash not parametreleri — tek kaynak taşıyıcı.
 *
 * Intent extras'ına `fn_` önekiyle yazılır ve oradan okunur.
 */
data class FlashNoteParams(
    val title: String,
    val note: String,
    val kind: String = KIND_GENERIC,
    val id: Int = -1,
    val durationSec: Int = 30,
    val hzId: Int = -1,
    val hzRepeat: String = "surekli",
    val hzNote: String = "",
    val hzCategory: Int = 7,
    val hzTime: String = "",
    val khId: Int = -1,
    val khSnoozeMin: Int = 12 * 60,
    val khRepeat: String = "always",
    val tzId: Int = -1
) {

    /**
     * Fills the given intent in place and returns it, so calls can be chained. The key strings
     * must stay identical to those in fromIntent, or values silently fall back to defaults.
     */
    fun writeTo(intent: Intent): Intent {
        intent.putExtra("${EXTRA_PREFIX}title", title)
        intent.putExtra("${EXTRA_PREFIX}note", note)
        intent.putExtra("${EXTRA_PREFIX}kind", kind)
        intent.putExtra("${EXTRA_PREFIX}id", id)
        intent.putExtra("${EXTRA_PREFIX}durationSec", durationSec)
        intent.putExtra("${EXTRA_PREFIX}hzId", hzId)
        intent.putExtra("${EXTRA_PREFIX}hzRepeat", hzRepeat)
        intent.putExtra("${EXTRA_PREFIX}hzNote", hzNote)
        intent.putExtra("${EXTRA_PREFIX}hzCategory", hzCategory)
        intent.putExtra("${EXTRA_PREFIX}hzTime", hzTime)
        intent.putExtra("${EXTRA_PREFIX}khId", khId)
        intent.putExtra("${EXTRA_PREFIX}khSnoozeMin", khSnoozeMin)
        intent.putExtra("${EXTRA_PREFIX}khRepeat", khRepeat)
        intent.putExtra("${EXTRA_PREFIX}tzId", tzId)
        return intent
    }

    /**
     * Yedek bildirim id'si: türe göre milyonluk blok + 77000 tabanı +
     * türe ait id'nin mutlak değerinin son altı hanesi.
     */
    val fallbackNotifId: Int
        get() {
            // Generic and unrecognised kinds share offset 5. Each block spans 1,000,000 ids, so KZ
            // covers 77000..1076999 and different kinds never overlap.
            val kindOffset = when (kind) {
                KIND_HZ -> 1
                KIND_KZ -> 0
                KIND_TZ -> 2
                KIND_KH -> 3
                KIND_OGT -> 4
                else -> 5
            }
            // KZ, OGT and generic kinds all use the plain id field.
            val rawId = when (kind) {
                KIND_HZ -> hzId
                KIND_KH -> khId
                KIND_TZ -> tzId
                else -> id
            }
            // abs(Int.MIN_VALUE) stays negative, so it is mapped to 0 to keep idPart within
            // 0..999999. The default -1 gives idPart 1.
            val idPart = if (rawId == Int.MIN_VALUE) 0 else (kotlin.math.abs(rawId) % 1_000_000)
            // For kind "hz" with hzId 1234567: 77000 + 1000000 + 234567 = 1311567. The largest
            // result, 6076999, fits easily in Int.
            return NOTIF_BASE + kindOffset * 1_000_000 + idPart
        }

    companion object {
        const val KIND_GENERIC = "generic"
        const val KIND_KZ = "kz"
        const val KIND_HZ = "hz"
        const val KIND_TZ = "tz"
        const val KIND_KH = "kh"
        const val KIND_OGT = "ogt"

        private const val EXTRA_PREFIX = "fn_"
        private const val NOTIF_BASE = 77000

        /**
         * Missing keys take the same defaults as the constructor, so an intent without fn_ extras
         * yields empty title and note with kind "generic".
         */
        fun fromIntent(intent: Intent): FlashNoteParams {
            return FlashNoteParams(
                title = intent.getStringExtra("${EXTRA_PREFIX}title") ?: "",
                note = intent.getStringExtra("${EXTRA_PREFIX}note") ?: "",
                kind = intent.getStringExtra("${EXTRA_PREFIX}kind") ?: KIND_GENERIC,
                id = intent.getIntExtra("${EXTRA_PREFIX}id", -1),
                durationSec = intent.getIntExtra("${EXTRA_PREFIX}durationSec", 30),
                hzId = intent.getIntExtra("${EXTRA_PREFIX}hzId", -1),
                hzRepeat = intent.getStringExtra("${EXTRA_PREFIX}hzRepeat")
                    ?: "surekli",
                hzNote = intent.getStringExtra("${EXTRA_PREFIX}hzNote") ?: "",
                hzCategory = intent.getIntExtra("${EXTRA_PREFIX}hzCategory", 7),
                hzTime = intent.getStringExtra("${EXTRA_PREFIX}hzTime") ?: "",
                khId = intent.getIntExtra("${EXTRA_PREFIX}khId", -1),
                khSnoozeMin = intent.getIntExtra("${EXTRA_PREFIX}khSnoozeMin", 12 * 60),
                khRepeat = intent.getStringExtra("${EXTRA_PREFIX}khRepeat")
                    ?: "always",
                tzId = intent.getIntExtra("${EXTRA_PREFIX}tzId", -1)
            )
        }
    }
}
