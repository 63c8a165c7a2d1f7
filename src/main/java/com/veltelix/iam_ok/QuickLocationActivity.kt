/*
 * Shows a small card that records the device's current position under a name the user types, then
 * queues it in shared preferences. onCreate first checks location permission and the plan's
 * saved-location limit. When either one blocks, it shows a message card with close and open-app
 * buttons. Otherwise it builds the form and calls fetchLocation, whose main-looper callbacks write
 * lat and lng. save reads those values, appends a JSON entry to the pending_fav_locations array in
 * the iam_ok_native preferences, and finishes the activity.
 */
package com.veltelix.iam_ok

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import org.json.JSONArray
import org.json.JSONObject

/** Uygulamayı açmadan bulunulan konumu kaydetmek için hızlı kart. */
class QuickLocationActivity : Activity() {

    private val navy = Color.parseColor("#002244")
    private val teal = Color.parseColor("#00695C")
    /**
     * Null until a fix arrives. save refuses to store anything while either one is null, and the
     * hasFix lambda passed to fetchLocation tests lat.
     */
    private var lat: Double? = null
    private var lng: Double? = null
    /**
     * These are set only on the form path, by buildFormCard. The message-card paths never assign
     * them, so only code that runs after buildFormCard may touch them.
     */
    private lateinit var statusTv: TextView
    private lateinit var nameInput: EditText
    private lateinit var noteInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Fills the window behind the card with partly transparent black instead of the theme's
        // background.
        window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#66000000")))

