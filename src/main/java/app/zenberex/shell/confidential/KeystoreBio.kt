package app.zenberex.shell.confidential

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * A [Biometric] store backed by the Android Keystore with one-tap biometrics.
 *
 * At seal time it generates an AES-256-GCM Keystore key that
 * `setUserAuthenticationRequired(true)` makes usable only after a biometric
 * authentication; `setInvalidatedByBiometricEnrollment(true)` invalidates
 * the key when the enrolled biometric set changes. The root is wrapped under
 * that key, and only the key's alias, the IV and the ciphertext are returned.
 * At open the system prompt returns an authenticated [Cipher] and the root
 * unwraps.
 *
 * A cancelled or timed-out prompt is [BioAnswer.Cancel]; any other prompt
 * failure is [BioAnswer.Pin]; a missing, invalidated or mismatched key is
 * [BioAnswer.Changed].
 *
 * [say] supplies the OS prompt's words per call; the [kind] is detected
 * from the device.
 */
class KeystoreBio(
    private val context: Context,
    /** Keystore alias prefix. */
    private val prefix: String = PREFIX,
    /** The activity to host the system prompt, or null when there is none. */
    private val activity: () -> Activity?,
) : Biometric {

    override fun kind(): String? {
        if (Build.VERSION.SDK_INT >= 30) {
            val mgr = context.getSystemService(BiometricManager::class.java)
            if (mgr?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) return null
        } else if (Build.VERSION.SDK_INT == 29) {
            val mgr = context.getSystemService(BiometricManager::class.java)
            if (mgr?.canAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS) return null
        } else return null
        val pm = context.packageManager
        val fp = pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
        val face = Build.VERSION.SDK_INT >= 29 &&
            pm.hasSystemFeature(PackageManager.FEATURE_FACE)
        // When both fingerprint and face are present, or neither is reported, the result is "any".
        return when {
            fp && !face -> "fingerprint"
            face && !fp -> "face"
            else -> "any"
        }
    }

    override fun seal(root: ByteArray, say: BioSay): ByteArray? {
        // The alias length is stored in a single byte, so the prefix plus the encoded suffix must
        // stay under 256 bytes.
        val alias = prefix + B64.encode(randomBytes(12))
        val cipher = Cipher.getInstance(TRANSFORM).also { it.init(Cipher.ENCRYPT_MODE, make(alias)) }
        // The sealed layout is one length byte, the UTF-8 alias, the IV, then the ciphertext with
        // its GCM tag. The cipher returned by the prompt supplies the IV, because it is the
        // authenticated one.
        return when (val got = prompt(cipher, say)) {
            is Prompted.Done -> join(
                byteArrayOf(alias.length.toByte()),
                utf8(alias),
                got.cipher.iv,
                got.cipher.doFinal(root),
            )
            // A declined seal deletes the key it just generated, so no alias is left behind.
            Prompted.Cancel -> { drop(alias); null }
            // On failure the key is deleted first, then the seal aborts with an exception rather
            // than returning null.
            Prompted.Failed -> { drop(alias); error("custody: biometric") }
        }
    }

    override fun open(sealed: ByteArray, say: BioSay): BioAnswer {
        // Bytes that don't parse are treated like a lost key, and the caller re-enrolls.
        val p = parse(sealed) ?: return BioAnswer.Changed
        val key = keystore().getKey(p.alias, null) as? SecretKey ?: return BioAnswer.Changed
        val cipher = try {
            Cipher.getInstance(TRANSFORM).apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, p.iv)) }
        } catch (e: KeyPermanentlyInvalidatedException) {
            // The Keystore reports invalidation when the cipher is initialised, before any prompt
            // is shown.
            drop(p.alias); return BioAnswer.Changed // enrollment changed → the key is gone
        }
        return when (val got = prompt(cipher, say)) {
            is Prompted.Done -> try {
                // Decryption must use the cipher from the callback, since only that instance is
                // authorised.
                BioAnswer.Root(got.cipher.doFinal(p.body))
            } catch (e: AEADBadTagException) {
                BioAnswer.Changed // the body no longer matches the key
            }
            Prompted.Cancel -> BioAnswer.Cancel
            Prompted.Failed -> BioAnswer.Pin
        }
    }

    override fun release(sealed: ByteArray) { parse(sealed)?.let { drop(it.alias) } }

    override fun forget() {
        val ks = keystore()
        // The aliases are copied to a list before any entry is deleted.
        for (a in ks.aliases().toList()) if (a.startsWith(prefix)) ks.deleteEntry(a)
    }

    private fun parse(sealed: ByteArray): Parts? = try {
        val r = Reader(sealed)
        val alias = String(r.take(r.u8()), Charsets.UTF_8)
        // The IV is read as exactly 12 bytes. An alias outside this prefix is refused, so open and
        // release never touch keys that this store did not make.
        if (!alias.startsWith(prefix)) null else Parts(alias, r.take(12), r.rest())
    } catch (e: Refused) { null }

    private fun keystore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    /**
     * Deletion errors are ignored, so dropping an alias that is already gone is harmless.
     */
    private fun drop(alias: String) = try { keystore().deleteEntry(alias) } catch (e: Exception) { }

    /** A Keystore AES-256-GCM key that demands a fresh biometric for every use. */
    private fun make(alias: String): SecretKey {
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
        // API 30+: a strong biometric for every use. Below, a validity
        // duration of -1 demands an authentication for every use.
        if (Build.VERSION.SDK_INT >= 30) spec.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
        else everyUse(spec)
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec.build()) }.generateKey()
    }

    /** Pre-API-30 form of per-use authentication. */
    @Suppress("DEPRECATION")
    private fun everyUse(spec: KeyGenParameterSpec.Builder) {
        spec.setUserAuthenticationValidityDurationSeconds(-1)
    }

    /**
     * Run the system prompt over [cipher]'s crypto object and wait for the
     * outcome. Called from the caller's thread; the prompt is shown and
     * resolved on the UI thread, and this blocks until then.
     */
    private fun prompt(cipher: Cipher, say: BioSay): Prompted {
        // With no API 29 prompt or no hosting activity, the result is Failed: seal throws and open
        // returns Pin.
        if (Build.VERSION.SDK_INT < 29) return Prompted.Failed
        val act = activity() ?: return Prompted.Failed
        val latch = CountDownLatch(1)
        val signal = CancellationSignal()
        val outcome = AtomicReference<Prompted>()
        // Only the first outcome counts. A callback that arrives after the timeout has already set
        // Cancel is ignored, and the latch is released once.
        val finish = { got: Prompted -> if (outcome.compareAndSet(null, got)) latch.countDown(); Unit }
        act.runOnUiThread {
            fun show() {
                val builder = BiometricPrompt.Builder(act)
                    .setTitle(say.title)
                    .setNegativeButton(say.cancel, act.mainExecutor) { _, _ -> finish(Prompted.Cancel) }
                    .setConfirmationRequired(false)
                // This matches the key's AUTH_BIOMETRIC_STRONG requirement on API 30 and above.
                if (Build.VERSION.SDK_INT >= 30) builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                builder.build().authenticate(
                    android.hardware.biometrics.BiometricPrompt.CryptoObject(cipher),
                    signal,
                    act.mainExecutor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                            finish(result.cryptoObject?.cipher?.let { Prompted.Done(it) } ?: Prompted.Failed)
                        override fun onAuthenticationError(code: Int, message: CharSequence?) = finish(
                            when (code) {
                                BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT,
                                BiometricPrompt.BIOMETRIC_ERROR_CANCELED,
                                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED -> Prompted.Cancel
                                // Lockouts are the OS's business; a GCM
                                // failure (set changed) surfaces at decrypt.
                                else -> Prompted.Failed
                            },
                        )
                    },
                )
            }
            // Any exception while building or showing the prompt still releases the latch, so the
            // caller does not wait out the full timeout.
            try { show() } catch (e: Exception) { finish(Prompted.Failed) }
        }
        // Cancel is recorded before the prompt is cancelled. The error callback that the
        // cancellation fires therefore loses the race and cannot turn a timeout into Pin.
        if (!latch.await(WAIT_MINUTES, TimeUnit.MINUTES)) {
            // A prompt must not hang a session forever — cancel and decline.
            finish(Prompted.Cancel)
            act.runOnUiThread { signal.cancel() }
        }
        // This is never null here. Either the latch was released after a set, or the timeout path
        // set Cancel, or another outcome had already won.
        return outcome.get()
    }

    /** The outcome of one system prompt. */
    private sealed class Prompted {
        class Done(val cipher: Cipher) : Prompted()
        object Cancel : Prompted()
        object Failed : Prompted()
    }

    private class Parts(val alias: String, val iv: ByteArray, val body: ByteArray)

    private companion object {
        const val PREFIX = "pearl.custody.bio."
        const val TRANSFORM = "AES/GCM/NoPadding"

        /** How long a seal/open prompt may wait on the human before it is
         *  treated as a decline. */
        const val WAIT_MINUTES = 3L
    }
}
