package com.veltelix.iam_ok

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uygulama açılmadan kaydedilen konumlar (QuickLocationActivity ve flash notun "Rehbere kaydet"i
 * `pending_fav_locations` kuyruğuna yazar; uygulama açılınca Konum Rehberim'e alınır).
 */
class FavoriteLocationsViewActivity : Activity() {

    private val navy = Color.parseColor("#002244")
    private val teal = Color.parseColor("#00695C")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#66000000")))

        val card = screenCard(this)
        card.addView(screenHeading(this, Str.get(this, "ktFlTitle", "🔖 Kaydedilen Konumlar"), navy, 10))
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val places = pending()
        if (places.isEmpty()) {
            list.addView(screenEmptyText(this, Str.get(this, "ktFlEmpty", "Bekleyen konum kaydı yok")))
        }
        val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US)
        // Newest first.
        for (p in places.asReversed()) {
            list.addView(screenListItem(this, Color.WHITE).apply {
                addView(TextView(this@FavoriteLocationsViewActivity).apply {
                    text = p.optString("name"); textSize = 14f; setTextColor(navy); typeface = Typeface.DEFAULT_BOLD
                })
                val note = p.optString("note", "")
                if (note.isNotEmpty()) addView(TextView(this@FavoriteLocationsViewActivity).apply {
                    text = note; textSize = 12f; setTextColor(Color.parseColor("#424242"))
                })
                addView(TextView(this@FavoriteLocationsViewActivity).apply {
                    text = String.format(Locale.US, "%.5f, %.5f · %s", p.optDouble("lat", 0.0), p.optDouble("lng", 0.0),
                        fmt.format(Date(p.optLong("createdAtMs", 0L))))
                    textSize = 11f; setTextColor(Color.parseColor("#757575"))
                })
            })
        }
        card.addView(screenFillScroll(this, list))
        card.addView(TextView(this).apply {
            text = Str.get(this@FavoriteLocationsViewActivity, "ktQlFooter",
                "Kayıt, uygulama açıldığında Konum Rehberim'de görünür.")
            textSize = 10.5f; setTextColor(Color.parseColor("#9E9E9E")); setPadding(dpI(2), dpI(8), 0, dpI(8))
        })
        card.addView(screenRow(this,
            footerButton("Kapat", false, FavoriteLocationsActivitySupplier(this, 1)),
            footerButton(Str.get(this, "ktCommonOpenApp", "Uygulamayı Aç"), true, FavoriteLocationsActivitySupplier(this, 0))))
        setContentView(screenRoot(this, card, 48))
    }

    /** A missing or unreadable queue counts as empty. */
    private fun pending(): List<JSONObject> = try {
        val arr = JSONArray(getSharedPreferences("iam_ok_native", MODE_PRIVATE)
            .getString("pending_fav_locations", "[]") ?: "[]")
        (0 until arr.length()).map { arr.getJSONObject(it) }
    } catch (_: Exception) { emptyList() }

    private fun footerButton(label: String, filled: Boolean, action: () -> Any?) =
        screenButton(this, label, filled, teal, navy, 1, action)

    companion object {
        /** Alt butonlar (ActivityViewClickListener kind 1). */
        @JvmStatic
        fun invokeFooterAction(action: () -> Any?, v: View) { action.invoke() }

        @JvmStatic
        fun openAppPageAction(a: FavoriteLocationsViewActivity): Any { a.openAppAtPage("favorite_locations"); return Unit }

        @JvmStatic
        fun closeActivityAction(a: FavoriteLocationsViewActivity): Any { a.finish(); return Unit }
    }
}
