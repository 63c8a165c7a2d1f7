package com.veltelix.iam_ok

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Flash notun "Tekrar Kur" butonu (extra `kh_id`): tetiklenip pasife alınmış tek seferlik KH'yi
 * notu ve yarıçapı düzenlenerek yeniden kurar (GeofenceManager.rearmGeofence).
 */
class KhRearmActivity : Activity() {

    private val navy = Color.parseColor("#002244")
    private val teal = Color.parseColor("#00695C")
    private var khId = -1
    private lateinit var noteInput: EditText
    private lateinit var radiusInput: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#66000000")))
        khId = intent.getIntExtra("kh_id", -1)
        val item = GeofenceManager.geofenceById(this, khId)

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
            text = Str.get(this@KhRearmActivity, "ktKrTitle", "🔄 Tekrar Kur")
            textSize = 16f; setTextColor(navy); typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            setPadding(0, 0, 0, dpI(8))
        })
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dpI(12), 0, 0) }
        if (item == null) {
            card.addView(TextView(this).apply {
                text = Str.get(this@KhRearmActivity, "ktKrNotFound", "Konum hatırlatması bulunamadı.")
                textSize = 13f; setTextColor(Color.parseColor("#616161")); gravity = Gravity.CENTER
            })
            row.addView(button("Kapat", false, action { finish() }))
        } else {
            card.addView(TextView(this).apply {
                text = item.optString("title"); textSize = 14f; setTextColor(navy); gravity = Gravity.CENTER
                setPadding(0, 0, 0, dpI(8))
            })
            noteInput = input(Str.get(this, "ktCommonNote", "Not (isteğe bağlı)")).apply {
                setText(item.optString("note", ""))
            }
            card.addView(noteInput)
            radiusInput = input(Str.get(this, "ktKrRadiusHint", "Yarıçap (m)")).apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                setText(item.optDouble("radiusMeters", 0.0).toInt().toString())
            }
            card.addView(radiusInput)
            row.addView(button(Str.get(this, "ktCancel", "Vazgeç"), false, action { finish() }))
            row.addView(View(this).apply { layoutParams = LinearLayout.LayoutParams(dpI(10), 1) })
            row.addView(button("🔄 Kur", true, action { rearm() }))
        }
        card.addView(row)
        setContentView(FrameLayout(this).apply {
            setPadding(dpI(20), dpI(48), dpI(20), dpI(48))
            addView(card, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        })
    }

    private fun rearm() {
        if (QuickKhActivity.khLimitReached(this)) {
            Toast.makeText(this, Str.get(this, "ktPlanFreeLimit",
                "Ücretsiz planda en fazla %limit% %what% kurabilirsiniz. Daha fazlası için uygulamadan Pro'ya geçin.",
                "limit" to QuickKhActivity.khLimit(this),
                "what" to Str.get(this, "ktWhatLocationReminder", "konum hatırlatması")), Toast.LENGTH_LONG).show()
            return
        }
        // An empty or unreadable radius is sent as 0, which rearmGeofence ignores (keeps the stored one).
        val radius = radiusInput.text.toString().trim().toFloatOrNull() ?: 0f
        val ok = GeofenceManager.rearmGeofence(this, khId, noteInput.text.toString().trim(), radius)
        Toast.makeText(this,
            if (ok) Str.get(this, "ktKrDone", "🔄 Yeniden kuruldu ✓") else Str.get(this, "ktKrNotFound", "Konum hatırlatması bulunamadı."),
            Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun action(f: () -> Unit) = object : E2.a_2 {
        override fun invoke(): Any { f(); return Unit }
    }

    private fun input(hint: String) = EditText(this).apply {
        this.hint = hint; textSize = 14f; setTextColor(Color.parseColor("#212121"))
        setHintTextColor(Color.parseColor("#9E9E9E"))
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE; setColor(Color.WHITE)
            cornerRadius = dp(10f); setStroke(dpI(1), Color.parseColor("#E0E0E0"))
        }
        setPadding(dpI(12), dpI(11), dpI(12), dpI(11)); maxLines = 1
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { setMargins(0, dpI(4), 0, dpI(4)) }
    }

    private fun button(label: String, filled: Boolean, action: E2.a_2) = TextView(this).apply {
        text = label; textSize = 14f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
        setTextColor(if (filled) Color.WHITE else navy)
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE; cornerRadius = dp(12f)
            if (filled) setColor(teal) else { setColor(Color.TRANSPARENT); setStroke(dpI(1), navy) }
        }
        setPadding(0, dpI(12), 0, dpI(12))
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        setOnClickListener(ActivityViewClickListener(action, 6))
    }

    private fun dp(value: Float): Float = value * resources.displayMetrics.density
    private fun dpI(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        /** Kart butonları (ActivityViewClickListener kind 6). */
        @JvmStatic
        fun onButtonClick(action: E2.a_2, v: View) { action.invoke() }
    }
}
