/*
 * Lists every location reminder and safe zone from GeofenceManager.loadAllList, each with its
 * mode, radius and state, and toggles one on tap. refresh rebuilds the rows and stores the same
 * list in items. Each row passes its position to onRowClick, which looks up items by that
 * position, so the rows and items must come from the same refresh. onRowClick does not redraw the
 * list. The screen updates when the com.iam_ok.KH_LIST_CHANGED broadcast arrives; its receiver is
 * registered in onCreate and removed in onDestroy.
 */
package com.veltelix.iam_ok

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Konum hatırlatmaları ve güvenli bölgeler listesi. Bir satıra dokunmak KH'yi aktif/pasif yapar
 * (GeofenceManager.setGeofenceActive); liste KH_LIST_CHANGED yayınıyla yenilenir.
 */
class KhListViewActivity : Activity() {

    private val navy = Color.parseColor("#002244")
    private val teal = Color.parseColor("#00695C")
    private lateinit var listBox: LinearLayout
    /**
     * The snapshot behind the current rows; onRowClick resolves row positions against it.
     */
    private var items: List<JSONObject> = emptyList()

    private val listChanged = object : BroadcastReceiver() {
        // Any delivery of the broadcast reloads and redraws the whole list.
        override fun onReceive(context: Context, intent: Intent) { refresh() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#66000000")))

        val card = screenCard(this)
        card.addView(screenHeading(this, Str.get(this, "ktKlTitle", "📍 Konum Hatırlatmaları"), navy, 4))
        // A missing master switch counts as enabled (GeofenceManager reads it the same way).
        if (!getSharedPreferences("iam_ok_native", MODE_PRIVATE).getBoolean("kh_master_enabled", true)) {
            card.addView(TextView(this).apply {
                text = Str.get(this@KhListViewActivity, "ktKlMasterOff", "⏸ Konum hatırlatma ana anahtarı kapalı")
                textSize = 12f; setTextColor(Color.parseColor("#C62828")); gravity = Gravity.CENTER
            })
        }
        card.addView(TextView(this).apply {
            text = Str.get(this@KhListViewActivity, "ktKlHint", "Aktif/pasif yapmak için dokunun")
            textSize = 11f; setTextColor(Color.parseColor("#9E9E9E")); gravity = Gravity.CENTER
            setPadding(0, 0, 0, dpI(10))
        })
        listBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        card.addView(screenFillScroll(this, listBox))
        card.addView(screenRow(this,
            footerButton("Kapat", false, KhListViewSupplier(this, 0)),
            footerButton(Str.get(this, "ktCommonOpenApp", "Uygulamayı Aç"), true, KhListViewSupplier(this, 1)),
            topDp = 12))
        setContentView(screenRoot(this, card, 48))
        // The list is drawn once before the receiver is registered, so the first rows do not
        // depend on a broadcast.
        refresh()

        val filter = IntentFilter("com.iam_ok.KH_LIST_CHANGED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is not exported, so broadcasts from other apps are not
            // delivered to it; older versions register without a flag.
            registerReceiver(listChanged, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(listChanged, filter)
        }
    }

    override fun onDestroy() {
        // Exceptions from unregistering are ignored, so onDestroy always reaches super.
        try { unregisterReceiver(listChanged) } catch (_: Exception) {}
        super.onDestroy()
    }

    private fun refresh() {
        items = GeofenceManager.loadAllList(this)
        listBox.removeAllViews()
        if (items.isEmpty()) {
            listBox.addView(screenEmptyText(this, Str.get(this, "ktKlEmpty", "Henüz konum hatırlatması yok")))
            return
        }
        // Snooze ends are stored per id as epoch ms; 0 means no snooze.
        val geo = getSharedPreferences("iam_ok_geofence", MODE_PRIVATE)
        val fmt = SimpleDateFormat("HH:mm", Locale.US)
        items.forEachIndexed { position, item ->
            val active = item.optBoolean("isActive", false)
            // The safe-zone flag takes precedence, so a safe zone with trigger onExit still shows
            // as a safe zone.
            val mode = when {
                item.optBoolean("isSafeZone", false) -> Str.get(this, "ktKhChannelZone", "Güvenli Bölge")
                item.optString("trigger") == "onExit" -> Str.get(this, "ktKhChannelExit", "Çıkınca Hatırlat")
                else -> Str.get(this, "ktKhChannelEnter", "Girince Hatırlat")
            }
            val snoozeUntil = geo.getLong("gf_snooze_until_${item.optInt("id", -1)}", 0L)
            // An inactive item shows Passive even while a snooze is running; a snooze shows only
            // while its end is still in the future.
            val state = when {
                !active -> Str.get(this, "ktKlPassive", "⚪ Pasif")
                snoozeUntil > System.currentTimeMillis() ->
                    Str.get(this, "ktKlSnoozed", "💤 %time%'e kadar esnemede", "time" to fmt.format(Date(snoozeUntil)))
                else -> Str.get(this, "ktKlActive", "🟢 Aktif")
            }
            listBox.addView(screenListItem(this, if (active) Color.WHITE else Color.parseColor("#EEEEEE")).apply {
                addView(TextView(this@KhListViewActivity).apply {
                    text = item.optString("title"); textSize = 14f; setTextColor(navy); typeface = Typeface.DEFAULT_BOLD
                })
                addView(TextView(this@KhListViewActivity).apply {
                    // The radius is truncated, e.g. 150.9 is shown as "150 m".
                    text = "$mode · ${item.optDouble("radiusMeters", 0.0).toInt()} m · $state"
                    textSize = 12f; setTextColor(Color.parseColor("#616161"))
                })
                setOnClickListener(ViewClickDispatcher(this@KhListViewActivity, position, 0))
            })
        }
    }

    private fun footerButton(label: String, filled: Boolean, action: () -> Any?) =
        screenButton(this, label, filled, teal, navy, 5, action)

    companion object {
        /** Alt butonlar (ActivityViewClickListener kind 5). */
        @JvmStatic
        fun invokeFooterAction(action: () -> Any?, v: View) { action.invoke() }

        /** Kapat (KhListViewSupplier kind 0). */
        @JvmStatic
        fun closeAction(a: KhListViewActivity): Any { a.finish(); return Unit }

        /** Uygulamayı aç (KhListViewSupplier kind 1). */
        @JvmStatic
        fun openAppAction(a: KhListViewActivity): Any { a.openAppAtPage("location_reminders"); return Unit }

        /** Satıra dokunma: KH'yi aktif ⇄ pasif (ViewClickDispatcher kind 0). */
        @JvmStatic
        fun onRowClick(a: KhListViewActivity, position: Int, v: View) {
            // getOrNull makes a position outside the current items do nothing.
            val item = a.items.getOrNull(position) ?: return
            val activate = !item.optBoolean("isActive", false)
            // The limit is checked only when activating; deactivating is always allowed.
            if (activate && QuickKhActivity.khLimitReached(a)) {
                android.widget.Toast.makeText(a, QuickKhActivity.khLimitText(a), android.widget.Toast.LENGTH_LONG).show()
                return
            }
            // A missing id is passed as -1.
            GeofenceManager.setGeofenceActive(a, item.optInt("id", -1), activate)
        }
    }
}
