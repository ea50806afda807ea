package app.zenberex.shell

import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hardware-backed key attestation in the AndroidKeyStore. Work runs on a
 * single background thread; each result comes back as a `pearl:attest`
 * shell event carrying the caller's id.
 */
class Attest(private val activity: MainActivity) {

    /**
     * One thread runs every call in order, so a sign queued after attest uses the new key. A
     * forget cannot interleave with generation.
     */
    private val work = Executors.newSingleThreadExecutor()

    /** Replace the attestation key with a fresh one bound to the base64url
     *  `message` as attestation challenge, and emit its certificate chain,
     *  plus a Play Integrity token when one can be had. */
    fun attest(id: String, message: String) = work.execute {
        // The challenge is decoded before the old key is deleted, so a malformed challenge leaves
        // the existing key in place.
        val challengeBytes = try {
            Base64.decode(message, Base64.URL_SAFE)
        } catch (e: Exception) {
            emit(JSONObject().put("id", id).put("error", "failed")); return@execute
        }
        try {
            forgetNow()  // a new key per attestation
            val strongBox = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                activity.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
            try {
                generate(ALIAS, challengeBytes, strongBox)
            } catch (_: StrongBoxUnavailableException) {
                // StrongBox refused the key: fall back to the regular keystore
                generate(ALIAS, challengeBytes, false)
            }
            // A missing chain goes to the error path below, which also deletes the key.
            val chain = store().getCertificateChain(ALIAS) ?: throw IllegalStateException()
            val out = JSONArray()
            chain.forEach { out.put(b64(it.encoded)) }
            val detail = JSONObject().put("id", id).put("chain", out)
            // Play Integrity over the same challenge; omitted when unavailable.
            integrity(challengeBytes)?.let { detail.put("integrity", it) }
            emit(detail)
        } catch (e: Exception) {
            // A failed generation or chain read leaves no key behind; the previous key was already
            // deleted above.
            forgetNow()
            emit(JSONObject().put("id", id).put("error", "failed"))
        }
    }

    /** Sign the base64url `message` with the attestation key (SHA256withECDSA). */
    fun sign(id: String, message: String) = work.execute {
        try {
            val key = (store().getKey(ALIAS, null)) as? PrivateKey
            if (key == null) { emit(JSONObject().put("id", id).put("error", "missing")); return@execute }
            // SHA-256 matches the only digest the key allows at generation.
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(key); update(Base64.decode(message, Base64.URL_SAFE)); sign()
            }
            emit(JSONObject().put("id", id).put("proof", b64(signature)))
        } catch (e: Exception) {
            emit(JSONObject().put("id", id).put("error", "failed"))
        }
    }

    /** One-off attestation: mint a key bound to the challenge, emit its
     *  chain, and delete the key again. */
    fun once(id: String, message: String) = work.execute {
        try {
            val challengeBytes = Base64.decode(message, Base64.URL_SAFE)
            val strongBox = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                activity.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
            try {
                generate(ONCE_ALIAS, challengeBytes, strongBox)
            } catch (_: StrongBoxUnavailableException) {
                generate(ONCE_ALIAS, challengeBytes, false)
            }
            val chain = store().getCertificateChain(ONCE_ALIAS) ?: throw IllegalStateException()
            val out = JSONArray()
            chain.forEach { out.put(b64(it.encoded)) }
            emit(JSONObject().put("id", id).put("chain", out))
        } catch (e: Exception) {
            emit(JSONObject().put("id", id).put("error", "failed"))
        } finally {
            // This runs on success and on failure, so the one-off key is removed after every call
            // unless the deletion itself fails.
            try { store().deleteEntry(ONCE_ALIAS) } catch (_: Exception) {}
        }
    }

    /** Delete the attestation key. */
    fun forget() = work.execute { forgetNow() }

    // P-256 signing key, in StrongBox when asked for.
    private fun generate(alias: String, challenge: ByteArray, strongBox: Boolean) {
        val b = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAttestationChallenge(challenge)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            b.setIsStrongBoxBacked(strongBox)
            // The key works only while the device is unlocked; signing on a locked device ends in
            // the error failed.
            b.setUnlockedDeviceRequired(true)
        }
        val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        gen.initialize(b.build()); gen.generateKeyPair()
    }

    /** Play Integrity token whose nonce is the SHA-256 of the challenge;
     *  null when none can be obtained within [PLAY_SECONDS]. */
    private fun integrity(message: ByteArray): String? {
        return try {
            // The 32-byte digest encodes to 43 URL-safe characters, with no padding or line
            // breaks.
            val nonce = Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(message),
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val client = IntegrityManagerFactory.create(activity.applicationContext)
            // This blocks the single worker for up to 20 seconds, delaying every queued attest,
            // sign and forget call.
            val token = Tasks.await(
                client.requestIntegrityToken(
                    IntegrityTokenRequest.builder().setNonce(nonce).build()),
                PLAY_SECONDS, TimeUnit.SECONDS)
            token.token()
        } catch (e: Exception) {
            null  // no token: the attestation goes out without it
        }
    }

    private fun forgetNow() { try { store().deleteEntry(ALIAS) } catch (_: Exception) {} }
    /**
     * AndroidKeyStore must be loaded, with a null parameter, before use.
     */
    private fun store() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    private fun b64(bytes: ByteArray) =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    private fun emit(detail: JSONObject) = activity.dispatchShellEvent("pearl:attest", detail.toString())

    private companion object {
        const val ALIAS = "pearl.conf.attest"
        const val ONCE_ALIAS = "pearl.conf.once"
        const val PLAY_SECONDS = 20L
    }
}
