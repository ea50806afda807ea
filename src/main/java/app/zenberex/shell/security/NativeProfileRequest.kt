/*
 * Wraps one signed GET to the native draft endpoint: create claims the token and counter on the
 * session, proofContext yields the bytes to sign, attachProof stores the signature once, and
 * headers emits authorization, counter and proof. Each public step runs under the object's lock
 * and first calls requireActive, so closing or a throwing authorize callback stops it. close wipes
 * the token and signature.
 */
package app.zenberex.shell.security

class NativeProfileRequest private constructor(
    val session: NativeSession,
    private val token: ByteArray,
    val counter: Long,
    private val authorize: () -> Unit,
) : AutoCloseable {
    val target = "/api/native/draft/me"
    private var closed = false
    private var signature: ByteArray? = null

    val origin: String get() = session.origin
    val scope: NativeRecoveryScope get() = session.scope
    val device: String get() = session.certificate.device
    fun authorityId(): ByteArray = session.certificate.authorityId()
    fun certificateId(): ByteArray = session.certificate.digest()
    fun rosterId(): ByteArray = session.roster.digest()
    val rosterRevision: Long get() = session.roster.revision

    @Synchronized
    fun requireActive() {
        // Closing is final, and the authorize callback runs on every check, not only once at
        // creation.
        if (closed) throw NativeVaultLocked()
        authorize()
    }

    @Synchronized
    fun proofContext(): ByteArray {
        requireActive()
        val scope = scope
        // Field order is part of the signed context, so reordering, adding or removing entries
        // changes every proof.
        return scope.context(NativeProfileRequest.CONTEXT, NativeWire.frame(listOf(
            origin.toByteArray(Charsets.US_ASCII),
            device.toByteArray(Charsets.US_ASCII),
            NativeWire.hash(token),
            authorityId(),
            certificateId(),
            rosterId(),
            NativeWire.long(rosterRevision),
            NativeWire.long(counter),
            "GET".toByteArray(Charsets.UTF_8),
            target.toByteArray(Charsets.UTF_8),
            NativeWire.hash(ByteArray(0)),
            ByteArray(0),
        )))
    }

    @Synchronized
    internal fun attachProof(proof: ByteArray) {
        try {
            requireActive()
            // A proof can be attached only once per request.
            check(signature == null)
            require(8 <= proof.size && proof.size < 145)
            signature = proof.copyOf()
        } finally {
            // The caller's array is zeroed even when a check fails, so only the internal copy
            // survives.
            proof.fill(0)
        }
    }

    @Synchronized
    fun headers(): Map<String, String> {
        requireActive()
        // Throws if attachProof has not run yet.
        return mapOf(
            "Authorization" to
                "PearlNative ${token.toString(Charsets.US_ASCII)}",
            "X-Pearl-Native-Counter" to counter.toString(),
            "X-Pearl-Native-Proof" to
                NativeWire.encoded(requireNotNull(signature)),
        )
    }

    @Synchronized
    override fun close() {
        closed = true
        token.fill(0)
        signature?.fill(0)
        signature = null
    }

    companion object {
        private const val CONTEXT =
            "pearl/native-session/request/draft2"

        internal fun create(
            session: NativeSession,
            token: ByteArray,
            counter: Long,
            authorize: () -> Unit,
        ): NativeProfileRequest {
            // If claimRequest throws, the token is wiped before rethrowing and no request is
            // returned.
            try {
                session.claimRequest(token, counter)
                return NativeProfileRequest(session, token, counter, authorize)
            } catch (error: Exception) {
                token.fill(0)
                throw error
            }
        }
    }
}
