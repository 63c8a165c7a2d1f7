/*
 * Keeps two clipboard histories in one SharedPreferences file, each stored as a JSON array string
 * with the newest entry first: plain-text entries capped at 31 and secure entries capped at 19.
 * Every change loads the whole array, builds or edits it, and writes it back through saveEntries
 * or saveSecureEntries. A secure entry holds only an "iv:ciphertext" Base64 string that encrypt
 * makes with an AES-256-GCM key kept in the Android keystore under KEY_ALIAS; decrypt reverses it
 * with the same key. deleteEntry and updateSecureEntry return the secure list through
 * loadSecureEntriesSafe, which drops the encrypted field, while addSecureEntry returns the list
 * with its blobs and decryptEntry returns a single plaintext.
 */
package com.veltelix.iam_ok

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pano geçmişi yönetimi — SharedPreferences'ta maks 31 metin entry'si
 * ve maks 19 şifrelenmiş gizli entry'si yönetir.
 */
object ClipboardManager {

    private const val PREFS_NAME = "iam_ok_clipboard"
    private const val KEY_ENTRIES = "clipboard_entries"
    private const val KEY_SECURE = "clipboard_secure_entries"
    /**
     * Cap on the plain list: addEntry keeps the new entry plus at most 30 older ones, and
     * importJson keeps the first 31.
     */
    const val MAX_ENTRIES = 31
    /**
     * Cap on the secure list, enforced the same way: addSecureEntry keeps the new entry plus 18,
     * and importSecureJson keeps the first 19.
     */
    const val MAX_SECURE_ENTRIES = 19
    private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
    private const val KEY_ALIAS = "iam_ok_clipboard_key"
    private const val AES_MODE = "AES/GCM/NoPadding"
    /**
     * Tag length in bits that decrypt passes to GCMParameterSpec.
     */
    private const val GCM_TAG_LENGTH = 128

    // --------------------------------------------------
    // Normal metin girişleri
    // --------------------------------------------------

    /** En eski normal entry atılır, yeni normal entry başa eklenir. Secure etkilenmez. */
    fun addEntry(ctx: Context, text: String): JSONArray {
        // Blank or whitespace-only text is ignored, and the stored list is returned without a
        // write.
        if (text.isBlank()) return loadEntries(ctx)
        val current = loadEntries(ctx)
        val updated = JSONArray()
        val newItem = JSONObject().apply {
            // The id is the current time in milliseconds, so two entries added in the same
            // millisecond share an id; updateEntry then edits only the first of them, and
            // deleteEntry removes both.
            put("id", System.currentTimeMillis())
            put("text", text)
            put("added_at", System.currentTimeMillis())
            put("secure", false)
        }
        updated.put(newItem)
        // Copies old entries after the new one up to the cap; with 31 stored, old indexes 0..29
        // are kept and index 30 is dropped.
        for (i in 0 until minOf(current.length(), MAX_ENTRIES - 1)) {
            updated.put(current.getJSONObject(i))
        }
        saveEntries(ctx, updated)
        return updated
    }

    /** Normal ve secure entry listelerini tamamen siler. */
    fun clearAll(ctx: Context) {
        saveEntries(ctx, JSONArray())
        saveSecureEntries(ctx, JSONArray())
    }

    fun updateEntry(ctx: Context, id: Long, newText: String): JSONArray {
        // An unknown id leaves the list unchanged, though the list is still written back; a blank
        // newText is not rejected here.
        val entries = loadEntries(ctx)
        for (i in 0 until entries.length()) {
            val obj = entries.getJSONObject(i)
            if (obj.getLong("id") == id) {
                obj.put("text", newText)
                break
            }
        }
        saveEntries(ctx, entries)
        return entries
    }

    // --------------------------------------------------
    // Secure (gizli şifreli) girişler
    // --------------------------------------------------

    /**
     * Düz metni AES-GCM ile şifreleyip `KEY_SECURE` listesine ekler.
     * Düz metin hiçbir zaman şifrelenmeden saklanmaz.
     * En eski secure entry atılır, normal listeye asla karışmaz.
     */
    fun addSecureEntry(ctx: Context, text: String): JSONArray {
        if (text.isBlank()) return loadSecureEntries(ctx)
        // If encryption fails, nothing is stored and the current list is returned unchanged.
        val encrypted = encrypt(text) ?: return loadSecureEntries(ctx)
        val current = loadSecureEntries(ctx)
        val updated = JSONArray()
        val newItem = JSONObject().apply {
            put("id", System.currentTimeMillis())
            put("encrypted", encrypted)
            put("added_at", System.currentTimeMillis())
            put("secure", true)
        }
        updated.put(newItem)
        for (i in 0 until minOf(current.length(), MAX_SECURE_ENTRIES - 1)) {
            updated.put(current.getJSONObject(i))
        }
        saveSecureEntries(ctx, updated)
        return updated
    }

