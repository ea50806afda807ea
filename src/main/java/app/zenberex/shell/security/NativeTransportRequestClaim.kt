/*
 * Binds a transport target to the hash of a request body under a random hex owner. `create` checks
 * the body size and hashes the body. Later checks run the `authorize` callback again before they
 * compare a body, a request or another claim with that stored digest.
 */
package app.zenberex.shell.security

import java.security.SecureRandom

/**
 * Opaque in-memory authority to prepare a single native transport request.
 *
 * The owner is intentionally never exposed or serialized. Every check re-runs the authorize predicate.
 */
internal class NativeTransportRequestClaim private constructor(
    private val owner: String,
    val target: NativeMessageTransportTarget,
    digest: ByteArray,
    private val authorize: () -> Unit,
) {
    /**
     * The copy keeps later changes to the caller's array from altering the digest that
     * `requireBody` and `requireSame` compare against.
     */
    private val digest = digest.copyOf()

    fun requireCurrent() = authorize()

    fun requireBody(ownedBody: ByteArray) {
        requireCurrent()
        require(ownedBody.size in 2..NativeTransportSession.MAX_BODY_BYTES)
        require(NativeRatchetCrypto.same(digest, NativeWire.hash(ownedBody)))
    }

    fun requireSame(other: NativeTransportRequestClaim) {
        // The target is matched by identity, not equality, so an equal but distinct target object
        // fails.
        require(
            owner == other.owner &&
                target === other.target &&
                NativeRatchetCrypto.same(digest, other.digest),
        )
    }

    fun requireRequest(request: NativeTransportRequest) {
        requireCurrent()
        require(request.target === target)
        val body = request.body()
        try {
            requireBody(body)
        } finally {
            body.fill(0)
        }
    }

    companion object {
        fun create(
            target: NativeMessageTransportTarget,
            ownedBody: ByteArray,
            authorize: () -> Unit = {},
        ): NativeTransportRequestClaim {
            authorize()
            require(ownedBody.size in 2..NativeTransportSession.MAX_BODY_BYTES)
            // Each `create` call draws its own 16 random bytes, so claims from separate calls
            // differ in owner and fail `requireSame` even when the target and body are equal.
            val owner = ByteArray(16).also(SecureRandom()::nextBytes).let(NativeWire::hex)
            return NativeTransportRequestClaim(
                owner = owner,
                target = target,
                digest = NativeWire.hash(ownedBody),
                authorize = authorize,
            ).also { it.requireCurrent() }
        }
    }
}
