/*
 * Builds and parses a paged, hash-committed encoding of a group's pairwise ratchet bindings.
 * create checks the bindings against a verified membership, sorts them by remote-party key, frames
 * them into pages and returns a header that commits to each page via pageHash. Readers call header
 * first, then page, which checks one binding page against the header's hash before decoding it.
 * Byte arrays holding secrets are zeroed after use or on failure.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.util.Collections
import kotlin.math.min

object NativeProtectedGroupBindingCodec {
    /**
     * Every binding page except the last must be full when read back.
     */
    const val PAGE_BINDINGS = 64
    const val MAX_HEADER = 64 * 1024
    const val MAX_PAGE = 144 * 1024

    /**
     * Closing zeroes both page lists in place; the header is left as it is.
     */
    class Staged(
        val header: NativeProtectedGroupBindingHeader,
        val membershipPages: List<ByteArray>,
        val bindingPages: List<ByteArray>,
    ) : AutoCloseable {
        override fun close() {
            membershipPages.forEach { it.fill(0) }
            bindingPages.forEach { it.fill(0) }
        }
    }

    /**
     * Exactly one party must match the local account, device, epoch and realm, and both must share
     * the local realm, so bindings with oneself or between two other parties fail; the other party
     * is returned.
     */
    fun remote(local: NativeVaultScope, binding: NativeRatchetBinding): NativeRatchetParty {
        val localParties = listOf(binding.initiator, binding.responder).filter {
            it.scope.account == local.account && it.device == local.device && it.scope.epoch == local.epoch && it.scope.realm == local.realm
        }
        require(localParties.size == 1 && listOf(binding.initiator, binding.responder).all { it.scope.realm == local.realm })
        return if (binding.initiator == localParties.single()) binding.responder else binding.initiator
    }

    fun create(
        local: NativeVaultScope,
        membership: NativeVerifiedMembership,
        bindings: List<NativeRatchetBinding>,
    ): NativeProtectedGroupBindingCodec.Staged {
        // Realm is checked here because the local target match below ignores it.
        require(local.realm == membership.realm && bindings.size in 1..32_767)
        val localTarget = membership.targets.singleOrNull {
            it.scope.account == local.account && it.device == local.device && it.scope.epoch == local.epoch
        } ?: throw NativeGroupAuthorityUnapproved()
        val remoteTargets = membership.targets.filterNot { it == localTarget }.associateBy(NativeMessagingFanoutMembership::key)
        val ordered = bindings.sortedWith(BindingKeyComparator(local))
        // One binding per remote target is required; targets sharing a key collapse to one map
        // entry.
        require(ordered.size == remoteTargets.size)
        require(ordered.map { NativeMessagingFanoutMembership.key(remote(local, it)) }.distinct().size == ordered.size)
        // Each binding must name the exact registered target, include the local target, and carry
        // the membership's conversation and authority certificate.
        ordered.forEach {
            val target = remote(local, it)
            require(
                remoteTargets[NativeMessagingFanoutMembership.key(target)] == target &&
                    (it.initiator == localTarget || it.responder == localTarget) &&
                    it.conversation == membership.conversation &&
                    it.groupAuthority == membership.authority.certificate
            )
        }
        // Declared outside the try so the catch can zero pages built before a failure.
        val bindingPages = mutableListOf<ByteArray>()
        var targetPages: List<ByteArray> = emptyList()
        return try {
            ordered.chunked(PAGE_BINDINGS).forEachIndexed { pageIndex, page ->
                val bytes = NativeRatchetCrypto.frame {
                    // binding page magic "PGSP"
                    writeInt(0x50475350)
                    writeInt(1)
                    writeInt(pageIndex)
                    writeInt(page.size)
                    page.forEach {
                        val encoded = it.encoded()
                        try {
                            writeInt(encoded.size)
                            write(encoded)
                        } finally {
                            encoded.fill(0)
                        }
                    }
                }
                bindingPages += bytes
                // Checked after adding the page so an oversized page is still wiped by the catch.
                require(bytes.size <= MAX_PAGE)
            }
            // The assignment lets the catch wipe these pages if building the header throws.
            val finalTargetPages = membership.targetPages().also { targetPages = it }
            val signed = membership.signedHeader()
            val header = try {
                NativeProtectedGroupBindingHeader(
                    local = local,
                    conversation = membership.conversation,
                    epoch = membership.epoch,
                    membership = membership.digest,
                    authority = membership.authority,
                    targetCount = membership.targets.size,
                    packet = signed,
                    membershipPages = finalTargetPages.mapIndexed { index, bytes -> pageHash("membership", index, bytes) },
                    bindingPages = bindingPages.mapIndexed { index, bytes -> pageHash("bindings", index, bytes) },
                )
            } finally {
                signed.fill(0)
            }
            NativeProtectedGroupBindingCodec.Staged(header, finalTargetPages, bindingPages)
        } catch (error: Exception) {
            bindingPages.forEach { it.fill(0) }
            targetPages.forEach { it.fill(0) }
            throw error
        }
    }

    /**
     * Hashes the context string, kind, index and length together with the bytes, so equal bytes
     * under another kind or index hash differently; the index limit matches the 512 hashes that
     * header accepts.
     */
    fun pageHash(kind: String, index: Int, bytes: ByteArray): String {
        require(kind == "membership" || kind == "bindings")
        require(index in 0..511 && bytes.size in 16..(if (kind == "membership") MAX_HEADER else MAX_PAGE))
        return NativeWire.hex(NativeWire.hash(NativeRatchetCrypto.frame {
            NativeRatchetCrypto.text(this, "pearl/native-group-session-catalog/page/draft1")
            NativeRatchetCrypto.text(this, kind)
            writeInt(index)
            writeInt(bytes.size)
            write(bytes)
        }))
    }

    /**
     * Fields are read in a fixed order; input outside the size bounds or with trailing bytes is
     * rejected.
     */
    fun header(input: ByteArray): NativeProtectedGroupBindingHeader {
        require(input.size in 350..MAX_HEADER)
        val buffer = ByteBuffer.wrap(input)
        // header magic "PGSH"
        require(buffer.int == 0x50475348 && buffer.int == 1)
        require(buffer.readField(64) == "pearl-shared-native-ratchet-draft2")
        val vault = NativeVaultScope(realm = buffer.readField(256), account = buffer.readField(128), epoch = buffer.long, device = buffer.readField(128), vault = "message-state-d1")
        val conversation = buffer.readField(128)
        val epoch = buffer.long
        val digest = ByteArray(32).also(buffer::get)
        val signedMembership = NativeRatchetCrypto.bytes(buffer, 1024)
        // Only the authority party is taken from the signed packet, which is zeroed right after.
        val authority = try {
            NativeMessagingFanoutMembership.party(ByteBuffer.wrap(signedMembership))
        } finally {
            signedMembership.fill(0)
        }
        val count = buffer.int
        val memberships = NativeRatchetCrypto.bytes(buffer, 2_200)
        return try {
            fun hashes(): List<String> {
                val n = buffer.int
                // Both limits are checked before allocating: 1 to 512 hashes, and n times 32 bytes
                // must remain.
                require(n in 1..512 && n <= buffer.remaining() / 32)
                return List(n) { ByteArray(32).also(buffer::get).let(NativeWire::hex) }
            }
            val membershipPages = hashes()
            val bindingPages = hashes()
            require(!buffer.hasRemaining())
            NativeProtectedGroupBindingHeader(vault, conversation, epoch, NativeWire.hex(digest), authority, count, memberships, membershipPages, bindingPages)
        } finally {
            memberships.fill(0)
        }
    }

    /**
     * Rejects any byte that fails an ASCII round trip, since decoding would silently replace it.
     */
    private fun ByteBuffer.readField(limit: Int): String {
        val bytes = NativeRatchetCrypto.bytes(this, limit)
        return try {
            bytes.toString(Charsets.US_ASCII).also { require(NativeRatchetCrypto.same(bytes, it.toByteArray(Charsets.US_ASCII))) }
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * The page hash is verified against the header before any content is parsed.
     */
    fun page(header: NativeProtectedGroupBindingHeader, index: Int, input: ByteArray): List<NativeRatchetBinding> {
        require(index in header.bindingPages.indices && pageHash("bindings", index, input) == header.bindingPages[index])
        val buffer = ByteBuffer.wrap(input)
        require(buffer.int == 0x50475350 && buffer.int == 1 && buffer.int == index)
        val count = buffer.int
        // Remote bindings number targetCount minus 1, in runs of PAGE_BINDINGS: with 150 targets,
        // pages 0 and 1 hold 64 and page 2 holds 21. Count is also bounded by the remaining bytes
        // before the list is allocated.
        require(count == min(PAGE_BINDINGS, header.targetCount - 1 - index * PAGE_BINDINGS) && count <= buffer.remaining() / 104)
        val bindings = List(count) {
            val bytes = NativeRatchetCrypto.bytes(buffer, 2048)
            try {
                NativeMessagingFanoutCodec.binding(bytes)
            } finally {
                bytes.fill(0)
            }
        }
        require(!buffer.hasRemaining())
        // Keys must equal their distinct sorted form, so they are strictly ascending, as create
        // writes them.
        require(bindings.map { NativeMessagingFanoutMembership.key(remote(header.local, it)) }.let { it == it.distinct().sorted() })
        require(bindings.all { it.conversation == header.conversation && it.groupAuthority == header.authority.certificate })
        return Collections.unmodifiableList(bindings)
    }
}
