package com.veltelix.iam_ok

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.ActivityRecognition
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * Persistent adım sayar.
 *
 * Android'de TYPE_STEP_COUNTER her zaman cihaz açılışından bu yana kümülatif sayaç döndürür.
 * Bu sınıf her okumada (reboot algılamayla) kümülatifleri toplar ve
 * SharedPreferences'a yazar.
 */
object StepCounterManager {
    private const val PREFS = "iam_ok_native"
    private const val KEY_BASELINE = "step_baseline"
    private const val KEY_BANKED = "step_banked"
    private const val KEY_DATE = "step_date"
    private const val KEY_TODAY = "step_today_total"
    private const val KEY_TRACKING = "step_tracking_enabled"
    private const val KEY_LAST_CUM = "step_last_cumulative"
    private const val KEY_LAST_TIME = "step_last_time"
    private const val KEY_GOAL = "step_daily_goal"
    private const val KEY_GOAL_NOTIFIED = "step_goal_notified_date"
    private const val KEY_VEHICLE_UNTIL = "step_vehicle_until"
    private const val KEY_VEHICLE_TIME = "step_vehicle_time_ms"
    private const val KEY_VEHICLE_TICK = "step_vehicle_tick"
    private const val KEY_VEHICLE_DATE = "step_vehicle_date"
    private const val LOG_FILE = "step_log.json"
    private const val MAX_LOG_DAYS = 90
    private const val DEFAULT_GOAL = 8000
    private const val GOAL_CHANNEL_ID = "step_goal_channel"
    private const val GOAL_NOTIF_ID = 9700
    private const val REQ_CODE_AR = 7700

    /** Araç tespiti: bu süre boyunca adımlar kaydedilmez (ms). */
    private const val VEHICLE_TTL_MS = 90_000L
    /** Araç güveni bu eşiğe ulaşırsa araç say (0-100). */
    private const val VEHICLE_CONF_THRESHOLD = 50
    /** Activity Recognition isteği ne sıklıkta güncellensin (ms). */
    private const val AR_INTERVAL_MS = 30_000L

    // Ardışık adım okumaları arasındaki maksimum olası fark (güvenlik sigortası)
    private const val SANITY_MAX_DELTA = 25_000
    // readOnce için sensör bekleme süresi (ms)
    private const val READ_TIMEOUT_MS = 1500L

    // Live sensör takibi (startLive/stopLive)
    private var liveSensorManager: SensorManager? = null
    private var liveListener: SensorEventListener? = null

    // Prefs yazımını seyreltmek için
    private var lastPersistMs: Long = 0L
    /**
     * These are in memory only. After a process restart lastPersistedDate is empty, so the first
     * same-day reading always writes.
     */
    private var lastPersistedDate: String = ""
    private var lastPersistedTotal: Int = 0
    private const val PERSIST_INTERVAL_MS = 30_000L

    // ------------------------------------------------------------------
    //  Public API
    // ------------------------------------------------------------------

