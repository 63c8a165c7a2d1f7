/*
 * Polls the device position on a self-rearming AlarmManager chain to drive location reminders
 * stored as a JSON list in SharedPreferences. Each poll rearms the next alarm first, then asks the
 * fused provider for one fix within 10 s, falling back to a last-known fix under five minutes old.
 * checkGeofences compares the fix against each active entry's radius, keeps a per-entry
 * inside/outside state under prefixed keys, fires reminders or safe-zone alerts on crossings, and
 * picks the next poll delay. Enter/exit reminders start a retry alarm chain that
 * sendRetryNotification continues until the retry counter is zero or MAX_RETRY is passed.
 * Safe-zone breaches set a pending flag and a 5-minute mail alarm, which onImOkPressed or a return
 * inside clears. Resetting state to "unknown" on save, boot, rearm or reactivation makes the next
 * fix only record a state and never trigger.
 */
package com.veltelix.iam_ok

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * iAM OK — Konum Hatırlatma (KH) native yöneticisi (polling modeli).
 *
 * AlarmManager ile düzenli aralıklarla konum alınır; her aktif KH için
 * merkeze uzaklık karşılaştırılarak inside/outside durumu izlenir.
 * Modlar: Girince Hatırlat, Çıkınca Hatırlat, Güvenli Bölge (GBH).
 */
object GeofenceManager {

    private const val TAG                = "IAM_OK_KH"
    /**
     * Every per-entry key below lives in this preferences file, while the master switch, poll
     * interval, sound paths and chime volume are read from the separate "iam_ok_native" file.
     */
    private const val PREFS_NAME         = "iam_ok_geofence"
    /**
     * The list is always read and rewritten whole; optional fields such as isActive, isSafeZone,
     * repeat and snoozeMinutes are read with defaults, so an entry without isActive counts as
     * inactive.
     */
    private const val KEY_LIST           = "geofence_list"       // JSON liste: id, lat, lng, radius, trigger, title, note
    /**
     * The "unknown" value is the reset marker: the first fix that sees it only stores
     * inside/outside and skips triggering for that entry.
     */
    private const val KEY_STATE          = "gf_state_"           // prefix + id: "inside" | "outside" | "unknown"
    private const val KEY_CONFIRM        = "gf_confirm_"         // prefix + id: bir önceki state
    /**
     * The poll alarm is identified by this action, the package and REQ_CODE_POLL; schedulePollIn,
     * cancelPoll and ensurePollAlive rebuild the same intent and code so they all address one
     * alarm.
     */
    private const val ACTION_POLL        = "com.iam_ok.KH_POLL"
    /**
     * PendingIntents are matched by request code and intent, so the "Gördüm" button for id 1 can
     * use 7001 as well without clashing, because its action differs from ACTION_POLL.
     */
    private const val REQ_CODE_POLL      = 7001

    // Bildirim kanalları
    private const val CH_MOD1 = "iam_ok_kh_mod1_v3"
    private const val CH_MOD2 = "iam_ok_kh_mod2_v3"
    private const val CH_GBH  = "iam_ok_kh_gbh_v1"

    // requestCode blokları (id başına ayrı slot):
    //   6000+id bildirim, 7000+id "Gördüm" butonu, 8000+id GBH mail alarmı,
    //   9000+id tekrar alarmı (zincirin yalnız sıradaki adımı bekler).

    // GBH modu için 5dk alarm action
    private const val ACTION_GBH_MAIL  = "com.iam_ok.GBH_MAIL"

    // ── Polling (konum sorgu) ayarları ───────────────────────────────────────
    // Poll aralığı kullanıcı ayarlıdır (kh_poll_interval_ms), varsayılan 120sn
    const val POLL_INTERVAL_DEFAULT = 120000L
    /**
     * After a state change the next poll comes 15 s later so the new state is checked again soon.
     */
    private const val FAST_CONFIRM_MS       = 15000L
    /**
     * Used as an upper bound: min(user interval, 15000), so a user interval already shorter than
     * 15 s is kept.
     */
    private const val VERY_NEAR_INTERVAL_MS = 15000L
    /**
     * Upper bound for entries near the edge: with the default 120000 the next poll comes after
     * 60000 ms.
     */
    private const val NEAR_INTERVAL_MS      = 60000L
    /**
     * Lower bound when every entry is far away: max(user interval, 300000), so a user interval
     * longer than five minutes is kept.
     */
    private const val FAR_INTERVAL_MS       = 300000L

    // ── Tekrar hatırlatma ayarları ────────────────────────────────────────────
    private const val KEY_RETRY_COUNT    = "gf_retry_"
    /**
     * Stores a wall-clock end time in milliseconds; a value at or before now is treated as expired
     * and removed on the next fix.
     */
    private const val KEY_SNOOZE_UNTIL     = "gf_snooze_until_"
    /**
     * Retry numbers above this are only scheduled for entries marked isPersistent; otherwise the
     * third retry ends the chain and starts a snooze.
     */
    private const val MAX_RETRY            = 3
    /**
     * Base passed to RetryPolicy.intervalMs; in the trigger log it is shown in minutes, 120000 /
     * 60000 = 2.
     */
    private const val RETRY_INTERVAL_MS    = 120000L

    // Günlük aktif gün takibi — aynı gün tekrar tetiklemeyi önler
    private const val KEY_DAY_TRIGGERED    = "gf_day_triggered_"
    // ── Native action (bildirim butonu / tekrar alarmı) ──
    private const val ACTION_RETRY     = "com.iam_ok.KH_RETRY"
    /**
     * Action of the "Gördüm" notification button broadcast, built with request code 7000 + id.
     */
    private const val ACTION_GORDUM    = "com.iam_ok.KH_GORDUM"
    
    // ── Public API ────────────────────────────────────────────────────────────

    fun onImOkPressed(context: Context) {
        // Clears every pending safe-zone alert: for each entry flagged isSafeZone whose mail is
        // still pending, the 5-minute mail alarm and the ongoing notification are cancelled and
        // the flag is reset.
        val prefs   = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val list    = loadAllList(context)
        for (item in list) {
            val id = item.getInt("id")
            // Plain reminders have no pending mail flag, so only safe-zone entries are looked at.
            if (!item.optBoolean("isSafeZone", false)) continue
            val pending = prefs.getBoolean("gbh_mail_pending_$id", false)
            // The flag is cleared after the alarm is cancelled; sendGbhMail also checks this flag,
            // so an alarm that has already fired before cancelling still sends nothing once the
            // flag is false.
            if (pending) {
                cancelGbhMailAlarm(context, id)
                cancelPendingNotifications(context, id)
                prefs.edit().putBoolean("gbh_mail_pending_$id", false).apply()
                Log.d(TAG, "I'M OK — GBH sıfırlandı: id=$id")
            }
        }
    }