        // İzin yoksa burada istenmez; yalnızca mevcut izin kullanılır ve yoksa
        // kullanıcı uygulamaya yönlendirilir.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            setContentView(buildMessageCard(
                "🔖 Konum izni gerekli",
                Str.get(this, "ktQlNeedPerm",
                    "Konum kaydetmek için önce uygulamadan konum izni vermeniz gerekiyor."),
            ))
            return
        }
        // Limit aşıldıysa form açılmaz, kullanıcı bilgilendirilir.
        val sp = getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
        // The plan flag is stored as the string "true", not a boolean. Any other value, or a
        // missing key, counts as the free plan.
        val isPro = sp.getString("is_pro", "false") == "true"
        // Tercihlerde kayıtlı plan limiti varsa onu esas al; yoksa 13
        // (Pro için -1 = sınırsız).
        val planMax = sp.getString(if (isPro) "konum_rehberim_pro" else "konum_rehberim_free", null)
            ?.toIntOrNull() ?: if (isPro) -1 else 13
        // A missing or non-numeric count is treated as zero.
        val existing = (sp.getString("fav_loc_count", "0") ?: "0").toIntOrNull() ?: 0
        // Entries already queued by earlier saves also use up the limit, on top of the stored
        // count.
        val pendingCount = pendingQueue().length()
        // A negative limit skips the check. Example: the free plan with no stored limit gives 13,
        // so 10 saved plus 3 pending makes 13 >= 13 and blocks the form, while 12 in total lets it
        // open.
        if (planMax >= 0 && (existing + pendingCount) >= planMax) {
            val message = if (isPro) {
                "Pro planda en fazla $planMax konum kaydedebilirsiniz."
            } else {
                // The free-plan text goes to Str.get with limit and what pairs that match its
                // %limit% and %what% placeholders. The Pro text is built directly with string
                // interpolation.
                Str.get(
                    this,
                    "ktPlanFreeLimit",
                    "Ücretsiz planda en fazla %limit% %what% kurabilirsiniz. Daha fazlası için uygulamadan Pro'ya geçin.",
                    "limit" to planMax,
                    "what" to Str.get(this, "ktWhatLocation", "konum"),
                )
            }
            setContentView(buildMessageCard("🔖 Limit doldu", message))
            return
        }
        // buildFormCard must run before fetchLocation because it assigns statusTv, which the
        // location callbacks write to.
        setContentView(buildFormCard())
        // hasFix lets the cached last location fill lat and lng only while no fix is set yet.
        fetchLocation(this, statusTv, { lat != null }) { lat = it.latitude; lng = it.longitude }
    }

    // ── UI ───────────────────────────────────────────────────────────────────

    private fun buildFormCard(): FrameLayout {
        // Stacks the title, status line, two inputs, a footer and a row of two buttons in a
        // rounded card. The card sits in a ScrollView, so it can scroll when taller than the space
        // left, inside a padded FrameLayout that centres it.
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.parseColor("#FAFAFA"))
                cornerRadius = dp(20f)
            }
            elevation = dp(16f)
            setPadding(dpI(18), dpI(18), dpI(18), dpI(16))
        }
        card.addView(TextView(this).apply {
            text = "🔖 Konumu Kaydet"; textSize = 16f; setTextColor(navy)
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            setPadding(0, 0, 0, dpI(4))
        })
        // Kept in a field because fetchLocation later replaces this text with the fix accuracy or
        // a permission warning.
        statusTv = TextView(this).apply {
            text = Str.get(this@QuickLocationActivity, "ktQkGettingLocation", "🛰️ Konum alınıyor...")
            textSize = 12f; setTextColor(Color.parseColor("#757575"))
            gravity = Gravity.CENTER; setPadding(0, 0, 0, dpI(12))
        }
        card.addView(statusTv)
        nameInput = makeInput(Str.get(this, "ktQlNameHint", "İsim — örn. Otopark 3. kat, Annemin evi"))
        card.addView(nameInput)
        noteInput = makeInput(Str.get(this, "ktCommonNote", "Not (isteğe bağlı)"))
        card.addView(noteInput)
        card.addView(TextView(this).apply {
            text = Str.get(
                this@QuickLocationActivity,
                "ktQlFooter",
                "Kayıt, uygulama açıldığında Konum Rehberim'de görünür.",
            )
            textSize = 10.5f
            setTextColor(Color.parseColor("#9E9E9E"))
            setPadding(dpI(2), dpI(8), 0, dpI(12))
        })
        card.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(makeButton(Str.get(this@QuickLocationActivity, "ktCancel", "Vazgeç"), primary = false,
                QuickLocationActivitySupplier(this@QuickLocationActivity, 0)))
            // A fixed 10 dp gap between the two weighted buttons; its 1 px height does not change
            // the row's height.
            addView(View(this@QuickLocationActivity).apply { layoutParams = LinearLayout.LayoutParams(dpI(10), 1) })
            addView(makeButton("✓ Kaydet", primary = true, QuickLocationActivitySupplier(this@QuickLocationActivity, 1)))
        })
        val scroll = ScrollView(this).apply {
            isVerticalScrollBarEnabled = false
            addView(card)
        }
        return FrameLayout(this).apply {
            setPadding(dpI(20), dpI(48), dpI(20), dpI(48))
            addView(scroll, FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ))
        }
    }

    /**
     * Same card shape as the form, but with only a title, a message and a close/open-app button
     * row.
     */
    private fun buildMessageCard(title: String, message: String): FrameLayout {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.parseColor("#FAFAFA"))
                cornerRadius = dp(20f)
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
        card.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(makeButton("Kapat", primary = false, QuickLocationActivitySupplier(this@QuickLocationActivity, 2)))
            addView(View(this@QuickLocationActivity).apply { layoutParams = LinearLayout.LayoutParams(dpI(10), 1) })
            addView(makeButton(Str.get(this@QuickLocationActivity, "ktCommonOpenApp", "Uygulamayı Aç"), primary = true,
                QuickLocationActivitySupplier(this@QuickLocationActivity, 3)))
        })
        return FrameLayout(this).apply {
            setPadding(dpI(24), dpI(48), dpI(24), dpI(48))
            addView(card, FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ))
        }
    }

    private fun makeInput(hint: String) = EditText(this).apply {
        this.hint = hint; textSize = 14f; setTextColor(Color.parseColor("#212121"))
        setHintTextColor(Color.parseColor("#9E9E9E"))
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.WHITE)
            cornerRadius = dp(10f)
            setStroke(dpI(1), Color.parseColor("#E0E0E0"))
        }
        // maxLines = 1 keeps each input to a single line of height.
        setPadding(dpI(12), dpI(11), dpI(12), dpI(11)); maxLines = 1
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { setMargins(0, dpI(4), 0, dpI(4)) }
    }

    private fun makeButton(label: String, primary: Boolean, onClick: () -> Any?) = TextView(this).apply {
        text = label; textSize = 14f; typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        setTextColor(if (primary) Color.WHITE else navy)
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE; cornerRadius = dp(12f)
            // Primary buttons are filled teal with white text; the others are transparent with a
            // navy outline and navy text.
            if (primary) { setColor(teal) } else { setColor(Color.TRANSPARENT); setStroke(dpI(1), navy) }
        }
        setPadding(0, dpI(12), 0, dpI(12))
        // Width 0 with weight 1 gives each button in a row an equal share of the width left after
        // the spacer.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        setOnClickListener(ActivityViewClickListener(onClick, 9))
    }

    /**
     * Static entry points that each take the activity. cancelForm and closeMessageCard both finish
     * it, onSaveClicked runs save, and openFavoritesPage calls openAppAtPage with
     * favorite_locations. Each returns Unit typed as Any.
     */
    companion object {
        /** A card button's click (ActivityViewClickListener kind 9). */
        @JvmStatic
        fun invokeClick(action: () -> Any?, v: View) { action.invoke() }

        @JvmStatic
        fun cancelForm(a: QuickLocationActivity): Any { a.finish(); return Unit }

        @JvmStatic
        fun onSaveClicked(a: QuickLocationActivity): Any { a.save(); return Unit }

        @JvmStatic
        fun closeMessageCard(a: QuickLocationActivity): Any { a.finish(); return Unit }

        @JvmStatic
        fun openFavoritesPage(a: QuickLocationActivity): Any { a.openAppAtPage("favorite_locations"); return Unit }
    }

    /**
     * Converts dp to pixels using the screen density; for example, density 2.0 turns 20f into 40f.
     */
    private fun dp(value: Float): Float = value * resources.displayMetrics.density

    /**
     * Truncates rather than rounds: at density 1.5, dpI(11) gives 16.5, which becomes 16.
     */
    private fun dpI(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    // ── Konum + kayıt ────────────────────────────────────────────────────────

    // SharedPreferences'taki bekleyen konum kuyruğu.
    private fun pendingQueue(): JSONArray = try {
        // Parses the stored queue anew on each call. A missing key yields an empty array, and
        // unparseable JSON is caught and also gives an empty array, so it counts as zero entries.
        JSONArray(getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
            .getString("pending_fav_locations", "[]") ?: "[]")
    } catch (e: Exception) { JSONArray() }

    private fun save() {
        // The name is required after trimming. A blank name shows a toast and leaves the form
        // open.
        val name = nameInput.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(this, Str.get(this, "ktQlEnterName", "İsim girin"), Toast.LENGTH_SHORT).show()
            return
        }
        // Copied into locals so the null check smart-casts them, because lat and lng are mutable
        // fields written by the location callbacks.
        val la = lat; val ln = lng
        if (la == null || ln == null) {
            Toast.makeText(
                this,
                Str.get(this, "ktQkLocationNotYet", "Konum henüz alınamadı, birkaç saniye bekleyin"),
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        // Read-modify-write of the whole array: the entry is appended to the current queue, and
        // the full JSON string replaces the stored one.
        val queue = pendingQueue()
        queue.put(JSONObject().apply {
            put("name", name)
            put("lat", la); put("lng", ln)
            put("note", noteInput.text.toString().trim())
            // Creation time in epoch milliseconds. The note is stored even when it trims to an
            // empty string.
            put("createdAtMs", System.currentTimeMillis())
        })
        getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
            .edit().putString("pending_fav_locations", queue.toString()).apply()
        Toast.makeText(this, "🔖 \"$name\" kaydedildi ✓", Toast.LENGTH_LONG).show()
        // The activity closes only after a successful save; each validation branch above returns
        // and leaves it open.
        finish()
    }
}

/** One fix for a quick screen: [setFix] gets it, [statusTv] shows its accuracy. */
internal fun fetchLocation(activity: Activity, statusTv: TextView, hasFix: () -> Boolean, setFix: (Location) -> Unit) {
    val client = LocationServices.getFusedLocationProviderClient(activity)
    try {
        // The cached last location gives a quick first fix, but only if none has been set yet. A
        // null cached value leaves the status text unchanged.
        client.lastLocation.addOnSuccessListener { loc: Location? ->
            if (loc != null && !hasFix()) {
                setFix(loc)
                statusTv.text = Str.get(
                    activity,
                    "ktQlAcquiredWait",
                    "🕐 Konum alındı (±%acc% m)",
                    "acc" to loc.accuracy.toInt(),
                )
            }
        }
        // Requests a high-accuracy update. setMaxUpdates(1) limits it to a single result, so the
        // 5000 ms interval does not lead to repeated fixes.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000L)
            .setMaxUpdates(1)
            .build()
        // Callbacks are delivered on the main looper, so updating statusTv and the activity's
        // fields from them happens on the UI thread.
        client.requestLocationUpdates(request, object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Unregisters on the first result so the fix is handled once. Unlike the cached
                // path, this path overwrites any earlier fix, so a fresh reading replaces the
                // cached one.
                client.removeLocationUpdates(this)
                result.lastLocation?.let { loc ->
                    setFix(loc)
                    statusTv.text = Str.get(
                        activity,
                        "ktQlAcquiredOk",
                        "✅ Konum alındı (±%acc% m)",
                        "acc" to loc.accuracy.toInt(),
                    )
                }
            }
        }, Looper.getMainLooper())
    } catch (e: SecurityException) {
        // If location permission is missing, a SecurityException here only changes the status
        // text. lat stays null, so save keeps refusing.
        statusTv.text = "⚠️ Konum izni yok"
    }
}
