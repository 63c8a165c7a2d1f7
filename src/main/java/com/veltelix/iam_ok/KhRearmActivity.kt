/*
 * Lets the user set up again a location reminder whose id comes in the kh_id extra, after editing
 * its note and radius. onCreate looks the item up. If it is not found, the screen shows a message
 * and only a close button. Otherwise it shows the note and radius inputs, prefilled from the item,
 * with cancel and set-up buttons. noteInput and radiusInput are assigned only in that second
 * branch, which alone offers the button that calls rearm. rearm checks the limit, sends the edits
 * to GeofenceManager.rearmGeofence, shows the result and closes.
 */
package com.veltelix.iam_ok

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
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
        // A missing extra gives -1.
        khId = intent.getIntExtra("kh_id", -1)
        val item = GeofenceManager.geofenceById(this, khId)

        val card = screenCard(this)
        card.addView(screenHeading(this, Str.get(this, "ktKrTitle", "🔄 Tekrar Kur"), navy, 8))
        // Both branches return the button row, which is added below whichever content was placed
        // on the card.
        val row = if (item == null) {
            card.addView(TextView(this).apply {
                text = Str.get(this@KhRearmActivity, "ktKrNotFound", "Konum hatırlatması bulunamadı.")
                textSize = 13f; setTextColor(Color.parseColor("#616161")); gravity = Gravity.CENTER
            })
            screenRow(this, button("Kapat", false, action { finish() }), topDp = 12)
        } else {
            card.addView(TextView(this).apply {
                text = item.optString("title"); textSize = 14f; setTextColor(navy); gravity = Gravity.CENTER
                setPadding(0, 0, 0, dpI(8))
            })
            noteInput = screenInput(this, Str.get(this, "ktCommonNote", "Not (isteğe bağlı)")).apply {
                setText(item.optString("note", ""))
            }
            card.addView(noteInput)
            radiusInput = screenInput(this, Str.get(this, "ktKrRadiusHint", "Yarıçap (m)")).apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                // The radius is truncated to whole metres for editing, e.g. 120.7 shows as 120.
                setText(item.optDouble("radiusMeters", 0.0).toInt().toString())
            }
            card.addView(radiusInput)
            screenRow(this,
                button(Str.get(this, "ktCancel", "Vazgeç"), false, action { finish() }),
                button("🔄 Kur", true, action { rearm() }),
                topDp = 12)
        }
        card.addView(row)
        setContentView(screenRoot(this, card, 48))
    }

    private fun rearm() {
        // On reaching the limit, the activity stays open with the inputs unchanged.
        if (QuickKhActivity.khLimitReached(this)) {
            Toast.makeText(this, QuickKhActivity.khLimitText(this), Toast.LENGTH_LONG).show()
            return
        }
        // An empty or unreadable radius is sent as 0, which rearmGeofence ignores (keeps the stored one).
        val radius = radiusInput.text.toString().trim().toFloatOrNull() ?: 0f
        val ok = GeofenceManager.rearmGeofence(this, khId, noteInput.text.toString().trim(), radius)
        Toast.makeText(this,
            if (ok) Str.get(this, "ktKrDone", "🔄 Yeniden kuruldu ✓") else Str.get(this, "ktKrNotFound", "Konum hatırlatması bulunamadı."),
            Toast.LENGTH_SHORT).show()
        // The activity closes whether or not the set-up succeeded.
        finish()
    }

    /**
     * Wraps a Unit lambda into the () -> Any? type that screenButton takes.
     */
    private fun action(f: () -> Unit): () -> Any? = { f() }

    private fun button(label: String, filled: Boolean, action: () -> Any?) =
        screenButton(this, label, filled, teal, navy, 6, action)

    companion object {
        /** Kart butonları (ActivityViewClickListener kind 6). */
        @JvmStatic
        fun onButtonClick(action: () -> Any?, v: View) { action.invoke() }
    }
}
