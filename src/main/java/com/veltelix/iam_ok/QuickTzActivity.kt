/*
 * Shows a dimmed modal that either reports the special-day plan limit or offers a short form for a
 * new special day. onCreate compares the plan limit from tzLimit with activeTzCount and shows
 * buildMessageCard or buildForm. The form fields write the shared selMonth, selDay, selRepeat and
 * selCategory values, and setRepeat and updateRepeatHint keep the toggles and hint text matched to
 * them. save reads those fields and schedules through CalendarReceiver.scheduleAndRegister. Only
 * after that succeeds does it append the record to the pending_tz JSON array and close the
 * activity.
 */
package com.veltelix.iam_ok

import android.app.Activity
import android.app.DatePickerDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Özel günü hızlıca kuran modal: saat sabit 9:00, 3 gün önceden uyarır, plan limiti
 * doluysa form yerine mesaj kartı gösterir. Kurulumu CalendarReceiver.scheduleAndRegister yapar.
 */
class QuickTzActivity : Activity() {

    /**
     * Static entry points that take the activity, or an action and a view. The two invoke helpers
     * ignore the view and just run the action. The others return Unit typed as Any, so each has a
     * uniform result type.
     */
    companion object {
        /** ActivityViewClickListener tür 11: tekrar seçeneğine dokunuldu. */
        @JvmStatic fun invokeRepeatToggleAction(action: () -> Any?, v: View) { action.invoke() }
        /** ActivityViewClickListener tür 12: form/mesaj kartı butonu. */
        @JvmStatic fun invokeButtonAction(action: () -> Any?, v: View) { action.invoke() }
        /**
         * Each of these only changes the repeat mode through setRepeat, which restyles the toggles
         * and rewrites the hint.
         */
        @JvmStatic fun setOnceRepeat(a: QuickTzActivity): Any { a.setRepeat("once"); return Unit }
        @JvmStatic fun setMonthlyRepeat(a: QuickTzActivity): Any { a.setRepeat("monthly"); return Unit }
        @JvmStatic fun setYearlyRepeat(a: QuickTzActivity): Any { a.setRepeat("yearly"); return Unit }
        /**
         * Passes the fixed page name "calendar" to openAppAtPage.
         */
        @JvmStatic fun openAppFromMessageCard(a: QuickTzActivity): Any { openAppAtPage(a, "calendar"); return Unit }
        @JvmStatic fun finishFromMessageCard(a: QuickTzActivity): Any { a.finish(); return Unit }
        @JvmStatic fun saveForm(a: QuickTzActivity): Any { a.save(); return Unit }
        @JvmStatic fun finishForm(a: QuickTzActivity): Any { a.finish(); return Unit }
    }

    /**
     * Navy is used for titles and plain buttons; orange is used only for the three repeat toggles.
     */
    private val navy = Color.parseColor("#002244")
    private val orange = Color.parseColor("#E65100")
    /**
     * These views are assigned only inside buildForm. When the limit card is shown they stay
     * uninitialized, so setRepeat, updateRepeatHint and save may run only after buildForm.
     */
    private lateinit var titleInput: EditText
    private lateinit var categorySpinner: Spinner
    private lateinit var dateBtn: TextView
    private lateinit var repeatOnceBtn: TextView
    private lateinit var repeatMonthlyBtn: TextView
    private lateinit var repeatYearlyBtn: TextView
    private lateinit var repeatHintTv: TextView
    /**
     * selMonth is 1-based (1 to 12) and indexes the short month names as selMonth - 1. onCreate
     * overwrites both defaults with today's values.
     */
    private var selMonth = 1
    private var selDay = 1
    /**
     * Holds "once", "monthly" or "yearly". The same string is passed to the scheduler and stored
     * as repeatType in pending_tz.
     */
    private var selRepeat = "yearly"
    /**
     * Spinner position from 0 to 61, saved as the category index.
     */
    private var selCategory = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A translucent black window background dims the screen behind the centered card.
        window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#66000000")))

        // Example: on the 5th of the third month, selMonth = 3 and selDay = 5.
        val cal = Calendar.getInstance()
        selMonth = cal.get(Calendar.MONTH) + 1 // Calendar ay 0-tabanlı
        selDay = cal.get(Calendar.DAY_OF_MONTH)

