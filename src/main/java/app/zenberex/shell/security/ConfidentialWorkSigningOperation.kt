/*
 * Signs one confidential work request in two steps for an identity bound to a permit.
 * challengeProof signs a challenge tuple, and after that requestPacket signs a request tuple tied
 * to a nonce window and packs the payload into a JSON-style array body. Each result is cached so
 * later calls return the same object. A mutex and a busy flag refuse a second concurrent first
 * build. Any failure or cancellation closes the operation: it wipes the payload copy, drops the
 * cached results and retires the permit through the access object.
 */
package app.zenberex.shell.security

import java.lang.ref.WeakReference
import java.util.Base64

class ConfidentialWorkSigningOperation internal constructor(
    private val identity: ConfidentialContextRequestIdentity,
    access: ConfidentialWorkAccess,
    permit: ConfidentialWorkAccess.Permit,
    payload: ByteArray,
) : AutoCloseable {
    class Challenge internal constructor(
        val proof: String,
        val requestId: String,
        val commercial: String,
        val organization: String,
        private val key: ConfidentialWorkKey,
    ) {
        /**
         * Read from the key each time rather than stored.
         */
        val publicKey: ConfidentialWorkValue.Items get() = key.publicTuple()
    }

    class Request internal constructor(
        val audience: String,
        val method: String,
        val target: String,
        body: ByteArray,
        val expiresAt: Long,
    ) {
        /**
         * Copied on the way in and out, so no caller can change the stored body.
         */
        private val raw = body.copyOf()

        fun body(): ByteArray = raw.copyOf()
    }

    private val mutex = Any()
    private val authorization: ConfidentialWorkSigningAuthorization
    private val retire: () -> Unit
    /**
     * Private copy of the caller's bytes; close zeroes it and sets it to null.
     */
    private var payload: ByteArray?
    private var closed = false
    /**
     * Set while a first challenge or request is built outside the lock, so other callers fail
     * their check instead of building a second one.
     */
    private var busy = false
    private var challenge: Challenge? = null
    private var request: Request? = null
    private var nonce: ConfidentialWorkNonceWindow? = null

    init {
        require(payload.size <= ConfidentialWorkSigningWire.MAX_PAYLOAD &&
            identity.binding == permit.binding &&
            identity.generation == permit.vaultGeneration)
        val copy = payload.copyOf()
        // The payload digest must match the permit, so the bytes sent later are the ones the
        // permit describes.
        require(ConfidentialWorkWire.hash(copy) == permit.operation.payloadDigest)
        authorization = access.claimSigning(permit, permit.operation, copy.size)
        if (identity.publicKey.requestDigest != authorization.keyDigest) {
            // claimSigning has already succeeded here, so the permit is retired before the error
            // is thrown.
            access.retire(permit)
            throw IllegalStateException("confidential request identity mismatch")
        }
        this.payload = copy
        // Weak references keep the retire closure and the cancellation callback from holding
        // access or this operation alive; if either has been collected, the call does nothing.
        val accessReference = WeakReference(access)
        retire = {
            accessReference.get()?.retire(permit)
        }
        val operationReference = WeakReference(this)
        try {
            access.attachSigningCancellation(permit) {
                operationReference.get()?.close()
            }
        } catch (error: Exception) {
            // close retires the permit that was already claimed.
            close()
            throw error
        }
    }

    /**
     * Fails if closed or if the authorization window has lapsed, and closes the operation on any
     * failure. With until, it requires window.upper < until <= window.until: for upper 100 and
     * until 200, 150 passes and 100 fails.
     */
    private fun current(value: ConfidentialWorkNonceWindow? = null, until: Long? = null) {
        synchronized(mutex) { check(!closed) }
        try {
            val window = authorization.window(value)
            if (until != null) require(window.upper < until && until <= window.until)
        } catch (error: Exception) {
            close()
            throw error
        }
    }

    fun challengeProof(): Challenge {
        current()
        val existing = synchronized(mutex) {
            check(!closed && !busy)
            val cached = challenge
            if (cached == null) busy = true
            cached
        }
        // A cached challenge is still rechecked against the window before it is returned.
        if (existing != null) {
            current()
            return existing
        }
        try {
            // 32 random bytes encode to a 43-character URL-safe id.
            val requestId = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(ConfidentialContextCipher.random(32))
            val payload = listOf(
                ConfidentialWorkValue.Number(1),
                authorization.binding.tuple(),
                ConfidentialWorkValue.Text(authorization.keyDigest),
                ConfidentialWorkValue.Text(authorization.audience),
                ConfidentialWorkValue.Text(authorization.operation.name),
                ConfidentialWorkValue.Text(requestId),
                ConfidentialWorkValue.Text(authorization.commercialDigest),
                ConfidentialWorkValue.Text(authorization.organizationDigest),
            ).let(ConfidentialWorkValue::Items)
            val plan = ConfidentialWorkSigningPlan(
                confidentialWorkSigningCapability,
                identity,
                authorization,
                CHALLENGE_TYPE,
                payload,
            ) { current() }
            val proof = identity.sign(plan)
            val result = Challenge(
                proof,
                requestId,
                authorization.commercial,
                authorization.organization,
                identity.publicKey,
            )
            // Rechecked after signing, since the window may have lapsed while signing ran.
            current()
            synchronized(mutex) {
                check(!closed)
                challenge = result
                busy = false
            }
            return result
        } catch (error: Exception) {
            close()
            throw error
        }
    }

    fun requestPacket(value: ConfidentialWorkNonceWindow): Request {
        current(value)
        val copy: ByteArray
        val existing = synchronized(mutex) {
            check(!closed && !busy && challenge != null)
            val cached = request
            if (cached != null) {
                val kept = checkNotNull(nonce)
                // A repeat call must pass the same nonce window; a mismatch throws here without
                // closing the operation.
                require(
                    kept.nonce == value.nonce &&
                        kept.notBefore == value.notBefore &&
                        kept.expiresAt == value.expiresAt
                )
                // Assigned only so the val is always set; the cached path returns before this
                // value is used.
                copy = ByteArray(0)
            } else {
                busy = true
                // Copied under the lock so close cannot zero the payload halfway through the copy.
                copy = checkNotNull(payload) { "confidential payload closed" }.copyOf()
            }
            cached
        }
        if (existing != null) {
            current(value, existing.expiresAt)
            return existing
        }
        try {
            // One below window.until, so the check needs upper < deadline: until 200 gives
            // deadline 199.
            val deadline = authorization.window(value).until - 1
            current(value, deadline)
            val payload = listOf(
                ConfidentialWorkValue.Number(1),
                authorization.binding.tuple(),
                ConfidentialWorkValue.Text(authorization.keyDigest),
                ConfidentialWorkValue.Text(authorization.audience),
                ConfidentialWorkValue.Text(authorization.operation.name),
                ConfidentialWorkValue.Text(authorization.operation.method),
                ConfidentialWorkValue.Text(authorization.operation.target),
                ConfidentialWorkValue.Text(authorization.operation.payloadDigest),
                ConfidentialWorkValue.Text(value.nonce),
                ConfidentialWorkValue.Number(value.notBefore),
                ConfidentialWorkValue.Number(deadline),
                ConfidentialWorkValue.Text(authorization.commercialDigest),
                ConfidentialWorkValue.Text(authorization.organizationDigest),
            ).let(ConfidentialWorkValue::Items)
            val plan = ConfidentialWorkSigningPlan(
                confidentialWorkSigningCapability,
                identity,
                authorization,
                REQUEST_TYPE,
                payload,
            ) { current(value, deadline) }
            val proof = identity.sign(plan)
            // Layout: version 1, nonce, commercial, organization, proof, public key tuple, then
            // the payload as standard Base64.
            val packet = "[1," + ConfidentialWorkSigningWire.quote(value.nonce) +
                "," + ConfidentialWorkSigningWire.quote(authorization.commercial) +
                "," + ConfidentialWorkSigningWire.quote(authorization.organization) +
                "," + ConfidentialWorkSigningWire.quote(proof) +
                "," + identity.publicKey.publicTuple().encoded() +
                ",\"" + Base64.getEncoder().encodeToString(copy) + "\"]"
            val body = packet.toByteArray(Charsets.UTF_8)
            // The encoded container must fit its own limit, which is separate from the payload
            // limit.
            require(body.size <= ConfidentialWorkSigningWire.MAX_CONTAINER)
            val result = Request(
                authorization.audience,
                authorization.operation.method,
                authorization.operation.target,
                body,
                deadline,
            )
            current(value, deadline)
            synchronized(mutex) {
                check(!closed)
                request = result
                nonce = value
                busy = false
            }
            return result
        } catch (error: Exception) {
            close()
            throw error
        } finally {
            // The temporary payload copy is zeroed on success and on failure.
            copy.fill(0)
        }
    }

    /**
     * Only the first call does anything, so retire runs once; it runs outside the lock.
     */
    override fun close() {
        synchronized(mutex) {
            if (closed) return
            closed = true
            payload?.fill(0)
            payload = null
            challenge = null
            request = null
            nonce = null
        }
        retire()
    }

    private companion object {
        /**
         * The same media types must appear in ConfidentialWorkSigningPlan, which rejects any other
         * type.
         */
        const val CHALLENGE_TYPE = "application/vnd.pearl.confidential.challenge.v1+json"
        const val REQUEST_TYPE = "application/vnd.pearl.confidential.request.v1+json"
    }
}
