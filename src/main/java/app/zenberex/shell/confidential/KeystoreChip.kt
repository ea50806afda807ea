/*
 * Computes HMAC-SHA256 tags under one device-held Keystore key stored at a fixed alias, which mac
 * creates lazily and forget deletes. Both open a freshly loaded Keystore each call, so no key
 * object is held between calls.
 */
package app.zenberex.shell.confidential

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

/**
 * A [Chip] backed by the Android Keystore: a device-held HMAC-SHA256 key,
 * StrongBox-backed where available and falling back otherwise. From API 28
 * its use also requires an unlocked device.
 */
class KeystoreChip : Chip {

    override fun mac(input: ByteArray, create: Boolean): ByteArray? {
        val existing = keystore().getKey(ALIAS, null) as? SecretKey
        // With no stored key and create false this returns null; otherwise the first call
        // generates the key, requesting StrongBox only on API 28 and up.
        val key = existing ?: if (create) make(strongBox = Build.VERSION.SDK_INT >= 28) else return null
        return Mac.getInstance("HmacSHA256").run { init(key); doFinal(input) }
    }

    override fun forget() { keystore().deleteEntry(ALIAS) }

    private fun keystore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun make(strongBox: Boolean): SecretKey {
        var spec = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
        if (Build.VERSION.SDK_INT >= 28) {
            // These setters exist only from API 28.
            spec = spec.setIsStrongBoxBacked(strongBox).setUnlockedDeviceRequired(true)
        }
        val params = spec.build()
        return try {
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore")
                .apply { init(params) }.generateKey()
        } catch (e: Exception) {
            // A failed StrongBox attempt retries once without StrongBox; a second failure
            // rethrows.
            if (strongBox) make(strongBox = false) else throw e
        }
    }

    private companion object {
        const val ALIAS = "pearl.custody.chip"
    }
}
