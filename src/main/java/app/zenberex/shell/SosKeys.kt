package app.zenberex.shell

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import java.io.File
import java.security.KeyStore
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * The rooms an SOS goes to, with their keys, and the number to call back: synced from the page
 * and sealed at rest the way [SendKeys] seals the send ring (an AES-GCM Keystore key; one state
 * byte, the IV, then the ciphertext). A beacon is raised from the lock screen, so its key stays
 * usable while the device is locked.
 */
object SosKeys {
    private const val FILE = "sos-keys.bin"
    private const val STORE = "AndroidKeyStore"
    private const val ALIAS = "pearl.sos.locked"

    /** The SOS ring: who we are, the rooms to alert, and the number they can call back. */
    class Ring(val selfId: String, val rooms: List<Room>, private val number: String) {
        /** The number as the phone writes it in its country; as synced when it can't be read. */
        fun number(context: Context): String {
            if (number.isEmpty()) return ""
            val country = (context.getSystemService(TelephonyManager::class.java)?.networkCountryIso)
                ?.takeIf { it.isNotEmpty() } ?: Locale.getDefault().country
            return PhoneNumberUtils.formatNumber(number, country.uppercase(Locale.ROOT)) ?: number
        }
    }

    /** One SOS room, its key and key epoch. */
    class Room(val conversationId: String, val key: ByteArray, val epoch: Int)

    /** Seals the ring the page hands over; false when it is malformed or cannot be sealed. */
    @Suppress("TooGenericExceptionCaught")
    fun sync(context: Context, json: String): Boolean {
        parse(json) ?: return false
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, wrapKey())
            val sealed = cipher.doFinal(json.toByteArray(Charsets.UTF_8))
            file(context).writeBytes(byteArrayOf(1) + cipher.iv + sealed)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** The ring, decrypted in memory; null when there is none or it has no room. */
    @Suppress("TooGenericExceptionCaught")
    fun ring(context: Context): Ring? {
        val data = try {
            file(context).takeIf { it.exists() }?.readBytes()
        } catch (_: Exception) {
            null
        } ?: return null
        // 1 state byte + 12-byte IV + the 16-byte tag.
        if (data.size < 29) return null
        return try {
            val key = keyStore().getKey(ALIAS, null) as? SecretKey ?: return null
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data.copyOfRange(1, 13)))
            parse(String(cipher.doFinal(data.copyOfRange(13, data.size)), Charsets.UTF_8))
                ?.takeIf { it.rooms.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }

    /** Drops the ring, on disk and in Keystore. */
    @Suppress("TooGenericExceptionCaught")
    fun clear(context: Context) {
        file(context).delete()
        try {
            keyStore().deleteEntry(ALIAS)
        } catch (_: Exception) {}
    }

    private fun keyStore(): KeyStore = KeyStore.getInstance(STORE).also { it.load(null) }

    private fun wrapKey(): SecretKey {
        keyStore().deleteEntry(ALIAS)
        val spec = KeyGenParameterSpec.Builder(
            ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE)
            .also { it.init(spec) }
            .generateKey()
    }

    private fun file(context: Context): File = File(context.noBackupFilesDir, FILE)

    /** Null when the json is not version 1 or a required field is missing: [SendKeys]' parse, plus the number. */
    private fun parse(json: String): Ring? = SendKeys.parse(json)?.ring?.let { ring ->
        Ring(ring.selfId, ring.rooms.map { Room(it.conversationId, it.key, it.epoch) },
            JSONObject(json).optString("number"))
    }
}
