/*
 * Holds the encoded payload for one signature of a given media type. The constructor checks that
 * it was made with the signing capability and that it matches the authorization. A signer must
 * claim it once with a matching identity; only then do requireActive and transcript succeed, until
 * close. Every requireActive also runs the operation's own check.
 */
package app.zenberex.shell.security

class ConfidentialWorkSigningPlan internal constructor(
    proof: Any,
    identity: ConfidentialContextRequestIdentity,
    authorization: ConfidentialWorkSigningAuthorization,
    val type: String,
    payload: ConfidentialWorkValue,
    private val current: () -> Unit,
) {
    private val bytes: ByteArray

    val binding = identity.binding
    val generation = identity.generation
    val publicKey = identity.publicKey

    private var claimed = false
    private var closed = false

    init {
        val encoded = payload.encoded().toByteArray(Charsets.UTF_8)
        bytes = encoded
        require(
            proof === confidentialWorkSigningCapability &&
                binding == authorization.binding &&
                generation == authorization.vaultGeneration &&
                publicKey.requestDigest == authorization.keyDigest &&
                type in setOf(CHALLENGE_TYPE, REQUEST_TYPE) &&
                encoded.size <= MAX_PAYLOAD
        )
        // Runs the operation's check at construction, so a closed or lapsed operation fails before
        // signing starts.
        current()
    }

    @Synchronized
    internal fun claim(identity: ConfidentialContextRequestIdentity) {
        // Only one claim is allowed, and only by an identity with the same binding, generation and
        // key digest.
        require(
            !claimed &&
                !closed &&
                identity.binding == binding &&
                identity.generation == generation &&
                identity.publicKey.requestDigest == publicKey.requestDigest
        )
        claimed = true
    }

    fun requireActive() {
        synchronized(this) {
            check(claimed && !closed)
        }
        // Called outside the plan's lock.
        current()
    }

    fun transcript(): ByteArray {
        requireActive()
        // Pre-authentication encoding of the type together with the payload bytes.
        return ConfidentialWorkWire.pae(type, bytes)
    }

    internal fun payload(): ByteArray = bytes.copyOf()

    @Synchronized
    internal fun close() {
        closed = true
    }

    private companion object {
        const val CHALLENGE_TYPE = "application/vnd.pearl.confidential.challenge.v1+json"
        const val REQUEST_TYPE = "application/vnd.pearl.confidential.request.v1+json"
        const val MAX_PAYLOAD = 4096
    }
}
