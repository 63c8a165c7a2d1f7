/*
 * Shows a dialog-like activity that creates a one-off location reminder at the device's current
 * position. onCreate first checks for fine-location permission and then for the plan's
 * active-reminder limit, and only then builds the form and starts a location fetch whose callback
 * fills lat and lng. The option buttons change the trigger, radius, snooze and day fields, and
 * refreshOptions redraws their labels after each change. save reads those fields, appends a JSON
 * entry to the GeofenceManager list, schedules it and swaps in a confirmation card. Companion
 * functions take the activity as a parameter and reach its private members, and listener helper
 * classes call back into them.
 */
package com.veltelix.iam_ok

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bulunulan konuma hızlı konum hatırlatması (KH) kuran kart: Girince/Çıkınca, yarıçap,
 * esneme süresi ve isteğe bağlı tek gün. Tek seferliktir; kayıt GeofenceManager listesine
 * (Dart'ın getGeofenceList'i aynı listeyi okur) eklenir ve yoklama kurulur.
 */
class QuickKhActivity : Activity() {

    private val navy = Color.parseColor("#002244")
    private val teal = Color.parseColor("#00695C")
    /**
     * lat and lng stay null until the location callback started in onCreate fills them, and save
     * refuses to continue while either is null.
     */
    private var lat: Double? = null
    private var lng: Double? = null
    /**
     * This holds either "onEnter" or "onExit". refreshOptions and save treat any value other than
     * "onEnter" as the exit case.
     */
    private var trigger = "onEnter"
    /**
     * The radius is in metres. pickRadius offers 100, 150, 300, 500 and 1000.
     */
    private var radius = 150
    /**
     * The snooze is in minutes. The default of 720 shows as 12 h 0 min, and the time picker never
     * stores less than 1.
     */
    private var snoozeMin = 720
    private var activeDay = 0 // 0 = her gün, 1 = Pazartesi … 7 = Pazar
    private lateinit var statusTv: TextView
    private lateinit var titleInput: EditText
    private lateinit var noteInput: EditText
    private lateinit var triggerBtn: TextView
    private lateinit var radiusBtn: TextView
    private lateinit var snoozeBtn: TextView
    private lateinit var dayBtn: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A semi-transparent black window background dims whatever is behind the card.
        window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#66000000")))

