/*
 * Shows a full-screen alert over the lock screen after a fall or a long spell without movement. It
 * counts down and closes itself if nobody answers, or passes on the user's choice. onCreate and
 * onNewIntent both read the mode and hour count from the intent and the response time from the
 * "iam_ok_native" preferences. Each then rebuilds the view with buildUI and starts the countdown,
 * and the mode picks every colour and text. The buttons reach onUserOk or onSosTriggered through
 * FallOverlayClickListener and the companion functions. Each of those two methods sends
 * FallDetectionService ACTION_USER_OK and finishes, and a pending tick is removed before any
 * restart or teardown so only one timer counts.
 */
package com.veltelix.iam_ok

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Calendar
import java.util.Locale

/**
 * Düşme veya Hareketsizlik algılandığında locked overlay açan tam ekran Activity.
 * `is_immobility` intent extra'sına göre içerik değişir.
 */
class FallOverlayActivity : Activity() {

    companion object {
        private const val TAG = "IAM_OK_FALL_OVERLAY"
        @Volatile var isShowing = false
            private set

        /** "SOS" button (FallOverlayClickListener kind 0). */
        @JvmStatic
        fun onSosClick(activity: FallOverlayActivity, view: View) = activity.onSosTriggered()

        /** "I'M OK" button (FallOverlayClickListener kind 1). */
        @JvmStatic
        fun onUserOkClick(activity: FallOverlayActivity, view: View) = activity.onUserOk()
    }

    /**
     * The handler runs on the main looper, so each countdown tick may update countdownView
     * directly.
     */
    private val handler       = Handler(Looper.getMainLooper())
    /**
     * Every buildUI call replaces this view, and the runnable writes to whichever view is current.
     */
    private var countdownView : TextView? = null
    private var countdownRunnable : Runnable? = null
    /**
     * This start value is overwritten from preferences in onCreate before the countdown starts.
     */
    private var remainingSec  = 30
    private var isImmobility  = false
    /**
     * This value fills the "hours" placeholder in the title and body templates.
     */
    private var immobilityHours = 5

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing intent or extra falls back to fall mode with 5 hours.
        isImmobility    = intent?.getBooleanExtra("is_immobility", false) ?: false
        immobilityHours = intent?.getIntExtra     ("immobility_hours", 5) ?: 5

        val prefs = getSharedPreferences("iam_ok_native", MODE_PRIVATE)
        // Seconds are stored as strings, and a non-numeric value falls back to 60 or 30. A stored
        // "0" still shows for one second, because the runnable decrements before it checks: 0
        // becomes -1, then finish runs.
        remainingSec = if (isImmobility) {
            prefs.getString("immobility_response_sec", "60")?.toIntOrNull() ?: 60
        } else {
            prefs.getString("fall_response_sec", "30")?.toIntOrNull() ?: 30
        }