    /**
     * Şifrelenmiş entry'yi çözüp düz metni döndürür. Yoksa null.
     * Bu metot düz metni döndürdüğü an loadSecureEntriesSafe()'in
     * koruduğu sınır bilinçli olarak aşılmış olur; sonuç asla loglanmamalıdır.
     */
    fun decryptEntry(id: Long, ctx: Context): String? {
        val entries = loadSecureEntries(ctx)
        // These logs record only ids, counts, lengths and null checks, never the blob or the
        // decrypted text.
        Log.d("IAM_OK_PANO", "decryptEntry: aranan id=$id, listede ${entries.length()} entry var")
        for (i in 0 until entries.length()) {
            val obj = entries.getJSONObject(i)
            val objId = obj.getLong("id")
            Log.d("IAM_OK_PANO", "decryptEntry: entry[$i].id=$objId eslesme=${objId == id}")
            if (objId == id) {
                val encrypted = obj.optString("encrypted", "")
                Log.d("IAM_OK_PANO", "decryptEntry: encrypted blob bos mu=${encrypted.isEmpty()} uzunluk=${encrypted.length}")
                // An entry without an encrypted field gives null, the same result as an unknown id
                // or a failed decryption.
                if (encrypted.isEmpty()) return null
                val result = decrypt(encrypted)
                Log.d("IAM_OK_PANO", "decryptEntry: decrypt() sonucu null mu=${result == null}")
                return result
            }
        }
        Log.d("IAM_OK_PANO", "decryptEntry: id eslesmedi, hicbir entry bulunamadi")
        return null
    }

    /** Entry'yi normal ya da secure listeden siler. */
    fun deleteEntry(ctx: Context, id: Long, secure: Boolean): JSONArray {
        if (secure) {
            val entries = loadSecureEntries(ctx)
            val updated = JSONArray()
            for (i in 0 until entries.length()) {
                val obj = entries.getJSONObject(i)
                if (obj.getLong("id") != id) {
                    updated.put(obj)
                }
            }
            saveSecureEntries(ctx, updated)
            // The secure branch returns the list without blobs, while the plain branch returns
            // entries with their text.
            return loadSecureEntriesSafe(ctx)
        } else {
            val entries = loadEntries(ctx)
            val updated = JSONArray()
            for (i in 0 until entries.length()) {
                val obj = entries.getJSONObject(i)
                if (obj.getLong("id") != id) {
                    updated.put(obj)
                }
            }
            saveEntries(ctx, updated)
            return updated
        }
    }

    // --------------------------------------------------
    // Yükle / Kaydet
    // --------------------------------------------------

    fun exportJson(ctx: Context): String = loadEntries(ctx).toString()

    /**
     * Exports secure entries with their encrypted blobs; they decrypt only with the key under
     * KEY_ALIAS in this app's keystore, and with any other key decrypt returns null.
     */
    fun exportSecureJson(ctx: Context): String = loadSecureEntries(ctx).toString()

    fun importJson(ctx: Context, json: String) {
        // Unparseable JSON returns without changing anything in storage.
        val entries = try {
            JSONArray(json)
        } catch (_: Exception) {
            return
        }
        val trimmed = JSONArray()
        // Keeps the first 31 items in their given order without checking their fields;
        // getJSONObject throws on an item that is not an object, and because saving comes after
        // the loop, storage then stays unchanged.
        val limit = minOf(entries.length(), MAX_ENTRIES)
        for (i in 0 until limit) {
            trimmed.put(entries.getJSONObject(i))
        }
        saveEntries(ctx, trimmed)
    }

    fun importSecureJson(ctx: Context, json: String) {
        val entries = try {
            JSONArray(json)
        } catch (_: Exception) {
            return
        }
        val trimmed = JSONArray()
        // Same rule as importJson, capped at 19; the blobs are stored as given, without being
        // decrypted or checked.
        val limit = minOf(entries.length(), MAX_SECURE_ENTRIES)
        for (i in 0 until limit) {
            trimmed.put(entries.getJSONObject(i))
        }
        saveSecureEntries(ctx, trimmed)
    }

    fun loadEntries(ctx: Context): JSONArray {
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key reads as an empty array, and corrupt JSON also gives an empty array, which
        // the next save overwrites.
        val json = prefs.getString(KEY_ENTRIES, "[]") ?: "[]"
        return try {
            JSONArray(json)
        } catch (_: Exception) {
            JSONArray()
        }
    }

