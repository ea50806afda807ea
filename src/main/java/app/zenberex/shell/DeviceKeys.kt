/*
 * Manages WebAuthn-style credentials for the home page: each credential pairs an HMAC key and a
 * P-256 signing key in the Android key store with a JSON record in preferences holding its id,
 * origin host and user. Requests from create or get are checked on the UI thread, then pass
 * through an optional chooser and one biometric prompt bound to the HMAC key. The authenticated
 * Mac yields the secret, and the signing key, unlocked by that same authentication for a short
 * window, signs. The busy flag keeps to one prompt at a time, lock guards every read-modify-write
 * of the record, and every request ends in answer or refuse.
 */
package app.zenberex.shell

import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64

import androidx.appcompat.app.AlertDialog

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory

import org.json.JSONArray
import org.json.JSONObject

/**
 * Device-backed keys: each credential is an HMAC key (the PRF secret) and a
 * P-256 signing key in the Android key store, both usable only after a strong
 * biometric. Every response is sent to the home page as a `pearl:devicekey`
 * event.
 */
class DeviceKeys(private val activity: MainActivity) {
    private companion object {
        /**
         * Seconds the signing key stays usable after a strong biometric; sign() uses it inside the
         * prompt callback, right after the successful prompt, so the signature falls within this
         * window.
         */
        const val SIGN_WINDOW_S = 15
        const val KEYSTORE = "AndroidKeyStore"
        const val MAC = "HmacSHA256"
        // SHA-256 of a fixed label; the message the PRF key MACs.
        val PRF_INPUT = WebAuthn.sha256("pearl/identity-unlock/v1".toByteArray())

        /**
         * Accepts 1 to 2048 base64url characters with no padding, so a field that optString finds
         * missing fails. A 32-byte id encodes to 43 characters and passes.
         */
        val B64URL = Regex("^[A-Za-z0-9_-]{1,2048}$")

        /**
         * URL-safe, unpadded, unwrapped base64 is used for ids and for every byte value sent to
         * the page; 32 bytes give 43 characters.
         */
        fun b64(data: ByteArray): String =
            Base64.encodeToString(data, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    private val prefs by lazy { FormerName.prefs(activity, "pearl.devicekeys") }
    /**
     * Guards each read-modify-write of the held record (forget, create's eviction, prune, usable's
     * snapshot), so one update cannot overwrite another's list.
     */
    private val lock = Any()
    /**
     * Set while a chooser or prompt is open or keys are being minted; create and get answer busy
     * meanwhile. Every read and write of it happens on the UI thread.
     */
    private var busy = false

    // — status —

    /**
     * This device's biometric state, its sensor kind and, when ready, the ids of
     * the usable keys for the home origin, as JSON.
     */
    fun status(): String {
        // usable() is consulted only when the state is ready, so an unready device reports an
        // empty id list and its records are not pruned.
        val state = state()
        return JSONObject()
            .put("state", state)
            .put("kind", kind())
            .put("ids", JSONArray(if (state == "ready") usable(home()).map { it.id } else listOf<String>()))
            .toString()
    }

    private fun state(): String {
        // Below API 28 there is no BiometricPrompt. API 30+ asks about strong biometrics
        // specifically, while API 29 can only ask the general question.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return "unsupported"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bm = activity.getSystemService(BiometricManager::class.java) ?: return "unsupported"
            return verdict(bm.canAuthenticate(Authenticators.BIOMETRIC_STRONG))
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            val bm = activity.getSystemService(BiometricManager::class.java) ?: return "unsupported"
            return verdict(bm.canAuthenticate())
        }
        // Only API 28 reaches here; it has no BiometricManager, so the fingerprint service is
        // queried by reflection.
        if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            return "unsupported"
        }
        val fp = activity.getSystemService("fingerprint") ?: return "unsupported"
        return try {
            // Only a returned Boolean true counts. A missing method or any invocation failure
            // lands in the catch and reads as unsupported.
            fun ask(name: String) = fp.javaClass.getMethod(name).invoke(fp) == true
            when {
                !ask("isHardwareDetected") -> "unsupported"
                !ask("hasEnrolledFingerprints") -> "unenrolled"
                else -> "ready"
            }
        } catch (_: Exception) {
            "unsupported"
        }
    }

    /**
     * Only these two codes are told apart; for example, hardware-unavailable or no-hardware codes
     * fall to unsupported.
     */
    private fun verdict(code: Int): String =
        when (code) {
            BiometricManager.BIOMETRIC_SUCCESS -> "ready"
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "unenrolled"
            else -> "unsupported"
        }

