/*
 * Keeps a coin wallet on the device in one private SharedPreferences file and mirrors it with a
 * JSON backend over HTTP. Awards raise the local balance at once and queue a pending record.
 * syncToBackend later posts the queued records, drops only the ones it sent, and rebuilds the
 * balance as the server balance plus whatever is still queued. Wallet setup, login, PIN change,
 * PIN reset and backup-code migration send only SHA-256 digests salted with the lowercased
 * nickname, through wrappers that wait on a latch while postToBackend runs on the IO dispatcher.
 * Edits to the pending list and totals hold the object's monitor, and syncs hold a separate lock,
 * so the network call never holds the monitor.
 */
package com.veltelix.iam_ok

import android.content.Context
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

object CoinEngine {

    // Bekleyen bir senkronizasyon var mı
    private var syncPending = false

    /** Coin verir: yerel bakiyeye hemen ekler ve sebebi kaydeder. Senkronizasyonu kuyruğa alır ve kısa bir gecikmeyle backend'e aktarır. */
    fun award(context: Context, amount: Double, reason: String) {
        // Holding the object monitor makes the read, append and write of the pending list and
        // balance one step with respect to storeSession and the trimming step in syncToBackend.
        synchronized(this) {
            val p = prefs(context)
            // BigDecimal.valueOf goes through the double's shortest decimal string, so 0.1 is
            // stored as "0.1" rather than a long binary expansion.
            val amt = BigDecimal.valueOf(amount)
            val pending = JSONArray(p.getString(KEY_PENDING, "[]") ?: "[]")
            // Amounts are queued as plain strings so pendingSum can add them exactly; ts is the
            // award time in epoch milliseconds.
            pending.put(JSONObject().put("amount", amt.toPlainString()).put("reason", reason)
                .put("ts", System.currentTimeMillis()))
            // Balance and pending list go through one editor, so both are written together; for
            // example, a balance of "10" plus an award of 2.5 becomes "12.5".
            p.edit().putString(KEY_BALANCE, (decimal(p, KEY_BALANCE) + amt).toPlainString())
                .putString(KEY_PENDING, pending.toString()).apply()
        }
        Log.d(TAG, "award $amount ($reason)")
        syncPending = true

        // Backend'e hemen senkronla (arka planda, bloklamadan)
        CoroutineScope(Dispatchers.IO).launch {
            delay(2_000) // Küçük gecikme
            syncPending = false
            syncToBackend(context)
        }
    }

    /** Manuel senkronlama; sonuç ana thread'de [onResult] ile bildirilir. */
    fun manualSync(context: Context, onResult: (success: Boolean, message: String) -> Unit) {
        // syncToBackend runs on IO and only the callback moves to Main; a false result covers both
        // a missing session and a failed request, and both get the connection-error text.
        CoroutineScope(Dispatchers.IO).launch {
            syncPending = false
            val ok = syncToBackend(context)
            withContext(Dispatchers.Main) {
                if (ok) {
                    onResult(true, Str.get(context, "ktCoinSyncOk", "Sync tamamlandı ✅"))
                } else {
                    onResult(false, Str.get(context, "ktCoinConnError", "Bağlantı hatası, tekrar dene"))
                }
            }
        }
    }

    /** [postToBackend] çağrısını arka planda yapar ve sonucu bekler. */
    fun postBlocking(action: String, payload: JSONObject): JSONObject? {
        // The calling thread blocks on the latch until the IO coroutine has stored the response;
        // because postToBackend turns exceptions into null, countDown is still reached when the
        // request fails.
        var res: JSONObject? = null
        val latch = CountDownLatch(1)
        CoroutineScope(Dispatchers.IO).launch {
            res = postToBackend(action, payload)
            latch.countDown()
        }
        latch.await()
        return res
    }

    /** Cüzdanı backend'e kaydeder ve kayıt sonucunu bekler. */
    fun setupWallet(nickname: String, pinHash: String, backupHash: String, deviceId: String): JSONObject? {
        // Same latch pattern as postBlocking, for the register action; null means the request or
        // its parsing failed.
        var registerResult: JSONObject? = null
        val latch = CountDownLatch(1)
        CoroutineScope(Dispatchers.IO).launch {
            registerResult = registerToBackend(nickname, pinHash, backupHash, deviceId)
            latch.countDown()
        }
        latch.await()
        return registerResult
    }

