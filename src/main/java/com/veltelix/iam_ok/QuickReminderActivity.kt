package com.veltelix.iam_ok

import android.app.Activity
import android.app.TimePickerDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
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
import java.util.Calendar
import java.util.Locale
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hatırlatıcıyı (HZ) hızlıca kuran modal — QuickTzActivity'nin HZ karşılığı: not, kategori, saat,
 * tekrar (bir kez / seçili günler). Kurulumu ReminderReceiver.scheduleAndRegister yapar, kayıt
 * Dart'a işlenmek üzere `pending_reminders` kuyruğuna eklenir. Plan limiti doluysa form yerine
 * mesaj kartı gösterir.
 */
class QuickReminderActivity : Activity() {

    companion object {
        /** Her iki plan için de kayıtlı limit yoksa Free'de geçerli sayı. */
        const val FREE_FALLBACK_LIMIT = 6

        /** ActivityViewClickListener tür 10: form/mesaj kartı butonu. */
        @JvmStatic fun invokeButtonAction(action: () -> Any?, v: View) { action.invoke() }
        @JvmStatic fun saveRequested(a: QuickReminderActivity): Any { a.save(); return Unit }
        @JvmStatic fun openAppRequested(a: QuickReminderActivity): Any { openAppAtPage(a, "reminders"); return Unit }
        @JvmStatic fun cancelRequested(a: QuickReminderActivity): Any { a.finish(); return Unit }
        @JvmStatic fun finishRequested(a: QuickReminderActivity): Any { a.finish(); return Unit }

        /** ViewClickDispatcher tür 1: [position] günü (Pazartesi = 0) seçilir ya da bırakılır. */
        @JvmStatic
        fun toggleDay(a: QuickReminderActivity, position: Int, view: View) {
            val d = a.selDays
            a.selDays = d.substring(0, position) + (if (d[position] == '1') '0' else '1') + d.substring(position + 1)
            a.styleDayToggles()
        }
    }

    private val navy = Color.parseColor("#002244")
    private val amber = Color.parseColor("#E65100")
    private lateinit var noteInput: EditText
    private lateinit var timeBtn: TextView
    private lateinit var onceBtn: TextView
    private lateinit var daysBtn: TextView
    private val dayToggles = mutableListOf<TextView>()
    private var selHour = 9
    private var selMinute = 0
    private var selCategory = 7
    private var selRepeat = "birKere"
    internal var selDays = "1111111"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#66000000")))

