/*
 * Shows the reminder log on a card over a dimmed window, with three chips that filter entries by
 * whether they carry seenAtMs. onCreate builds the chips, a fixed-height scrolling list and two
 * footer buttons, then calls showFilter(FILTER_ALL) so the list is filled on first display. Each
 * chip tap calls showFilter, which stores the key, restyles every chip and rebuilds the list from
 * a fresh HzLogManager read. Taps reach the static companion methods through
 * ActivityViewClickListener and HzHistorySupplier objects, whose kind numbers must match those
 * documented on those methods.
 */
package com.veltelix.iam_ok

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Hatırlatıcı geçmişi (HzLogManager): çipler neyin listeleneceğini seçer (tümü / görülmeyenler /
 * görülenler); alt butonlar uygulamadaki geçmiş sayfasını açar ya da ekranı kapatır.
 */
class HzHistoryActivity : Activity() {

    companion object {
        /**
         * Only FILTER_MISSED and FILTER_SEEN narrow the list; any other key, FILTER_ALL included,
         * lists every entry.
         */
        const val FILTER_ALL = "all"
        const val FILTER_MISSED = "missed"
        const val FILTER_SEEN = "seen"

        /** ActivityViewClickListener tür 3: alt butonlar. */
        @JvmStatic fun onFooterButtonClicked(action: () -> Any?, v: View) { action.invoke() }
        /** ActivityViewClickListener tür 4: filtre çipleri. */
        @JvmStatic fun onChipClicked(action: () -> Any?, v: View) { action.invoke() }

        /** HzHistorySupplier tür 0: geçmişi uygulamada aç. */
        @JvmStatic fun openHistoryInApp(a: HzHistoryActivity): Any {
            // Unit is returned as Any to fit the supplier's result type.
            openAppAtPage(a, PAGE_REMINDER_HISTORY); return Unit
        }
        /** HzHistorySupplier tür 1: kapat. */
        @JvmStatic fun finishActivity(a: HzHistoryActivity): Any { a.finish(); return Unit }

        /** Entries of [logs] that [filter] lists, in stored (newest first) order. */
        fun filterLogs(logs: org.json.JSONArray, filter: String): List<JSONObject> =
            (0 until logs.length()).mapNotNull { logs.optJSONObject(it) }.filter {
                when (filter) {
                    // Example: entries [A without seenAtMs, B with it] give [A] for missed, [B]
                    // for seen, and [A, B] for all; elements that are not objects are dropped
                    // first.
                    FILTER_MISSED -> !it.has("seenAtMs")
                    FILTER_SEEN -> it.has("seenAtMs")
                    else -> true
                }
            }
    }

    private val navy = Color.parseColor("#002244")
    private val amber = Color.parseColor("#E65100")
    private lateinit var list: LinearLayout
    /**
     * Holds all three chips by key so showFilter can restyle each of them on every change.
     */
    private val chips = mutableMapOf<String, TextView>()
    /**
     * Readable from outside but set only by showFilter.
     */
    var filter = FILTER_ALL
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#66000000")))

        val card = screenCard(this)
        card.addView(screenHeading(this, Str.get(this, "ktHhTitle", "⏰ Hatırlatıcı Geçmişi"), navy, 10))

        val chipRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        listOf(
            FILTER_ALL to Str.get(this, "ktHhAll", "Tümü"),
            FILTER_MISSED to Str.get(this, "ktHhMissed", "Görülmedi"),
            FILTER_SEEN to Str.get(this, "ktHhSeen", "Görüldü"),
        ).forEach { (key, label) ->
            val chip = TextView(this).apply {
                text = label; textSize = 12f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
                setPadding(0, dpI(7), 0, dpI(7))
                // Zero width with weight 1 makes the three chips share the row equally.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginStart = dpI(3); marginEnd = dpI(3) }
                // Each chip's lambda captures its own key, so a tap selects that chip's filter.
                val action = { showFilter(key); Unit }
                setOnClickListener(ActivityViewClickListener(action, 4))
            }
            chips[key] = chip; chipRow.addView(chip)
        }
        card.addView(chipRow)

        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, dpI(8), 0, 0) }
        // The list scrolls inside a fixed 360 dp height, so a long log does not stretch the card.
        card.addView(ScrollView(this).apply { addView(list) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpI(360)))

        card.addView(screenRow(this,
            footerButton("Kapat", false, HzHistorySupplier(this, 1)),
            footerButton(Str.get(this, "ktCommonOpenApp", "Uygulamayı Aç"), true, HzHistorySupplier(this, 0)),
            topDp = 12))

        setContentView(screenRoot(this, card, 40))
        showFilter(FILTER_ALL)
    }

    /** Lists the entries [key] chooses and marks its chip. */
    private fun showFilter(key: String) {
        filter = key
        chips.forEach { (k, chip) -> styleScreenToggle(this, chip, k == key, amber, 14f) }
        // The list is rebuilt from scratch on every call, so repeated taps never duplicate rows.
        list.removeAllViews()
        // The file is re-read on each call, so entries written while the screen is open appear
        // after the next chip tap.
        val entries = filterLogs(HzLogManager.readLogs(this), key)
        if (entries.isEmpty()) {
            list.addView(screenEmptyText(this, Str.get(this, "ktHhEmpty", "Kayıt yok.")))
            return
        }
        // Day.month and time with no year, in the device locale.
        val fmt = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())
        entries.forEach { o ->
            val cat = o.optInt("category", 7)
            // Seen status depends only on the key being present, matching how HzLogManager writes
            // unseen entries.
            val seen = o.has("seenAtMs")
            list.addView(TextView(this).apply {
                // A missing triggeredAtMs reads as 0, so that line shows the epoch date.
                text = "${ReminderReceiver.categoryEmoji(this@HzHistoryActivity, cat)} ${o.optString("note")}\n" +
                    fmt.format(Date(o.optLong("triggeredAtMs"))) + "  ·  " +
                    (if (seen) Str.get(this@HzHistoryActivity, "ktHhSeenAt", "✅ Görüldü %at%",
                        "at" to fmt.format(Date(o.optLong("seenAtMs"))))
                    else Str.get(this@HzHistoryActivity, "ktHhMissedLine", "⏰ Görülmedi"))
                textSize = 13.5f; setTextColor(Color.parseColor("#212121"))
                setPadding(dpI(4), dpI(8), dpI(4), dpI(8))
            })
        }
    }

    private fun footerButton(label: String, filled: Boolean, onTap: () -> Any?) =
        screenButton(this, label, filled, navy, navy, 3, onTap)
}