    /** Backend üzerinden cüzdana giriş yapar ve giriş sonucunu bekler. */
    fun loginToWallet(nickname: String, pinHash: String, deviceId: String): JSONObject? {
        // Same latch pattern, for the login action; the caller gets null on a network or parse
        // failure.
        var loginResult: JSONObject? = null
        val latch = CountDownLatch(1)
        CoroutineScope(Dispatchers.IO).launch {
            loginResult = loginFromBackend(nickname, pinHash, deviceId)
            latch.countDown()
        }
        latch.await()
        return loginResult
    }

    // ── Ayarlar ve yerel depo ─────────────────────────────

    /** Backend adresinin varsayılanı; çalıştırmalar `iam_ok.coin_backend_url` ile başka adrese yönlendirir. */
    const val DEFAULT_BACKEND_URL = "https://api.coin-sync.example/imok/imok_coin_sync.php"
    /**
     * backendUrl reads this system property on every access, so setting it redirects all later
     * requests.
     */
    const val BACKEND_URL_PROPERTY = "iam_ok.coin_backend_url"
    private const val TAG = "IAM_OK_COIN"
    private const val PREFS = "iam_ok_coin"
    private const val KEY_NICK = "coin_wallet_nick"
    private const val KEY_PIN_HASH = "coin_pin_hash"
    private const val KEY_HAS_BACKUP = "coin_has_backup"
    private const val KEY_TOKEN = "coin_session_token"
    private const val KEY_SESSION_UNTIL = "coin_session_until"
    private const val KEY_DEVICE = "coin_device_id"
    private const val KEY_BALANCE = "coin_balance"
    private const val KEY_PENDING = "coin_pending_awards"
    private const val KEY_DISTRIBUTED = "coin_total_distributed"
    private const val KEY_REMAINING = "coin_remaining_supply"
    private const val KEY_BACKUP_TEMP = "coin_new_backup_temp"
    /**
     * The 32 symbols leave out I, O, 0 and 1.
     */
    private const val BACKUP_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    val backendUrl: String get() = System.getProperty(BACKEND_URL_PROPERTY) ?: DEFAULT_BACKEND_URL

    /**
     * Kept apart from the object monitor so a slow sync request does not block award, storeSession
     * or getDeviceId.
     */
    private val syncLock = Any()

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing or unparsable value reads as zero, so a fresh install reports a balance of 0.
     */
    private fun decimal(p: SharedPreferences, key: String): BigDecimal =
        p.getString(key, null)?.toBigDecimalOrNull() ?: BigDecimal.ZERO

    /**
     * Adds the amount strings of all queued awards exactly; "1.5" and "2" give 3.5, and an empty
     * array gives zero.
     */
    private fun pendingSum(pending: JSONArray): BigDecimal =
        (0 until pending.length()).fold(BigDecimal.ZERO) { acc, i ->
            acc + BigDecimal(pending.getJSONObject(i).getString("amount"))
        }

    // ── Özetler: baytı iki onaltılık haneye çevirenler ─────────────────

    /** PIN özetinin baytı, iki onaltılık hane. */
    fun pinHashByteHex(b: Byte): String = "%02x".format(b)

    /** Yedek kod özetinin baytı, iki onaltılık hane. */
    fun backupHashByteHex(b: Byte): String = "%02x".format(b)

    /** Cihaz kimliği özetinin baytı, iki onaltılık hane. */
    fun deviceIdByteHex(b: Byte): String = "%02x".format(b)

