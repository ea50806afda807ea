/*
 * Implements a one-time approval of a group authority. `forNativeDisplay` shows a lower-case hex
 * checkpoint derived from the conversation and the authority's encoded identity. `confirm` accepts
 * a user-entered copy of it and issues a receipt. Both methods first run `active`, which fails
 * once the challenge is closed, when the stores are inactive, or when the peer trust revision
 * differs from the one captured at construction. A successful confirm closes the challenge, so
 * each challenge issues at most one receipt.
 */
package app.zenberex.shell.security

import java.util.Locale

class NativeGroupAuthorityApprovalChallenge internal constructor(
    private val stores: NativeMessagingVaults,
    private val conversation: String,
    private val authority: NativeRatchetParty,
    private val revision: NativePeerTrustRevision,
) : AutoCloseable {
    private var closed = false

    private fun checkpoint(): String = NativeRatchetCrypto.hash(NativeRatchetCrypto.frame { output ->
        NativeRatchetCrypto.text(output, "pearl/group-authority/approval/draft1")
        NativeRatchetCrypto.text(output, conversation)
        val identity = NativeMessagingFanoutMembership.partyBytes(authority)
        output.writeInt(identity.size)
        output.write(identity)
    }).joinToString("") { byte -> "%02x".format(byte) }

    private fun active() {
        if (closed) throw NativeVaultLocked()
        stores.requireActive()
        if (revision.encoded() != stores.peers.snapshotRevision().encoded()) throw NativeVaultConflict()
    }

    fun forNativeDisplay(): CharArray {
        active()
        return checkpoint().toCharArray()
    }

    fun confirm(reference: CharArray): NativeGroupAuthorityApprovalReceipt {
        try {
            active()
            // The 64 to 95 character range leaves room for spaces between digit groups; spaces are
            // stripped and the text is lower-cased before comparing.
            require(reference.size in 64..95)
            val supplied = String(reference).replace(" ", "").lowercase(Locale.ROOT)
            require(supplied.matches(Regex("[0-9a-f]{64}")) && supplied == checkpoint())
            // The challenge closes only on a match, so a failed attempt leaves it open for retry.
            closed = true
            return NativeGroupAuthorityApprovalReceipt.approved(authority.scope.realm, conversation, authority, supplied)
        } finally {
            // Wipes the caller's buffer on success and on every failure.
            reference.fill('\u0000')
        }
    }

    override fun close() {
        closed = true
    }
}