    /**
     * Names the sensor kind from the feature flags; "biometric" when it is not
     * a single known one.
     */
    private fun kind(): String {
        // Face and iris flags are read only on API 29+. Example: fingerprint and face both present
        // gives biometric, and so does a device with none of the three flags.
        val pm = activity.packageManager
        val fingerprint = pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
        val face = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            pm.hasSystemFeature(PackageManager.FEATURE_FACE)
        val iris = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            pm.hasSystemFeature(PackageManager.FEATURE_IRIS)
        return when {
            fingerprint && !face && !iris -> "fingerprint"
            face && !fingerprint && !iris -> "face"
            else -> "biometric"
        }
    }

    // — create / get / forget —

    fun create(request: String, options: String) {
        // Each early check answers the request at once through refuse rather than throwing back to
        // the caller.
        activity.runOnUiThread {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                refuse(request, "unsupported"); return@runOnUiThread
            }
            if (busy) { refuse(request, "busy"); return@runOnUiThread }
            // Unparseable options answer failed; parsed options go on to the private overload.
            val json = try { JSONObject(options) } catch (_: Exception) {
                refuse(request, "failed"); return@runOnUiThread
            }
            create(request, json)
        }
    }

    fun get(request: String, options: String) {
        activity.runOnUiThread {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                refuse(request, "unsupported"); return@runOnUiThread
            }
            if (busy) { refuse(request, "busy"); return@runOnUiThread }
            val json = try { JSONObject(options) } catch (_: Exception) {
                refuse(request, "failed"); return@runOnUiThread
            }
            get(request, json)
        }
    }

    /**
     * Destroys the key with this id and drops its record. Silent, and a no-op
     * off home, so a content page can never run it.
     */
    fun forget(id: String) {
        activity.runOnUiThread {
            // The page is checked when the task runs on the UI thread, so the check applies to
            // whichever page is showing then.
            if (!activity.pageIsHome()) return@runOnUiThread
            synchronized(lock) {
                val held = held()
                // An id the store does not hold changes nothing.
                if (held.any { it.id == id }) {
                    destroy(id)
                    keep(held.filterNot { it.id == id })
                }
            }
        }
    }

    private fun create(request: String, options: JSONObject) {
        val challenge = options.optString("challenge")
        val rpId = options.optString("rpId")
        val userHandle = options.optString("userHandle")
        val username = options.optString("username")
        // Malformed fields or a foreign rpId fail outright.
        if (!B64URL.matches(challenge) || !B64URL.matches(userHandle) || rpId != home()) {
            refuse(request, "failed"); return
        }
        if (state() != "ready") { refuse(request, "unsupported"); return }

        // An absent exclude list gives an empty set.
        val excluded = options.optJSONArray("exclude")
            ?.let { a -> (0 until a.length()).map { a.optString(it) }.toHashSet() }
            ?: hashSetOf()
        // usable() prunes dead records first, so an excluded id whose key was invalidated no
        // longer blocks creation.
        if (usable(rpId).any { excluded.contains(it.id) }) {
            // One of the excluded credentials is already on this device.
            refuse(request, "exists"); return
        }

        // Thirty-two random bytes become the credential id. The raw bytes go into the attestation,
        // while the page and the record see the 43-character base64url form.
        val random = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val id = b64(random)
        // Set before the worker starts, so a second request arriving during key generation is
        // refused.
        busy = true
        // Key generation runs on a named worker thread. Its result goes back to the UI thread,
        // where busy is cleared just before ask() sets it again.
        Thread({
            val made = try {
                Result.success(mint(id))
            } catch (e: Exception) {
                // Removes whichever alias mint() already made, for example a PRF key whose signing
                // pair then failed or that failed the hardware check.
                destroy(id)
                Result.failure(e)
            }
            activity.runOnUiThread {
                busy = false
                val failure = made.exceptionOrNull()
                if (failure != null) {
                    // Example: a key outside secure hardware answers unsupported, while a
                    // generator exception answers failed.
                    refuse(request, if (failure is InsecureHardware) "unsupported" else "failed")
                    return@runOnUiThread
                }
                val cargo = made.getOrThrow()
                // abandon destroys the fresh keys on cancel or error, so the record never lists a
                // credential the person did not confirm. confirm=true asks for an explicit tap on
                // API 29+.
                ask(
                    request, cargo,
                    activity.getString(R.string.devicekey_add_title), username,
                    activity.getString(R.string.devicekey_add_body), confirm = true,
                    abandon = { destroy(id) },
                ) { mac ->
                    try {
                        // HMAC of the fixed PRF_INPUT, so the same credential always yields the
                        // same 32-byte secret.
                        val secret = mac.doFinal(PRF_INPUT)
                        val clientData = clientData("webauthn.create", challenge)
                        // Only the public half leaves the key store.
                        val publicKey = store().getCertificate(sigAlias(id)).publicKey as ECPublicKey
                        val attestationObject =
                            WebAuthn.attestation(rpId, random, publicKey)
                        synchronized(lock) {
                            // One credential per user per origin: a new one evicts its
                            // predecessor.
                            val held = held()
                            // The new id is not in held yet, so it can never be among the
                            // replaced.
                            val replaced = held.filter { it.rpId == rpId && it.userHandle == userHandle }
                            replaced.forEach { destroy(it.id) }
                            // Held has no equals, so this subtraction removes by reference; that
                            // works because replaced was filtered from this same held list.
                            keep(held - replaced.toSet() + Held(id, rpId, userHandle, username, System.currentTimeMillis()))
                        }
                        answer(
                            request,
                            JSONObject()
                                .put("ok", true)
                                .put("id", id)
                                .put("clientDataJSON", b64(clientData))
                                .put("attestationObject", b64(attestationObject))
                                .put("secret", b64(secret)),
                        )
                    } catch (e: Exception) {
                        // Any failure in this block destroys the new keys before answering failed.
                        destroy(id)
                        refuse(request, "failed")
                    }
                }
            }
        }, "pearl-devicekey").start()
    }

    private fun get(request: String, options: JSONObject) {
        val challenge = options.optString("challenge")
        val rpId = options.optString("rpId")
        // Only the challenge and rpId are checked; no user handle is needed to find a credential.
        if (!B64URL.matches(challenge) || rpId != home()) {
            refuse(request, "failed"); return
        }
        if (state() != "ready") { refuse(request, "unsupported"); return }

        // Only records whose keys still open are counted; dead ones have been pruned by then.
        val held = usable(rpId)
        when {
            held.isEmpty() -> refuse(request, "none")
            // A single credential goes straight to the prompt without a chooser.
            held.size == 1 -> sign(request, held[0], challenge)
            else -> choose(request, held) { sign(request, it, challenge) }
        }
    }

    /**
     * Lists the candidates by username and passes the one picked to then; busy stays set while the
     * dialog is open.
     */
    private fun choose(request: String, among: List<Held>, then: (Held) -> Unit) {
        busy = true
        // Every way out of the dialog releases busy exactly once.
        var released = false
        fun settle(act: () -> Unit) {
            if (released) return
            released = true
            busy = false
            act()
        }
        // An empty username shows as a dash so the row is not blank.
        val names = among.map { it.username.ifEmpty { "—" } }.toTypedArray()
        // settle clears busy before then runs, so sign() can set it again for its prompt.
        AlertDialog.Builder(activity)
            .setTitle(R.string.devicekey_choose_title)
            .setItems(names) { _, i -> settle { then(among[i]) } }
            .setNegativeButton(R.string.devicekey_cancel) { _, _ -> settle { refuse(request, "cancelled") } }
            .setOnCancelListener { settle { refuse(request, "cancelled") } }
            .show()
    }

    private fun sign(request: String, held: Held, challenge: String) {
        // Gone means the keys vanished or were invalidated after listing, so the record is pruned
        // and the page hears none rather than failed.
        val cargo = try { mac(held.id) } catch (gone: Gone) {
            prune(setOf(held.id)); refuse(request, "none"); return
        } catch (e: Exception) { refuse(request, "failed"); return }

        // There is no description and no confirmation, and abandon is empty, because an existing
        // credential must survive a cancelled sign-in.
        ask(
            request, cargo,
            activity.getString(R.string.devicekey_sign_in_title), held.username, null,
            confirm = false, {},
        ) { mac ->
            try {
                val secret = mac.doFinal(PRF_INPUT)
                val clientData = clientData("webauthn.get", challenge)
                val authenticatorData = WebAuthn.assertion(held.rpId)
                // The signing key is usable only for SIGN_WINDOW_S seconds after strong biometric
                // auth; the prompt that just succeeded opens that window.
                val key = store().getKey(sigAlias(held.id), null) as PrivateKey
                val signer = Signature.getInstance("SHA256withECDSA")
                signer.initSign(key)
                // The ECDSA signature covers WebAuthn.signed of the authenticator data and the
                // clientData bytes, and both inputs are sent so the page can verify it.
                signer.update(WebAuthn.signed(authenticatorData, clientData))
                val signature = signer.sign()
                // userHandle is sent as stored, in the base64url form checked at creation.
                answer(
                    request,
                    JSONObject()
                        .put("ok", true)
                        .put("id", held.id)
                        .put("clientDataJSON", b64(clientData))
                        .put("authenticatorData", b64(authenticatorData))
                        .put("signature", b64(signature))
                        .put("userHandle", held.userHandle)
                        .put("secret", b64(secret)),
                )
            } catch (e: Exception) {
                refuse(request, "failed")
            }
        }
    }

    // — the platform prompt —

    /**
     * Shows the platform biometric prompt bound to [mac]. Success hands the
     * authenticated Mac to [then]; every other outcome runs [abandon] and
     * refuses the request.
     */
    private fun ask(
        request: String,
        mac: Mac,
        title: String,
        subtitle: String,
        description: String?,
        confirm: Boolean,
        abandon: () -> Unit,
        then: (Mac) -> Unit,
    ) {
        busy = true
        // Same settle discipline as choose(): success, error, negative button and
        // a prompt that fails to show all go through it, and only the first counts.
        var released = false
        fun settle(act: () -> Unit) {
            if (released) return
            released = true
            busy = false
            act()
        }
        // The cancel button runs abandon and answers cancelled, through the same single-use
        // settle.
        val dialog = BiometricPrompt.Builder(activity)
            .setTitle(title)
            .setNegativeButton(
                activity.getString(R.string.devicekey_cancel),
                activity.mainExecutor,
            ) { _, _ ->
                settle { abandon(); refuse(request, "cancelled") }
            }
        // The subtitle is left out when empty, for example for a credential created with no
        // username.
        if (subtitle.isNotEmpty()) dialog.setSubtitle(subtitle)
        description?.let { dialog.setDescription(it) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // create passes true, so a passive method such as face still waits for a tap; sign
            // passes false.
            dialog.setConfirmationRequired(confirm)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Strong biometrics only.
            dialog.setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG)
        }
        try {
            val prompt = dialog.build()
            // The CryptoObject binds this authentication to mac, which lets the per-use PRF key
            // compute afterwards. The CancellationSignal is not kept, so nothing here cancels the
            // prompt.
            prompt.authenticate(
                BiometricPrompt.CryptoObject(mac),
                CancellationSignal(),
                activity.mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        // The platform hands back the bound Mac; only that authenticated instance
                        // can compute doFinal.
                        val authed = result.cryptoObject?.mac
                        settle {
                            // A missing crypto object is a hardware-layer fact, not
                            // a person's refusal.
                            if (authed != null) then(authed) else {
                                abandon(); refuse(request, "failed")
                            }
                        }
                    }

                    override fun onAuthenticationError(code: Int, text: CharSequence?) {
                        // abandon runs before the refusal, so in create the fresh keys are gone
                        // before the page is told.
                        settle { abandon(); refuse(request, errorOf(code)) }
                    }
                },
            )
        } catch (e: Exception) {
            // build() or authenticate() throwing is handled like a failed prompt.
            settle { abandon(); refuse(request, "failed") }
        }
    }

    /**
     * Example: a timeout and a user cancel both become cancelled, too many attempts becomes
     * lockout, and any other code becomes failed.
     */
    private fun errorOf(code: Int): String =
        when (code) {
            BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT,
            BiometricPrompt.BIOMETRIC_ERROR_CANCELED,
            BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED -> "cancelled"
            BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE,
            BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS,
            BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT -> "unsupported"
            BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT,
            BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT -> "lockout"
            else -> "failed"
        }

    // — the keys —

    /**
     * Generates the PRF key and the signing key pair for [id] and returns a Mac
     * initialised with the PRF key. The caller destroys both aliases when this
     * throws; keys outside secure hardware throw `InsecureHardware`.
     */
    private fun mint(id: String): Mac {
        // An HMAC-SHA256 key whose only purpose is signing, which for an HMAC key means computing
        // MACs.
        val prf = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, KEYSTORE)
        // Enrolling a new biometric permanently invalidates this key; mac() then reports Gone and
        // the record is pruned.
        prf.init(
            KeyGenParameterSpec.Builder(prfAlias(id), KeyProperties.PURPOSE_SIGN)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true)
                .apply {
                    // Every use of the PRF key needs its own strong biometric.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Timeout 0 means per-use authentication. Before API 30 this block is
                        // skipped; requiring authentication with no validity duration already
                        // makes the key per-use there.
                        setUserAuthenticationParameters(
                            0, KeyProperties.AUTH_BIOMETRIC_STRONG,
                        )
                    }
                }
                .build(),
        )
        val prfKey = prf.generateKey()

        // The signing key is a P-256 pair; create() reads its public half back from the key
        // store's certificate.
        val sig = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
        sig.initialize(
            KeyGenParameterSpec.Builder(
                sigAlias(id),
                KeyProperties.PURPOSE_SIGN,
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .apply {
                    // The signing key stays usable for SIGN_WINDOW_S seconds after
                    // a strong biometric.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        setUserAuthenticationParameters(
                            SIGN_WINDOW_S, KeyProperties.AUTH_BIOMETRIC_STRONG,
                        )
                    } else {
                        // Pre-API-30 form of the same time window; before API 30 it does not
                        // restrict the window to strong biometrics.
                        @Suppress("DEPRECATION")
                        setUserAuthenticationValidityDurationSeconds(SIGN_WINDOW_S)
                    }
                }
                .build(),
        )
        val keyPair = sig.generateKeyPair()

        // Both keys must have landed in secure hardware.
        val prfInfo =
            SecretKeyFactory.getInstance(prfKey.algorithm, KEYSTORE)
                .getKeySpec(prfKey, KeyInfo::class.java) as KeyInfo
        // The private key goes through KeyFactory and the secret key through SecretKeyFactory;
        // each yields a KeyInfo for the check below.
        val sigInfo =
            KeyFactory.getInstance(keyPair.private.algorithm, KEYSTORE)
                .getKeySpec(keyPair.private, KeyInfo::class.java)
        // Throwing here makes create() destroy both aliases and answer unsupported.
        if (!secure(prfInfo) || !secure(sigInfo)) {
            throw InsecureHardware()
        }
        // The Mac is initialised, but doFinal works only after the prompt bound to it succeeds.
        return Mac.getInstance(MAC).apply { init(prfKey) }
    }

    /**
     * On API 31+ trusted-environment and StrongBox levels pass, and software and unknown levels
     * fail; older releases offer only the boolean.
     */
    private fun secure(info: KeyInfo): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            info.securityLevel != KeyProperties.SECURITY_LEVEL_SOFTWARE &&
                info.securityLevel != KeyProperties.SECURITY_LEVEL_UNKNOWN
        } else {
            @Suppress("DEPRECATION")
            info.isInsideSecureHardware
        }

    /**
     * Opens the PRF key of [id] as a Mac; [Gone] when either alias is missing
     * or the key was permanently invalidated.
     */
    private fun mac(id: String): Mac {
        val store = store()
        // getKey returns null for a missing alias, and an entry of another kind fails the safe
        // cast; both read as Gone.
        val key = store.getKey(prfAlias(id), null) as? SecretKey
            ?: throw Gone()
        // A prf key without its sig twin cannot sign, so it is not a credential.
        if (!store.containsAlias(sigAlias(id))) throw Gone()
        // Init failures other than permanent invalidation propagate: sign() then answers failed
        // and usable() keeps the record.
        return try {
            Mac.getInstance(MAC).apply { init(key) }
        } catch (e: KeyPermanentlyInvalidatedException) {
            throw Gone()
        }
    }

    /** Keys for [rpId] that exist and can still be opened; records of gone keys are pruned. */
    private fun usable(rpId: String): List<Held> {
        // The record is snapshotted under the lock, and the slower key-store checks run outside
        // it.
        val ok = ArrayList<Held>()
        val dead = HashSet<String>()
        val held = synchronized(lock) { held() }
        for (h in held) {
            if (h.rpId != rpId) continue
            try {
                // Initialising the Mac rejects an invalidated key without a fingerprint.
                mac(h.id).reset()
                ok.add(h)
            } catch (_: Gone) {
                // Example: two records for this host, one whose key a new enrollment invalidated.
                // The other is returned, and the dead one's aliases and record go in one prune.
                dead.add(h.id)
            } catch (_: Exception) {
                // Any other failure leaves the record alone.
            }
        }
        if (dead.isNotEmpty()) prune(dead)
        return ok
    }

    /** Destroys the keys of [ids] and drops their records. */
    private fun prune(ids: Set<String>) {
        // Destroying and rewriting under one lock keeps the record in step with the key store.
        synchronized(lock) {
            ids.forEach { destroy(it) }
            keep(held().filterNot { ids.contains(it.id) })
        }
    }

    /**
     * Errors are swallowed so cleanup paths never throw; both deletions share the one try.
     */
    private fun destroy(id: String) {
        try {
            store().apply {
                deleteEntry(prfAlias(id))
                deleteEntry(sigAlias(id))
            }
        } catch (_: Exception) {
        }
    }

    // — the record —

    /** A stored credential record. */
    private class Held(
        val id: String,
        val rpId: String,
        val userHandle: String,
        val username: String,
        val createdAt: Long,
    )

    /**
     * Non-object entries are skipped, but an entry missing id, rpId or userHandle makes getString
     * throw, and the catch then returns an empty list for the whole record. username and createdAt
     * default to an empty string and 0.
     */
    private fun held(): List<Held> {
        val raw = prefs.getString("held", null) ?: return emptyList()
        return try {
            val list = JSONArray(raw)
            (0 until list.length()).mapNotNull { i ->
                val o = list.optJSONObject(i) ?: return@mapNotNull null
                Held(
                    id = o.getString("id"),
                    rpId = o.getString("rpId"),
                    userHandle = o.getString("userHandle"),
                    username = o.optString("username"),
                    createdAt = o.optLong("createdAt"),
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Writes the same five fields held() reads, so a record round-trips unchanged.
     */
    private fun keep(held: List<Held>) {
        val arr = JSONArray()
        held.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id)
                    .put("rpId", it.rpId)
                    .put("userHandle", it.userHandle)
                    .put("username", it.username)
                    .put("createdAt", it.createdAt),
            )
        }
        // apply() writes to disk asynchronously, but later reads in this process see the new list
        // at once.
        prefs.edit().putString("held", arr.toString()).apply()
    }

    // — responses —

    private fun answer(request: String, body: JSONObject) =
        activity.dispatchHomeEvent("pearl:devicekey", body.put("request", request).toString())

    /**
     * Every refusal has one shape, ok false plus an error word, and answer adds the request echo.
     */
    fun refuse(request: String, error: String) =
        answer(request, JSONObject().put("ok", false).put("error", error))

    /**
     * The rpId that every request must match is the host parsed from this fixed URL.
     */
    private fun home(): String = Uri.parse("https://home.example").host ?: ""

    /** The WebAuthn clientDataJSON bytes for [type] and [challenge]. */
    private fun clientData(type: String, challenge: String): ByteArray =
        JSONObject()
            .put("type", type)
            .put("challenge", challenge)
            .put("origin", origin)
            .put("androidPackageName", activity.packageName)
            .toString()
            .toByteArray(Charsets.UTF_8)

    /**
     * The `android:apk-key-hash:` origin derived from the certificate that
     * signed this build.
     */
    private val origin: String by lazy {
        // Resolved once, on first use by clientData. API 33+ needs the flags object; older
        // releases take the int flag.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.packageManager.getPackageInfo(
                activity.packageName,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            activity.packageManager.getPackageInfo(
                activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES,
            )
        }
        // Below API 28 there is no signingInfo, and the getter throws; create and get refuse there
        // anyway. Only the first content signer's certificate is hashed with SHA-256 and appended
        // in base64url after the prefix.
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            null
        } ?: throw IllegalStateException("unsigned")
        "android:apk-key-hash:" + b64(WebAuthn.sha256(signers.firstOrNull()?.toByteArray() ?: throw IllegalStateException("unsigned")))
    }

    /**
     * Each call loads a fresh AndroidKeyStore instance; load(null) readies the provider for use.
     */
    private fun store() = KeyStore.getInstance(KEYSTORE).apply { load(null) }
    /**
     * Both aliases derive from the id alone, so destroy and mac find a credential's keys without
     * the record.
     */
    private fun prfAlias(id: String) = "pearl.devicekey.$id.prf"
    private fun sigAlias(id: String) = "pearl.devicekey.$id.sig"

    /**
     * Signals a credential whose keys are missing or invalidated; callers prune its record instead
     * of reporting an error.
     */
    private class Gone : Exception()
    /**
     * Thrown by mint() when either key is not in secure hardware; create() maps it to unsupported.
     */
    private class InsecureHardware : Exception()
}