    /**
     * Bekçi — poll alarmı kurulu değilse (ama aktif KH varsa) yeniden kurar.
     * @return true → müdahale gerekmedi, false → poll alarmı yeniden kuruldu
     */
    fun ensurePollAlive(context: Context): Boolean {
        // The master switch defaults to on when never stored, so a missing value counts as
        // enabled.
        val masterOn = context.getSharedPreferences("iam_ok_native",
            Context.MODE_PRIVATE).getBoolean("kh_master_enabled", true)
        if (!masterOn) return true
        // With nothing active there is no chain to keep alive, so true is returned without looking
        // at the alarm.
        if (loadActiveList(context).isEmpty()) return true

        // FLAG_NO_CREATE makes getBroadcast return null instead of creating one when no matching
        // PendingIntent exists; extras are not part of the match, so only action, package and
        // request code must agree with schedulePollIn.
        val i = Intent(ACTION_POLL).setPackage(context.packageName)
        val pending = PendingIntent.getBroadcast(context, REQ_CODE_POLL, i,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        if (pending != null) return true

        // Rearms at the user interval; the caller learns from the false result that the chain had
        // stopped.
        schedulePoll(context)
        Log.w(TAG, "Bekçi: poll alarmı düşmüştü, yeniden kuruldu")
        return false
    }

    /** Cihaz yeniden başlatıldıktan sonra çağrılır — state'leri sıfırla, poll alarm'ını yenile */
    fun handleBootRestore(context: Context) {
        // Same master switch check as ensurePollAlive; when off, no state is reset and no poll is
        // set.
        val masterOn = context.getSharedPreferences("iam_ok_native",
            Context.MODE_PRIVATE).getBoolean("kh_master_enabled", true)
        if (!masterOn) {
            Log.d(TAG, "KH master pasif, poll atlandı")
            return
        }
        // Only active entries are reset; inactive ones keep their stored state until
        // setGeofenceActive or rearmGeofence resets them.
        val active = loadActiveList(context)
        if (active.isEmpty()) {
            Log.d(TAG, "Boot restore: aktif KH yok")
            return
        }
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        for (item in active) {
            val id = item.getInt("id")
            // Resetting to "unknown" makes the first fix after boot only record inside/outside, so
            // a reboot inside an onEnter zone does not fire a reminder.
            prefs.edit()
                .putString("$KEY_STATE$id", "unknown")
                .putString("$KEY_CONFIRM$id", "unknown")
                .apply()
        }
        // Alarms set with AlarmManager do not survive a reboot, so the chain is started again
        // here.
        schedulePoll(context)
        Log.d(TAG, "Boot restore: ${active.size} KH poll kuruldu")
    }

    /** GBH modunda alert aktif mi? */
    fun hasActiveGbhAlert(context: Context): Boolean {
        // True when any safe-zone entry still has its mail flag set, that is, a breach was seen
        // and neither I'M OK nor a return inside has cleared it.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return loadAllList(context).any { obj ->
            obj.optBoolean("isSafeZone", false) &&
            prefs.getBoolean("gbh_mail_pending_${obj.getInt("id")}", false)
        }
    }

    /**
     * Any parse error yields an empty list, so every caller that depends on active entries then
     * behaves as if none existed.
     */
    fun loadAllList(context: Context): List<JSONObject> = try {
        val arr = JSONArray(loadList(context))
        (0 until arr.length()).map { arr.getJSONObject(it) }
    } catch (e: Exception) {
        Log.e(TAG, "Liste parse hatası: ${e.message}"); emptyList()
    }

    /**
     * Returns the raw stored JSON text, "[]" when nothing is stored.
     */
    fun loadList(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LIST, "[]") ?: "[]"

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so a loadList
     * right after this sees the new list.
     */
    fun saveList(context: Context, json: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString(KEY_LIST, json).apply()
    }

    /**
     * KH kaydı sonrası çağrılır: state sıfırlanır ve poll alarm'ı kurulur.
     * Gerçek konum kontrolü poll döngüsünde yapılıyor.
     */
    @Suppress("UNUSED_PARAMETER")
    fun schedule(context: Context, id: Int, lat: Double, lng: Double,
                 radiusMeters: Float, trigger: String, title: String,
                 note: String, isSafeZone: Boolean, contactIds: String, repeat: String) {
        // State sıfırla — yeni/güncellenen KH için basit durum takibi başlasın
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString("$KEY_STATE$id", "unknown")
            .putString("$KEY_CONFIRM$id", "unknown")
            .apply()
        // Because the state is now "unknown", saving an entry while already standing inside an
        // onEnter zone does not fire it on the next fix.
        Log.d(TAG, "KH kaydedildi: $title — state sıfırlandı")
        // Poll alarm'ını kur/güncelle
        schedulePoll(context)
    }

    /** Kullanıcı ayarlı aralıkta poll alarm'ı kur. */
    fun schedulePoll(context: Context) {
        // The interval is user-set in the native preferences; 120000 ms when never stored.
        val intervalMs = context.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
            .getLong("kh_poll_interval_ms", POLL_INTERVAL_DEFAULT)
        schedulePollIn(context, intervalMs)
    }

