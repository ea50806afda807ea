package app.zenberex.shell

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * The conversation keys needed to decrypt a push envelope without the app in
 * front, sealed at rest with an AES-GCM Keystore key.
 *
 * Two Keystore aliases: one usable while the device is locked, and one that
 * requires an unlocked device (Android 9+). Only the alias matching the last
 * sync is kept.
 *
 * Plaintext exists only in memory, only while decrypting.
 */
object SendKeys {
    /**
     * This preference holds only conversation ids, so has() answers even while the device is
     * locked.
     */
    private const val PREFS = "send-keys"
    private const val FILE = "send-keys.bin"
    private const val STORE = "AndroidKeyStore"
    private const val ALIAS_LOCKED = "pearl.send.locked"
    private const val ALIAS_UNLOCKED = "pearl.send.unlocked"

    /**
     * Trả về true nếu sealed.
     * false nếu thiếu field hoặc seal lỗi.
     */
    @Suppress("TooGenericExceptionCaught")
    fun sync(context: Context, json: String): Boolean {
        // Malformed json returns false before any key, file or preference is touched.
        val parsed = parse(json) ?: return false
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // wrapKey deletes and regenerates the alias on every sync, so any file sealed by an
            // earlier sync no longer decrypts; the new file must follow.
            cipher.init(Cipher.ENCRYPT_MODE, wrapKey(parsed.locked))
            // The whole json is sealed, so ring() rebuilds everything, including the locked flag,
            // through the same parse.
            val sealed = cipher.doFinal(json.toByteArray(Charsets.UTF_8))
            // Never leave a key for the *other* state behind.
            keyStore().deleteEntry(if (parsed.locked) ALIAS_UNLOCKED else ALIAS_LOCKED)
            // Layout: one state byte, the 12-byte IV, then the ciphertext.
            file(context).writeBytes(
                byteArrayOf(if (parsed.locked) 1 else 0) + cipher.iv + sealed
            )
            // Persist only conversation IDs in plain storage.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putStringSet("ids", parsed.ring.rooms.map { it.conversationId }.toSet())
                .apply()
            Shortcuts.publish(context, parsed.ring.rooms)
            return true
        } catch (_: Exception) {
            return false
        }
    }

    /** Whether the last sync sealed a key for this conversation. */
    fun has(context: Context, conversationId: String): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet("ids", null)?.contains(conversationId) == true

    /** The whole ring, decrypted in memory. */
    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    fun ring(context: Context): Ring {
        val data = try {
            file(context).takeIf { it.exists() }?.readBytes()
        } catch (_: Exception) {
            null
        } ?: return Ring.Off
        // The shortest valid file is 29 bytes: 1 state byte + 12-byte IV + the 16-byte GCM tag
        // (128 bits) that even an empty ciphertext carries.
        if (data.size < 29) return Ring.Off

        // Any state byte other than 1 is read as the unlocked alias.
        val locked = data[0].toInt() == 1
        val km = context.getSystemService(KeyguardManager::class.java)
        // A key made with setUnlockedDeviceRequired(true) cannot be used while the device is
        // locked, so this reports Locked without touching Keystore.
        if (!locked && km != null && km.isDeviceLocked) return Ring.Locked

        return try {
            val key = (keyStore().getKey(
                if (locked) ALIAS_LOCKED else ALIAS_UNLOCKED, null,
            ) as? SecretKey) ?: return Ring.Off
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE, key,
                GCMParameterSpec(128, data.copyOfRange(1, 13)),
            )
            // Bytes 1..12 were the IV; the rest is ciphertext plus tag. A payload that decrypts
            // but fails parse reads as Off.
            parse(String(cipher.doFinal(data.copyOfRange(13, data.size)), Charsets.UTF_8))?.ring
                ?: Ring.Off
        } catch (_: Exception) {
            // A failure while the device is locked reads as Locked, otherwise Off.
            if (km != null && km.isDeviceLocked) Ring.Locked else Ring.Off
        }
    }

    /** The room with this conversation id, if the ring is readable. */
    fun room(context: Context, conversationId: String): Room? =
        (ring(context) as? Ring.Rooms)?.rooms?.find { it.conversationId == conversationId }

    /** Drops every key, on disk and in Keystore, and the shortcuts. */
    @Suppress("TooGenericExceptionCaught")
    fun clear(context: Context) {
        // The file and ids go first; Keystore errors are swallowed so the shortcuts are still
        // cleared.
        file(context).delete()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        try {
            val ks = keyStore()
            ks.deleteEntry(ALIAS_LOCKED)
            ks.deleteEntry(ALIAS_UNLOCKED)
        } catch (_: Exception) {}
        Shortcuts.clear(context)
    }

    // MARK: - Ring

    sealed interface Ring {
        /** The decrypted pool. */
        class Rooms(val selfId: String, val rooms: List<Room>) : Ring

        /**
         * A pool exists but cannot be opened because the device is locked.
         */
        data object Locked : Ring

        /**
         * No readable pool.
         */
        data object Off : Ring
    }

    /**
     * A conversation, its epoch and key, and its display details.
     */
    class Room(
        val conversationId: String,
        val epoch: Int,
        val key: ByteArray,
        val name: String,
        val group: Boolean,
        val people: List<String>,
    )

    // MARK: - Wrapping key

    private fun keyStore(): KeyStore = KeyStore.getInstance(STORE).also { it.load(null) }

    private fun wrapKey(locked: Boolean): SecretKey {
        val alias = if (locked) ALIAS_LOCKED else ALIAS_UNLOCKED
        // Delete first, so a key with old properties never survives.
        keyStore().deleteEntry(alias)
        val spec = KeyGenParameterSpec.Builder(
            alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
        // Below Android 9 the flag does not exist, so the unlocked alias is also usable while the
        // device is locked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The locked entry must stay usable while the device is locked.
            spec.setUnlockedDeviceRequired(!locked)
        }
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE)
            .also { it.init(spec.build()) }
            .generateKey()
    }

    /**
     * noBackupFilesDir is excluded from backup; a restored copy could not decrypt anyway, since
     * the Keystore key stays on this device.
     */
    private fun file(context: Context): File = File(context.noBackupFilesDir, FILE)

    // MARK: - Envelope

    internal class Parsed(val locked: Boolean, val ring: Ring.Rooms)

    /** Null when the json is not version 1 or a required field is missing. */
    @Suppress("TooGenericExceptionCaught")
    internal fun parse(json: String): Parsed? = try {
        val obj = JSONObject(json)
        // optInt gives 0 for a missing "v", so an unversioned payload is rejected.
        if (obj.optInt("v") != 1) null
        else {
            val rooms = obj.getJSONArray("rooms").let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val r = arr.getJSONObject(i)
                    // A room whose key is not 32 valid bytes is skipped.
                    val key = try {
                        Base64.decode(
                            r.getString("key"),
                            Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE,
                        )
                    } catch (_: IllegalArgumentException) { null }?.takeIf { it.size == 32 }
                        ?: return@mapNotNull null
                    Room(
                        conversationId = r.getString("conversationId"),
                        epoch = r.getInt("epoch"),
                        key = key,
                        name = r.optString("name"),
                        group = r.optBoolean("group"),
                        people = r.optJSONArray("people")?.let { p ->
                            (0 until p.length()).map { p.optString(it) }.filter { it.isNotEmpty() }
                        }.orEmpty(),
                    )
                }
            }
            // A missing "locked" reads as false, choosing the unlocked alias.
            Parsed(obj.optBoolean("locked"), Ring.Rooms(obj.getString("selfId"), rooms))
        }
    } catch (_: Exception) {
        null
    }
}
