/*
 * Builds, serializes and parses a receipt that ties a realm, a conversation, a checkpoint and an
 * authority party together. The constructor is private, so instances come only from approved or
 * fromNativeStorage. encoded writes a magic number, version 1, the three text fields and a
 * size-prefixed party blob through NativeRatchetCrypto.frame. fromNativeStorage reads the same
 * fields back in the same order and validates each one.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

class NativeGroupAuthorityApprovalReceipt private constructor(
    val realm: String,
    val conversation: String,
    val authority: NativeRatchetParty,
    private val checkpoint: String,
) {
    fun encoded(): ByteArray = NativeRatchetCrypto.frame { output ->
        output.writeInt(Magic); output.writeInt(1)
        NativeRatchetCrypto.text(output, realm)
        NativeRatchetCrypto.text(output, conversation)
        NativeRatchetCrypto.text(output, checkpoint)
        // The party blob carries an explicit size so the reader can bound how much it consumes.
        val ownerBytes = NativeMessagingFanoutMembership.partyBytes(authority)
        output.writeInt(ownerBytes.size); output.write(ownerBytes)
    }

    companion object {
        private const val Magic = 0x50474131

        internal fun approved(
            realm: String,
            conversation: String,
            authority: NativeRatchetParty,
            checkpoint: String,
        ): NativeGroupAuthorityApprovalReceipt = NativeGroupAuthorityApprovalReceipt(
            realm = realm,
            conversation = conversation,
            authority = authority,
            checkpoint = checkpoint,
        )

        internal fun fromNativeStorage(bytes: ByteArray): NativeGroupAuthorityApprovalReceipt {
            val input = ByteBuffer.wrap(bytes)
            // Because of the short-circuit, a wrong magic fails before the version is even read.
            require(input.int == Magic && input.int == 1)
            // Reads a length-prefixed field and rejects anything that is not plain ASCII.
            fun text(maximum: Int): String {
                val raw = NativeRatchetCrypto.bytes(input, maximum)
                val value = raw.toString(Charsets.US_ASCII)
                // Java's US_ASCII decoding silently replaces non-ASCII bytes, so re-encoding and
                // comparing is what actually rejects them.
                require(NativeRatchetCrypto.same(raw, value.toByteArray(Charsets.US_ASCII)))
                return value
            }
            val realm = text(maximum = 256)
            NativeRealm.requireCanonical(realm)
            val conversation = text(maximum = 128)
            require(conversation.matches(Regex("[A-Za-z0-9_:-]{1,128}")))
            val checkpoint = text(maximum = 64)
            require(checkpoint.matches(Regex("[0-9a-f]{64}")))
            val authority = NativeMessagingFanoutMembership.party(
                ByteBuffer.wrap(NativeRatchetCrypto.bytes(input, 1024)),
            )
            // This rejects trailing bytes, and an authority whose scope realm differs from the
            // receipt's realm.
            require(!input.hasRemaining() && authority.scope.realm == realm)
            return NativeGroupAuthorityApprovalReceipt(realm, conversation, authority, checkpoint)
        }
    }
}
