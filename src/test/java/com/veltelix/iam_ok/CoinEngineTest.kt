/*
 * Tests the wallet and coin logic of CoinEngine against a local CoinBackendStub, whose URL is
 * passed to the engine through a system property. setUp starts a stub with a supply cap of 1000,
 * and tearDown stops whichever stub is current and clears the property. restartBackend swaps in a
 * new stub, so wallets registered on the old one are gone, which lets tests set up older or
 * expiring states. Background sync results are awaited by polling the main looper, and the
 * engine's "iam_ok_coin" preferences are read directly to check what is stored.
 */
package com.veltelix.iam_ok

import android.content.Context
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class CoinEngineTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Replaced by restartBackend; tearDown stops the stub that is current at the end of the test.
     */
    private lateinit var backend: CoinBackendStub

    @Before fun setUp() {
        // The cap of 1000 is why the remaining supply is 999.5 after a 0.5 award.
        backend = CoinBackendStub(maxSupply = BigDecimal("1000")).start()
        System.setProperty(CoinEngine.BACKEND_URL_PROPERTY, backend.url)
    }

    @After fun tearDown() {
        backend.stop()
        System.clearProperty(CoinEngine.BACKEND_URL_PROPERTY)
    }

    /**
     * The new stub has its own URL, so the property is set again before the engine's next call.
     */
    private fun restartBackend(stub: CoinBackendStub) {
        backend.stop()
        backend = stub.start()
        System.setProperty(CoinEngine.BACKEND_URL_PROPERTY, backend.url)
    }

    private fun coinPrefs() = app.getSharedPreferences("iam_ok_coin", Context.MODE_PRIVATE)

    /**
     * Drains the main looper every 20 ms so that results posted there are delivered, and fails
     * with the given name after 10 seconds.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!cond()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * The backup code is three groups of four characters from A–Z and 2–9, and a nickname
     * differing only in case is rejected. A wrong PIN gives the error "invalid_credentials", and
     * changePin succeeds only with the current PIN, after which the old PIN fails both locally and
     * at login.
     */
    @Test fun setupLoginAndPinChecks() {
        val setup = CoinEngine.setupWallet(app, "Ayse", "1234")
        assertTrue(setup.success)
        assertTrue(setup.backupCode.matches(Regex("[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}")))
        assertEquals("Ayse", CoinEngine.getWalletNick(app))
        assertFalse(CoinEngine.needsMigration(app))
        // neither the PIN nor the backup code is stored in the clear
        val stored = coinPrefs().all.values.map { it.toString() }
        assertFalse(stored.any { it == "1234" })
        assertFalse(stored.any { it == setup.backupCode || it == setup.backupCode.replace("-", "") })
        assertFalse(CoinEngine.setupWallet(app, "ayse", "9999").success) // nickname taken

        val login = CoinEngine.loginToWallet(app, "Ayse", "1234")
        assertTrue(login.success)
        assertNull(login.error)
        val wrong = CoinEngine.loginWallet(app, "Ayse", "0000")
        assertFalse(wrong.success)
        assertEquals("invalid_credentials", wrong.error)

        assertTrue(CoinEngine.verifyPin(app, "1234"))
        assertFalse(CoinEngine.verifyPin(app, "4321"))

        assertFalse(CoinEngine.changePin(app, "4321", "5555"))
        assertTrue(CoinEngine.changePin(app, "1234", "5555"))
        assertTrue(CoinEngine.verifyPin(app, "5555"))
        assertFalse(CoinEngine.verifyPin(app, "1234"))
        assertTrue(CoinEngine.loginToWallet(app, "Ayse", "5555").success)
        assertFalse(CoinEngine.loginToWallet(app, "Ayse", "1234").success)
    }

    /**
     * A made-up code fails. After a reset the new code sits under "coin_new_backup_temp" and
     * differs from the old one, which stops working while the new one resets the PIN again.
     */
    @Test fun resetPinWithBackupCodeIssuesNewCode() {
        val code = CoinEngine.setupWallet(app, "Mert", "1111").backupCode
        assertFalse(CoinEngine.resetPinWithBackup(app, "AAAA-BBBB-CCCC", "2222"))
        // the code is read without dashes and in any case
        assertTrue(CoinEngine.resetPinWithBackup(app, code.lowercase().replace("-", " "), "2222"))
        val fresh = coinPrefs().getString("coin_new_backup_temp", "")!!
        assertNotEquals(code, fresh)
        assertTrue(CoinEngine.verifyPin(app, "2222"))
        assertTrue(CoinEngine.loginToWallet(app, "Mert", "2222").success)
        assertFalse(CoinEngine.resetPinWithBackup(app, code, "3333"))
        assertTrue(CoinEngine.resetPinWithBackup(app, fresh, "3333"))
    }

    /**
     * The stored PIN hash is used to register the same nickname directly on a new stub with an
     * empty backup code. After login the wallet therefore needs migration, and migration succeeds
     * only with the correct PIN and returns a working backup code.
     */
    @Test fun migrationAddsBackupCodeToOldWallet() {
        // the PIN hash the engine sends, learnt from a wallet on another backend
        assertTrue(CoinEngine.setupWallet(app, "Eski", "7777").success)
        val pinHash = coinPrefs().getString("coin_pin_hash", "")!!
        restartBackend(CoinBackendStub())
        // an old wallet, registered without a backup code
        assertTrue(CoinEngine.setupWallet("Eski", pinHash, "", "other-device")!!.getBoolean("success"))

        assertTrue(CoinEngine.loginWallet(app, "Eski", "7777").success)
        assertTrue(CoinEngine.needsMigration(app))
        assertFalse(CoinEngine.migrateAddBackupCode(app, "0000").success)
        val mig = CoinEngine.migrateAddBackupCode(app, "7777")
        assertTrue(mig.success)
        assertFalse(CoinEngine.needsMigration(app))
        assertTrue(CoinEngine.resetPinWithBackup(app, mig.backupCode, "8888"))
    }

    /**
     * The balance changes locally at once, but the distributed total stays 0 until the queued sync
     * reaches the backend. Then the remaining supply is 1000 − 0.5 = 999.5.
     */
    @Test fun awardUpdatesBalanceAtOnceAndSupplyAfterSync() {
        CoinEngine.setupWallet(app, "Can", "1234")
        CoinEngine.award(app, 0.5, CoinReason.DAILY_LOGIN)
        assertEquals(0.5, CoinEngine.getBalance(app), 0.0)
        assertEquals(0.0, CoinEngine.getTotalDistributed(app), 0.0)
        waitFor("queued sync") { CoinEngine.getTotalDistributed(app) == 0.5 }
        assertEquals(999.5, CoinEngine.getRemainingSupply(app), 0.0)
        assertEquals(0.5, CoinEngine.getBalance(app), 0.0)
        // the backend kept it: a fresh login gives the same balance
        assertEquals(0.5, CoinEngine.loginToWallet(app, "Can", "1234").balance, 0.0)
    }

    /**
     * The callback reports true with the success text while the backend runs, and false with the
     * connection error text once it is stopped.
     */
    @Test fun manualSyncSuccessAndFailure() {
        CoinEngine.setupWallet(app, "Deniz", "1234")
        var answer: Pair<Boolean, String>? = null
        CoinEngine.manualSync(app) { ok, msg -> answer = ok to msg }
        waitFor("sync answer") { answer != null }
        assertEquals(true to Str.get(app, "ktCoinSyncOk", "Sync tamamlandı ✅"), answer)

        backend.stop()
        answer = null
        CoinEngine.manualSync(app) { ok, msg -> answer = ok to msg }
        waitFor("failure answer") { answer != null }
        assertEquals(false to Str.get(app, "ktCoinConnError", "Bağlantı hatası, tekrar dene"), answer)
    }

    /**
     * Each byte becomes two lowercase hex digits with a leading zero, so 32 bytes give the 64
     * characters that the device id and the PIN hash are checked against. The device id stays the
     * same between calls.
     */
    @Test fun bytesAreTwoHexDigitsOfTheDigests() {
        assertEquals("ff", CoinEngine.pinHashByteHex(0xFF.toByte()))
        assertEquals("0a", CoinEngine.backupHashByteHex(0x0A))
        assertEquals("00", CoinEngine.deviceIdByteHex(0))
        val id = CoinEngine.getDeviceId(app)
        assertTrue(id.matches(Regex("[0-9a-f]{64}")))
        assertEquals(id, CoinEngine.getDeviceId(app))
        CoinEngine.setupWallet(app, "Ece", "1234")
        assertTrue(coinPrefs().getString("coin_pin_hash", "")!!.matches(Regex("[0-9a-f]{64}")))
    }

    /**
     * clearSession ends the session but keeps the nickname. A stub with sessionMs = -1 gives out
     * sessions that have already expired, so setup succeeds while the session is invalid.
     */
    @Test fun sessionValidity() {
        assertFalse(CoinEngine.isSessionValid(app))
        CoinEngine.setupWallet(app, "Ali", "1234")
        assertTrue(CoinEngine.isSessionValid(app))
        CoinEngine.clearSession(app)
        assertFalse(CoinEngine.isSessionValid(app))
        assertEquals("Ali", CoinEngine.getWalletNick(app))
        assertTrue(CoinEngine.loginWallet(app, "Ali", "1234").success)
        assertTrue(CoinEngine.isSessionValid(app))

        // a session the backend gave out already expired is not valid
        restartBackend(CoinBackendStub(sessionMs = -1))
        assertTrue(CoinEngine.setupWallet(app, "Ali", "1234").success)
        assertFalse(CoinEngine.isSessionValid(app))
    }

    /**
     * With a delta of 0.0 the sums must come out exactly: 0.5 + 0.019 + 0.013 + 0.019 = 0.551, and
     * adding 0.013 after setup gives 0.564, the amount both the backend total and a fresh login
     * must show.
     */
    @Test fun awardArithmeticWithSeveralReasons() {
        CoinEngine.award(app, 0.5, CoinReason.DAILY_LOGIN)
        CoinEngine.award(app, 0.019, CoinReason.KZ_CHECKIN)
        CoinEngine.award(app, 0.013, CoinReason.HZ_COMPLETED)
        CoinEngine.award(app, 0.019, CoinReason.HZ_COMPLETED)
        assertEquals(0.551, CoinEngine.getBalance(app), 0.0)

        // awards earned before the wallet stay in the balance and reach the backend after login
        CoinEngine.setupWallet(app, "Cem", "1234")
        assertEquals(0.551, CoinEngine.getBalance(app), 0.0)
        CoinEngine.award(app, 0.013, CoinReason.HZ_COMPLETED)
        waitFor("queued sync") { CoinEngine.getTotalDistributed(app) == 0.564 }
        assertEquals(0.564, CoinEngine.loginToWallet(app, "Cem", "1234").balance, 0.0)
    }
}
