/*
 * Holds the public inputs for signing a handshake proof: scope, binding, purpose, stage
 * identifiers, the device certificate and a private copy of the packet, all valid within a bounded
 * time window. Plans are built only through detached. It checks the certificate against the local
 * account-authority scope, ends the vault session and confirms that the vaults then report locked.
 * Every accessor first calls requireDetached, which throws NativeVaultLocked after close.
 * requireAt also enforces the time window.
 */
package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

class NativeRatchetHandshakeProofPlan private constructor(
    val scope: NativeVaultScope,
    val binding: NativeRatchetBinding,
    val purpose: NativeRatchetHandshakePurpose,
    val stageId: String,
    val stageDigest: String,
    val createdAt: Long,
    val expiresAt: Long,
    private val certificate: NativeDeviceCertificate,
    packet: ByteArray,
    private val detached: Boolean,
) : AutoCloseable {
    /**
     * The packet is copied on entry and again in packet(), so callers can neither change the
     * stored packet nor see later changes to their own array.
     */
    private val publicPacket = packet.copyOf()
    /**
     * An AtomicBoolean, so a close on one thread is seen by accessors on another. It is never
     * reset.
     */
    private val closed = AtomicBoolean(false)

    fun signingPublic(): ByteArray {
        requireDetached()
        return certificate.signingPublic()
    }

    fun certificateDigest(): ByteArray {
        requireDetached()
        return certificate.digest()
    }

    fun rosterDigest(): String {
        requireDetached()
        // binding.party receives true only for INITIATOR plans. PREKEY plans pass false.
        return binding.party(purpose == NativeRatchetHandshakePurpose.INITIATOR).roster
    }

    fun proofContext(): ByteArray {
        requireDetached()
        return NativeRecoveryScope(scope.account, scope.epoch, scope.realm).context(
            "pearl/shared-native/handshake-proof/draft2",
            publicPacket,
        )
    }

    internal fun packet(): ByteArray {
        requireDetached()
        return publicPacket.copyOf()
    }

    /**
     * check throws IllegalStateException if the plan was not built detached. After close, it
     * throws NativeVaultLocked instead.
     */
    fun requireDetached() {
        check(detached)
        if (closed.get()) throw NativeVaultLocked()
    }

    /**
     * The window is half-open. For example, with createdAt 1,000 and expiresAt 61,000, now 60,999
     * passes, while 61,000 and 999 both throw.
     */
    fun requireAt(now: Long) {
        requireDetached()
        if (now < createdAt || now >= expiresAt) throw NativeVaultLocked()
    }

    override fun close() = closed.set(true)

    companion object {
        internal fun detached(
            stores: NativeMessagingVaults,
            binding: NativeRatchetBinding,
            purpose: NativeRatchetHandshakePurpose,
            stageId: String,
            stageDigest: String,
            certificate: NativeDeviceCertificate,
            packet: ByteArray,
            createdAt: Long,
            packetExpires: Long,
        ): NativeRatchetHandshakeProofPlan {
            // The certificate must belong to the local device and to the account-authority scope
            // of the local scope.
            val scope = stores.localMessagingScope().copy(vault = "account-authority")
            require(
                certificate.scope ==
                    NativeRecoveryScope(scope.account, scope.epoch, scope.realm) &&
                    certificate.device == scope.device,
            )
            // The session is ended first. requireActive must then throw NativeVaultLocked,
            // otherwise the check below fails, so a plan exists only while the vaults report
            // locked.
            stores.endSession()
            val detached = try {
                stores.requireActive()
                false
            } catch (_: NativeVaultLocked) {
                true
            }
            check(detached)
            // For example, createdAt 10,000 with packetExpires 50,000 gives expiresAt 50,000,
            // while packetExpires 100,000 is capped at 70,000.
            return NativeRatchetHandshakeProofPlan(
                scope,
                binding,
                purpose,
                stageId,
                stageDigest,
                createdAt,
                // A plan lives at most one minute, or less if the packet expires sooner.
                min(packetExpires, createdAt + 60_000L),
                certificate,
                packet,
                detached,
            )
        }
    }
}
