/*
 * Validates a group binding header built from its local scope, authority, membership hash, signed
 * packet and hex page lists, then fixes a digest over its canonical encoding. The constructor
 * copies the packet and lists, checks every field, and hashes encoded() under a domain label.
 * encoded() is also a public serialisation, capped at 65536 bytes, that writes each field with its
 * count or length.
 */
package app.zenberex.shell.security

import java.util.Collections

public class NativeProtectedGroupBindingHeader(
    public val local: NativeVaultScope,
    public val conversation: String,
    public val epoch: Long,
    public val membership: String,
    public val authority: NativeRatchetParty,
    public val targetCount: Int,
    packet: ByteArray,
    membershipPages: List<String>,
    bindingPages: List<String>
) {
    /**
     * These declarations come before init, so encoded() in the init block sees the copied packet
     * and lists. A caller that later changes its own array cannot alter the header.
     */
    private val packet = packet.copyOf()
    public val membershipPages: List<String> = Collections.unmodifiableList(ArrayList(membershipPages))
    public val bindingPages: List<String> = Collections.unmodifiableList(ArrayList(bindingPages))
    public val digest: String

    init {
        require(local.vault == "message-state-d1" && authority.scope.realm == local.realm)
        require(conversation.matches(Regex("[A-Za-z0-9_:-]{1,128}")))
        require(epoch in 1..<9_007_199_254_740_992L)
        require(membership.matches(Regex("[0-9a-f]{64}")) && targetCount in 2..32768)
        // Page counts are ceilings: 65 targets need (65+63)/64 = 2 membership pages but (65+62)/64
        // = 1 binding page, and 2 targets need one of each.
        require(this.packet.size in 100..2200 && this.membershipPages.size ==
            (targetCount + 63) / 64 && this.bindingPages.size == (targetCount + 62) / 64)
        (this.membershipPages + this.bindingPages).forEach {
            require(it.matches(Regex("[0-9a-f]{64}")))
        }
        val encoded = encoded()
        digest = try {
            val domain = "pearl/native-group-session-catalog/draft1".toByteArray(Charsets.US_ASCII)
            NativeWire.hex(NativeWire.hash(NativeWire.frame(listOf(domain, encoded))))
        } finally {
            // The encoding is wiped even when hashing throws.
            encoded.fill(0)
        }
    }

    /**
     * Returns a fresh copy on each call, so the stored packet stays unchanged.
     */
    public fun signedHeader(): ByteArray = packet.copyOf()

    public fun encoded(): ByteArray = NativeRatchetCrypto.frame { out ->
        // ASCII "PGSH" magic
        out.writeInt(0x5047_5348)
        out.writeInt(1)
        NativeRatchetCrypto.text(out, "pearl-shared-native-ratchet-draft2")
        NativeRatchetCrypto.text(out, local.realm)
        NativeRatchetCrypto.text(out, local.account)
        out.writeLong(local.epoch)
        NativeRatchetCrypto.text(out, local.device)
        NativeRatchetCrypto.text(out, conversation)
        out.writeLong(epoch)
        out.write(NativeMessagingFanoutCodec.unhex(membership))
        val authorityBytes = NativeMessagingFanoutMembership.partyBytes(authority)
        try { out.writeInt(authorityBytes.size); out.write(authorityBytes) }
            finally { authorityBytes.fill(0) }
        out.writeInt(targetCount)
        out.writeInt(packet.size)
        out.write(packet)
        listOf(membershipPages, bindingPages).forEach { tree ->
            out.writeInt(tree.size)
            tree.forEach { out.write(NativeMessagingFanoutCodec.unhex(it)) }
        }
    }.also { require(it.size <= 65536) }
}
