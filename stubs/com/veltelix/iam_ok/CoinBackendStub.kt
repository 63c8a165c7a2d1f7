// Stand-in for the coin backend (https://api.coin-sync.example/imok/imok_coin_sync.php, a placeholder
// domain): a small in-memory HTTP server on the loopback that answers the actions CoinEngine sends
// (`?action=` with a JSON body, or a GET for check_nick): register, login, sync, check_nick,
// change_pin, add_backup, reset_pin. Every wallet answer carries the supply totals (distributed and
// remaining of [maxSupply]). Point the app at it with the system property `iam_ok.coin_backend_url`
// (CoinEngine.BACKEND_URL_PROPERTY) set to [url]. It keeps only the PIN and backup-code hashes the
// client sends. State is lost when it stops.
package com.veltelix.iam_ok

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class CoinBackendStub(
    private val maxSupply: BigDecimal = BigDecimal("1000000"),
    private val sessionMs: Long = 30L * 24 * 60 * 60 * 1000,
) {
    private class Wallet(val nickname: String, var pinHash: String, var backupHash: String) {
        var balance: BigDecimal = BigDecimal.ZERO
        var token = ""
        var device = ""
        var expiresAt = 0L
    }

    private val wallets = HashMap<String, Wallet>()
    private var distributed: BigDecimal = BigDecimal.ZERO
    private var server: HttpServer? = null

    /** Base URL of the running server (the address CoinEngine posts to). */
    val url: String get() = "http://127.0.0.1:${server!!.address.port}/imok/imok_coin_sync.php"

    fun start(port: Int = 0): CoinBackendStub {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val body = ex.requestBody.bufferedReader().use { it.readText() }
            val req = if (body.isBlank()) JSONObject() else JSONObject(body)
            synchronized(this) { answer(query["action"] ?: "", query, req) }
        } catch (e: Exception) {
            JSONObject().put("success", false).put("error", "bad_request: ${e.message}")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun fail(error: String) = JSONObject().put("success", false).put("error", error)

    private fun totals(o: JSONObject): JSONObject = o
        .put("total_distributed", distributed.toPlainString())
        .put("remaining_supply", (maxSupply - distributed).toPlainString())

    private fun key(nick: String) = nick.trim().lowercase()

    /** A new session token for the device; the answer carries the wallet's state. */
    private fun session(w: Wallet, device: String): JSONObject {
        w.token = UUID.randomUUID().toString()
        w.device = device
        w.expiresAt = System.currentTimeMillis() + sessionMs
        return totals(JSONObject().put("success", true).put("token", w.token).put("expires_at", w.expiresAt)
            .put("has_backup", w.backupHash.isNotEmpty()).put("balance", w.balance.toPlainString()))
    }

    /** The wallet whose session the request carries (token and device), or null. */
    private fun authed(req: JSONObject): Wallet? {
        val w = wallets[key(req.optString("nickname"))] ?: return null
        val ok = w.token.isNotEmpty() && w.token == req.optString("token") &&
            w.device == req.optString("device_id") && w.expiresAt > System.currentTimeMillis()
        return if (ok) w else null
    }

    private fun answer(action: String, query: Map<String, String>, req: JSONObject): JSONObject = when (action) {
        "check_nick" -> {
            val nick = query["nickname"] ?: req.optString("nickname")
            JSONObject().put("success", true).put("available", nick.isNotBlank() && !wallets.containsKey(key(nick)))
        }
        "register" -> {
            val nick = req.optString("nickname").trim()
            val pin = req.optString("pin_hash")
            when {
                nick.isEmpty() || pin.isEmpty() || req.optString("device_id").isEmpty() -> fail("missing_fields")
                wallets.containsKey(key(nick)) -> fail("nickname_taken")
                else -> {
                    val w = Wallet(nick, pin, req.optString("backup_hash"))
                    wallets[key(nick)] = w
                    session(w, req.optString("device_id"))
                }
            }
        }
        "login" -> {
            val w = wallets[key(req.optString("nickname"))]
            if (w == null || w.pinHash != req.optString("pin_hash") || req.optString("device_id").isEmpty()) {
                fail("invalid_credentials")
            } else session(w, req.optString("device_id"))
        }
        "sync" -> {
            val w = authed(req)
            if (w == null) fail("invalid_session") else {
                val awards = req.optJSONArray("awards") ?: JSONArray()
                for (i in 0 until awards.length()) {
                    val amount = BigDecimal(awards.getJSONObject(i).getString("amount"))
                    if (amount.signum() <= 0) continue
                    val granted = amount.min(maxSupply - distributed)
                    w.balance += granted
                    distributed += granted
                }
                totals(JSONObject().put("success", true).put("balance", w.balance.toPlainString()))
            }
        }
        "change_pin" -> {
            val w = authed(req)
            when {
                w == null -> fail("invalid_session")
                w.pinHash != req.optString("pin_hash") || req.optString("new_pin_hash").isEmpty() -> fail("wrong_pin")
                else -> {
                    w.pinHash = req.getString("new_pin_hash")
                    JSONObject().put("success", true)
                }
            }
        }
        "add_backup" -> {
            val w = authed(req)
            when {
                w == null -> fail("invalid_session")
                w.pinHash != req.optString("pin_hash") -> fail("wrong_pin")
                w.backupHash.isNotEmpty() -> fail("backup_exists")
                req.optString("backup_hash").isEmpty() -> fail("missing_fields")
                else -> {
                    w.backupHash = req.getString("backup_hash")
                    JSONObject().put("success", true)
                }
            }
        }
        "reset_pin" -> {
            val w = wallets[key(req.optString("nickname"))]
            val newPin = req.optString("new_pin_hash")
            val newBackup = req.optString("new_backup_hash")
            if (w == null || w.backupHash.isEmpty() || w.backupHash != req.optString("backup_hash") ||
                newPin.isEmpty() || newBackup.isEmpty() || req.optString("device_id").isEmpty()
            ) fail("invalid_backup_code") else {
                w.pinHash = newPin
                w.backupHash = newBackup
                session(w, req.optString("device_id"))
            }
        }
        else -> fail("unknown_action")
    }

    companion object {
        /** Runs the stand-in on its own: `CoinBackendStub [port]` prints the base URL and serves until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = CoinBackendStub().start(args.firstOrNull()?.toIntOrNull() ?: 0)
            println(stub.url)
        }
    }
}