        // From API 27 the activity methods wake the screen and show over the lock screen. Older
        // versions use the window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
        // Keep-screen-on is added on every version, because setShowWhenLocked and setTurnScreenOn
        // do not keep the screen awake.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // buildUI must run first, since it assigns countdownView, which the first tick writes to.
        setContentView(buildUI())
        startCountdown()
        isShowing = true
        Log.d(TAG, "FallOverlayActivity açıldı — isImmobility=$isImmobility remainingSec=$remainingSec")
    }

    override fun onDestroy() {
        super.onDestroy()
        isShowing = false
        // Removing the pending tick stops it from counting down or calling finish after the
        // activity is gone.
        countdownRunnable?.let { handler.removeCallbacks(it) }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent rather than the one that
        // created the activity.
        setIntent(intent) // yeni intent'i güncelle — isImmobility buna göre belirlenir
        isImmobility    = intent?.getBooleanExtra("is_immobility", false) ?: false
        immobilityHours = intent?.getIntExtra     ("immobility_hours", 5) ?: 5
        // Countdown'u sıfırla
        countdownRunnable?.let { handler.removeCallbacks(it) }
        // The countdown restarts and buildUI runs again, so the texts and colours follow the new
        // intent's mode.
        val prefs = getSharedPreferences("iam_ok_native", MODE_PRIVATE)
        // The countdown restarts from the full preference value, not from what was left on the
        // earlier alert.
        remainingSec = if (isImmobility) {
            prefs.getString("immobility_response_sec", "60")?.toIntOrNull() ?: 60
        } else {
            prefs.getString("fall_response_sec", "30")?.toIntOrNull() ?: 30
        }
        setContentView(buildUI())
        countdownView?.text = remainingSec.toString()
        startCountdown()
        Log.d(TAG, "onNewIntent — geri sayım sıfırlandı isImmobility=$isImmobility")
    }

    // ── UI ────────────────────────────────────────────────────────────────────

    private fun buildUI(): FrameLayout {
        // Düşme → kırmızı | Hareketsizlik → mavi
        val (bgStart, bgEnd, accent, textColor) = if (isImmobility) {
            // The list destructures in order into gradient top, gradient bottom, accent (the
            // countdown digits and SOS border) and secondary text colour.
            listOf("#0D47A1", "#01579B", "#90CAF9", "#64B5F6")
        } else {
            listOf("#B71C1C", "#7F0000", "#FF8A80", "#EF9A9A")
        }

        val bgDrawable = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.parseColor(bgStart), Color.parseColor(bgEnd))
        )

        val root = FrameLayout(this).apply { background = bgDrawable }

        val main = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity     = Gravity.CENTER
            setPadding(dp(32), dp(48), dp(32), dp(48))
        }

        // Kullanıcı adı
        val prefs    = getSharedPreferences("iam_ok_native", MODE_PRIVATE)
        val rawName  = prefs.getString("native_user_name", "") ?: ""
        // The comma and space are added only when a name exists, so the "%name%" fallback reads
        // either with ", " and the name or as plain "İyi misiniz?".
        val nameStr  = if (rawName.isNotEmpty()) ", $rawName" else ""

        // Başlık ve açıklama — modda göre değişir
        val icon        = if (isImmobility) "🔕" else "⚠️"
        // The fall title also receives the current clock and hours as placeholder values, so a
        // stored template may use them.
        val titleText   = if (isImmobility)
            Str.template(this, "tmpl_immob_title", "ktFallOvImmobilityTitle", "%hours% Saattir Hareketsizlik Tespit Edildi",
                "hours" to immobilityHours)
        else
            Str.template(this, "tmpl_fall_title", "ktFallOvTitle", "Anormal Sarsıntı Tespit Edildi",
                "time" to currentClock(), "hours" to immobilityHours)
        val bodyStr     = Str.template(
            this,
            if (isImmobility) "tmpl_immob_body" else "tmpl_fall_body",
            "ktFallOvAreYouOk",
            "İyi misiniz%name%?",
            "name" to nameStr,
            "time" to currentClock(),
            "hours" to immobilityHours
        )
        // The seconds value is passed empty and the result trimmed, because the live number is
        // shown separately by countdownView just above.
        val hintStr     = Str.get(this, "ktFallOvCountdown", "%seconds% saniye içinde yanıt verilmezse yardım çağrılır", "seconds" to "").trim()
        val infoStr     = if (isImmobility) Str.get(this, "ktFallOvImmobilityInfo", "Acil kişilerinize hareketsizlik uyarısı gönderilir.") else Str.get(this, "ktFallOvMailInfo", "Acil kişilerinize hemen mail ve Telegram mesajı gönderilir.")

        // İkon
        main.addView(TextView(this).apply {
            text    = icon
            textSize = 72f
            gravity = Gravity.CENTER
        })

        // Başlık
        main.addView(TextView(this).apply {
            text      = titleText
            textSize  = 22f
            setTextColor(Color.WHITE)
            gravity   = Gravity.CENTER
            typeface  = Typeface.DEFAULT_BOLD
            setPadding(0, dp(16), 0, dp(8))
        })

        // Açıklama
        main.addView(TextView(this).apply {
            text      = bodyStr
            textSize  = 18f
            setTextColor(Color.parseColor(textColor))
            gravity   = Gravity.CENTER
            setPadding(0, 0, 0, dp(8))
        })

        // Geri sayım
        countdownView = TextView(this).apply {
            text    = remainingSec.toString()
            textSize = 56f
            setTextColor(Color.parseColor(accent))
            gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dp(20), 0, dp(4))
        }
        main.addView(countdownView)

        main.addView(TextView(this).apply {
            text      = hintStr
            textSize  = 13f
            setTextColor(Color.parseColor(textColor))
            gravity   = Gravity.CENTER
            alpha     = 0.8f
            setPadding(0, 0, 0, dp(36))
        })

        // "Ben İyiyim" butonu — yeşil
        main.addView(TextView(this).apply {
            // This label is fixed and is not looked up through Str.
            text      = "✅  I'M OK"
            textSize  = 20f
            setTextColor(Color.WHITE)
            typeface  = Typeface.DEFAULT_BOLD
            gravity   = Gravity.CENTER
            background = GradientDrawable().apply {
                shape        = GradientDrawable.RECTANGLE
                setColor(Color.parseColor("#2E7D32"))
                cornerRadius = dp(16).toFloat()
            }
            setPadding(dp(32), dp(22), dp(32), dp(22))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Kind 1 routes clicks to onUserOkClick, which calls onUserOk.
            setOnClickListener(FallOverlayClickListener(this@FallOverlayActivity, 1))
        })

        // "SOS — Hemen Yardım Çağır" butonu — çerçeveli
        val sosStr = Str.get(this, "ktFallOvSos", "🆘  SOS — Hemen Yardım Çağır")
        main.addView(TextView(this).apply {
            text      = sosStr
            textSize  = 17f
            setTextColor(Color.WHITE)
            typeface  = Typeface.DEFAULT_BOLD
            gravity   = Gravity.CENTER
            background = GradientDrawable().apply {
                shape        = GradientDrawable.RECTANGLE
                // The fill follows the mode, and the accent-coloured stroke sets this button apart
                // from the solid green one.
                setColor(Color.parseColor(if (isImmobility) "#1565C0" else "#C62828"))
                cornerRadius = dp(16).toFloat()
                setStroke(dp(2), Color.parseColor(accent))
            }
            setPadding(dp(32), dp(18), dp(32), dp(18))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).also { it.setMargins(0, dp(14), 0, 0) }
            // Kind 0 routes clicks to onSosClick, which calls onSosTriggered.
            setOnClickListener(FallOverlayClickListener(this@FallOverlayActivity, 0))
        })

        // Mail bilgisi
        main.addView(TextView(this).apply {
            text      = infoStr
            textSize  = 12f
            setTextColor(Color.parseColor(textColor))
            gravity   = Gravity.CENTER
            alpha     = 0.7f
            setPadding(0, dp(10), 0, 0)
        })

        root.addView(main, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        return root
    }

    // ── Geri sayım ────────────────────────────────────────────────────────────

    private fun startCountdown() {
        // Each tick decrements, shows the new value and reposts itself while the value stays above
        // zero. From 30 the display reaches 0 after about 30 seconds, and then finish runs. On
        // timeout this class only closes: it neither calls the service nor sends mail.
        countdownRunnable = object : Runnable {
            override fun run() {
                remainingSec--
                countdownView?.text = remainingSec.toString()
                if (remainingSec > 0) {
                    handler.postDelayed(this, 1000)
                } else {
                    // Süre doldu
                    Log.d(TAG, "Geri sayım bitti — Activity kapanıyor")
                    finish()
                }
            }
        }
        // The first tick comes one second after the start, so the full value stays visible for a
        // whole second.
        handler.postDelayed(countdownRunnable!!, 1000)
    }

    // ── Aksiyonlar ────────────────────────────────────────────────────────────

    private fun onUserOk() {
        Log.d(TAG, "Ben İyiyim seçildi — isImmobility=$isImmobility")
        // Servise haber ver
        startService(Intent(this, FallDetectionService::class.java).apply {
            // The service is told the user answered before the overlay closes.
            action = FallDetectionService.ACTION_USER_OK
        })
        finish()
    }

    private fun onSosTriggered() {
        Log.d(TAG, "SOS çağrısı — isImmobility=$isImmobility")
        // 1. Servise haber ver
        val userOkIntent = Intent(this, FallDetectionService::class.java).apply {
            // SOS also sends ACTION_USER_OK to the service before the mail goes out.
            action = FallDetectionService.ACTION_USER_OK
        }
        startService(userOkIntent)
        // 2. Anında mail gönder
        // Both screens' SOS is a call for help and is sent with the help-request wording.
        NativeMailSender.sendFallMail(applicationContext, true)
        // 3. Widget'a SOS tetiklendi sinyali gönder
        sendBroadcast(Intent("com.iam_ok.WIDGET_SOS_TRIGGERED").setPackage(packageName))
        finish()
    }

    // ── Yardımcılar ───────────────────────────────────────────────────────────

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun currentClock(): String {
        val now = Calendar.getInstance()
        // Locale.US keeps the digits ASCII and zero-padded, so 9:05 becomes "09:05".
        return String.format(Locale.US, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
    }
}