    fun isTrackingEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_TRACKING, "false") == "true"
    }

    /**
     * Persistent adım sayacını okur.
     *
     * Sensör READ_TIMEOUT_MS içinde cevap vermezse o güne kadarki değer
     * döndürülür. Hata olsa bile çökme olmasın diye try/catch ile sarmalıyoruz.
     */
    fun readOnce(context: Context, callback: (Int) -> Unit) {
        try {
            if (!isTrackingEnabled(context)) {
                // With tracking off, the permission missing or no step counter sensor, the last
                // stored value for today is returned without touching the sensor.
                callback.invoke(getCachedToday(context)); return
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                val granted = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.ACTIVITY_RECOGNITION
                ) == PackageManager.PERMISSION_GRANTED
                if (!granted) {
                    callback.invoke(getCachedToday(context)); return
                }
            }
            val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            val sensor = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
            if (sensor == null) {
                callback.invoke(getCachedToday(context)); return
            }

            // finished: Timeout sonrası geç gelen event'i sessizce yut.
            val finished = Ref.BooleanRef()
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent?) {
                    if (finished.element || event == null) return
                    finished.element = true
                    sm.unregisterListener(this)
                    val total = onReading(context, event.values[0].toInt())
                    callback.invoke(total)
                }
                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
            }
            sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
            val cb: (Any?) -> Any? = { callback.invoke(it as Int) }
            Handler(Looper.getMainLooper()).postDelayed(
                TaskRunnable(finished, sm, listener, cb, context), READ_TIMEOUT_MS)
        } catch (_: Exception) {
            // Sensor kaydı, izin, null döndürme vb. bir sorun olursa cache.
            callback.invoke(getCachedToday(context))
        }
    }

    /** readOnce's timeout (TaskRunnable mode 1): no reading in time → the cached value. */
    @JvmStatic
    fun onReadTimeout(finished: Ref.BooleanRef, sm: SensorManager,
                       listener: SensorEventListener, callback: (Any?) -> Any?, context: Context): Any {
        if (!finished.element) {
            finished.element = true
            try {
                sm.unregisterListener(listener)
            } catch (_: Exception) {}
            callback.invoke(getCachedToday(context))
        }
        return Unit
    }

    /** Cache'lenmiş bugünkü değer. */
    fun getCachedToday(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_DATE, null) ?: return 0
        // A stored total from another day is stale, so 0 is returned until today's first reading.
        if (stored != todayKey()) return 0
        return prefs.getInt(KEY_TODAY, 0)
    }

    /** Canlı dinleyici kayıtlı mı? */
    fun isLive(): Boolean = liveListener != null

    /** Günlük hedefi döndürür (SharedPreferences'te KEY_GOAL). */
    fun getDailyGoal(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return readIntPref(prefs, KEY_GOAL, DEFAULT_GOAL)
    }

    /** Adımların saklandığı JSON log dosyasını döndürür. */
    fun getHistory(context: Context): String {
        return try {
            val file = File(context.filesDir, LOG_FILE)
            if (file.exists()) {
                file.readText()
            } else "[]"
        } catch (_: Exception) { "[]" }
    }

    fun importHistory(context: Context, json: String) {
        try {
            val arr = JSONArray(json)
            // MAX_LOG_DAYS'i aşarsa en yenileri al.
            val capped = if (arr.length() > MAX_LOG_DAYS) {
                val sub = JSONArray()
                // Trimming is by array position, not by date. Example: 120 entries keep indices
                // 30..119.
                for (i in arr.length() - MAX_LOG_DAYS until arr.length()) sub.put(arr.get(i))
                sub
            } else arr
            File(context.filesDir, LOG_FILE).writeText(capped.toString())
        } catch (_: Exception) {}
    }

    // ------------------------------------------------------------------
    //  Internal
    // ------------------------------------------------------------------

    private fun readIntPref(prefs: android.content.SharedPreferences, key: String, default: Int): Int {
        return try {
            // The goal may be stored as a String. getInt then throws ClassCastException and the
            // string is parsed instead: "10000" gives 10000, while "abc" or a missing key gives
            // 8000.
            prefs.getInt(key, default)
        } catch (_: ClassCastException) {
            val value = prefs.getString(key, null)
            value?.toIntOrNull() ?: default
        }
    }

    /**
     * Kümülatif sensör okumasını işler; reboot algılar, makul olmayan
     * deltaları atlar ve hedef aşıldığında bir defa bildirim verir.
     *
     * Araç modundayken adımlar gün toplamına eklenmez. Araç modu süresi
     * (vehicleMin) ayrı tutulur.
     */
    @Synchronized
    fun onReading(context: Context, reading: Int): Int {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val today = todayKey()
        val lastDate = prefs.getString(KEY_DATE, null)
        var todayTotal = prefs.getInt(KEY_TODAY, 0)
        val lastCum = prefs.getLong(KEY_LAST_CUM, -1L)
        val lastTime = prefs.getLong(KEY_LAST_TIME, 0L)
        val nowMs = System.currentTimeMillis()

        // On the first reading of a new day, the old day is archived and today starts at 0; the
        // steps since the last stored reading are counted for today by the same-day path below.
        // Only without a stored reading does this reading become the baseline, and 0 is returned.
        // The day archived is the last persisted total, not any newer unwritten value.
        if (lastDate == null || lastDate != today) {
            if (lastDate != null && lastDate != today) {
                archiveDay(context, lastDate, todayTotal)
                todayTotal = 0
            }
            // Bugün 0'dan başlar; ilk kümülatif değeri tabana alarak devam ederiz.
            if (lastDate == null || lastCum < 0) {
                prefs.edit()
                    .putString(KEY_DATE, today)
                    .putInt(KEY_TODAY, 0)
                    .putLong(KEY_LAST_CUM, reading.toLong())
                    .putLong(KEY_LAST_TIME, nowMs)
                    .apply()
                return 0
            }
        }

        // Aynı gün (ya da yeni günün ilk okuması) — delta hesapla.
        val cumulative = reading.toLong()
        // A delta zeroed here is written at once (needsWrite), so KEY_LAST_CUM moves to this
        // reading and those steps are dropped for good rather than carried over to the next reading.
        var delta = 0
        if (lastCum >= 0) {
            val rawDelta = (cumulative - lastCum).toInt()
            // A counter that went backwards means the cumulative count restarted, so the new count
            // is all steps since then. Example: last 12000, reading 300 gives delta 300.
            delta = if (rawDelta < 0) {
                // Reboot/sensör reset — yeni sayımı delta olarak kabul et (sınırlı).
                reading
            } else {
                rawDelta
            }
            // Güvenlik sigortası: saniye başına makul adımdan çok çıkan deltaları
            // bozuk okumaya bağla.
            // Max: elapsed * 4 adım/sn + 500.
            val elapsedSec = ((nowMs - lastTime) / 1000L).coerceAtLeast(1L)
            // Example: 10 s since the last stored reading gives 10*4+500 = 540, so a jump of 600
            // is zeroed. A gap under 1 s counts as 1 s, giving 504.
            val maxPlausible = elapsedSec * 4L + 500L
            if (delta < 0 || delta > maxPlausible || delta > SANITY_MAX_DELTA) {
                Log.w("IAM_OK_STEP", "Anormal adım deltası atlandı: $delta " +
                    "(elapsed=${elapsedSec}sn max=$maxPlausible)")
                delta = 0
            }
            // ARAÇ MODU: bu döngüde araç aktifse deltayı yok say.
            if (delta > 0 && isInVehicle(context)) delta = 0
            if (delta > 0) todayTotal += delta
        }

        val goal = readIntPref(prefs, KEY_GOAL, DEFAULT_GOAL)

        // Yazma: delta atlandı, hedef ilk defa aşıldı, gün değişti
        // veya PERSIST_INTERVAL_MS geçti.
        val dropped = lastCum >= 0 && delta == 0 && cumulative != lastCum
        val needsWrite = dropped || (todayTotal >= goal && lastPersistedTotal < goal)
            || lastPersistedDate != today
            || nowMs - lastPersistMs >= PERSIST_INTERVAL_MS

        if (needsWrite) {
            lastPersistMs = nowMs
            lastPersistedTotal = todayTotal
            lastPersistedDate = today
            prefs.edit()
                .putString(KEY_DATE, today)
                .putInt(KEY_TODAY, todayTotal)
                .putLong(KEY_LAST_CUM, cumulative)
                .putLong(KEY_LAST_TIME, nowMs)
                .apply()
        }

        // Hedef aşıldıysa, aynı gün bir defa bildirim ver.
        checkGoal(context, today, todayTotal, goal)

        return todayTotal
    }

    // ------------------------------------------------------------------
    //  Activity Recognition — araç / araç-dışı tespiti
    // ------------------------------------------------------------------

    /** Activity Recognition broadcast'i için PendingIntent. */
    private fun activityPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, StepActivityReceiver::class.java).setAction("com.iam_ok.STEP_ACTIVITY")
        // On Android 12+ the PendingIntent must be mutable so Activity Recognition can fill in its
        // result extras. The same request code and intent let removeActivityUpdates match the
        // subscription.
        val flags = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT
        return PendingIntent.getBroadcast(context, REQ_CODE_AR, intent, flags)
    }

    /** ACTIVITY_RECOGNITION aboneliği başlat. Takip açık ve izin varsa çalışır. */
    @SuppressLint("MissingPermission")
    fun ensureActivityRecognition(context: Context) {
        try {
            val ctx = context.applicationContext
            // Takip kapalıysa işlem yapma.
            if (!isTrackingEnabled(ctx)) return
            // Android 10+ izin yoksa abone olma.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACTIVITY_RECOGNITION) !=
                PackageManager.PERMISSION_GRANTED
            ) return

            ActivityRecognition.getClient(ctx)
                .requestActivityUpdates(AR_INTERVAL_MS, activityPendingIntent(ctx))
        } catch (_: Exception) {
            // Hata olursa sessizce yut.
        }
    }

    /** AR aboneliğini iptal et. */
    @SuppressLint("MissingPermission")
    private fun stopActivityRecognition(context: Context) {
        try {
            val ctx = context.applicationContext
            ActivityRecognition.getClient(ctx).removeActivityUpdates(activityPendingIntent(ctx))
            // Araç modunu da sıfırla.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putLong(KEY_VEHICLE_UNTIL, 0L).apply()
        } catch (_: Exception) {}
    }

    /**
     * AR BR'den gelen her tespit sonucu buraya düşer. Araç tespiti varsa
     * sayacı durdurur; yürüme tespiti varsa sayacı devam ettirir.
     *
     * @param context uygulama bağlamı
     * @param vehicleConf araç için tespit güveni (0-100)
     * @param walkConf yürüme için güven (0-100)
     */
    fun onActivityResult(context: Context, vehicleConf: Int, walkConf: Int) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val nowMs = System.currentTimeMillis()
        when {
            // Vehicle wins a tie, while walking needs a strictly higher confidence. If both are
            // below 50 nothing changes, and vehicle mode ends when its TTL runs out.
            vehicleConf >= VEHICLE_CONF_THRESHOLD && vehicleConf >= walkConf -> {
                // Araçta — adımlar VEHICLE_TTL_MS boyunca kaydedilmez.
                prefs.edit().putLong(KEY_VEHICLE_UNTIL, nowMs + VEHICLE_TTL_MS).apply()
                // Araçta geçen süreyi biriktir.
                accumulateVehicleTime(context, nowMs)
                Log.d("IAM_OK_STEP", "Araç tespit edildi (conf=$vehicleConf) — adımlar duraklatıldı")
            }
            walkConf >= VEHICLE_CONF_THRESHOLD && walkConf > vehicleConf -> {
                // Yürüyor — araç oturumunu sonlandır.
                prefs.edit()
                    .putLong(KEY_VEHICLE_UNTIL, 0L)
                    .putLong(KEY_VEHICLE_TICK, 0L)
                    .apply()
                Log.d("IAM_OK_STEP", "Yürüme tespit edildi — sayım devam")
            }
        }
    }

    /** Şu an araç modunda mı? (TTL henüz bitmemiş). */
    fun isInVehicle(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val until = prefs.getLong(KEY_VEHICLE_UNTIL, 0L)
        // An expiry of 0, meaning cleared or never set, always reads as not in a vehicle.
        return until > System.currentTimeMillis()
    }

    /** Bugün araçta geçen dakika. */
    fun getVehicleMinutesToday(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Tarih bugün değilse veya yoksa 0 dön.
        val savedDate = prefs.getString(KEY_VEHICLE_DATE, null)
        val today = todayKey()
        if (savedDate != today) return 0
        val ms = prefs.getLong(KEY_VEHICLE_TIME, 0L)
        // Minutes are floored. Example: 179999 ms gives 2.
        return (ms / 60_000L).toInt()
    }

    /**
     * Araç oturumunu ilerlet: son tick'ten bu yana geçen süreyi prefs'e ekle.
     * Gün değiştiyse eski günün araç dakikası log'a yazılır.
     */
    private fun accumulateVehicleTime(context: Context, nowMs: Long) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val today = todayKey()
        // 1) Gün devri: tarihi eski olan sayacı arşive yaz.
        val storedDate = prefs.getString(KEY_VEHICLE_DATE, null)
        if (storedDate != null && storedDate != today) {
            val oldMs = prefs.getLong(KEY_VEHICLE_TIME, 0L)
            val oldMin = (oldMs / 60_000L).toInt()
            // The previous day's minutes are archived only when there is at least one full minute.
            if (oldMin > 0) archiveDay(context, storedDate, vehicleMin = oldMin)
        }
        // 2) Bugünün başlangıç tabanı — gün devrindeyse 0'dan başla.
        var total = if (storedDate == today) prefs.getLong(KEY_VEHICLE_TIME, 0L) else 0L
        // 3) Son tick'ten bu yana geçen süreyi ekle.
        val lastTick = prefs.getLong(KEY_VEHICLE_TICK, 0L)
        if (lastTick > 0L) {
            val delta = nowMs - lastTick
            // Saçma delta güvenliği — ≤ 3 dakika.
            if (delta in 1L..(VEHICLE_TTL_MS * 2)) total += delta
        }
        prefs.edit()
            .putString(KEY_VEHICLE_DATE, today)
            .putLong(KEY_VEHICLE_TIME, total)
            .putLong(KEY_VEHICLE_TICK, nowMs)
            .apply()
    }

    /** Günlük log: tarih, adım ve araç dakikasını yaz. */
    private fun archiveDay(
        context: Context, day: String,
        steps: Int? = null, vehicleMin: Int? = null
    ) {
        try {
            val file = File(context.filesDir, LOG_FILE)
            // A file that is not a valid JSON array throws here, and the whole archive step is
            // skipped without error.
            var arr = if (file.exists()) JSONArray(file.readText()) else JSONArray()

            // Var olan gün kaydını bul; yoksa yeni ekle.
            var rec: JSONObject? = null
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                if (o.optString("date") == day) { rec = o; break }
            }
            if (rec == null) {
                rec = JSONObject().put("date", day)
                arr.put(rec)
            }
            // A null steps value keeps any earlier steps in the record, so a vehicle-only archive
            // merges into the same day. Zero minutes are not written.
            steps?.let { rec.put("steps", it) }
            if (vehicleMin != null && vehicleMin > 0) rec.put("vehicleMin", vehicleMin)

            // MAX_LOG_DAYS'i aşarsa en baştakileri at (eski tarihli).
            if (arr.length() > MAX_LOG_DAYS) {
                val trimmed = JSONArray()
                for (i in arr.length() - MAX_LOG_DAYS until arr.length()) {
                    trimmed.put(arr.get(i))
                }
                arr = trimmed
            }
            file.writeText(arr.toString())
        } catch (_: Exception) {}
    }

    /** Günlük hedefe ulaşıldıysa (aynı gün bir defa) native bildirim verir. */
    private fun checkGoal(context: Context, today: String, todayTotal: Int, goal: Int) {
        if (goal <= 0 || todayTotal < goal) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getString(KEY_GOAL_NOTIFIED, null) == today) return
        // The day is marked before posting, so a failed post is not retried that day. A goal of 0
        // or below never notifies.
        prefs.edit().putString(KEY_GOAL_NOTIFIED, today).apply()

        try {
            // Kanalı oluştur
            val ch = NotificationChannel(
                GOAL_CHANNEL_ID,
                Str.get(context, "ktScGoalChannel", "Adım Hedefi"),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = Str.get(context, "ktScGoalChannelDesc", "Günlük adım hedefine ulaşınca bildirim")
            }
            context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(ch)

            // Bildirime tıklayınca uygulama açılsın
            val launchIntent = context.packageManager
                .getLaunchIntentForPackage(context.packageName)
                ?.apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP }
            // If no launch intent exists, an empty Intent is used so the notification can still be
            // built.
            val pi = PendingIntent.getActivity(
                context, GOAL_NOTIF_ID, launchIntent ?: Intent(),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notif = NotificationCompat.Builder(context, GOAL_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.star_on)
                .setContentTitle(Str.get(context, "ktScGoalReached", "🎉 Günlük adım hedefine ulaştın!"))
                .setContentText(Str.get(context, "ktScGoalBody",
                    "Bugün %steps% adım attın — hedef %goal% idi.",
                    "steps" to todayTotal, "goal" to goal))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            nm.notify(GOAL_NOTIF_ID, notif)
        } catch (_: Exception) {}
    }

    /** Sıfırlama: tüm state'i temizle. */
    @Synchronized
    fun resetAll(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_BASELINE)
            .remove(KEY_BANKED)
            .remove("step_vehicle_absorbed")
            .remove(KEY_DATE)
            .remove(KEY_TODAY)
            .remove(KEY_GOAL_NOTIFIED)
            .remove(KEY_LAST_CUM)
            .remove(KEY_LAST_TIME)
            .remove(KEY_VEHICLE_UNTIL)
            .remove(KEY_VEHICLE_TIME)
            .remove(KEY_VEHICLE_TICK)
            .remove(KEY_VEHICLE_DATE)
            .apply()
        // Step history is deleted together with the counters.
        try { File(context.filesDir, LOG_FILE).delete() } catch (_: Exception) {}
    }

    private fun todayKey(): String {
        // Dates use the device's local time zone. Locale.US keeps the digits ASCII so keys compare
        // equal across locales. A new formatter per call avoids sharing SimpleDateFormat, which is
        // not thread-safe.
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        return fmt.format(java.util.Date())
    }

    // ------------------------------------------------------------------
    //  Foreground live tracking — aktifken anlık sayaç
    // ------------------------------------------------------------------

    /**
     * Uygulama aktifken sayacı register edip anlık güncellemeler alıyoruz
     * (SENSOR_DELAY_UI).
     */
    @Synchronized
    fun startLive(context: Context) {
        // This runs before the already-live check, so the Activity Recognition subscription is
        // requested again on every call.
        ensureActivityRecognition(context)
        if (liveListener != null) return
        // The application context is used so the long-lived listener does not hold on to an
        // Activity.
        val appCtx = context.applicationContext
        // Takip kapalıysa başlatma
        if (!isTrackingEnabled(appCtx)) return
        // Android 10 (Q) ve sonrası ACTIVITY_RECOGNITION izni yoksa başlatma.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(appCtx, Manifest.permission.ACTIVITY_RECOGNITION) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        try {
            val sm = appCtx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            val sensor = sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) ?: return
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent?) {
                    event ?: return
                    // The returned total is ignored. Results reach callers through
                    // SharedPreferences and getCachedToday.
                    onReading(appCtx, event.values[0].toInt())
                }
                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
            }
            sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
            liveListener = listener
            liveSensorManager = sm
        } catch (_: Exception) {}
    }

    @Synchronized
    fun stopLive(context: Context) {
        val sm = liveSensorManager
        try {
            liveListener?.let { sm?.unregisterListener(it) }
        } catch (_: Exception) {}
        liveSensorManager = null
        liveListener = null
        // Takip kapalıysa ACTIVITY_RECOGNITION aboneliğini de sonlandır.
        if (!isTrackingEnabled(context)) stopActivityRecognition(context)
    }

    /**
     * Live (registerListener) STEP_COUNTER'ın bekleyen olaylarını zorla
     * teslim ettirmek için çağrılabilir. Hata olursa yutulur.
     */
    fun flushLive() {
        try {
            // This does nothing when no live listener is registered.
            val listener = liveListener ?: return
            val sm = liveSensorManager ?: return
            sm.flush(listener)
        } catch (_: Exception) {}
    }
}