    /** Şifrelenmiş blob'ları da içeren secure listeyi döndürür. */
    fun loadSecureEntries(ctx: Context): JSONArray {
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_SECURE, "[]") ?: "[]"
        return try {
            JSONArray(json)
        } catch (_: Exception) {
            JSONArray()
        }
    }

    /**
     * Secure listeyi döndürür AMA encrypted blob'u içermez — sadece id, added_at, secure.
     */
    fun loadSecureEntriesSafe(ctx: Context): JSONArray {
        val entries = loadSecureEntries(ctx)
        val safe = JSONArray()
        for (i in 0 until entries.length()) {
            // Only id and added_at are copied across; getLong throws if an item, for example an
            // imported one, lacks either field.
            val obj = entries.getJSONObject(i)
            safe.put(JSONObject().apply {
                put("id", obj.getLong("id"))
                put("added_at", obj.getLong("added_at"))
                put("secure", true)
            })
        }
        return safe
    }

    fun updateSecureEntry(ctx: Context, id: Long, newText: String): JSONArray {
        // Encrypts before loading, so a failed encryption leaves storage untouched; an unknown id
        // saves the list unchanged.
        val newEncrypted = encrypt(newText) ?: return loadSecureEntriesSafe(ctx)
        val entries = loadSecureEntries(ctx)
        for (i in 0 until entries.length()) {
            val obj = entries.getJSONObject(i)
            if (obj.getLong("id") == id) {
                obj.put("encrypted", newEncrypted)
                break
            }
        }
        saveSecureEntries(ctx, entries)
        return loadSecureEntriesSafe(ctx)
    }

    private fun saveEntries(ctx: Context, entries: JSONArray) {
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_ENTRIES, entries.toString()).apply()
    }

    private fun saveSecureEntries(ctx: Context, entries: JSONArray) {
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_SECURE, entries.toString()).apply()
    }

    // --------------------------------------------------
    // Keystore AES-GCM şifreleme / çözme
    // --------------------------------------------------

    private fun getOrCreateKey(): SecretKey {
        // load(null) opens the Android keystore, which has no file or password to pass.
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        // Reuses the key when the alias exists, so blobs encrypted earlier stay decryptable;
        // generating a new key would leave them unreadable.
        if (keyStore.containsAlias(KEY_ALIAS)) {
            val entry = keyStore.getEntry(KEY_ALIAS, null) as KeyStore.SecretKeyEntry
            return entry.secretKey
        }
        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        // Limits the key to encryption and decryption in GCM mode without padding, matching
        // AES_MODE.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        keyGen.init(spec)
        return keyGen.generateKey()
    }

    /** Düz metni şifreler; "iv:şifreli" biçiminde base64 olarak döndürür. */
    private fun encrypt(plainText: String): String? {
        return try {
            val key = getOrCreateKey()
            val cipher = Cipher.getInstance(AES_MODE)
            cipher.init(Cipher.ENCRYPT_MODE, key)
            // The IV is read from the cipher after init rather than supplied, because the keystore
            // generates a fresh random IV for each encryption; it must be stored alongside the
            // ciphertext for decrypt.
            val iv = cipher.iv
            // For GCM, doFinal returns the ciphertext with the authentication tag appended.
            val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
            // NO_WRAP keeps each Base64 part on one line, and because Base64 contains no colon,
            // the separator splits back into exactly two parts.
            Base64.encodeToString(iv, Base64.NO_WRAP) +
                ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP)
        } catch (_: Exception) {
            null
        }
    }

    /** Base64 şifrelenmiş veriyi çöz ve düz metni döndür. */
    private fun decrypt(encryptedData: String): String? {
        return try {
            val parts = encryptedData.split(":")
            // Any other number of parts means the stored string is not in iv:ciphertext form.
            if (parts.size != 2) {
                Log.w("IAM_OK_PANO", "decrypt: format hatali, parts.size=${parts.size}")
                return null
            }
            val iv = Base64.decode(parts[0], Base64.NO_WRAP)
            val encrypted = Base64.decode(parts[1], Base64.NO_WRAP)
            val key = getOrCreateKey()
            val cipher = Cipher.getInstance(AES_MODE)
            val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            // With a wrong key or altered data, the tag check in doFinal fails, and the catch
            // below turns that into null.
            cipher.init(Cipher.DECRYPT_MODE, key, spec)
            val decrypted = cipher.doFinal(encrypted)
            String(decrypted, Charsets.UTF_8)
        } catch (e: Exception) {
            // Only the exception class and message are logged, not the data being decrypted.
            Log.e("IAM_OK_PANO", "decrypt EXCEPTION: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }
}
