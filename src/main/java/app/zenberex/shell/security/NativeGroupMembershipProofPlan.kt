/*
 * Holds a short-lived, detached plan for a group membership proof: the account-authority
 * certificate, an unsigned header, target pages, and conversation and staging metadata. detach
 * ends the vault session, confirms that the vaults now refuse use, and builds a plan that is valid
 * for 60 seconds. Every accessor first calls requireDetached, which throws NativeVaultLocked once
 * close has run. The header and pages are copied on entry and again on each read, so callers
 * cannot change the plan's contents.
 */
package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean

class NativeGroupMembershipProofPlan private constructor(
    val scope: NativeVaultScope,
    val conversation: String,
    val epoch: Long,
    val previous: String,
    val authority: NativeRatchetParty,
    val peerRevision: String,
    val stageId: String,
    val stageDigest: String,
    val createdAt: Long,
    val expiresAt: Long,
    private val certificate: NativeDeviceCertificate,
    header: ByteArray,
    pages: List<ByteArray>,
    private val detached: Boolean,
) : AutoCloseable {
    /**
     * Set by close and never cleared, so a closed plan stays unusable.
     */
    private val closed = AtomicBoolean(false)
    private val header = header.copyOf()
    private val pages = pages.map(ByteArray::copyOf)

    fun signingPublic(): ByteArray {
        requireDetached()
        return certificate.signingPublic()
    }

    fun certificateDigest(): ByteArray {
        requireDetached()
        return certificate.digest()
    }

    fun proofContext(): ByteArray {
        requireDetached()
        return NativeMessagingFanoutMembership.proofContext(certificate, header)
    }

    fun unsignedHeader(): ByteArray {
        requireDetached()
        return header.copyOf()
    }

    fun targetPages(): List<ByteArray> {
        requireDetached()
        return pages.map(ByteArray::copyOf)
    }

    fun requireDetached() {
        check(detached)
        if (closed.get()) throw NativeVaultLocked()
    }

    fun requireAt(now: Long) {
        requireDetached()
        // The window is half-open: with createdAt 1000 and expiresAt 61000, a now of 61000 is
        // already rejected.
        if (now < createdAt || now >= expiresAt) throw NativeVaultLocked()
    }

    override fun close() {
        closed.set(true)
    }

    companion object {
        internal fun detach(
            stores: NativeMessagingVaults,
            conversation: String,
            epoch: Long,
            previous: String,
            authority: NativeRatchetParty,
            peerRevision: String,
            stageId: String,
            certificate: NativeDeviceCertificate,
            header: ByteArray,
            pages: List<ByteArray>,
            now: Long,
        ): NativeGroupMembershipProofPlan {
            // The upper bound keeps now + 60_000 from overflowing Long.
            require(now in 0..Long.MAX_VALUE - 60_000)
            // The plan is bound to the fixed account-authority device, and the certificate must
            // match that account, epoch, realm and device.
            val scope = stores.localMessagingScope().copy(device = "account-authority")
            require(certificate.scope == NativeRecoveryScope(scope.account, scope.epoch, scope.realm) && certificate.device == scope.device)
            stores.endSession()
            // Once the session has ended the vaults must refuse to be used.
            val locked = try {
                stores.requireActive()
                false
            } catch (locked: NativeVaultLocked) {
                true
            }
            check(locked)
            return NativeGroupMembershipProofPlan(
                scope,
                conversation,
                epoch,
                previous,
                authority,
                peerRevision,
                stageId,
                NativeMessagingFanoutCodec.hex(NativeRatchetCrypto.hash(header)),
                now,
                now + 60_000,
                certificate,
                header,
                pages,
                true,
            )
        }
    }
}
