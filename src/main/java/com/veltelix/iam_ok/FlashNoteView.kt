/*
 * Assembles the floating card for a flash note and carries out what its buttons do. build picks a
 * color theme from the note kind and stacks the title, the note and the buttons in a vertical
 * card. It wraps the card with a round close button in a FrameLayout, which the caller places and
 * removes. Every handler goes through the private helpers here. runPrimaryAction branches on kind
 * and id, and silence stops speech and sound. Only the caller's onDismiss takes the card away, so
 * each handler that should close the card calls it itself. When the card cannot be shown,
 * postFallbackNotification puts the same title and note in a notification instead.
 */
package com.veltelix.iam_ok

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

object FlashNoteView {

    private const val TAG = "IAM_OK_FLASH"

    // ── Kind-based color theme ────────────────────────────────────────────────
    private data class Theme(val headerBg: String, val cardBg: String, val accent: String)

    /**
     * A kind that matches none of the branches falls to the last one, so it still gets a full
     * theme. headerBg colors only the title text. accent colors the card border, the primary
     * button and the replay link.
     */
    private fun theme(kind: String): Theme = when (kind) {
        FlashNoteParams.KIND_OGT -> Theme("#6A1B9A", "#F3E5F5", "#6A1B9A")
        FlashNoteParams.KIND_KZ  -> Theme("#2E7D32", "#E8F5E9", "#2E7D32")   // yeşil — güvenlik
        FlashNoteParams.KIND_HZ  -> Theme("#F9A825", "#FFFDE7", "#E65100")    // amber — hatırlatıcı
        else  -> Theme("#1565C0", "#F3F8FF", "#1565C0")    // mavi — takvim/KH
    }

    // ── dp → px ───────────────────────────────────────────────────────────────
    private fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    /**
     * The width is 82% of the current screen width in pixels. For example, 1080 px gives (1080 *
     * 0.82).toInt() = 885 px. build sets no width on the card itself, so applying this value is up
     * to the caller.
     */
    fun cardWidth(ctx: Context): Int {
        val screenW = ctx.resources.displayMetrics.widthPixels
        return (screenW * 0.82).toInt()
    }

