package com.veltelix.iam_ok

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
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
            text = Str.get(this@FavoriteLocationsViewActivity, "ktFlTitle", "🔖 Kaydedilen Konumlar")
            textSize = 16f; setTextColor(navy); typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            setPadding(0, 0, 0, dpI(10))
        })
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val places = pending()
        if (places.isEmpty()) {
            list.addView(TextView(this).apply {
                text = Str.get(this@FavoriteLocationsViewActivity, "ktFlEmpty", "Bekleyen konum kaydı yok")
                textSize = 13f; setTextColor(Color.parseColor("#757575")); gravity = Gravity.CENTER
                setPadding(0, dpI(16), 0, dpI(16))
            })
        }
        val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US)
        // Newest first.
        for (p in places.asReversed()) {
            list.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dpI(12), dpI(10), dpI(12), dpI(10))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE; cornerRadius = dp(10f); setColor(Color.WHITE)
                    setStroke(dpI(1), Color.parseColor("#E0E0E0"))
                }
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { setMargins(0, dpI(3), 0, dpI(3)) }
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
        card.addView(ScrollView(this).apply {
            addView(list)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        })
        card.addView(TextView(this).apply {
            text = Str.get(this@FavoriteLocationsViewActivity, "ktQlFooter",
                "Kayıt, uygulama açıldığında Konum Rehberim'de görünür.")
            textSize = 10.5f; setTextColor(Color.parseColor("#9E9E9E")); setPadding(dpI(2), dpI(8), 0, dpI(8))
        })
        card.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(footerButton("Kapat", false, FavoriteLocationsActivitySupplier(this@FavoriteLocationsViewActivity, 1)))
            addView(View(this@FavoriteLocationsViewActivity).apply { layoutParams = LinearLayout.LayoutParams(dpI(10), 1) })
            addView(footerButton(Str.get(this@FavoriteLocationsViewActivity, "ktCommonOpenApp", "Uygulamayı Aç"), true,
                FavoriteLocationsActivitySupplier(this@FavoriteLocationsViewActivity, 0)))
        })
        setContentView(FrameLayout(this).apply {
            setPadding(dpI(20), dpI(48), dpI(20), dpI(48))
            addView(card, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        })
    }

    /** A missing or unreadable queue counts as empty. */
    private fun pending(): List<JSONObject> = try {
        val arr = JSONArray(getSharedPreferences("iam_ok_native", MODE_PRIVATE)
            .getString("pending_fav_locations", "[]") ?: "[]")
        (0 until arr.length()).map { arr.getJSONObject(it) }
    } catch (_: Exception) { emptyList() }

    private fun footerButton(label: String, filled: Boolean, action: E2.a_2) = TextView(this).apply {
        text = label; textSize = 14f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
        setTextColor(if (filled) Color.WHITE else navy)
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE; cornerRadius = dp(12f)
            if (filled) setColor(teal) else { setColor(Color.TRANSPARENT); setStroke(dpI(1), navy) }
        }
        setPadding(0, dpI(12), 0, dpI(12))
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        setOnClickListener(ActivityViewClickListener(action, 1))
    }

    private fun dp(value: Float): Float = value * resources.displayMetrics.density
    private fun dpI(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        /** Alt butonlar (ActivityViewClickListener kind 1). */
        @JvmStatic
        fun invokeFooterAction(action: E2.a_2, v: View) { action.invoke() }

        @JvmStatic
        fun openAppPageAction(a: FavoriteLocationsViewActivity): Any { a.openAppAtPage("favorite_locations"); return Unit }

        @JvmStatic
        fun closeActivityAction(a: FavoriteLocationsViewActivity): Any { a.finish(); return Unit }
    }
}
