package com.veltelix.iam_ok

import android.content.Context
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object CoinEngine {

    // Bekleyen bir senkronizasyon var mı
    private var syncPending = false

    /** Senkronizasyonu kuyruğa alır ve kısa bir gecikmeyle backend'e aktarır. */
    fun award(context: Context) {
        syncPending = true

        // Backend'e hemen senkronla (arka planda, bloklamadan)
        CoroutineScope(Dispatchers.IO).launch {
            // Each award call launches its own coroutine, so several calls within two seconds each
            // run a separate sync.
            delay(2_000) // Küçük gecikme
            // The flag is cleared before the sync starts, so it reads false while syncToBackend is
            // still running.
            syncPending = false
            syncToBackend(context)
        }
    }

    /** Manuel senkronlama; sonuç ana thread'de [onResult] ile bildirilir. */
    fun manualSync(context: Context, onResult: (success: Boolean, message: String) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            // This clears the pending flag, but an award coroutine still in its delay will sync
            // again afterwards.
            syncPending = false
            val ok = syncToBackend(context)
            // onResult always runs on the main thread, so callers may update UI there.
            withContext(Dispatchers.Main) {
                if (ok) {
                    val msg = Str.get(context, "ktCoinSyncOk", "Sync tamamlandı ✅")
                    onResult(true, msg)
                } else {
                    val msg = Str.get(context, "ktCoinConnError", "Bağlantı hatası, tekrar dene")
                    onResult(false, msg)
                }
            }
        }
    }

    /** [postToBackend] çağrısını arka planda yapar ve sonucu bekler. */
    fun postBlocking(action: String, payload: JSONObject): JSONObject? {
        var res: JSONObject? = null
        val latch = CountDownLatch(1)
        CoroutineScope(Dispatchers.IO).launch {
            res = postToBackend(action, payload)
            latch.countDown()
        }
        // This blocks the calling thread with no timeout until the IO coroutine counts down. The
        // latch also makes res visible here after the write.
        latch.await()
        return res
    }

    /** Cüzdanı backend'e kaydeder ve kayıt sonucunu bekler. */
    fun setupWallet(nickname: String, pinHash: String, backupHash: String, deviceId: String): JSONObject? {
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
        var loginResult: JSONObject? = null
        val latch = CountDownLatch(1)
        CoroutineScope(Dispatchers.IO).launch {
            loginResult = loginFromBackend(nickname, pinHash, deviceId)
            latch.countDown()
        }
        latch.await()
        return loginResult
    }
}