        // Example: on Free with no stored limit, the limit is 6, so 6 active entries show the
        // card. On Pro the fallback is -1, which fails limit >= 0 and always shows the form.
        val limit = tzLimit()
        // -1 = sınırsız.
        if (limit >= 0 && activeTzCount() >= limit) {
            // Dolu → form yerine mesaj kartı.
            val isPro = getSharedPreferences("iam_ok_native", MODE_PRIVATE)
                .getString("is_pro", "false") == "true"
            // Only the wording differs by plan; both texts receive the same limit number and
            // "what" label.
            val desc = if (isPro)
                Str.get(this, "ktPlanProLimit", "Pro planda en fazla %limit% %what% kurabilirsiniz.",
                    "limit" to limit, "what" to Str.get(this, "ktWhatSpecialDay", "özel gün"))
            else
                Str.get(this, "ktPlanFreeLimit", "Ücretsiz planda en fazla %limit% %what% kurabilirsiniz. Daha fazlası için uygulamadan Pro'ya geçin.",
                    "limit" to limit, "what" to Str.get(this, "ktWhatSpecialDay", "özel gün"))
            // Returning here skips buildForm, so none of the lateinit form views are ever assigned
            // on this path.
            setContentView(buildMessageCard("📅 Limit doldu", desc))
            return
        }
        setContentView(buildForm())
    }

    /** Pro/Free'ye göre kayıtlı plan limiti; yoksa Pro→-1 sınırsız / Free→6. */
    private fun tzLimit(): Int {
        // This prefs file stores the plan flag and both limits as strings, not as booleans or
        // ints.
        val prefs = getSharedPreferences("iam_ok_native", MODE_PRIVATE)
        val isPro = prefs.getString("is_pro", "false") == "true"
        val fallback = if (isPro) -1 else 6
        // Only the active plan's key is read. For example, tz_free = "10" gives 10, while a
        // missing or non-numeric value such as "abc" falls back to 6 on Free.
        val raw = prefs.getString(if (isPro) "tz_pro" else "tz_free", null)
        return raw?.toIntOrNull() ?: fallback
    }

    /**
     * Builds a card with a title, a message and a row of two equal-width buttons. It creates no
     * form views.
     */
    private fun buildMessageCard(title: String, message: String): FrameLayout {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.parseColor("#FAFAFA")); cornerRadius = dp(20f)
            }
            elevation = dp(16f)
            setPadding(dpI(20), dpI(20), dpI(20), dpI(16))
        }
        card.addView(TextView(this).apply {
            text = title; textSize = 16f; setTextColor(navy)
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            setPadding(0, 0, 0, dpI(8))
        })
        card.addView(TextView(this).apply {
            text = message; textSize = 13f; setTextColor(Color.parseColor("#616161"))
            gravity = Gravity.CENTER; setPadding(0, 0, 0, dpI(16))
        })
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Each button's click runs a QuickTzActivitySupplier built with this activity and an
        // index.
        row.addView(makeButton("Kapat", false, QuickTzActivitySupplier(this, 4)))
        row.addView(spacer())
        row.addView(makeButton(Str.get(this, "ktCommonOpenApp", "Uygulamayı Aç"), true, QuickTzActivitySupplier(this, 2)))
        card.addView(row)
        // The outer padding keeps the card away from the screen edges, and it is centered
        // vertically.
        return FrameLayout(this).apply {
            setPadding(dpI(24), dpI(48), dpI(24), dpI(48))
            addView(card, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER))
        }
    }

    // Sıra: Başlık / Kategori / Tarih / Tekrar / uyarı (3 gün önceden, 09:00).
    private fun buildForm(): FrameLayout {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.parseColor("#FAFAFA")); cornerRadius = dp(20f)
            }
            elevation = dp(16f)
            setPadding(dpI(18), dpI(18), dpI(18), dpI(16))
        }
        card.addView(TextView(this).apply {
            text = Str.get(this@QuickTzActivity, "ktQtTitle", "📅 Hızlı Özel Gün"); textSize = 16f; setTextColor(navy)
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            setPadding(0, 0, 0, dpI(12))
        })

        // 1) Başlık
        card.addView(label(Str.get(this, "ktQtTitleLabel", "Başlık")))
        titleInput = makeInput(Str.get(this, "ktQtTitleHint", "örn. Annemin doğum günü, Kira ödeme"))
        card.addView(titleInput)

        // 2) Kategori
        card.addView(label("Kategori"))
        // Builds 62 entries (indices 0 to 61) of emoji plus label. An item's position in this list
        // is the index stored in selCategory.
        val catItems = (0..61).map {
            "${CalendarReceiver.categoryEmoji(this, it)}  ${CalendarReceiver.categoryLabel(this, it)}"
        }
        categorySpinner = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@QuickTzActivity, android.R.layout.simple_spinner_item, catItems
            ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE; setColor(Color.WHITE)
                cornerRadius = dp(10f); setStroke(dpI(1), Color.parseColor("#E0E0E0"))
            }
            setPadding(dpI(10), dpI(6), dpI(10), dpI(6))
            // selCategory changes only through this listener; the 0 default matches the first
            // item.
            onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) { selCategory = pos }
                override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
            }
        }
        card.addView(categorySpinner)

        // 3) Tarih
        card.addView(label("Tarih"))
        dateBtn = TextView(this).apply {
            // Shows the day and the short month name, e.g. "5 Mar" when selDay = 5 and selMonth =
            // 3 in an English locale.
            text = "$selDay ${getMonthsShort()[selMonth - 1]}"; textSize = 18f; setTextColor(navy)
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE; setColor(Color.WHITE)
                cornerRadius = dp(10f); setStroke(dpI(1), Color.parseColor("#E0E0E0"))
            }
            setPadding(0, dpI(12), 0, dpI(12))
            // The picker writes back to selDay and selMonth and refreshes this text and the hint.
            setOnClickListener { showDatePicker(this) }
        }
        card.addView(dateBtn)

        // 4) Tekrar — Bir Kez / Her Ay / Her Yıl (saat sabit 09:00).
        card.addView(label("Tekrar"))
        val repeatRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // All three toggles must exist before setRepeat runs below, because it restyles every one
        // of them.
        repeatOnceBtn = makeRepeatToggle("Bir Kez", QuickTzActivitySupplier(this, 0))
        repeatMonthlyBtn = makeRepeatToggle("Her Ay", QuickTzActivitySupplier(this, 1))
        repeatYearlyBtn = makeRepeatToggle(Str.get(this, "ktQtYearly", "Her Yıl"), QuickTzActivitySupplier(this, 3))
        repeatRow.addView(repeatOnceBtn); repeatRow.addView(spacer())
        repeatRow.addView(repeatMonthlyBtn); repeatRow.addView(spacer())
        repeatRow.addView(repeatYearlyBtn)
        card.addView(repeatRow)
        // Its text is always set by updateRepeatHint, never here.
        repeatHintTv = TextView(this).apply {
            textSize = 10.5f; setTextColor(Color.parseColor("#9E9E9E"))
            setPadding(dpI(2), dpI(10), 0, dpI(12))
        }
        card.addView(repeatHintTv)
        // Must come after the three toggles and repeatHintTv are assigned, or the lateinit access
        // throws.
        setRepeat("yearly") // varsayılan: Her Yıl

        // 5) Butonlar
        val btnRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        btnRow.addView(makeButton(Str.get(this, "ktCancel", "Vazgeç"), false, QuickTzActivitySupplier(this, 6)))
        btnRow.addView(spacer())
        btnRow.addView(makeButton("✓ Kur", true, QuickTzActivitySupplier(this, 5)))
        card.addView(btnRow)

        // The card sits inside a ScrollView, so a tall form can scroll on short screens.
        return wrap(card)
    }

    private fun label(text: String) = TextView(this).apply {
        this.text = text; textSize = 12f; setTextColor(Color.parseColor("#616161"))
        typeface = Typeface.DEFAULT_BOLD
        setPadding(dpI(2), dpI(8), 0, dpI(4))
    }

    /**
     * Single line at full width; save trims the text and rejects an empty title.
     */
    private fun makeInput(hint: String) = EditText(this).apply {
        this.hint = hint
        textSize = 14f
        setTextColor(Color.parseColor("#212121"))
        setHintTextColor(Color.parseColor("#9E9E9E"))
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE; setColor(Color.WHITE)
            cornerRadius = dp(10f); setStroke(dpI(1), Color.parseColor("#E0E0E0"))
        }
        setPadding(dpI(12), dpI(11), dpI(12), dpI(11))
        maxLines = 1
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Width 0 with weight 1 makes the three toggles share the row equally between 10dp spacers.
     * Clicks go through ActivityViewClickListener with kind 11.
     */
    private fun makeRepeatToggle(label: String, action: () -> Any?) = TextView(this).apply {
        text = label; textSize = 12.5f; typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER; setPadding(0, dpI(9), 0, dpI(9))
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        setOnClickListener(ActivityViewClickListener(action, 11))
    }

    /** Seçili tekrar modunu toggle'lara yansıt + dinamik açıklamayı güncelle. */
    private fun setRepeat(type: String) {
        // The selected toggle is filled orange with white text; the others are transparent with an
        // orange outline. An unknown type highlights none, and the hint then uses the yearly text.
        selRepeat = type
        fun styleRepeatToggle(b: TextView, on: Boolean) {
            b.setTextColor(if (on) Color.WHITE else orange)
            b.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE; cornerRadius = dp(10f)
                if (on) setColor(orange) else {
                    setColor(android.graphics.Color.TRANSPARENT)
                    setStroke(dpI(1), orange)
                }
            }
        }
        styleRepeatToggle(repeatOnceBtn, type == "once")
        styleRepeatToggle(repeatMonthlyBtn, type == "monthly")
        styleRepeatToggle(repeatYearlyBtn, type == "yearly")
        // The hint depends on both the mode and the date, so it is refreshed here and again after
        // every date pick.
        updateRepeatHint()
    }

    /** Seçili tekrar moduna ve tarihe (selDay/selMonth) göre açıklama satırını yazar. */
    private fun updateRepeatHint() {
        // "once" and yearly include the month name, and monthly shows only the day. The fixed
        // warning sentence is appended to every branch. Example: yearly with selDay = 5 and
        // selMonth = 3 names day 5 and the third short month.
        repeatHintTv.text = when (selRepeat) {
            "once" -> Str.get(this, "ktQtOnceLine", "Sadece bir kez, %day% %month% tarihinde tetiklenir.",
                "day" to selDay, "month" to getMonthsShort()[selMonth - 1])
            "monthly" -> Str.get(this, "ktQtMonthlyLine", "Her ayın %day%. günü tekrar eder, 09:00'da hatırlatır.",
                "day" to selDay)
            else -> Str.get(this, "ktQtYearlyLine", "Her yıl %day% %month% tarihinde tekrar eder, 09:00'da hatırlatır.",
                "day" to selDay, "month" to getMonthsShort()[selMonth - 1])
        } + "\n3 gün önceden uyarır. Diğer detaylar uygulamadan düzenlenebilir."
    }

    /**
     * A 10dp-wide, 1px-tall gap placed between weighted buttons.
     */
    private fun spacer() = View(this).apply {
        layoutParams = LinearLayout.LayoutParams(dpI(10), 1)
    }

    /**
     * Filled buttons are navy with white text; others are outlined in navy. Width 0 with weight 1
     * splits the row evenly. Clicks use ActivityViewClickListener kind 12.
     */
    private fun makeButton(label: String, filled: Boolean, action: () -> Any?) = TextView(this).apply {
        text = label; textSize = 14f; typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        setTextColor(if (filled) Color.WHITE else navy)
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE; cornerRadius = dp(12f)
            if (filled) setColor(navy) else { setColor(android.graphics.Color.TRANSPARENT); setStroke(dpI(1), navy) }
        }
        setPadding(0, dpI(12), 0, dpI(12))
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        setOnClickListener(ActivityViewClickListener(action, 12))
    }

    /**
     * Unlike the message card, the form card is wrapped in a ScrollView with its scrollbar hidden.
     */
    private fun wrap(card: LinearLayout) = FrameLayout(this).apply {
        setPadding(dpI(20), dpI(40), dpI(20), dpI(40))
        addView(ScrollView(this@QuickTzActivity).apply {
            isVerticalScrollBarEnabled = false
            addView(card)
        }, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER))
    }

    /** Tarih seçici; seçilen gün/ayı selDay/selMonth'a ve [dateView]'a yazar. */
    private fun showDatePicker(dateView: TextView) {
        // Only the current year comes from c. The picker opens on selMonth and selDay, and the
        // chosen year is ignored.
        val c = Calendar.getInstance()
        DatePickerDialog(this, { _, _, m, d ->
            selMonth = m + 1
            selDay = d
            dateView.text = "$d ${getMonthsShort()[selMonth - 1]}"
            updateRepeatHint() // "Bir Kez" açıklaması seçilen güne göre güncellensin
        }, c.get(Calendar.YEAR), selMonth - 1, selDay).show()
    }

    /**
     * The locale comes from the ktLangCode text with "tr" as fallback. The array is 0-based, and
     * callers subtract 1 from selMonth, so months 1 to 12 map to indices 0 to 11.
     */
    private fun getMonthsShort() = DateFormatSymbols(
        Locale(Str.get(this, "ktLangCode", "tr"))
    ).getShortMonths()
    /**
     * Converts dp to pixels with the screen density; dpI truncates, so 10dp at density 2.75 gives
     * 27 px.
     */
    private fun dp(v: Float) = v * resources.displayMetrics.density
    private fun dpI(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * The order is validate, schedule, record in pending_tz, then finish. A failure at any step
     * stops before the later steps.
     */
    private fun save() {
        val title = titleInput.text.toString().trim()
        if (title.isEmpty()) {
            Toast.makeText(this, Str.get(this, "ktCommonEnterTitle", "Başlık girin"), Toast.LENGTH_SHORT).show()
            return
        }
        // The same id goes to the scheduler and into the pending_tz entry, so both refer to one
        // record. It is non-negative, as the flash note acknowledges only ids >= 0.
        val id = Random.nextInt(Int.MAX_VALUE)
        // Only "monthly" uses the per-month calculation. Both "once" and "yearly" take the next
        // occurrence of the chosen day and month at 09:00.
        val triggerMs = if (selRepeat == "monthly") monthlyTriggerMs(selDay, 9)
            else yearlyTriggerMs(selMonth, selDay, 9)
        // The time is fixed at 09:00 for both the scheduler call and the stored entry.
        val hour = 9; val minute = 0
        try {
            // The literal 3 matches the three-day advance warning given in the hint text; the
            // empty string and empty list are passed as they stand.
            CalendarReceiver.scheduleAndRegister(
                applicationContext, id, triggerMs, title, "",
                selCategory, hour, minute, selRepeat,
                true, 3, selDay, selMonth, emptyList())
        } catch (e: Exception) {
            Toast.makeText(this, Str.get(this, "ktCommonCouldNotCreate", "Kurulamadı, tekrar deneyin"), Toast.LENGTH_SHORT).show()
            return
        }
        // Kurulan kayıt bekleyen TZ listesine (pending_tz) eklenir.
        val prefs = getSharedPreferences("iam_ok_native", MODE_PRIVATE)
        // A missing or unparsable pending_tz value starts a fresh array, so any unparsable stored
        // content is dropped on the next write.
        val pending = try { JSONArray(prefs.getString("pending_tz", "[]") ?: "[]") } catch (e: Exception) { JSONArray() }
        pending.put(JSONObject().apply {
            put("id", id); put("title", title); put("day", selDay); put("month", selMonth)
            put("hour", hour); put("categoryIndex", selCategory); put("repeatType", selRepeat)
        })
        // apply() saves in the background, and the activity finishes right after without waiting
        // for it.
        prefs.edit().putString("pending_tz", pending.toString()).apply()
        Toast.makeText(
            this,
            Str.get(this, "ktQtCreated", "📅 \"%title%\" kuruldu — %day% %month% ✓",
                "title" to title, "day" to selDay, "month" to getMonthsShort()[selMonth - 1]),
            Toast.LENGTH_LONG
        ).show()
        finish()
    }

    /**
     * Moves the current date to the chosen month and day at the given hour. A result at or before
     * now is pushed one year later. Example: choosing month 3 while in month 6 gives a past time,
     * so next year's date is returned.
     */
    private fun yearlyTriggerMs(month: Int, day: Int, hour: Int): Long {
        val cal = Calendar.getInstance()
        cal.set(Calendar.MONTH, month - 1)
        cal.set(Calendar.DAY_OF_MONTH, day)
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(Calendar.YEAR, 1)
        return cal.timeInMillis
    }

    /**
     * Reads the separate iam_ok_tz file and checks slots 0 to tz_count - 1. A slot without an
     * active flag counts as active, and a missing count gives 0.
     */
    private fun activeTzCount(): Int {
        val prefs = getSharedPreferences("iam_ok_tz", MODE_PRIVATE)
        val n = prefs.getInt("tz_count", 0)
        return (0 until n).count { prefs.getBoolean("tz_${it}_active", true) }
    }

    /** Her ayın [day]. günü [hour]:00 — bu ayki veya (geçtiyse) önümüzdeki ay. */
    private fun monthlyTriggerMs(day: Int, hour: Int): Long {
        // Keeps the current month and year. Example: day 5 when today is the 20th has passed, so
        // it returns the 5th of next month at 09:00; on the 5th before 09:00 it returns today.
        val cal = Calendar.getInstance()
        cal.set(Calendar.DAY_OF_MONTH, day)
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        if (cal.timeInMillis <= System.currentTimeMillis()) cal.add(Calendar.MONTH, 1)
        return cal.timeInMillis
    }
}