        // Without fine-location permission, only an explanation card is shown and no location
        // fetch starts.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            setContentView(buildMessageCard("📍 Konum izni gerekli",
                Str.get(this, "ktQkNeedPerm",
                    "Konum hatırlatması kurmak için önce uygulamadan konum izni vermeniz gerekiyor.")))
            return
        }
        // The limit is checked before the form is built, so a user already at the limit never
        // fills it in. The card states the number from khLimit.
        if (khLimitReached(this)) {
            setContentView(buildMessageCard("📍 Limit doldu", khLimitText(this)))
            return
        }
        setContentView(buildForm())
        // This call must come after buildForm, because statusTv is lateinit and is assigned there.
        // The callback only stores the coordinates that save later checks.
        fetchLocation(this, statusTv, { lat != null }) { lat = it.latitude; lng = it.longitude }
    }

    // ── UI ───────────────────────────────────────────────────────────────────

    private fun buildForm(): FrameLayout {
        val card = screenCard(this)
        card.addView(screenHeading(this, Str.get(this, "ktQkTitle", "📍 Hızlı Konum Hatırlatma"), navy, 8))
        statusTv = TextView(this).apply {
            text = Str.get(this@QuickKhActivity, "ktQkGettingLocation", "🛰️ Konum alınıyor...")
            textSize = 12f; setTextColor(Color.parseColor("#757575"))
            gravity = Gravity.CENTER; setPadding(0, 0, 0, dpI(12))
        }
        card.addView(statusTv)
        titleInput = screenInput(this, Str.get(this, "ktQkTitleHint", "Başlık — örn. Eczaneden ilaç al"))
        card.addView(titleInput)
        noteInput = screenInput(this, Str.get(this, "ktCommonNote", "Not (isteğe bağlı)"))
        card.addView(noteInput)

        // All four option views must be assigned before refreshOptions below, because it writes
        // their labels.
        triggerBtn = makeOption(QuickKhActivitySupplier(this, 7))
        radiusBtn = makeOption { pickRadius() }
        snoozeBtn = makeOption(QuickKhActivitySupplier(this, 5))
        dayBtn = makeOption(QuickKhActivitySupplier(this, 6))
        card.addView(screenRow(this, triggerBtn, radiusBtn))
        card.addView(screenRow(this, snoozeBtn, dayBtn, topDp = 8, bottomDp = 12))
        refreshOptions()

        card.addView(screenRow(this,
            makeButton(Str.get(this, "ktCancel", "Vazgeç"), false, QuickKhActivitySupplier(this, 1)),
            makeButton("✓ Kur", true, QuickKhActivitySupplier(this, 0))))
        // The card is wrapped in a ScrollView so the form can still be reached when it is taller
        // than the screen.
        return screenRoot(this, ScrollView(this).apply { isVerticalScrollBarEnabled = false; addView(card) }, 48)
    }

    private fun buildMessageCard(title: String, message: String, done: Boolean = false): FrameLayout {
        val card = screenCard(this)
        card.addView(screenHeading(this, title, navy, 8))
        card.addView(screenMessage(this, message))
        // done=true is the confirmation after saving and has a single OK button. The permission
        // and limit cards instead offer Close and Open App.
        card.addView(if (done) {
            screenRow(this, makeButton(Str.get(this, "ktCommonOk", "Tamam"), true, QuickKhActivitySupplier(this, 4)))
        } else {
            screenRow(this,
                makeButton("Kapat", false, QuickKhActivitySupplier(this, 3)),
                makeButton(Str.get(this, "ktCommonOpenApp", "Uygulamayı Aç"), true, QuickKhActivitySupplier(this, 2)))
        })
        return screenRoot(this, card, 48)
    }

    private fun refreshOptions() {
        triggerBtn.text = if (trigger == "onEnter") Str.get(this, "ktKhChannelEnter", "Girince Hatırlat")
            else Str.get(this, "ktKhChannelExit", "Çıkınca Hatırlat")
        radiusBtn.text = Str.get(this, "ktQkRadius", "Yarıçap: %m% m", "m" to radius)
        // For example, 90 minutes gives h=1 and m=30.
        snoozeBtn.text = Str.get(this, "ktQkSnooze", "Esneme: %h% sa %m% dk", "h" to snoozeMin / 60, "m" to snoozeMin % 60)
        // An activeDay of 0 reads as every day. Values 1 to 7 index DAY_NAMES from zero, so 7
        // gives "Pazar".
        dayBtn.text = if (activeDay == 0) Str.get(this, "ktQkEveryDay", "Her gün")
            else Str.get(this, "ktQkOnlyDay", "Yalnız %day%", "day" to DAY_NAMES[activeDay - 1])
    }

    private fun makeOption(action: () -> Any?) = TextView(this).apply {
        textSize = 12.5f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
        setTextColor(teal); setPadding(0, dpI(9), 0, dpI(9))
        background = screenPill(this@QuickKhActivity, false, teal, teal, 10f)
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        setOnClickListener(ActivityViewClickListener(action, 8))
    }

    private fun makeButton(label: String, filled: Boolean, action: () -> Any?) =
        screenButton(this, label, filled, teal, navy, 7, action)

    // ── Eylemler ─────────────────────────────────────────────────────────────

    private fun pickRadius() {
        // The list is passed to DialogClickListener as Any values. onListDialogClick then looks
        // the tapped index back up in it.
        val options = arrayListOf<Any>(100, 150, 300, 500, 1000)
        AlertDialog.Builder(this)
            .setTitle(Str.get(this, "ktQkRadiusTitle", "Yarıçap"))
            .setItems(options.map { "$it m" }.toTypedArray(), DialogClickListener(options, this, 0))
            .show()
    }

    private fun save() {
        val title = titleInput.text.toString().trim()
        if (title.isEmpty()) {
            Toast.makeText(this, Str.get(this, "ktQkEnterTitle", "Başlık girin"), Toast.LENGTH_SHORT).show()
            return
        }
        val la = lat; val ln = lng
        if (la == null || ln == null) {
            Toast.makeText(this,
                Str.get(this, "ktQkLocationNotYet", "Konum henüz alınamadı, birkaç saniye bekleyin"),
                Toast.LENGTH_SHORT).show()
            return
        }
        val note = noteInput.text.toString().trim()
        // If the stored list cannot be parsed, this starts from an empty array.
        val arr = try { JSONArray(GeofenceManager.loadList(this)) } catch (_: Exception) { JSONArray() }
        // Yeni id: listedeki en büyük id'nin bir fazlası (bildirim/alarm kodları id'ye eklenir)
        var maxId = 0
        // For example, stored ids 2 and 5 give a new id of 6, and an empty list gives 1. Entries
        // without an id count as 0.
        for (i in 0 until arr.length()) maxId = maxOf(maxId, arr.getJSONObject(i).optInt("id", 0))
        val id = maxId + 1
        arr.put(JSONObject().apply {
            put("id", id)
            put("title", title)
            put("note", note)
            put("lat", la); put("lng", ln)
            put("radiusMeters", radius.toDouble())
            put("trigger", trigger)
            put("isSafeZone", false)
            // contactIds is stored as a JSON string rather than an array, and the same "[]" text
            // is passed to schedule.
            put("contactIds", "[]")
            put("repeat", "once")
            // An empty activeDays array means every day. Otherwise it holds a single day, where 1
            // is Monday and 7 is Sunday.
            put("activeDays", if (activeDay == 0) JSONArray() else JSONArray().put(activeDay))
            put("snoozeMinutes", snoozeMin)
            put("isTtsEnabled", true)
            put("isActive", true)
            put("createdAtMs", System.currentTimeMillis())
        })
        // The entry is persisted before the geofence is scheduled and before the change broadcast
        // goes out.
        GeofenceManager.saveList(this, arr.toString())
        GeofenceManager.schedule(this, id, la, ln, radius.toFloat(), trigger, title, note, false, "[]", "once")
        // setPackage limits the broadcast to this app's own package.
        sendBroadcast(Intent("com.iam_ok.KH_LIST_CHANGED").setPackage(packageName))
        // The form is replaced by the done card, and its OK button ends the flow. The summary
        // reuses the same Enter/Exit label as the trigger button.
        setContentView(buildMessageCard("📍 Kuruldu ✓",
            Str.get(this, "ktQkSaved", "\"%title%\" — %m% m içinde %mode%.", "title" to title, "m" to radius,
                "mode" to if (trigger == "onEnter") Str.get(this, "ktKhChannelEnter", "Girince Hatırlat")
                    else Str.get(this, "ktKhChannelExit", "Çıkınca Hatırlat")), done = true))
    }

    private fun showSnoozePicker() {
        // The time picker uses 24-hour mode and opens at the current snooze; for example, 720
        // opens at 12:00.
        TimePickerDialog(this, { _, h, m ->
            // 0:00 seçimi esnemesiz sayılmaz: en az 1 dakika
            snoozeMin = maxOf(1, h * 60 + m); refreshOptions()
        }, snoozeMin / 60, snoozeMin % 60, true).show()
    }

    private fun showDayPicker() {
        val cal = Calendar.getInstance()
        // Only the weekday of the chosen date is kept, and the picker opens on today. For example,
        // Sunday (1) gives (1+5)%7+1 = 7, Monday (2) gives 1, and Saturday (7) gives 6.
        DatePickerDialog(this, { _, y, mo, d ->
            val picked = Calendar.getInstance().apply { set(y, mo, d) }
            // Calendar: Pazar=1 … Cumartesi=7 → Pazartesi=1 … Pazar=7
            activeDay = (picked.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
            refreshOptions()
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    companion object {
        private val DAY_NAMES = arrayOf("Pazartesi", "Salı", "Çarşamba", "Perşembe", "Cuma", "Cumartesi", "Pazar")

        /** Pro/Free'ye göre kayıtlı aktif KH limiti; yoksa Pro→-1 sınırsız / Free→3. */
        internal fun khLimit(ctx: Context): Int {
            val prefs = ctx.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
            val isPro = prefs.getString("is_pro", "false") == "true"
            val raw = prefs.getString(if (isPro) "kh_pro" else "kh_free", null)
            // For example, a Free user with kh_free missing or non-numeric gets 3, while kh_free
            // "5" gives 5. A Pro user with nothing stored gets -1.
            return raw?.toIntOrNull() ?: if (isPro) -1 else 3
        }

        /** Aktif KH sayısı plan limitine ulaştı mı (-1 = sınırsız)? */
        internal fun khLimitReached(ctx: Context): Boolean {
            val limit = khLimit(ctx)
            // Only entries with isActive true are counted. With a limit of 3 and three active
            // entries this returns true, and a limit of 0 blocks every new reminder.
            return limit >= 0 && GeofenceManager.loadAllList(ctx).count { it.optBoolean("isActive", false) } >= limit
        }

        /** Plan limiti doldu metni (mesaj kartı ve Toast). */
        internal fun khLimitText(ctx: Context): String = Str.get(ctx, "ktPlanFreeLimit",
            "Ücretsiz planda en fazla %limit% %what% kurabilirsiniz. Daha fazlası için uygulamadan Pro'ya geçin.",
            "limit" to khLimit(ctx), "what" to Str.get(ctx, "ktWhatLocationReminder", "konum hatırlatması"))

        /** Kart butonları (ActivityViewClickListener kind 7). */
        @JvmStatic
        fun invokeButtonAction(action: () -> Any?, v: View) { action.invoke() }

        /** Seçenek düğmeleri (ActivityViewClickListener kind 8). */
        @JvmStatic
        fun invokeOptionAction(action: () -> Any?, v: View) { action.invoke() }

        /** Yarıçap listesinden seçim (DialogClickListener kind 0). */
        @JvmStatic
        fun onListDialogClick(list: java.util.ArrayList<*>, a: QuickKhActivity, d: DialogInterface, which: Int) {
            (list.getOrNull(which) as? Int)?.let { a.radius = it; a.refreshOptions() }
            // The dialog is dismissed even when the index does not map to an Int, and in that case
            // the radius stays unchanged.
            d.dismiss()
        }

        @JvmStatic fun confirmAction(a: QuickKhActivity): Any { a.save(); return Unit }
        @JvmStatic fun cancelAction(a: QuickKhActivity): Any { a.finish(); return Unit }
        @JvmStatic fun openAppAction(a: QuickKhActivity): Any { a.openAppAtPage("location_reminders"); return Unit }
        @JvmStatic fun closeAction(a: QuickKhActivity): Any { a.finish(); return Unit }
        @JvmStatic fun finishAction(a: QuickKhActivity): Any { a.finish(); return Unit }
        @JvmStatic fun pickTimeAction(a: QuickKhActivity): Any { a.showSnoozePicker(); return Unit }
        @JvmStatic fun pickDateAction(a: QuickKhActivity): Any { a.showDayPicker(); return Unit }

        /** Girince ⇄ Çıkınca. */
        @JvmStatic
        fun toggleAction(a: QuickKhActivity): Any {
            // Any value other than "onEnter" becomes "onEnter", so an unexpected trigger resets to
            // the enter case.
            a.trigger = if (a.trigger == "onEnter") "onExit" else "onEnter"
            a.refreshOptions()
            return Unit
        }
    }
}