        // Varsayılan saat: bir sonraki tam saat.
        val cal = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 1) }
        selHour = cal.get(Calendar.HOUR_OF_DAY)

        val limit = hzLimit()
        // -1 = sınırsız.
        if (limit >= 0 && activeHzCount() >= limit) {
            val isPro = getSharedPreferences("iam_ok_native", MODE_PRIVATE)
                .getString("is_pro", "false") == "true"
            val what = Str.get(this, "ktWhatReminder", "hatırlatıcı")
            val desc = if (isPro)
                Str.get(this, "ktPlanProLimit", "Pro planda en fazla %limit% %what% kurabilirsiniz.",
                    "limit" to limit, "what" to what)
            else
                Str.get(this, "ktPlanFreeLimit", "Ücretsiz planda en fazla %limit% %what% kurabilirsiniz. Daha fazlası için uygulamadan Pro'ya geçin.",
                    "limit" to limit, "what" to what)
            setContentView(buildMessageCard("⏰ Limit doldu", desc))
            return
        }
        setContentView(buildForm())
    }

    /** Pro/Free'ye göre kayıtlı plan limiti (hz_pro / hz_free); yoksa Pro→-1 sınırsız / Free→6. */
    private fun hzLimit(): Int {
        val prefs = getSharedPreferences("iam_ok_native", MODE_PRIVATE)
        val isPro = prefs.getString("is_pro", "false") == "true"
        val raw = prefs.getString(if (isPro) "hz_pro" else "hz_free", null)
        return raw?.toIntOrNull() ?: if (isPro) -1 else FREE_FALLBACK_LIMIT
    }

    /** Etkin HZ yuvaları (iam_ok_reminders, hz_<i>_active). */
    private fun activeHzCount(): Int {
        val prefs = getSharedPreferences(ReminderReceiver.PREFS_NAME, MODE_PRIVATE)
        val n = prefs.getInt("hz_count", 0)
        return (0 until n).count { prefs.getInt("hz_${it}_id", -1) != -1 && prefs.getBoolean("hz_${it}_active", true) }
    }

    private fun buildMessageCard(title: String, message: String): FrameLayout {
        val card = screenCard(this)
        card.addView(screenHeading(this, title, navy, 8))
        card.addView(screenMessage(this, message))
        card.addView(screenRow(this,
            makeButton("Kapat", false, QuickReminderActivitySupplier(this, 3)),
            makeButton(Str.get(this, "ktCommonOpenApp", "Uygulamayı Aç"), true, QuickReminderActivitySupplier(this, 1))))
        return wrap(card)
    }

    // Sıra: Not / Kategori / Saat / Tekrar (+ günler) / butonlar.
    private fun buildForm(): FrameLayout {
        val card = screenCard(this)
        card.addView(screenHeading(this, Str.get(this, "ktQrTitle", "⏰ Hızlı Hatırlatıcı"), navy, 12))

        card.addView(label(Str.get(this, "ktQrNoteLabel", "Not")))
        noteInput = EditText(this).apply {
            hint = Str.get(this@QuickReminderActivity, "ktQrNoteHint", "örn. İlacını al, Faturayı öde")
            textSize = 14f; setTextColor(Color.parseColor("#212121"))
            background = screenBox(this@QuickReminderActivity); setPadding(dpI(12), dpI(11), dpI(12), dpI(11))
            maxLines = 3
        }
        card.addView(noteInput)

        card.addView(label("Kategori"))
        val catItems = (0..7).map {
            "${ReminderReceiver.categoryEmoji(this, it)}  ${ReminderReceiver.categoryLabel(this, it)}"
        }
        card.addView(Spinner(this).apply {
            adapter = ArrayAdapter(this@QuickReminderActivity, android.R.layout.simple_spinner_item, catItems)
                .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
            background = screenBox(this@QuickReminderActivity); setPadding(dpI(10), dpI(6), dpI(10), dpI(6))
            setSelection(selCategory)
            onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) { selCategory = pos }
                override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
            }
        })

        card.addView(label("Saat"))
        timeBtn = TextView(this).apply {
            text = timeText(); textSize = 18f; setTextColor(navy)
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            background = screenBox(this@QuickReminderActivity); setPadding(0, dpI(12), 0, dpI(12))
            setOnClickListener { showTimePicker() }
        }
        card.addView(timeBtn)

        card.addView(label("Tekrar"))
        onceBtn = makeToggle("Bir Kez") { setRepeat("birKere") }
        daysBtn = makeToggle(Str.get(this, "ktQrOnDays", "Seçili Günler")) { setRepeat("surekli") }
        card.addView(screenRow(this, onceBtn, daysBtn))

        // Pazartesi = 0 … Pazar = 6, ReminderReceiver.calculateNextTriggerMs ile aynı sıra.
        val dayRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, dpI(8), 0, dpI(4))
        }
        val names = java.text.DateFormatSymbols(Locale(Str.get(this, "ktLangCode", "tr"))).shortWeekdays
        // shortWeekdays is indexed by Calendar.DAY_OF_WEEK (Sunday = 1).
        val order = listOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY)
        order.forEachIndexed { i, dow ->
            val t = TextView(this).apply {
                text = names[dow].take(3); textSize = 11f; gravity = Gravity.CENTER
                typeface = Typeface.DEFAULT_BOLD; setPadding(0, dpI(7), 0, dpI(7))
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginStart = dpI(2); marginEnd = dpI(2) }
                setOnClickListener(ViewClickDispatcher(this@QuickReminderActivity, i, 1))
            }
            dayToggles.add(t); dayRow.addView(t)
        }
        card.addView(dayRow)
        setRepeat("birKere")

        card.addView(screenRow(this,
            makeButton(Str.get(this, "ktCancel", "Vazgeç"), false, QuickReminderActivitySupplier(this, 2)),
            makeButton("✓ Kur", true, QuickReminderActivitySupplier(this, 0)),
            topDp = 12))
        return wrap(card)
    }

    private fun setRepeat(type: String) {
        selRepeat = type
        styleToggle(onceBtn, type == "birKere")
        styleToggle(daysBtn, type == "surekli")
        styleDayToggles()
    }

    /** Bir kez: ilk uygun gün; seçili günler: her seçili günde tekrar. */
    internal fun styleDayToggles() {
        dayToggles.forEachIndexed { i, t -> styleToggle(t, selDays[i] == '1') }
    }

    private fun styleToggle(b: TextView, on: Boolean) = styleScreenToggle(this, b, on, amber, 10f)

    private fun timeText() = String.format(Locale.US, "%02d:%02d", selHour, selMinute)

    private fun showTimePicker() {
        TimePickerDialog(this, { _, h, m ->
            selHour = h; selMinute = m
            timeBtn.text = timeText()
        }, selHour, selMinute, true).show()
    }

    private fun save() {
        val note = noteInput.text.toString().trim()
        if (note.isEmpty()) {
            Toast.makeText(this, Str.get(this, "ktQrEnterNote", "Not girin"), Toast.LENGTH_SHORT).show()
            return
        }
        val time = timeText()
        val triggerMs = ReminderReceiver.calculateNextTriggerMs(time, selDays)
        // No day selected: there is no next occurrence to arm.
        if (triggerMs <= 0) {
            Toast.makeText(this, Str.get(this, "ktQrPickDay", "En az bir gün seçin"), Toast.LENGTH_SHORT).show()
            return
        }
        // The same id goes to the scheduler and into the pending_reminders entry.
        val id = Random.nextInt(1, 1_000_000)
        try {
            ReminderReceiver.scheduleAndRegister(
                applicationContext, id, triggerMs, note, selCategory, false,
                selRepeat, selDays, time, true, "[]", false)
        } catch (e: Exception) {
            Toast.makeText(this, Str.get(this, "ktCommonCouldNotCreate", "Kurulamadı, tekrar deneyin"), Toast.LENGTH_SHORT).show()
            return
        }
        // Dart işlesin diye bekleyen HZ kuyruğuna eklenir (alan adları scheduleReminder ile aynı).
        val prefs = getSharedPreferences("iam_ok_native", MODE_PRIVATE)
        val pending = try { JSONArray(prefs.getString("pending_reminders", "[]") ?: "[]") } catch (e: Exception) { JSONArray() }
        pending.put(JSONObject().apply {
            put("id", id); put("triggerMs", triggerMs); put("note", note)
            put("categoryIndex", selCategory); put("repeatType", selRepeat)
            put("activeDays", selDays); put("time", time)
            put("silentMode", false); put("isTtsEnabled", true); put("preWarnEnabled", false)
        })
        prefs.edit().putString("pending_reminders", pending.toString()).apply()
        Toast.makeText(this, Str.get(this, "ktQrCreated", "⏰ \"%note%\" kuruldu — %time% ✓",
            "note" to note, "time" to time), Toast.LENGTH_LONG).show()
        finish()
    }

    // ── UI yardımcıları ──────────────────────────────────────────────────────

    private fun label(text: String) = TextView(this).apply {
        this.text = text; textSize = 12f; setTextColor(Color.parseColor("#616161"))
        typeface = Typeface.DEFAULT_BOLD
        setPadding(dpI(2), dpI(8), 0, dpI(4))
    }

    private fun makeToggle(label: String, onTap: () -> Unit) = TextView(this).apply {
        text = label; textSize = 12.5f; typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER; setPadding(0, dpI(9), 0, dpI(9))
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        setOnClickListener { onTap() }
    }

    private fun makeButton(label: String, filled: Boolean, action: () -> Any?) =
        screenButton(this, label, filled, navy, navy, 10, action)

    private fun wrap(card: LinearLayout) = screenRoot(this, ScrollView(this).apply {
        isVerticalScrollBarEnabled = false
        addView(card)
    }, 40)
}