    private fun sha256(text: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))

    /** PIN, takma adla tuzlanıp özetlenir; PIN kendisi hiçbir yerde saklanmaz. */
    private fun pinHash(nickname: String, pin: String): String =
        sha256("pin:" + nickname.trim().lowercase() + ":" + pin).joinToString("") { sequence.generator.DispatchingFunction(5).invoke(it) as String }

    /** Yedek kod büyük harfe çevrilip tire/boşluk atılarak özetlenir. */
    private fun backupHash(nickname: String, code: String): String =
        sha256("backup:" + nickname.trim().lowercase() + ":" + code.uppercase().filter { it.isLetterOrDigit() })
            .joinToString("") { sequence.generator.DispatchingFunction(6).invoke(it) as String }

    /**
     * Twelve symbols drawn with SecureRandom and grouped by four, shaped like XXXX-XXXX-XXXX;
     * backupHash strips the dashes and uppercases, so users may type the code either way.
     */
    private fun newBackupCode(): String {
        val rnd = SecureRandom()
        return (0 until 12).map { BACKUP_ALPHABET[rnd.nextInt(BACKUP_ALPHABET.length)] }
            .chunked(4).joinToString("-") { it.joinToString("") }
    }

    // ── Cüzdan işleri (Dart çağrıları) ─────────────────────────────

    data class SetupResult(val success: Boolean, val backupCode: String)
    data class LoginResult(val success: Boolean, val balance: Double, val error: String?)

    /**
     * Same text that manualSync reports on failure, used when the login request returns null.
     */
    private fun connError(ctx: Context) = Str.get(ctx, "ktCoinConnError", "Bağlantı hatası, tekrar dene")

    /** Cevaptaki oturumu, bakiyeyi ve arz toplamlarını saklar. */
    private fun storeSession(ctx: Context, nickname: String, pinHash: String, res: JSONObject) {
        /**
         * The monitor keeps the pending list read here consistent with awards being appended while
         * the balance is rebuilt.
         */
        synchronized(this) {
            val p = prefs(ctx)
            val pending = JSONArray(p.getString(KEY_PENDING, "[]") ?: "[]")
            // The token and expiry come from the response; a missing expires_at stores 0, which
            // isSessionValid treats as already expired.
            val e = p.edit().putString(KEY_NICK, nickname).putString(KEY_PIN_HASH, pinHash)
                .putString(KEY_TOKEN, res.optString("token"))
                .putLong(KEY_SESSION_UNTIL, res.optLong("expires_at", 0L))
                .putBoolean(KEY_HAS_BACKUP, res.optBoolean("has_backup", false))
            storeTotals(e, res, pending)
            e.apply()
        }
    }

    /**
     * The local balance is the server balance plus the awards still queued, so awards the server
     * has not seen stay counted; a server "100" with "5" pending stores "105". Only keys present
     * in the response are overwritten.
     */
    private fun storeTotals(e: SharedPreferences.Editor, res: JSONObject, pending: JSONArray) {
        if (res.has("balance")) {
            e.putString(KEY_BALANCE, (BigDecimal(res.getString("balance")) + pendingSum(pending)).toPlainString())
        }
        if (res.has("total_distributed")) e.putString(KEY_DISTRIBUTED, res.getString("total_distributed"))
        if (res.has("remaining_supply")) e.putString(KEY_REMAINING, res.getString("remaining_supply"))
    }

    /** Yeni cüzdan: yedek kod üretir, PIN ve yedek kodu yalnız özet olarak backend'e kaydeder. */
    fun setupWallet(ctx: Context, nickname: String, pin: String): SetupResult {
        // The trimmed nickname is used both for hashing and for storage, so later PIN checks hash
        // the same text.
        val nick = nickname.trim()
        val code = newBackupCode()
        val pHash = pinHash(nick, pin)
        // Calls the four-argument overload, which blocks this thread until the register request
        // finishes.
        val res = setupWallet(nick, pHash, backupHash(nick, code), getDeviceId(ctx))
        // On failure the generated backup code is discarded and an empty code is returned.
        if (res == null || !res.optBoolean("success", false)) {
            Log.w(TAG, "Cüzdan kurulamadı: ${res?.optString("error")}")
            return SetupResult(false, "")
        }
        storeSession(ctx, nick, pHash, res)
        // The plain backup code leaves this method only here; only its digest was sent to the
        // backend.
        return SetupResult(true, code)
    }

    /** Takma ad + PIN ile giriş; bakiye sunucu bakiyesi ile henüz senkronlanmamış ödüllerin toplamıdır. */
    fun loginToWallet(ctx: Context, nickname: String, pin: String): LoginResult {
        val nick = nickname.trim()
        val pHash = pinHash(nick, pin)
        // A null response means the request itself failed; a server rejection further down reports
        // the server's error text or a fallback.
        val res = loginToWallet(nick, pHash, getDeviceId(ctx))
            ?: return LoginResult(false, 0.0, connError(ctx))
        if (!res.optBoolean("success", false)) {
            return LoginResult(false, 0.0, res.optString("error", Str.get(ctx, "ktCoinLoginFailed", "Giriş başarısız")))
        }
        storeSession(ctx, nick, pHash, res)
        // The balance is read back after storeSession, so it already includes awards that are
        // still queued.
        return LoginResult(true, getBalance(ctx), null)
    }

    fun loginWallet(ctx: Context, nickname: String, pin: String): LoginResult = loginToWallet(ctx, nickname, pin)

    fun verifyPin(ctx: Context, pin: String): Boolean {
        val p = prefs(ctx)
        val nick = p.getString(KEY_NICK, null) ?: return false
        val stored = p.getString(KEY_PIN_HASH, null) ?: return false
        // Returns false when no wallet is stored; otherwise the stored digest is compared byte for
        // byte with a fresh one through MessageDigest.isEqual.
        return MessageDigest.isEqual(stored.toByteArray(), pinHash(nick, pin).toByteArray())
    }

    /**
     * Checks the old PIN locally first, then sends both the old and new digests; the local hash
     * changes only after the server reports success, so a failed request leaves the old PIN
     * working.
     */
    fun changePin(ctx: Context, oldPin: String, newPin: String): Boolean {
        if (!verifyPin(ctx, oldPin)) return false
        val p = prefs(ctx)
        val nick = p.getString(KEY_NICK, null) ?: return false
        val newHash = pinHash(nick, newPin)
        val res = postBlocking("change_pin", JSONObject().put("nickname", nick).put("device_id", getDeviceId(ctx))
            .put("token", p.getString(KEY_TOKEN, "")).put("pin_hash", pinHash(nick, oldPin)).put("new_pin_hash", newHash))
        if (res?.optBoolean("success", false) != true) return false
        p.edit().putString(KEY_PIN_HASH, newHash).apply()
        return true
    }

    /** Yedek kodla PIN sıfırlar; yeni yedek kod `coin_new_backup_temp` altında çağırana bırakılır. */
    fun resetPinWithBackup(ctx: Context, backupCode: String, newPin: String): Boolean {
        // The backup code is not checked locally; only the server compares its digest. The new
        // code is generated before the request so its digest goes with it.
        val p = prefs(ctx)
        val nick = p.getString(KEY_NICK, null) ?: return false
        val newCode = newBackupCode()
        val newHash = pinHash(nick, newPin)
        val res = postBlocking("reset_pin", JSONObject().put("nickname", nick).put("device_id", getDeviceId(ctx))
            .put("backup_hash", backupHash(nick, backupCode)).put("new_pin_hash", newHash)
            .put("new_backup_hash", backupHash(nick, newCode)))
        if (res?.optBoolean("success", false) != true) return false
        // storeSession saves the new PIN digest together with any token and totals in the
        // response.
        storeSession(ctx, nick, newHash, res)
        // The new code is stored in plain form for the caller to show.
        p.edit().putString(KEY_BACKUP_TEMP, newCode).apply()
        return true
    }

    /** Yedek kodu olmayan eski cüzdana yedek kod ekler. */
    fun migrateAddBackupCode(ctx: Context, pin: String): SetupResult {
        // A wrong PIN or a missing wallet ends with an empty code before any request is sent.
        if (!verifyPin(ctx, pin)) return SetupResult(false, "")
        val p = prefs(ctx)
        val nick = p.getString(KEY_NICK, null) ?: return SetupResult(false, "")
        val code = newBackupCode()
        val res = postBlocking("add_backup", JSONObject().put("nickname", nick).put("device_id", getDeviceId(ctx))
            .put("token", p.getString(KEY_TOKEN, "")).put("pin_hash", pinHash(nick, pin))
            .put("backup_hash", backupHash(nick, code)))
        if (res?.optBoolean("success", false) != true) return SetupResult(false, "")
        // Setting the flag makes needsMigration return false from now on.
        p.edit().putBoolean(KEY_HAS_BACKUP, true).apply()
        return SetupResult(true, code)
    }

    /** Cüzdan var ama yedek kodu yok. */
    fun needsMigration(ctx: Context): Boolean {
        val p = prefs(ctx)
        return p.getString(KEY_NICK, null) != null && !p.getBoolean(KEY_HAS_BACKUP, false)
    }

    fun isSessionValid(ctx: Context): Boolean {
        val p = prefs(ctx)
        // The expiry is compared with currentTimeMillis, so a session counts as live only when
        // expires_at is in milliseconds and later than now.
        return p.getString(KEY_NICK, null) != null && !p.getString(KEY_TOKEN, null).isNullOrEmpty() &&
            p.getLong(KEY_SESSION_UNTIL, 0L) > System.currentTimeMillis()
    }

    fun clearSession(ctx: Context) {
        // Only the token and expiry are removed; the nickname, PIN digest, balance and queue stay,
        // so verifyPin still works and awards keep queuing.
        prefs(ctx).edit().remove(KEY_TOKEN).remove(KEY_SESSION_UNTIL).apply()
    }

    /** Cihaz kimliği: ANDROID_ID (yoksa rastgele) özetinin onaltılık hali, bir kez üretilip saklanır. */
    fun getDeviceId(ctx: Context): String {
        // The monitor stops two first callers from storing different ids when ANDROID_ID is empty
        // and a random seed is drawn.
        synchronized(this) {
            val p = prefs(ctx)
            p.getString(KEY_DEVICE, null)?.let { return it }
            val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            val seed = if (androidId.isNullOrEmpty()) UUID.randomUUID().toString() else androidId
            // Salting with the package name gives the same seed a different id in another package;
            // the id is stored, so a random seed is drawn at most once.
            val id = sha256("device:" + ctx.packageName + ":" + seed).joinToString("") { sequence.generator.DispatchingFunction(7).invoke(it) as String }
            p.edit().putString(KEY_DEVICE, id).apply()
            return id
        }
    }

    fun getWalletNick(ctx: Context): String? = prefs(ctx).getString(KEY_NICK, null)

    /**
     * Prefs keep the exact decimal string; only this read converts it to Double.
     */
    fun getBalance(ctx: Context): Double = decimal(prefs(ctx), KEY_BALANCE).toDouble()

    fun getTotalDistributed(ctx: Context): Double = decimal(prefs(ctx), KEY_DISTRIBUTED).toDouble()

    fun getRemainingSupply(ctx: Context): Double = decimal(prefs(ctx), KEY_REMAINING).toDouble()

    // ── Backend ─────────────────────────────

    /** Yapılandırılmış adrese GET; kodun adlandırdığı varsayılan adres ayardaki adrese çevrilir. */
    fun httpGet(url: String): String {
        // A URL that starts with the default address has that prefix swapped for backendUrl, so
        // default + "?action=x" becomes backendUrl + "?action=x"; other URLs pass unchanged.
        val target = if (url.startsWith(DEFAULT_BACKEND_URL)) backendUrl + url.substring(DEFAULT_BACKEND_URL.length) else url
        val conn = URL(target).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 10000
        try {
            // Status 400 and above reads the error body instead of throwing; a null stream gives
            // an empty string.
            val stream = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
            return stream?.bufferedReader()?.use { it.readText() } ?: ""
        } finally {
            conn.disconnect()
        }
    }

    /** `?action=` ile JSON gönderir; ağ hatasında null. */
    fun postToBackend(action: String, payload: JSONObject): JSONObject? {
        return try {
            // The action is URL-encoded into the query string; the payload goes in the POST body
            // as UTF-8 JSON.
            val conn = URL(backendUrl + "?action=" + URLEncoder.encode(action, "UTF-8")).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 10000
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            try {
                conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
                // Unlike httpGet, a null stream or a body that is not JSON throws here, and the
                // catch below turns it into null.
                val stream = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
                JSONObject(stream.bufferedReader().use { it.readText() })
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Backend '$action' başarısız: ${e.message}")
            null
        }
    }

    fun registerToBackend(nickname: String, pinHash: String, backupHash: String, deviceId: String): JSONObject? =
        postToBackend("register", JSONObject().put("nickname", nickname).put("pin_hash", pinHash)
            .put("backup_hash", backupHash).put("device_id", deviceId))

    fun loginFromBackend(nickname: String, pinHash: String, deviceId: String): JSONObject? =
        postToBackend("login", JSONObject().put("nickname", nickname).put("pin_hash", pinHash).put("device_id", deviceId))

    /**
     * Bekleyen ödülleri gönderir; gönderilenler listeden düşülür, bakiye ve arz toplamları sunucudan alınır.
     * Oturum yoksa ödüller bekler ve false döner. Senkronlar sırayla çalışır.
     */
    fun syncToBackend(context: Context): Boolean = synchronized(syncLock) {
        // All of syncToBackend holds syncLock, so concurrent calls from award and manualSync run
        // one at a time.
        val p = prefs(context)
        // Without a live session the queue is left untouched and the caller sees false.
        if (!isSessionValid(context)) return false
        // A snapshot of the queue; the request below runs without the object monitor, so awards
        // may append meanwhile.
        val sent = JSONArray(p.getString(KEY_PENDING, "[]") ?: "[]")
        val res = postToBackend("sync", JSONObject().put("nickname", p.getString(KEY_NICK, ""))
            .put("device_id", getDeviceId(context)).put("token", p.getString(KEY_TOKEN, "")).put("awards", sent))
        // On failure nothing is removed, so the same awards are sent again by the next sync.
        if (res == null || !res.optBoolean("success", false)) return false
        synchronized(this) {
            // Awards added during the request sit after the sent ones, so dropping the first
            // sent.length() entries removes exactly what was sent; with 3 sent and 5 now, indices
            // 3 and 4 stay.
            val now = JSONArray(p.getString(KEY_PENDING, "[]") ?: "[]")
            val left = JSONArray()
            for (i in sent.length() until now.length()) left.put(now.get(i))
            val e = p.edit().putString(KEY_PENDING, left.toString())
            // The balance becomes the server balance plus the awards kept in left.
            storeTotals(e, res, left)
            e.apply()
        }
        true
    }
}