    /** Poll alarm'ı verilen süre sonrasına kur */
    fun schedulePollIn(context: Context, delayMs: Long) {
        // Same action, package and request code with FLAG_UPDATE_CURRENT means every call replaces
        // the one pending poll alarm; RTC_WAKEUP counts on the wall clock, so a delay of 15000
        // fires 15 s from now and wakes the device.
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val i  = Intent(ACTION_POLL).setPackage(context.packageName)
        val pi = PendingIntent.getBroadcast(context, REQ_CODE_POLL, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Without the exact-alarm permission (Android 12+) an exact alarm throws: inexact then.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms())
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pi)
        else
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pi)
        // Logs whole seconds, so 15000 shows as 15.
        Log.d(TAG, "Poll alarmı kuruldu: ${delayMs / 1000}sn sonra")
    }

    /**
     * Cancels the poll alarm by rebuilding the identical PendingIntent; the chain stays stopped
     * until something calls schedulePoll again.
     */
    fun cancelPoll(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val i  = Intent(ACTION_POLL).setPackage(context.packageName)
        am.cancel(PendingIntent.getBroadcast(context, REQ_CODE_POLL, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }

    /**
     * KH poll handler — poll alarmı tetiklendiğinde çağrılır.
     *
     * Önce bir sonraki poll alarmı kurulur, ardından tek seferlik kısa bir
     * konum talebi yapılır. Yanıt gelmezse son bilinen konum (5dk'dan tazeyse)
     * kullanılır; o da yoksa bu poll atlanır, zincir devam eder.
     */
    fun poll(context: Context) {
        // With no active entry the method returns before rearming, so the polling chain ends here
        // until an entry is saved, activated, rearmed or restored at boot.
        val active = loadActiveList(context)
        if (active.isEmpty()) {
            Log.d(TAG, "Aktif KH yok, poll atlandı")
            return
        }

        // Bir sonraki poll alarm'ını önce kur — bu döngüdeki okuma başarısız
        // olsa bile zincir durmasın.
        schedulePoll(context)

        // The fused client and callback are handed to the delayed timeout task so it can cancel
        // the same request.
        val fusedClient = LocationServices.getFusedLocationProviderClient(context)

        // Shared by the location callback and the timeout task: whichever sets it first does the
        // work, and the other returns without evaluating.
        val handled = Ref.BooleanRef()
        // High accuracy, 5 s interval, at most one update and a 10000 ms lifetime, so the provider
        // stops the request by itself after one fix or 10 s.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000L)
            .setMaxUpdates(1)
            .setDurationMillis(10000L)
            .build()

        val locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Removing the request first means a second result cannot arrive even though
                // setMaxUpdates already limits it to one.
                fusedClient.removeLocationUpdates(this)
                // The timeout may have already run at 10500 ms and used the last known fix; a
                // result after that is ignored.
                if (handled.element) return
                handled.element = true

                val location = result.lastLocation
                // A result without a location still sets handled, so the timeout does nothing and
                // this poll passes with no evaluation; the alarm set above keeps the chain
                // running.
                if (location == null) return

                Log.d(TAG, "Konum alındı: ${location.latitude}, ${location.longitude} ±${location.accuracy.toInt()}m")
                // A non-null delay replaces the alarm scheduled at the start of poll, since both
                // use the same PendingIntent; null keeps the user interval.
                val targetInterval = checkGeofences(context, location, active)
                if (targetInterval != null) {
                    schedulePollIn(context, targetInterval)
                }
            }
        }

        try {
            // Results are delivered on the main thread, the same looper the timeout Handler posts
            // to, so the callback and timeout never run at the same time.
            fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        } catch (e: SecurityException) {
            Log.e(TAG, "Konum izni yok: ${e.message}")
            // A missing permission is written to the activity log at most once a day; the next
            // poll was already scheduled, so polling goes on and will warn again only on a later
            // day.
            warnLocationPermissionLostOnce(context)
            return
        }

        // Yanıt gelmezse talebi kapat ve son bilinen konumla değerlendir
        // This runs 10500 ms after the request, 500 ms after the request's own 10000 ms duration
        // ends, so a late fix that never arrived is treated as missing.
        Handler(Looper.getMainLooper()).postDelayed(
            TaskRunnable(handled, fusedClient, locationCallback, context, active, 0), 10500L)
    }

    /** The poll's timeout (TaskRunnable mode 0): without a fix, the last known one (if fresh) is checked. */
    @JvmStatic
    fun onPollTimeout(handled: Ref.BooleanRef, fusedClient: FusedLocationProviderClient,
                               locationCallback: Any?, context: Context, active: List<*>): Any {
            // Runs only if the location callback has not handled this poll; setting the flag first
            // stops a later callback from evaluating as well.
            if (!handled.element) {
                handled.element = true
                try {
                    // The request may already be gone; any failure on removal is ignored.
                    fusedClient.removeLocationUpdates(locationCallback as LocationCallback)
                } catch (_: Exception) {}
                try {
                    // lastLocation answers asynchronously; its listener does the evaluation, while
                    // this method returns at once.
                    fusedClient.lastLocation.addOnSuccessListener { last: Location? ->
                        if (last != null && System.currentTimeMillis() - last.time < 300000L) {
                            // A last fix is used only if younger than 300000 ms (five minutes):
                            // one taken four minutes ago is checked, one six minutes old is not.
                            Log.d(TAG, "Taze fix yok — son bilinen konumla değerlendirildi (±${last.accuracy.toInt()}m)")
                            @Suppress("UNCHECKED_CAST")
                            val targetInterval = checkGeofences(context, last, active as List<JSONObject>)
                            if (targetInterval != null) {
                                schedulePollIn(context, targetInterval)
                            }
                        } else {
                            Log.w(TAG, "Konum alınamadı — bu poll atlandı, zincir devam ediyor")
                        }
                    }
                } catch (_: SecurityException) {}
            }
        // Returns Unit as Any for the caller that posts this work.
        return Unit
    }

    /**
     * Entries without an isActive field count as inactive.
     */
    private fun loadActiveList(context: Context): List<JSONObject> {
        return loadAllList(context).filter { it.optBoolean("isActive", false) }
    }

    /**
     * Tüm aktif KH'ler için konumu kontrol et.
     *   • fix hatası max(2×yarıçap, 60m)'yi aşarsa bu fix ile karar verilmez
     *   • sınırın hemen dışındaki bantta state önceki değerinde kalır
     * @return Bir sonraki poll için önerilen aralık (ms); null → normal aralık kalır
     */
    internal fun checkGeofences(context: Context, location: Location,
                                active: List<JSONObject>): Long? {
        // Runs once per fix over all active entries, updating per-entry state and tracking four
        // flags that decide the next poll delay returned at the end.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var stateTransitionCandidate = false
        var preConfirmNearBoundary = false
        var preConfirmMidBoundary = false
        var anyNoisyFix = false
        // Starts true only when there is at least one entry; any entry within max(500 m, radius)
        // of its edge turns it false.
        var allFarAway = active.isNotEmpty()
        for (item in active) {
            val id        = item.getInt("id")
            val lat       = item.getDouble("lat")
            val lng       = item.getDouble("lng")
            val radius    = item.getDouble("radiusMeters").toFloat()
            val trigger   = item.getString("trigger")   // "onEnter" | "onExit"
            val title     = item.getString("title")
            val note      = item.optString("note", "")
            val isSafeZone = item.optBoolean("isSafeZone", false)
            val contactIds = item.optString("contactIds", "[]")
            // A stored "always" is read as "once", so such entries follow the once path after
            // triggering.
            val repeat    = item.optString("repeat", "once").let {
                if (it == "always") "once" else it
            }

            // Read here for the safe-zone branch: the sound is passed to sendNotificationGbh and
            // the emergency contacts to the mail alarm.
            val soundUri      = item.optString("soundUriGbh", "")
            val emergencyIds  = item.optString("emergencyContactIds", "[]")
            // Null or empty means every day counts as active, as isActiveDayToday shows.
            val activeDays    = item.optJSONArray("activeDays")

            val result = FloatArray(1)
            // distanceBetween writes the distance in metres into result[0].
            Location.distanceBetween(location.latitude, location.longitude, lat, lng, result)
            val distance = result[0]

            // Location accuracy is a radius in metres around the fix.
            val fixErr = location.accuracy
            // Çöp fix → state'e DOKUNMA: yanlış konumun tetik üretmesine izin verme
            if (fixErr > maxOf(radius * 2f, 60f)) {
                // A fix is ignored when its error exceeds max(2 × radius, 60 m): for radius 100
                // the limit is 200 m, for radius 20 it is 60 m, so a 45 m error still counts at
                // radius 20.
                Log.d(TAG, "$title — GPS çöp: hata=${fixErr.toInt()}m, bu fix ile karar verilmedi")
                // A skipped entry keeps its previous state and distance and does not affect the
                // near, mid or far flags.
                anyNoisyFix = true
                continue
            }

            // Plain containment without hysteresis; used for the first-run state and the safe-zone
            // return check, while triggering uses currentState below.
            val isInside = distance <= radius
            // A missing key reads as "unknown", which also covers entries whose keys were removed
            // after a once trigger or cancel.
            val prevState = prefs.getString("$KEY_STATE$id", "unknown") ?: "unknown"
            val confirmState = prefs.getString("$KEY_CONFIRM$id", "unknown") ?: "unknown"

            // Negative inside, positive outside: at radius 100, a distance of 130 gives 30, a
            // distance of 70 gives -30.
            val distFromEdge = distance - radius // <0 içeri, >0 dışarı

            // Hareket tahmini: son poll mesafesinden 15m'den fazla fark varsa hareket var
            val lastDist = prefs.getFloat("gf_lastdist_$id", -1f)
            // The first fix for an entry (stored -1) counts as moving; afterwards a change over 15
            // m does, e.g. 240 m then 220 m is 20 m and counts, 240 then 230 does not.
            val moving = lastDist < 0f ||
                kotlin.math.abs(distance - lastDist) > 15f
            // The distance is stored on every fix that passes the accuracy check, including first
            // runs and snoozed entries.
            prefs.edit().putFloat("gf_lastdist_$id", distance).apply()

            // Hareket halinde sınıra çok yakın → en kısa aralık
            if (moving && kotlin.math.abs(distFromEdge) <= location.accuracy + 80f) {
                // Example: accuracy 20, moving, edge distance within 100 m (20 + 80) sets the
                // shortest interval.
                preConfirmNearBoundary = true
            }

            // Sınıra orta mesafede → kısa aralık
            if (kotlin.math.abs(distFromEdge) <= location.accuracy + maxOf(150f, radius * 0.5f)) preConfirmMidBoundary = true
            // Sınıra uzak değilse "hepsi uzak" sayılmaz
            if (kotlin.math.abs(distFromEdge) < maxOf(500f, radius)) allFarAway = false

            // The near, mid and far flags are set before the first-run check, so an entry being
            // initialised still shapes the next delay. With radius 100 and accuracy 20 the mid
            // band is 20 + max(150, 50) = 170 m, and "far" needs at least max(500, 100) = 500 m
            // from the edge.
            val isFirstRun = prevState == "unknown"
            if (isFirstRun) {
                // İlk çalıştırma — state'i başlat, tetikleme yapma
                val initState = if (isInside) "inside" else "outside"
                prefs.edit()
                    .putString("$KEY_STATE$id", initState)
                    .putString("$KEY_CONFIRM$id", initState)
                    .apply()
                Log.d(TAG, "$title — ilk kurulum state: $initState, atlandı")
                continue
            }

            // Sınırın hemen dışındaki bantta önceki state korunur
            val enterExitMargin = maxOf(radius * 0.3f, 12f)
            // Hysteresis band: radius 100 gives margin max(30, 12) = 30. onEnter reads inside up
            // to 100 m and outside beyond 130 m; between 100 and 130 the previous state is kept,
            // so jitter around the edge does not flip the state.
            val currentState: String
            when (trigger) {
                "onEnter" -> currentState = when {
                    // Only the onEnter rule is used for onEnter; every other trigger value, safe
                    // zones included, takes the onExit rule below.
                    distance <= radius -> "inside"
                    distance > radius + enterExitMargin -> "outside"
                    else -> prevState
                }
                else -> currentState = when {
                    // For exit-type entries, inside needs under 90 % of the radius: at radius 100,
                    // below 90 m is inside, above 130 m outside, and 90 to 130 keeps the previous
                    // state.
                    distance < radius * 0.9f -> "inside"
                    distance > radius + enterExitMargin -> "outside"
                    else -> prevState
                }
            }

            // Set before the snooze, active-day and once-a-day checks, so a crossing that is then
            // skipped still asks for the 15 s confirming poll.
            if (currentState != prevState) stateTransitionCandidate = true

            // Logs distance, radius, fix error and all three states for each evaluated entry.
            Log.d(TAG, "$title — ${distance.toInt()}m / çap:${radius.toInt()}m gpsHata:${location.accuracy.toInt()}m confirm:$confirmState prev:$prevState curr:$currentState safeZone:$isSafeZone")

            // GBH: güvenli bölgeye geri dönüldüyse 5dk alarm ve GBH mail iptal
            if (isInside && isSafeZone) {
                // Only an arrival from a non-inside state with a pending mail cancels; staying
                // inside with the flag already cleared does nothing.
                if (prevState != "inside" &&
                    prefs.getBoolean("gbh_mail_pending_$id", false)) {
                    // Cancel order: mail alarm, flag, ongoing notification, then a broadcast with
                    // isActive false so listeners can drop the alert.
                    cancelGbhMailAlarm(context, id)
                    prefs.edit().putBoolean("gbh_mail_pending_$id", false).apply()
                    cancelPendingNotifications(context, id)
                    sendGbhStateChange(context, id, false)
                    Log.d(TAG, "$title — GBH geri dönüş, alarmlar iptal")
                }
            }

            // Snooze süresi dolduğunda snooze + günlük takip sıfırla
            val snoozeUntil = prefs.getLong("$KEY_SNOOZE_UNTIL$id", 0L)
            Log.d(TAG, "$title — snoozeUntil=$snoozeUntil now=${System.currentTimeMillis()} aktif=${snoozeUntil > System.currentTimeMillis()}")
            // An expired snooze also clears the once-a-day marker, so a selectedDays entry can
            // fire again on the same day after its snooze ends.
            if (snoozeUntil > 0L && snoozeUntil <= System.currentTimeMillis()) {
                prefs.edit()
                    .remove("$KEY_SNOOZE_UNTIL$id")
                    .remove("$KEY_DAY_TRIGGERED$id")
                    .apply()
            }

            // Snooze aktifken tetikleme yok — ama state yine de güncellenir
            if (snoozeUntil > System.currentTimeMillis()) {
                // While snoozed the state still moves forward, so a crossing during the snooze is
                // used up and will not fire once the snooze ends.
                Log.d(TAG, "$title — esneme aktif, atlandı")
                prefs.edit()
                    .putString("$KEY_CONFIRM$id", prevState)
                    .putString("$KEY_STATE$id", currentState)
                    .apply()
                continue
            }

            // Safe zones fire only on inside → outside whatever their trigger field; plain entries
            // fire on the crossing named by their trigger, any other value never fires.
            val shouldTrigger = when {
                // GBH: yalnız inside → outside
                isSafeZone -> prevState == "inside" && currentState == "outside"

                // Normal trigger
                trigger == "onEnter" -> prevState == "outside" && currentState == "inside"
                trigger == "onExit"  -> prevState == "inside"  && currentState == "outside"
                else -> false
            }

            // A firing needs a real change; staying inside or outside across many polls fires
            // nothing.
            if (shouldTrigger) {
                // active_days kontrolü — isSafeZone için gün kısıtlaması yok
                if (!isSafeZone && !isActiveDayToday(activeDays)) {
                    // Off-day crossings update state too, so the crossing is not replayed on the
                    // next active day.
                    Log.d(TAG, "$title — bugün aktif gün değil, atlandı")
                    // State'i yine de güncelle
                    prefs.edit()
                        .putString("$KEY_CONFIRM$id", prevState)
                        .putString("$KEY_STATE$id", currentState)
                        .apply()
                    continue
                }

                // Logs "GBH" for safe zones, otherwise the trigger name.
                Log.d(TAG, "$title tetiklendi! mod:${if (isSafeZone) "GBH" else trigger}")

                if (isSafeZone) {
                    // GBH: anlık bildirim + iptal edilebilir 5dk mail
                    sendNotificationGbh(context, id, title, note, soundUri)
                    // The mail alarm carries the zone's centre coordinates, not the position of
                    // the fix that detected the breach.
                    val loc = Location("").apply {
                        latitude = item.getDouble("lat")
                        longitude = item.getDouble("lng")
                    }
                    // The flag is set after the alarm so sendGbhMail, five minutes later, finds it
                    // true unless I'M OK or a return inside cleared it.
                    scheduleGbhMailAlarm(context, id, title, note, contactIds, emergencyIds, loc)
                    prefs.edit().putBoolean("gbh_mail_pending_$id", true).apply()
                    // Tells listeners the safe-zone alert is now active; the matching false is
                    // sent when the user returns inside.
                    sendGbhStateChange(context, id, true)

                } else {
                    // Girince/Çıkınca Hatırlat
                    val isEnter = trigger == "onEnter"

                    // Seçili günlerde günde bir kez tetiklensin
                    if (repeat == "selectedDays") {
                        // Compared as text against the stored day; an equal value means this entry
                        // already fired today and the crossing is only recorded.
                        val today = getTodayString()
                        val triggeredToday = prefs.getString("$KEY_DAY_TRIGGERED$id", "") ?: ""
                        if (triggeredToday == today) {
                            Log.d(TAG, "$title — bugün zaten tetiklendi, atlandı")
                            prefs.edit()
                                .putString("$KEY_CONFIRM$id", prevState)
                                .putString("$KEY_STATE$id", currentState)
                                .apply()
                            continue
                        }
                        // The day is marked before any alert is sent, so a second crossing the
                        // same day is skipped.
                        prefs.edit().putString("$KEY_DAY_TRIGGERED$id", today).apply()
                    }

                    // Sounds are global per mode, not per entry: one path for enter reminders and
                    // one for exit reminders; empty means no chime.
                    val nativePrefs = context.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
                    val soundPath = if (isEnter)
                        nativePrefs.getString("kh_girince_sound_path", "") ?: ""
                    else
                        nativePrefs.getString("kh_cikinca_sound_path", "") ?: ""

                    // Default 720 minutes; stored per id so sendRetryNotification can start the
                    // same snooze after the last retry.
                    val snoozeMinutes = item.optInt("snoozeMinutes", 720)

                    // Retry sayacını aktifleştir
                    prefs.edit()
                        .putInt("kh_snooze_min_$id", snoozeMinutes)
                        .putInt("$KEY_RETRY_COUNT$id", 1)
                        .putString("$KEY_STATE$id", if (isEnter) "inside" else "outside")
                        .putString("$KEY_CONFIRM$id", if (isEnter) "inside" else "outside")
                        .apply()

                    // 1. Bildirim
                    sendNotificationHatirlatici(context, id, title, note, soundPath, isEnter, retryNo = 1, repeat = repeat)
                    // 2. Flash Note
                    sendFlashNoteBroadcast(context, title, note, id, snoozeMinutes, repeat)
                    // 3. Ses + TTS
                    playKhSoundThenTts(context, title, note, soundPath, isEnter,
                                       item.optBoolean("isTtsEnabled", true))

                    // 4. RH kaydı
                    KhLogManager.writeLog(context, id, title, note)

                    // 5. Günlük log
                    writeActivityLog(context, "INFO", "kh",
                        Str.get(context, "ktKhTriggered",
                            "\uD83D\uDCCD Konum hatırlatma tetiklendi: %title% \u2014 %count% kez %minutes%dk arayla hatırlatılacak",
                            "title" to title, "count" to MAX_RETRY,
                            "minutes" to RETRY_INTERVAL_MS / 60000))

                    // Sent right after the log entry is written, with the entry id; markKhSeen
                    // sends the same broadcast after marking it seen.
                    context.sendBroadcast(Intent("com.iam_ok.KH_GORDUM_DONE")
                        .setPackage(context.packageName).putExtra("id", id))

                    // 6. E-posta — contactIds doluysa gönder
                    if (contactIds != "[]") {
                        // An empty note is replaced by the localised arrived/left text so the mail
                        // body is never blank.
                        val khMailNote = note.ifEmpty {
                            if (isEnter) Str.get(context, "ktKhArrived", "Konuma ulaştınız")
                            else Str.get(context, "ktKhLeft", "Konumdan ayrıldınız")
                        }
                        // Mails go only when contactIds differs from the literal "[]"; the last
                        // argument names the crossing as "enter" or "exit".
                        NativeMailSender.sendGeofenceMail(
                            context, title, khMailNote, contactIds,
                            if (isEnter) "enter" else "exit"
                        )
                    }

                    // 7. Tekrar alarmları zinciri — 2. hatırlatma
                    scheduleRetryAlarm(context, id, title, note, soundPath, isEnter, retryNo = 2)

                    // repeat mantığı
                    if (repeat == "once") {
                        // A once entry loses its snooze and state keys; it then stays active only
                        // when the parent guard or autoRearm is on, otherwise it is deactivated.
                        clearSnooze(context, id)
                        prefs.edit()
                            .remove("$KEY_STATE$id")
                            .remove("$KEY_CONFIRM$id")
                            .apply()
                        // Ebeveyn şifresi veya otomatik kur açıksa KH aktif kalır, değilse pasife alınır
                        val parentGuardOn = ParentGuard.isEnabled(context)
                        // Missing autoRearm counts as off.
                        val autoRearmOn = item.optBoolean("autoRearm", false)
                        // The parent guard takes precedence only for the logged reason; either one
                        // keeps the entry active.
                        if (parentGuardOn || autoRearmOn) {
                            val reason = if (parentGuardOn)
                                Str.get(context, "ktKhReasonParentPin", "Ebeveyn Şifresi")
                            else
                                Str.get(context, "ktKhReasonAutoRearm", "Otomatik kur")
                            Log.d(TAG, "$title — $reason aktif, otomatik yeniden kuruldu")
                            writeActivityLog(context, "INFO", "kh",
                                "\uD83D\uDD04 $title yeniden kuruldu ($reason)")
                        } else {
                            // deactivate rewrites the list and broadcasts the change; the poll
                            // keeps running for other entries and stops on its next run if none
                            // are left.
                            deactivate(context, id)
                        }
                    }
                }
            }

            // State'i güncelle
            prefs.edit()
                .putString("$KEY_CONFIRM$id", prevState)
                .putString("$KEY_STATE$id", currentState)
                .apply()
        }

        // Bir sonraki poll aralığını öner
        val currentBase = context.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
            .getLong("kh_poll_interval_ms", POLL_INTERVAL_DEFAULT)
        // The first matching case wins, so a state change always beats proximity, and a noisy fix
        // blocks the far interval even when all evaluated entries are far.
        return when {
            // State değişti → hızlı teyit
            stateTransitionCandidate -> FAST_CONFIRM_MS
            // Hareket halinde sınıra çok yakın → en kısa
            preConfirmNearBoundary -> minOf(currentBase, VERY_NEAR_INTERVAL_MS)
            // Sınıra orta mesafede → kısa
            preConfirmMidBoundary -> minOf(currentBase, NEAR_INTERVAL_MS)
            // Çöp fix görüldü → öneri yok
            anyNoisyFix -> null
            // Tümü uzakta → uzun aralık (pil)
            allFarAway -> maxOf(currentBase, FAR_INTERVAL_MS)
            else -> null
        }
    }

    /**
     * Days are numbered Monday = 1 to Sunday = 7; e.g. activeDays [1, 2, 3, 4, 5] returns false on
     * a Saturday (6) and a Sunday (7).
     */
    private fun isActiveDayToday(activeDays: org.json.JSONArray?): Boolean {
        if (activeDays == null || activeDays.length() == 0) return true
        val cal = java.util.Calendar.getInstance()
        // Calendar numbers weekdays with Sunday first, so they are remapped to the Monday-first
        // scheme stored in activeDays.
        val dow = when (cal.get(java.util.Calendar.DAY_OF_WEEK)) {
            java.util.Calendar.MONDAY -> 1
            java.util.Calendar.TUESDAY -> 2
            java.util.Calendar.WEDNESDAY -> 3
            java.util.Calendar.THURSDAY -> 4
            java.util.Calendar.FRIDAY -> 5
            java.util.Calendar.SATURDAY -> 6
            java.util.Calendar.SUNDAY -> 7
            else -> 1
        }
        // Linear scan; duplicate day numbers in the array do no harm.
        for (i in 0 until activeDays.length()) {
            if (activeDays.getInt(i) == dow) return true
        }
        return false
    }

    /**
     * Year, month plus one (Calendar months count from zero) and day, without zero padding; it is
     * only compared for equality with the stored marker.
     */
    private fun getTodayString(): String {
        val cal = java.util.Calendar.getInstance()
        return "${cal.get(java.util.Calendar.YEAR)}-${cal.get(java.util.Calendar.MONTH) + 1}-${cal.get(java.util.Calendar.DAY_OF_MONTH)}"
    }

    /** Tek seferlik KH tetiklendikten sonra listede pasife alınır */
    private fun deactivate(context: Context, id: Int) {
        // Walks the whole stored list and flips isActive on every entry with this id, then saves
        // the full array back.
        val arr = JSONArray(loadList(context))
        val updated = JSONArray()
        for (idx in 0 until arr.length()) {
            val obj = arr.getJSONObject(idx)
            if (obj.getInt("id") == id) {
                obj.put("isActive", false)
            }
            updated.put(obj)
        }
        saveList(context, updated.toString())
        // Other parts of the app can reload the list on this broadcast.
        context.sendBroadcast(Intent("com.iam_ok.KH_LIST_CHANGED").setPackage(context.packageName))
        Log.d(TAG, "KH pasife alındı: id=$id")
    }

    /**
     * False when the id is not found or the field is missing.
     */
    private fun isKhPersistent(context: Context, id: Int): Boolean {
        val item = loadAllList(context).firstOrNull { it.optInt("id", -1) == id }
        return item?.optBoolean("isPersistent", false) ?: false
    }

    // ── Bildirim gönderimi ────────────────────────────────────────────────────

    private fun createChannel(context: Context, channelId: String, name: String) {
        // Creates a high-importance channel with vibration once per channel id.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is kept as it is, since Android fixes a channel's settings at
        // creation; new vibration settings here only apply to newly created channels.
        if (nm.getNotificationChannel(channelId) != null) return
        val channel = NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH)
        channel.enableVibration(true)
        // Pattern values are milliseconds, alternating off and on, starting with no delay.
        channel.vibrationPattern = longArrayOf(0, 300, 100, 300, 100, 300, 200, 600)
        nm.createNotificationChannel(channel)
    }

    /**
     * Safe-zone alerts and plain reminders share the id 6000 + id, so this removes whichever one
     * is shown for the entry.
     */
    private fun cancelPendingNotifications(context: Context, id: Int) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(6000 + id)
    }

    private fun sendNotificationGbh(context: Context, id: Int, title: String,
                                     note: String, soundUri: String) {
        // The channel name is localised via Str.get with a default.
        createChannel(context, CH_GBH, Str.get(context, "ktKhChannelZone", "Güvenli Bölge"))
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The tap opens the app's launcher activity, reusing it if it is already on top.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The notification id also serves as the request code, one slot per entry.
        val notifId = 6000 + id
        val pi = PendingIntent.getActivity(
            context, notifId, launchIntent ?: Intent(),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val bigText = NotifText.withNote(Str.get(context, "ktKhZoneBreachBody", "Güvenli bölgenizden çıktınız. I'M OK'a basın."), note)
        val notif = NotificationCompat.Builder(context, CH_GBH)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(Str.get(context, "ktKhZoneBreach", "\uD83D\uDD12 Güvenli Bölge İhlali"))
            .setContentText(bigText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .setAutoCancel(false)
            .setOngoing(true)   // I'M OK'a kadar kalıcı
            .build()
        // The alert is ongoing and not auto-cancelled, so it stays until
        // cancelPendingNotifications removes it.
        nm.notify(notifId, notif)
    }

    private fun sendNotificationHatirlatici(context: Context, id: Int, title: String,
                                             note: String, soundUri: String, isEnter: Boolean,
                                             retryNo: Int = 1, repeat: String = "always") {
        // Enter and exit reminders use separate channels, so each can have its own system
        // settings.
        val ch = if (isEnter) CH_MOD1 else CH_MOD2
        createChannel(context, ch,
            if (isEnter) Str.get(context, "ktKhChannelEnter", "Girince Hatırlat") else Str.get(context, "ktKhChannelExit", "Çıkınca Hatırlat"))
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // "Gördüm" butonu
        val gorduumIntent = Intent(ACTION_GORDUM).setPackage(context.packageName)
        // The id extra tells the receiver which entry was seen; FLAG_UPDATE_CURRENT refreshes it
        // on each retry.
        gorduumIntent.putExtra("id", id)
        val gorduumPi = PendingIntent.getBroadcast(
            context, 7000 + id, gorduumIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Bildirime tık: hatırlatıcı geçmişi ekranı
        val contentPi = reminderHistoryIntent(context, id, "kh")
        // Same id as the first alert, so each retry replaces the earlier notification instead of
        // adding another.
        val notifId = 6000 + id
        val pi = PendingIntent.getActivity(
            context, notifId, contentPi,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The title comes from a user template, falling back to a pin or door emoji plus the
        // entry's title.
        val title_text = Str.template(context, if (isEnter) "tmpl_kh_enter_title" else "tmpl_kh_exit_title",
            if (isEnter) "ktKhEnterTitleDefault" else "ktKhExitTitleDefault",
            if (isEnter) "\uD83D\uDCCD %title%" else "\uD83D\uDEAA %title%",
            "title" to title, "note" to note)
        val body = NotifText.withNote(Str.template(context, if (isEnter) "tmpl_kh_enter_body" else "tmpl_kh_exit_body",
            if (isEnter) "ktKhArrived" else "ktKhLeft",
            if (isEnter) "Konuma ulaştınız" else "Konumdan ayrıldınız",
            "title" to title, "note" to note), note, title_text)

        val notif = NotificationCompat.Builder(context, ch)
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle(title_text)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setSubText(if (retryNo > 1) Str.get(context, "ktKhRetryLabel", "%no%. hatırlatma", "no" to retryNo) else null)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .setVibrate(longArrayOf(0, 300, 100, 300, 100, 300, 200, 600))
            .addAction(android.R.drawable.ic_menu_agenda,
                Str.get(context, "ktKhGotIt", "✓ Gördüm"), gorduumPi)
            .build()

        // An extra vibration runs in addition to the notification's own pattern.
        nm.notify(notifId, notif)
        try {
            // VibratorManager is available from Android 12 on; older versions use the deprecated
            // Vibrator service.
            val vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                context.getSystemService(android.os.VibratorManager::class.java)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION") context.getSystemService(android.os.Vibrator::class.java)
            }
            // Repeat index -1 plays the waveform once: about 2.3 s of vibration over 4.1 s in
            // total.
            vibrator?.vibrate(android.os.VibrationEffect.createWaveform(
                longArrayOf(0, 500, 200, 500, 200, 500, 300, 800, 200, 1000), -1))
        } catch (_: Exception) {}
    }

    // ── Yardımcı fonksiyonlar ─────────────────────────────────────────────────

    /** KH için sıralı çalma: önce ses (varsa), ardından TTS. */
    private fun playKhSoundThenTts(
        context: Context,
        title: String,
        note: String,
        soundPath: String,
        isEnter: Boolean,
        ttsEnabled: Boolean
    ) {
        // Null when TTS is off for this entry, which makes the chime the only sound.
        val ttsText = if (ttsEnabled) Str.template(context,
            if (isEnter) "tmpl_kh_enter_tts" else "tmpl_kh_exit_tts",
            "ktKhTtsDefault", "Konum hatırlatma. %title%. %note%",
            "title" to title, "note" to note) else null
        // The engine is initialised before any chime plays, giving it time to be ready when speech
        // starts.
        if (ttsText != null) TtsManager.init(context)
        if (soundPath.isNotEmpty()) {
            // Chime volume defaults to 0.5 when never set.
            val vol = context.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
                .getFloat("chime_volume", 0.5f).toDouble()
            // Speech waits for the chime to finish through the callback, so the two do not
            // overlap.
            ChimeManager.playChimeThen(context, vol, soundPath) {
                ReceiverManagerSupplier(context, 1, ttsText).invoke()
            }
        } else {
            // Without a chime, speech starts at once; with TTS off and no chime nothing is played.
            if (ttsText != null) TtsManager.speak(context, ttsText)
        }
    }

    /** Speech after the KH chime (ReceiverManagerSupplier kind 1). */
    @JvmStatic
    fun speakText(context: Context, ttsText: String?): Any {
        // A null text is skipped, covering the TTS-off case after a chime.
        if (ttsText != null) TtsManager.speak(context, ttsText)
        return Unit
    }

    private fun sendFlashNoteBroadcast(context: Context, title: String,
                                       note: String, geofenceId: Int = -1,
                                       snoozeMinutes: Int = 720,
                                       repeat: String = "always") {
        // An empty note is replaced by the title so the flash note always has body text.
        FlashNoteDispatcher.show(context, FlashNoteParams(
            title = title, note = note.ifEmpty { title },
            kind = FlashNoteParams.KIND_KH,
            khId = geofenceId,
            khSnoozeMin = snoozeMinutes,
            khRepeat = repeat
        ))
        Log.d(TAG, "Flash Note gönderildi: $title")
    }

    private fun sendGbhStateChange(context: Context, id: Int, active: Boolean) {
        // Scoped to this package; isActive true on breach, false on return inside.
        val intent = Intent("com.iam_ok.GBH_STATE_CHANGED").setPackage(context.packageName)
        intent.putExtra("id", id)
        intent.putExtra("isActive", active)
        context.sendBroadcast(intent)
        Log.d(TAG, "GBH state broadcast: id=$id isActive=$active")
    }

    private fun scheduleGbhMailAlarm(context: Context, id: Int, title: String,
                                      note: String, contactIds: String,
                                      emergencyContactIds: String, location: Location) {
        // The alarm intent carries everything sendGbhMail needs, so no list lookup is needed when
        // it fires.
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val i  = Intent(ACTION_GBH_MAIL).setPackage(context.packageName)
        i.putExtra("id", id)
        i.putExtra("title", title)
        i.putExtra("note", note)
        i.putExtra("contactIds", contactIds)
        i.putExtra("emergencyContactIds", emergencyContactIds)
        i.putExtra("lat", location.latitude)
        i.putExtra("lng", location.longitude)

        // Request code 8000 + id gives one mail alarm per entry; a new breach replaces the pending
        // one with fresh extras.
        val pi = PendingIntent.getBroadcast(context, 8000 + id, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Without the exact-alarm permission (Android 12+) an exact alarm throws: inexact then.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms())
            // 5 × 60 × 1000 = 300000 ms after the breach.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 5 * 60 * 1000L, pi)
        else
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 5 * 60 * 1000L, pi)
        Log.d(TAG, "$title — GBH mail alarmı kuruldu (5dk)")
    }

    /**
     * Rebuilds the same action, package and request code; extras are ignored when matching, so
     * this finds the alarm set by scheduleGbhMailAlarm.
     */
    fun cancelGbhMailAlarm(context: Context, id: Int) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val i  = Intent(ACTION_GBH_MAIL).setPackage(context.packageName)
        val pi = PendingIntent.getBroadcast(context, 8000 + id, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        am.cancel(pi)
        Log.d(TAG, "GBH mail alarmı iptal: id=$id")
    }

    /** Tekrar hatırlatma alarmı; MAX_RETRY aşılınca yalnız kalıcı KH'lerde kurulur */
    private fun scheduleRetryAlarm(context: Context, id: Int, title: String, note: String,
                                   soundUri: String, isEnter: Boolean, retryNo: Int) {
        // Example: retryNo 2 and 3 are always scheduled; 4 and later only when the entry has
        // isPersistent true.
        val persistent = isKhPersistent(context, id)
        if (retryNo > MAX_RETRY && !persistent) return
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val i  = Intent(ACTION_RETRY).setPackage(context.packageName)
        i.putExtra("id", id)
        i.putExtra("title", title)
        i.putExtra("note", note)
        i.putExtra("soundUri", soundUri)
        i.putExtra("isEnter", isEnter)
        i.putExtra("retryNo", retryNo)
        // The request code 9000 + id is the KH's own: only the next step of its chain is pending,
        // and a new step replaces it, never another KH's step.
        val pi = PendingIntent.getBroadcast(context, 9000 + id, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The delay is computed by RetryPolicy from the retry number and the 120000 ms base.
        val triggerAt = System.currentTimeMillis() + RetryPolicy.intervalMs(retryNo, RETRY_INTERVAL_MS)
        // Any exception during exact scheduling falls back to an inexact alarm below and logs a
        // warning instead.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                writeActivityLog(context, "INFO", "kh",
                    "\uD83D\uDD01 KH tekrar $retryNo/3 kuruldu: $title (2dk sonra)")
            } else {
                // Tam alarm izni yok → yaklaşık alarm
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                writeActivityLog(context, "INFO", "kh",
                    Str.get(context, "ktKhRetryInexactPerm",
                        "\uD83D\uDD01 Tekrar %no%/%count% kuruldu: %title% (tam alarm izni yok \u2192 yaklaşık)",
                        "no" to retryNo, "count" to MAX_RETRY, "title" to title))
            }
        } catch (e: Exception) {
            // The fallback's own failure is ignored, so in that case no retry is pending.
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            } catch (_: Exception) {}
            writeActivityLog(context, "WARNING", "kh",
                Str.get(context, "ktKhRetryInexact",
                    "\uD83D\uDD01 Tekrar alarmı tam kurulamadı (%title%), yaklaşık kuruldu",
                    "title" to title))
        }
        Log.d(TAG, "$title — tekrar alarmı kuruldu: $retryNo/3")
    }

    /**
     * Writes the permission error to the activity log at most once per calendar day.
     */
    private fun warnLocationPermissionLostOnce(context: Context) {
        val prefs = context.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // Günde bir kez uyar
        if (prefs.getString("kh_perm_warn_date", "") == today) return
        prefs.edit().putString("kh_perm_warn_date", today).apply()
        writeActivityLog(context, "ERROR", "permission",
            Str.get(context, "ktKhPermLost",
                "\uD83D\uDD34 Konum izni kayboldu \u2014 Konumda Hatırlat çalışmıyor. Ayarlar > Uygulamalar > I'M OK > İzinler > Konum"))
    }

    private fun writeActivityLog(context: Context, level: String, category: String, message: String) {
        try {
            // The file sits in app_flutter beside filesDir, so the Flutter side can read the same
            // log.
            val file = File(context.filesDir.parent + "/app_flutter/imok_activity.log")
            file.parentFile?.mkdirs()
            // Millisecond time followed by a literal "000", giving six fractional digits.
            val ts = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'", Locale.US).format(Date())
            // One pipe-separated line per entry: timestamp, level, category, message; any error is
            // ignored.
            file.appendText("$ts|$level|$category|$message\n")
        } catch (_: Exception) {}
    }

    /**
     * Removes per-entry state and retry keys, cancels its mail and retry alarms, snooze and
     * notification; the list itself is not edited here.
     */
    fun cancel(context: Context, id: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove("$KEY_STATE$id")
            .remove("$KEY_CONFIRM$id")
            .remove("gbh_mail_pending_$id")
            .remove("$KEY_RETRY_COUNT$id")
            .remove("$KEY_DAY_TRIGGERED$id")
            .apply()
        cancelGbhMailAlarm(context, id)
        cancelRetryAlarms(context, id)
        clearSnooze(context, id)
        cancelPendingNotifications(context, id)
        // The poll is cancelled only when the stored list holds no active entry at this moment.
        if (loadActiveList(context).isEmpty()) {
            cancelPoll(context)
        }
    }

    /**
     * Cancels by rebuilding the retry PendingIntent with request code 9000 + id; extras differ per
     * step but do not affect matching.
     */
    fun cancelRetryAlarms(context: Context, id: Int) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // One request code per KH (9000 + id) holds the next scheduled step of its chain.
        val i = Intent(ACTION_RETRY).setPackage(context.packageName)
        am.cancel(PendingIntent.getBroadcast(context, 9000 + id, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        Log.d(TAG, "Tekrar alarmları iptal: id=$id")
    }

    /**
     * Only the snooze end is removed; the once-a-day marker stays.
     */
    fun clearSnooze(context: Context, id: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove("$KEY_SNOOZE_UNTIL$id").apply()
    }

    /**
     * Zero or negative minutes start nothing. Example: 720 minutes gives 720 × 60 × 1000 =
     * 43200000 ms added to now.
     */
    fun startSnooze(context: Context, id: Int, minutes: Int) {
        if (minutes <= 0) return
        val until = minutes * 60 * 1000L + System.currentTimeMillis()
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putLong("$KEY_SNOOZE_UNTIL$id", until).apply()
        Log.d(TAG, "Esneme başladı: id=$id ${minutes}dk")
    }

    /**
     * Marks the log entry as seen through KhLogManager, then broadcasts KH_GORDUM_DONE with the
     * id.
     */
    fun markKhSeen(context: Context, id: Int) {
        KhLogManager.markSeen(context, id)
        context.sendBroadcast(Intent("com.iam_ok.KH_GORDUM_DONE")
            .setPackage(context.packageName).putExtra("id", id))
    }

    /**
     * Returns false without writing when no entry has this id; otherwise every matching entry gets
     * the new note and is set active.
     */
    fun rearmGeofence(context: Context, id: Int, newNote: String, radiusMeters: Float): Boolean {
        val arr = JSONArray(loadList(context))
        var found = false
        for (idx in 0 until arr.length()) {
            val obj = arr.getJSONObject(idx)
            if (obj.optInt("id", -1) == id) {
                obj.put("note", newNote)
                // Radii below 5 m are ignored and the stored radius is kept.
                if (radiusMeters >= 5f) {
                    obj.put("radiusMeters", radiusMeters)
                }
                obj.put("isActive", true)
                found = true
            }
        }
        // Nothing is saved or reset for an unknown id.
        if (!found) return false
        saveList(context, arr.toString())
        // Full reset: state back to "unknown", last distance, day marker, retry counter and snooze
        // removed, so the entry starts fresh.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("$KEY_STATE$id", "unknown")
            .putString("$KEY_CONFIRM$id", "unknown")
            .remove("gf_lastdist_$id")
            .remove("$KEY_DAY_TRIGGERED$id")
            .remove("$KEY_RETRY_COUNT$id")
            .remove("$KEY_SNOOZE_UNTIL$id")
            .apply()
        schedulePoll(context)
        context.sendBroadcast(Intent("com.iam_ok.KH_LIST_CHANGED").setPackage(context.packageName))
        Log.d(TAG, "KH yeniden kuruldu: id=$id çap=$radiusMeters")
        return true
    }

    /**
     * Returns false for an unknown id; otherwise saves the flag, resets state on activation, and
     * may stop polling on deactivation.
     */
    fun setGeofenceActive(context: Context, id: Int, active: Boolean): Boolean {
        val arr = JSONArray(loadList(context))
        var found = false
        for (idx in 0 until arr.length()) {
            val obj = arr.getJSONObject(idx)
            if (obj.optInt("id", -1) == id) {
                obj.put("isActive", active)
                found = true
            }
        }
        if (!found) return false
        saveList(context, arr.toString())
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Activation resets state and last distance so the next fix only initialises, then ensures
        // the poll runs.
        if (active) {
            prefs.edit()
                .putString("$KEY_STATE$id", "unknown")
                .putString("$KEY_CONFIRM$id", "unknown")
                .remove("gf_lastdist_$id")
                .apply()
            schedulePoll(context)
        } else if (loadActiveList(context).isEmpty()) {
            // Deactivating the last active entry stops the chain; with others still active the
            // poll continues.
            cancelPoll(context)
        }
        context.sendBroadcast(Intent("com.iam_ok.KH_LIST_CHANGED").setPackage(context.packageName))
        return true
    }

    /** GBH 5dk alarmı dolduğunda: kullanıcı I'M OK demediyse mail gönder */
    fun sendGbhMail(context: Context, id: Int, title: String, note: String, contactIds: String,
                    emergencyContactIds: String, lat: Double, lng: Double) {
        // Sends nothing when the flag is false, which is how I'M OK or a return inside cancels a
        // mail whose alarm has already fired.
        if (!context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("gbh_mail_pending_$id", false)) {
            Log.d(TAG, "GBH mail iptal — kullanıcı I'M OK dedi")
            return
        }
        // Builds a map link from the coordinates carried in the alarm, the safe zone's centre.
        val mapsUrl = "https://maps.google.com/?q=$lat,$lng"
        val body = note.ifEmpty {
            Str.get(context, "ktKhZoneLeftMail", "Güvenli bölgenizden çıktınız")
        }
        NativeMailSender.sendGeofenceMail(context,
            Str.get(context, "ktKhZoneBreachTitle",
                "\uD83D\uDD12 %title% \u2014 Güvenli Bölge İhlali", "title" to title),
            "$body\n\nKonum: $mapsUrl", contactIds, "exit")
        // Emergency contacts get a second mail with the same subject and body, only when their
        // list is not the literal "[]".
        if (emergencyContactIds != "[]") {
            NativeMailSender.sendGeofenceMail(context,
                Str.get(context, "ktKhZoneBreachTitle",
                    "\uD83D\uDD12 %title% \u2014 Güvenli Bölge İhlali", "title" to title),
                "$body\n\nKonum: $mapsUrl", emergencyContactIds, "exit")
        }
        Log.d(TAG, "GBH mail gönderildi: $title")
    }

    /** Tekrar alarmı tetiklendiğinde: "Gördüm" basılmadıysa hatırlatmayı yinele */
    fun sendRetryNotification(context: Context, id: Int, title: String, note: String,
                              soundUri: String, isEnter: Boolean, retryNo: Int) {
        // Runs when a retry alarm fires; a retry counter of 0 (or missing) stops the chain here
        // without rescheduling.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getInt("$KEY_RETRY_COUNT$id", 0) == 0) {
            Log.d(TAG, "Tekrar iptal — Gördüm basıldı: id=$id")
            return
        }
        // The last fired retry number is stored; it stays non-zero until "Gördüm" resets it.
        prefs.edit().putInt("$KEY_RETRY_COUNT$id", retryNo).apply()
        // Replaces the visible reminder with the retry number shown as subtext.
        sendNotificationHatirlatici(context, id, title, note, soundUri, isEnter, retryNo = retryNo)
        // Uses the snooze stored at trigger time, 720 minutes when missing.
        val snoozeMinutes = prefs.getInt("kh_snooze_min_$id", 720)
        sendFlashNoteBroadcast(context, title, note, id, snoozeMinutes)
        // The entry is looked up only for the TTS and persistent flags; a deleted entry falls back
        // to TTS on and not persistent.
        val item = loadAllList(context).firstOrNull { it.getInt("id") == id }
        playKhSoundThenTts(context, title, note, soundUri, isEnter,
            item?.optBoolean("isTtsEnabled", true) ?: true)
        // The next step is always requested; scheduleRetryAlarm drops it once past MAX_RETRY for
        // non-persistent entries.
        scheduleRetryAlarm(context, id, title, note, soundUri, isEnter, retryNo + 1)
        Log.d(TAG, "$title — tekrar bildirimi: $retryNo/3")
        val persistent = item?.optBoolean("isPersistent", false) ?: false
        // Example: at retryNo 3 with isPersistent false, retry 4 is not scheduled and a snooze of
        // snoozeMinutes starts; persistent entries keep retrying with no snooze.
        if (retryNo >= MAX_RETRY && !persistent) {
            startSnooze(context, id, snoozeMinutes)
            Log.d(TAG, "$title — max retry, esneme başladı ${snoozeMinutes}dk")
            writeActivityLog(context, "INFO", "kh",
                Str.get(context, "ktKhRetriesDone",
                    "\uD83D\uDD01 %title% \u2014 %count% hatırlatma bitti, durdu (Gördüm denmedi, geçmişte 'görülmedi' kaldı)",
                    "title" to title, "count" to MAX_RETRY))
        }
    }

    /** Konum koşulu olmadan KH tetiklemesini dener */
    fun simulateTrigger(context: Context, id: Long) {
        // Looks the entry up by a long id and returns quietly if none matches.
        val item = loadAllList(context).firstOrNull { it.optLong("id", -1L) == id } ?: return
        val title = item.getString("title")
        val note = item.optString("note", "")
        val trigger = item.getString("trigger")
        val repeat = item.optString("repeat", "once").let {
            if (it == "always") "once" else it
        }
        val isEnter = trigger == "onEnter"
        val snoozeMinutes = item.optInt("snoozeMinutes", 720)
        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        // The long id is narrowed to Int for the preference keys, notification ids and request
        // codes.
        val intId = id.toInt()
        editor.putInt("kh_snooze_min_$intId", snoozeMinutes)
            .putInt("$KEY_RETRY_COUNT$intId", 1)
            .apply()
        val nativePrefs = context.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
        val soundPath = if (isEnter)
            nativePrefs.getString("kh_girince_sound_path", "") ?: ""
        else
            nativePrefs.getString("kh_cikinca_sound_path", "") ?: ""
        // Replays the reminder path without state checks, the active-day or once-a-day rule, mail,
        // or the once deactivation.
        sendNotificationHatirlatici(context, intId, title, note, soundPath, isEnter, retryNo = 1)
        sendFlashNoteBroadcast(context, title, note, intId, snoozeMinutes, repeat)
        playKhSoundThenTts(context, title, note, soundPath, isEnter,
            item.optBoolean("isTtsEnabled", true))
        KhLogManager.writeLog(context, intId, title, note)
        context.sendBroadcast(Intent("com.iam_ok.KH_GORDUM_DONE")
            .setPackage(context.packageName).putExtra("id", intId))
        // Starts the retry chain at step 2, exactly as a real trigger does.
        scheduleRetryAlarm(context, intId, title, note, soundPath, isEnter, 2)
        Log.d(TAG, "Simülasyon tetiklendi: $title id=$id")
    }

    /**
     * First entry with a matching id, null when none matches or the list cannot be parsed.
     */
    fun geofenceById(context: Context, id: Int): JSONObject? =
        loadAllList(context).firstOrNull { it.optInt("id", -1) == id }

    /**
     * Konum hatırlatıcısının koordinatını Konum Rehberi kuyruğuna
     * (pending_fav_locations) ekler.
     */
    fun saveKhLocationToGuide(context: Context, id: Int): Boolean {
        // Returns false for an unknown id without touching the queue.
        val item = geofenceById(context, id) ?: return false
        val prefs = context.getSharedPreferences("iam_ok_native", Context.MODE_PRIVATE)
        // Bozuk kayıtlı değer varsa boş listeyle başla
        val arr = try {
            // A stored value that fails to parse is replaced by an empty array, so earlier queued
            // items are dropped in that case.
            org.json.JSONArray(prefs.getString("pending_fav_locations", "[]") ?: "[]")
        } catch (_: Exception) { org.json.JSONArray() }
        arr.put(org.json.JSONObject().apply {
            // Missing fields fall back to "Konum" for the name, 0.0 for coordinates and an empty
            // note.
            put("name", item.optString("title", "Konum"))
            put("lat", item.optDouble("lat", 0.0))
            put("lng", item.optDouble("lng", 0.0))
            put("note", item.optString("note", ""))
            put("createdAtMs", System.currentTimeMillis())
        })
        // The whole queue is written back with the new item at the end.
        prefs.edit().putString("pending_fav_locations", arr.toString()).apply()
        Log.d(TAG, "KH konumu Rehber kuyruğuna eklendi: id=$id")
        return true
    }
}
