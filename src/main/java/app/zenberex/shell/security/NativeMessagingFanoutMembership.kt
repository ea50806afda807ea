/*
 * Builds and checks signed group-membership records. Targets are sorted by key, split into pages
 * of up to 64 encoded parties, and the pages are hashed into one root. unsigned returns a header
 * that commits to the authority, the epoch chain and that root, along with the pages; the caller
 * signs the header under proofContext and wraps it with packet. verify reverses the path: it
 * checks the signature, recomputes the root from the received pages, ties the authority to the
 * approval and the certificate, and then decodes every page.
 */
package app.zenberex.shell.security

import app.zenberex.shell.security.NativeRatchetCrypto.bytes
import app.zenberex.shell.security.NativeRatchetCrypto.frame
import app.zenberex.shell.security.NativeRatchetCrypto.hash
import app.zenberex.shell.security.NativeRatchetCrypto.same
import app.zenberex.shell.security.NativeRatchetCrypto.text
import java.nio.ByteBuffer
import kotlin.math.min

object NativeMessagingFanoutMembership {
    const val MAX_TARGETS: Int = 32768
    const val PAGE_TARGETS: Int = 64
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
    /**
     * Accounts and devices share one key space, and this key drives both the duplicate check and
     * the page order.
     */
    fun key(party: NativeRatchetParty): String = "${party.scope.account}/${party.device}"
    /**
     * Field order here must match the reads in party, because neither side writes any tags.
     */
    internal fun partyBytes(party: NativeRatchetParty): ByteArray = frame {
        text(this, party.scope.realm); text(this, party.scope.account); writeLong(party.scope.epoch)
        text(this, party.device); text(this, party.certificate); writeLong(party.rosterRevision); text(this, party.roster)
    }
    /**
     * The field order must match partyBytes. Any trailing bytes are rejected, so each record has
     * exactly one encoding.
     */
    internal fun party(data: ByteBuffer): NativeRatchetParty {
        // Reads a bounded field and rejects bytes that are not plain ASCII.
        fun text(max: Int): String = bytes(data, max).let { raw -> raw.toString(Charsets.US_ASCII).also { require(same(raw, it.toByteArray(Charsets.US_ASCII))) } }
        val realm = text(256); val account = text(128); val epoch = data.long
        val party = NativeRatchetParty(
            NativeRecoveryScope(account, epoch, realm),
            text(128),
            text(64),
            data.long,
            text(64),
        )
        require(!data.hasRemaining())
        return party
    }
    fun pages(targets: List<NativeRatchetParty>): List<ByteArray> {
        // Duplicate keys are rejected. For example, 130 targets become pages of 64, 64 and 2
        // parties, with page indexes 0 to 2.
        require(targets.size in 1..MAX_TARGETS && targets.map(NativeMessagingFanoutMembership::key).distinct().size == targets.size)
        return targets.sortedBy(NativeMessagingFanoutMembership::key).chunked(PAGE_TARGETS).mapIndexed { index, page ->
            frame { writeInt(0x50474d50); writeInt(1); writeInt(index); writeInt(page.size); page.forEach { party -> val bytes = partyBytes(party); writeInt(bytes.size); write(bytes) } }
        }
    }
    fun root(pages: List<ByteArray>): ByteArray {
        require(pages.size in 1..512 && pages.all { it.size <= 65536 })
        // Each leaf hash includes the page index and length. Leaves and inner nodes use different
        // tags, so a node hash cannot pass as a page hash.
        var level = pages.mapIndexed { index, bytes -> hash(frame { text(this, "pearl/group-membership/page/draft1"); writeInt(index); writeInt(bytes.size); write(bytes) }) }
        // An odd node at the end of a level is paired with itself.
        while (level.size > 1) {
            level = level.chunked(2).map { pair ->
                hash(frame { text(this, "pearl/group-membership/node/draft1"); write(pair[0]); write(if (pair.size > 1) pair[1] else pair[0]) })
            }
        }
        return level.single()
    }
    fun unsigned(conversation: String, epoch: Long, previous: String, authority: NativeRatchetParty, targets: List<NativeRatchetParty>): Pair<ByteArray, List<ByteArray>> {
        // Epoch 1 must have an all-zero previous value, and any later epoch must have a previous
        // value that is not all zeros. Every target must be in the authority's realm.
        require(conversation.matches(Regex("[A-Za-z0-9_:-]{1,128}")) && epoch in 1L until 9007199254740992L && previous.matches(Regex("[0-9a-f]{64}")) && (epoch == 1L) == previous.all { it == '0' } && targets.all { it.scope.realm == authority.scope.realm })
        val pageBytes = pages(targets)
        val unsigned = frame {
            writeInt(0x50474d48); writeInt(1); writeInt(2); text(this, authority.scope.realm); text(this, conversation); writeLong(epoch); text(this, previous)
            val authorityBytes = partyBytes(authority); writeInt(authorityBytes.size); write(authorityBytes); writeInt(targets.size); writeInt(pageBytes.size); write(root(pageBytes))
        }
        return unsigned to pageBytes
    }
    fun proofContext(authority: NativeDeviceCertificate, unsigned: ByteArray): ByteArray = authority.scope.context("pearl/group-membership/proof/draft1", unsigned)
    fun packet(unsigned: ByteArray, signature: ByteArray): ByteArray = frame {
        // These limits match the reads bytes(data, 2048) and bytes(data, 144) in verify.
        require(unsigned.size <= 2048 && signature.size in 8 until 145)
        writeInt(unsigned.size); write(unsigned); writeInt(signature.size); write(signature)
    }
    fun verify(approval: NativeGroupAuthorityApprovalReceipt, certificate: NativeDeviceCertificate, incomingPacket: ByteArray, incomingPages: List<ByteArray>): NativeVerifiedMembership {
        require(incomingPacket.size <= 2200 && incomingPages.size in 1..512 && incomingPages.all { it.size <= 65536 })
        // The checks run on these copies, which are also what gets returned, so later changes to
        // the caller's arrays cannot alter a verified result.
        val packet = incomingPacket.copyOf(); val pageBytes = incomingPages.map { it.copyOf() }
        val data = ByteBuffer.wrap(packet); val unsigned = bytes(data, 2048); val signature = bytes(data, 144)
        // The signature is checked before any header field is parsed.
        require(!data.hasRemaining() && NativeP256.verify(certificate.signingPublic(), proofContext(certificate, unsigned), signature))
        val body = ByteBuffer.wrap(unsigned)
        require(body.int == 0x50474d48 && body.int == 1 && body.int == 2)
        fun text(max: Int): String = bytes(body, max).let { raw -> raw.toString(Charsets.US_ASCII).also { require(same(raw, it.toByteArray(Charsets.US_ASCII))) } }
        val realm = text(256); val conversation = text(128); val epoch = body.long; val previous = text(64)
        val authority = party(ByteBuffer.wrap(bytes(body, 1024))); val targetCount = body.int; val pageCount = body.int; val pageRoot = ByteArray(32).also { body.get(it) }
        // The page count must be the ceiling of targets over 64; for example, 65 targets require 2
        // pages. The authority must match both the approval and the certificate digest.
        require(!body.hasRemaining() && approval.realm == realm && approval.conversation == conversation && epoch in 1L until 9007199254740992L && previous.matches(Regex("[0-9a-f]{64}")) && (epoch == 1L) == previous.all { it == '0' } && targetCount in 1..MAX_TARGETS && pageCount == (targetCount + 63) / 64 && pageBytes.size == pageCount && same(pageRoot, root(pageBytes)) && authority.scope == approval.authority.scope && authority.device == approval.authority.device && authority.certificate == approval.authority.certificate && certificate.scope == authority.scope && certificate.device == authority.device && hex(certificate.digest()) == authority.certificate)
        val targets = pageBytes.flatMapIndexed { index, raw ->
            require(raw.size in 16..65536); val page = ByteBuffer.wrap(raw)
            // Only the last page may be short. For example, with 130 targets, page 2 must hold
            // min(64, 130 - 128) = 2 parties.
            require(page.int == 0x50474d50 && page.int == 1 && page.int == index); val count = page.int; require(count == min(PAGE_TARGETS, targetCount - index * PAGE_TARGETS)); List(count) { party(ByteBuffer.wrap(bytes(page, 1024))) }.also { require(!page.hasRemaining()) }
        }
        // The keys must be strictly ascending, as pages produces them, and the authority must
        // itself be one of the targets.
        require(targets.all { it.scope.realm == realm } && targets.map(NativeMessagingFanoutMembership::key) == targets.map(NativeMessagingFanoutMembership::key).distinct().sorted() && targets.isNotEmpty() && targets.any { it == authority })
        return NativeVerifiedMembership.verified(realm, conversation, epoch, previous, authority, targets, packet, pageBytes)
    }
}
