/*
 * Holds a checked set of pairwise ratchet bindings between the local device and every other device
 * involved in one conversation, and turns it into a binary frame. Both factories go through the
 * private constructor, whose init checks run on every instance: candidate builds from the live
 * local scope and then calls requireCurrent against the current rosters, while decode parses the
 * frame that encoded writes. checkpoint hashes a tagged copy of that same frame, so equal frames
 * give equal checkpoints.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.util.Collections

class NativeProtectedBindings private constructor(
    val local: NativeVaultScope,
    val peer: NativeRecoveryScope,
    val conversation: String,
    bindings: List<NativeRatchetBinding>,
) {
    /**
     * The list is copied and wrapped, so later changes to the caller's list do not reach this
     * instance.
     */
    val bindings: List<NativeRatchetBinding> = Collections.unmodifiableList(ArrayList(bindings))

    init {
        require(local.vault == "message-state-d1" && peer.realm == local.realm)
        require(ID.matches(conversation))
        // Allows 1 to 63 bindings, and duplicates are found by equality.
        require(bindings.size in 1..<MAX_PEER_DEVICES && bindings.distinct().size == bindings.size)
        // Every binding must belong to this conversation and carry no group authority.
        require(bindings.all { it.conversation == conversation && it.groupAuthority == null })
    }

    fun encoded(): ByteArray =
        NativeRatchetCrypto.frame {
            writeInt(MAGIC)
            writeInt(VERSION)
            // decode requires this same value after MAGIC and VERSION.
            writeInt(2)
            NativeRatchetCrypto.text(this, local.realm)
            NativeRatchetCrypto.text(this, local.account)
            writeLong(local.epoch)
            NativeRatchetCrypto.text(this, local.device)
            NativeRatchetCrypto.text(this, conversation)
            // The peer realm is not written. decode reuses the local realm, which init already
            // requires to match.
            NativeRatchetCrypto.text(this, peer.account)
            writeLong(peer.epoch)
            writeInt(bindings.size)
            // Each binding is written as its byte size followed by its own encoding.
            for (binding in bindings) {
                val encoded = binding.encoded()
                writeInt(encoded.size)
                write(encoded)
            }
        }

    /**
     * Throws unless the bindings pair the local party with exactly the other current parties: the
     * other devices in the local roster, plus the peer roster's devices when the peer is another
     * account.
     */
    fun requireCurrent(stores: NativeMessagingVaults) {
        // One ratchet party per certified device in the roster.
        fun NativeDeviceRoster.parties(): List<NativeRatchetParty> =
            devices().map { certificate ->
                NativeRatchetParty(
                    scope,
                    certificate.device,
                    NativeWire.hex(certificate.digest()),
                    revision,
                    NativeWire.hex(digest()),
                )
            }

        require(stores.localMessagingScope() == local)
        val selfRoster = stores.localDeviceRoster()
        // Reusing selfRoster for a same-account peer lets the identity check below skip adding its
        // parties twice.
        val peerRoster = if (peer.account == local.account) selfRoster else
            stores.peers.current(peer.account)
        require(peerRoster.scope == peer)
        // single throws if the local device is missing from the roster or listed more than once.
        val localParty = selfRoster.parties().single { it.device == local.device }
        val expected = (selfRoster.parties() + if (peerRoster === selfRoster) emptyList() else peerRoster.parties())
            .filter { it != localParty }
            .associateBy { NativeMessagingFanoutMembership.key(it) }
        val bound = bindings.map { binding ->
            val roles = listOf(binding.initiator, binding.responder)
            // Rejects a binding where the local party fills both roles or neither.
            require(roles.count { it == localParty } == 1)
            if (binding.initiator == localParty) binding.responder else binding.initiator
        }
        require(bound.size == expected.size)
        require(bound.map { NativeMessagingFanoutMembership.key(it) }.distinct().size == bound.size)
        // Full equality is required, not just a matching key, so a party with a stale revision or
        // digest fails.
        require(bound.all { expected[NativeMessagingFanoutMembership.key(it)] == it })
    }

    fun checkpoint(): CharArray {
        val digest = NativeWire.hash(
            NativeRatchetCrypto.frame {
                NativeRatchetCrypto.text(this, DRAFT)
                val encoded = encoded()
                writeInt(encoded.size)
                write(encoded)
            },
        )
        return NativeWire.hex(digest).toCharArray()
    }

    companion object {
        // "PBA1"
        private const val MAGIC = 0x50424131
        private const val VERSION = 1
        private const val MAX_PEER_DEVICES = 64
        private const val DRAFT = "pearl/native-protected/binding-approval/draft1"
        private val ID = Regex("[A-Za-z0-9_:-]{1,128}")

        /**
         * Reads a bounded byte field and accepts it only if it survives a US-ASCII round trip,
         * which rejects non-ASCII bytes.
         */
        private fun read(buffer: ByteBuffer, maxBytes: Int): String {
            val bytes = NativeRatchetCrypto.bytes(buffer, maxBytes)
            val text = String(bytes, Charsets.US_ASCII)
            require(NativeRatchetCrypto.same(bytes, text.toByteArray(Charsets.US_ASCII)))
            return text
        }

        internal fun candidate(
            stores: NativeMessagingVaults,
            peer: NativeRecoveryScope,
            conversation: String,
            bindings: List<NativeRatchetBinding>,
        ): NativeProtectedBindings {
            val candidate = NativeProtectedBindings(stores.localMessagingScope(), peer, conversation, bindings)
            candidate.requireCurrent(stores)
            return candidate
        }

        internal fun decode(bytes: ByteArray): NativeProtectedBindings {
            // Accepts frames from 150 bytes up to 128 KiB.
            require(bytes.size in 150..128 * 1024)
            val buffer = ByteBuffer.wrap(bytes)
            require(buffer.int == MAGIC && buffer.int == VERSION && buffer.int == 2)
            val realm = read(buffer, 256)
            val account = read(buffer, 128)
            val localEpoch = buffer.long
            val device = read(buffer, 128)
            val conversation = read(buffer, 128)
            val peerScope = NativeRecoveryScope(read(buffer, 128), buffer.long, realm)
            val count = buffer.int
            // Each record needs at least 104 remaining bytes, so a count the buffer cannot hold
            // fails before any parsing. Example: 1000 remaining bytes allow at most 9 records.
            require(count in 1..<MAX_PEER_DEVICES && count <= buffer.remaining() / 104)
            val records = List(count) {
                NativeMessagingFanoutCodec.binding(NativeRatchetCrypto.bytes(buffer, 2 * 1024))
            }
            // Trailing bytes after the last record are rejected.
            require(!buffer.hasRemaining())
            // Only the init checks run here. decode does not call requireCurrent.
            return NativeProtectedBindings(
                NativeVaultScope(account, device, "message-state-d1", localEpoch, realm),
                peerScope,
                conversation,
                records,
            )
        }
    }
}