    /**
     * Returns a detached container, and nothing here attaches it to a window. onAction matters
     * only for the primary button of a KIND_KZ note, where it replaces the default check-in.
     */
    fun build(
        ctx: Context,
        p: FlashNoteParams,
        onDismiss: () -> Unit,
        onAction: (() -> Unit)? = null
    ): View {
        val t = theme(p.kind)

        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                setColor(Color.parseColor(t.cardBg))
                cornerRadius = dp(ctx, 20).toFloat()
                setStroke(dp(ctx, 2), Color.parseColor(t.accent))
            }
            setPadding(dp(ctx, 24), dp(ctx, 24), dp(ctx, 24), dp(ctx, 20))
            elevation = dp(ctx, 8).toFloat()
        }

        // ── Header strip ─────────────────────────────────────────────────────
        card.addView(TextView(ctx).apply {
            text = p.title
            textSize = 17f
            setTextColor(Color.parseColor(t.headerBg))
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
        })

        // ── Body note ────────────────────────────────────────────────────────
        card.addView(TextView(ctx).apply {
            text = p.note
            textSize = 18f
            setTextColor(Color.parseColor("#222222"))
            gravity = Gravity.CENTER
            setPadding(0, dp(ctx, 8), 0, dp(ctx, 14))
            setLineSpacing(dp(ctx, 2).toFloat(), 1f)
        })

        // ── Primary action button ("Gördüm" / "Check-in") ────────────────────
        val isKhGordum = p.kind == FlashNoteParams.KIND_KH && p.khId != -1
        // Every kind other than KIND_KZ and KIND_OGT uses the Str.get label, with the Turkish text
        // passed as its default.
        card.addView(TextView(ctx).apply {
            text = when {
                p.kind == FlashNoteParams.KIND_KZ  -> "✅  Check-in"
                p.kind == FlashNoteParams.KIND_OGT -> "✓  Tamam"
                else            -> Str.get(ctx, "ktFnGotIt","✓  Gördüm")
            }
            textSize = 15f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                // A KIND_KH note with a khId other than -1 gets a fixed color instead of the theme
                // accent. The same condition also adds the extra button row below.
                setColor(Color.parseColor(when {
                    isKhGordum -> "#2E7D32"
                    else -> t.accent
                }))
                cornerRadius = dp(ctx, 10).toFloat()
            }
            setPadding(dp(ctx, 24), dp(ctx, 12), dp(ctx, 24), dp(ctx, 12))
            // runPrimaryAction runs first and onDismiss last. A kind or id that matches no branch
            // of runPrimaryAction, such as KIND_HZ with hzId below 0, makes this button only close
            // the card.
            setOnClickListener {
                FlashNoteView.runPrimaryAction(ctx, p, onAction)
                onDismiss()
            }
        })

        // ── KH-specific mini buttons ("Tekrar Kur" + "Rehbere Kaydet") ───────
        if (isKhGordum) {
            card.addView(View(ctx).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 8))
            })

            // The two buttons split the row evenly through width 0 and weight 1, with an 8 dp
            // spacer view between them.
            val miniRow = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL

                // Rearm closes the card before it opens the activity. The save button further on
                // leaves the card open.
                addView(FlashNoteView.buildKhMiniButton(ctx, "🔄  Tekrar Kur", "#1565C0") {
                    onDismiss(); FlashNoteView.openRearmScreen(ctx, p)
                }, LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

                addView(View(ctx), LinearLayout.LayoutParams(dp(ctx, 8), 1))

                addView(FlashNoteView.buildKhMiniButton(ctx, "📍  Rehbere Kaydet", "#00695C") {
                    FlashNoteView.saveKhLocation(ctx, p)
                }, LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
            card.addView(miniRow, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        // ── "Sesi Kes" (mute only) ───────────────────────────────────────────
        card.addView(View(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 10))
        })

        // Mute stops speech and sound but keeps the card. Only the X button both mutes and closes
        // it.
        card.addView(TextView(ctx).apply {
            text = "🔇  Sesi Kes"
            textSize = 14f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                setColor(Color.parseColor("#C62828"))
                cornerRadius = dp(ctx, 10).toFloat()
            }
            setPadding(dp(ctx, 24), dp(ctx, 12), dp(ctx, 24), dp(ctx, 12))
            setOnClickListener {
                FlashNoteView.silence(ctx)
            }
        })

        // ── "Tekrar Dinle" ────────────────────────────────────────────────────
        card.addView(FlashNoteView.buildSpacer(ctx, 4))

        card.addView(TextView(ctx).apply {
            text = "🔊  Tekrar Dinle"
            textSize = 13f
            setTextColor(Color.parseColor(t.accent))
            gravity = Gravity.CENTER
            setPadding(dp(ctx, 24), dp(ctx, 10), dp(ctx, 24), dp(ctx, 4))
            // Replay speaks p.note again through playNote and leaves the card open.
            setOnClickListener {
                FlashNoteView.playNote(ctx, p)
            }
        })

        // ── Divider ───────────────────────────────────────────────────────────
        card.addView(View(ctx).apply {
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 1))
            params.setMargins(dp(ctx, 8), dp(ctx, 6), dp(ctx, 8), dp(ctx, 2))
            layoutParams = params
            setBackgroundColor(Color.parseColor("#DDDDDD"))
        })

        // ── "Uygulamayı Aç" ───────────────────────────────────────────────
        card.addView(TextView(ctx).apply {
            text      = Str.get(ctx, "ktFnOpenApp","📱  Uygulamayı Aç")
            textSize  = 13f
            setTextColor(Color.parseColor("#555555"))
            gravity   = Gravity.CENTER
            setPadding(dp(ctx, 24), dp(ctx, 6), dp(ctx, 24), dp(ctx, 4))
            setOnClickListener { FlashNoteView.openApp(ctx, onDismiss) }
        })

        // ── Top-right X button overlay (mute + dismiss) ───────────────────────
        val xBtn = TextView(ctx).apply {
            text = "✕"
            textSize = 20f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(Color.parseColor("#C62828"))
            }
            val size = dp(ctx, 48)
            layoutParams = FrameLayout.LayoutParams(size, size).apply {
                gravity = Gravity.TOP or Gravity.END
                // Margins of -20 dp move the 48 dp circle up and toward the end, past the card's
                // top-right corner, so it overlaps that corner.
                setMargins(0, dp(ctx, -20), dp(ctx, -20), 0)
            }
            // Above the card's 8 dp: elevation outranks add order in drawing and touch order.
            elevation = dp(ctx, 10).toFloat()
            setOnClickListener { FlashNoteView.silenceAndDismiss(ctx, onDismiss) }
        }

        // ── Wrap card and X button ────────────────────────────────────────────
        val container = FrameLayout(ctx)
        container.addView(card)
        // Its higher elevation makes the X draw above the card and take touches where they overlap.
        container.addView(xBtn)
        // The 0.95 alpha applies to the whole container, card and X alike.
        container.alpha = 0.95f

        return container
    }

    /**
     * The branches are tried in order, and at most one runs. A kind with no branch, such as
     * KIND_OGT, does nothing here. So does a note whose id fails its check: a khId of -1, or an
     * hzId or tzId below 0.
     */
    private fun runPrimaryAction(ctx: Context, p: FlashNoteParams, onAction: (() -> Unit)?) {
        when {
            p.kind == FlashNoteParams.KIND_KZ -> {
                // A caller-supplied onAction takes over the check-in completely. The default
                // path's silence and broadcast are then skipped, so onAction must do both if they
                // are wanted.
                if (onAction != null) {
                    onAction.invoke()
                } else {
                    FlashNoteView.silence(ctx)
                    // setPackage keeps the broadcast inside this app, and the source extra marks
                    // the card as its origin.
                    ctx.sendBroadcast(
                        Intent("com.iam_ok.ACTION_CHECKIN")
                            .setPackage(ctx.packageName)
                            .putExtra("source", "flash_note")
                    )
                    Log.d(TAG, "Flash Note check-in gönderildi")
                }
            }
            p.kind == FlashNoteParams.KIND_KH && p.khId != -1 -> {
                // The steps run in this order. Sound stops, the retry alarms for this id are
                // cancelled, the note is marked seen, and a snooze of khSnoozeMin starts. Last,
                // the retry counter gf_retry_<id> in the iam_ok_geofence preferences is set back
                // to 0, written asynchronously by apply.
                FlashNoteView.silence(ctx)
                GeofenceManager.cancelRetryAlarms(ctx, p.khId)
                GeofenceManager.markKhSeen(ctx, p.khId)
                GeofenceManager.startSnooze(ctx, p.khId, p.khSnoozeMin)
                ctx.getSharedPreferences("iam_ok_geofence", Context.MODE_PRIVATE)
                    .edit().putInt("gf_retry_${p.khId}", 0).apply()
                Log.d("IAM_OK_KH", "Flash Note KH Gördüm: id=${p.khId} — TTS/ses durduruldu")
            }
            p.kind == FlashNoteParams.KIND_HZ && p.hzId >= 0 -> {
                // Unlike the KIND_KH branch, this one does not call silence. It passes the
                // reminder's fields to ReminderReceiver as extras.
                ctx.sendBroadcast(Intent(ctx, ReminderReceiver::class.java).apply {
                    action = ReminderReceiver.ACTION_GORDUM
                    putExtra("hz_id",       p.hzId)
                    putExtra("hz_repeat",   p.hzRepeat)
                    putExtra("hz_note",     p.hzNote)
                    putExtra("hz_category", p.hzCategory)
                    putExtra("hz_time",     p.hzTime)
                })
            }
            p.kind == FlashNoteParams.KIND_TZ && p.tzId >= 0 -> {
                ctx.sendBroadcast(Intent(ctx, CalendarReceiver::class.java).apply {
                    action = CalendarReceiver.ACTION_GORDUM
                    // The data URI contains tzId, so intents for different ids are not equal under
                    // Intent.filterEquals. The repeat type is always sent as yearly.
                    data = Uri.parse("tz_gordum://${p.tzId}")
                    putExtra("tz_id", p.tzId)
                    putExtra("tz_repeat_type", "yearly")
                })
            }
        }
    }

    private fun openRearmScreen(ctx: Context, p: FlashNoteParams) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
            // Activity. Any exception is logged and swallowed, and by then the caller has already
            // dismissed the card.
            val intent = Intent(ctx, KhRearmActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("kh_id", p.khId)
            }
            ctx.startActivity(intent)
        } catch (e: Exception) {
            Log.w("IAM_OK_KH", "Tekrar Kur ekranı açılamadı: ${e.message}")
        }
    }

    private fun saveKhLocation(ctx: Context, p: FlashNoteParams) {
        // The boolean result only picks the toast text. The card stays open either way.
        val saved = GeofenceManager.saveKhLocationToGuide(ctx, p.khId)
        Toast.makeText(ctx,
            if (saved) "📍 Rehbere kaydedildi ✓" else "Kaydedilemedi",
            Toast.LENGTH_LONG).show()
    }

    private fun playNote(ctx: Context, p: FlashNoteParams) {
        // Each replay calls init right before speak, so this path does its own setup instead of
        // relying on an earlier call.
        TtsManager.init(ctx)
        TtsManager.speak(ctx, p.note)
    }

    private fun silence(ctx: Context) {
        // This stops two things separately. It stops repeating speech through TtsManager, and it
        // stops other sound with an explicit STOP_SOUND broadcast to SoundBroadcastReceiver.
        TtsManager.stopRepeat()
        ctx.sendBroadcast(Intent("com.iam_ok.STOP_SOUND").apply {
            setClass(ctx, SoundBroadcastReceiver::class.java)
        })
    }

    private fun silenceAndDismiss(ctx: Context, onDismiss: () -> Unit) {
        FlashNoteView.silence(ctx)
        onDismiss()
    }

    /**
     * onDismiss runs after the try block, so the card closes even when the app has no launch
     * intent or starting it throws. SINGLE_TOP and REORDER_TO_FRONT reuse a running activity
     * instead of adding another instance on top.
     */
    private fun openApp(ctx: Context, onDismiss: () -> Unit) {
        try {
            val intent = ctx.packageManager
                .getLaunchIntentForPackage(ctx.packageName)
            if (intent != null) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                ctx.startActivity(intent)
            }
        } catch (_: Exception) {
        }
        onDismiss()
    }

    /**
     * Gives both KIND_KH row buttons the same style. Each click goes through
     * ActivityViewClickListener with kind 2, which ends in invokeAction.
     */
    private fun buildKhMiniButton(ctx: Context, label: String, bgColor: String, onClick: () -> Unit): TextView {
        return TextView(ctx).apply {
            text = label
            textSize = 13f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                setColor(Color.parseColor(bgColor))
                cornerRadius = dp(ctx, 10).toFloat()
            }
            setPadding(dp(ctx, 8), dp(ctx, 11), dp(ctx, 8), dp(ctx, 11))
            setOnClickListener(ActivityViewClickListener({ onClick() }, 2))
        }
    }

    /** A card button's click: runs its action (ActivityViewClickListener kind 2). */
    @JvmStatic
    fun invokeAction(action: () -> Any?, v: View) {
        action.invoke()
    }

    /**
     * Posts the fallback notification of [p] (a note that may not be drawn over other apps) on the
     * main thread, then runs [then].
     */
    fun postFallbackNotification(ctx: Context, p: FlashNoteParams, then: () -> Any?) {
        // Each call creates a new Handler on the main looper. The work runs later on the main
        // thread, not before this method returns.
        android.os.Handler(android.os.Looper.getMainLooper()).post { ResultDispatcher(then, ctx, p, 4).invoke() }
    }

    /**
     * The fallback notification: title and note of [p] under id [FlashNoteParams.fallbackNotifId]
     * (one per kind and id, so a repeat replaces it); a tap opens the app.
     */
    @JvmStatic
    fun showFallbackNotification(then: () -> Any?, ctx: Context, p: FlashNoteParams): Any {
        // The channel is created on every post. Creating a channel whose id already exists keeps
        // the existing channel and its user settings, and only its name is updated.
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
        nm.createNotificationChannel(android.app.NotificationChannel(FALLBACK_CHANNEL,
            Str.get(ctx, "ktFnChannel", "Flash Notlar"), android.app.NotificationManager.IMPORTANCE_HIGH))
        // Without a launch intent the notification still posts, just with no tap action.
        // setAutoCancel removes it when tapped.
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        val notif = android.app.Notification.Builder(ctx, FALLBACK_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(p.title)
            .setContentText(p.note)
            .setStyle(android.app.Notification.BigTextStyle().bigText(p.note))
            .setAutoCancel(true)
        if (launch != null) {
            // The request code is the notification id, so each note gets its own PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes that PendingIntent when the note repeats.
            notif.setContentIntent(android.app.PendingIntent.getActivity(ctx, p.fallbackNotifId, launch,
                android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT))
        }
        nm.notify(p.fallbackNotifId, notif.build())
        Log.d(TAG, "Yedek bildirim: kind=${p.kind} id=${p.fallbackNotifId}")
        // A null result from then becomes Unit, which keeps the non-null Any return type.
        return then.invoke() ?: Unit
    }

    private const val FALLBACK_CHANNEL = "iam_ok_flash_note"

    /**
     * Returns a full-width gap of fixed height for the vertical card. build uses it for the 4 dp
     * space above the replay link.
     */
    private fun buildSpacer(ctx: Context, heightDp: Int): View {
        return View(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, heightDp))
        }
    }
}
