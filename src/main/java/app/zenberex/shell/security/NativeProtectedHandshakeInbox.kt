/*
 * Keeps received handshake offers in encrypted message state so that a later initiator preparation
 * or first inbound message can reuse the stored proof. retain checks that the local device is the
 * addressed party, then, inside a peer transaction, verifies the proof and any referenced prekey
 * against device certificates and writes a framed record plus an index entry. prepareInitiator and
 * acceptFirst read the record back through stored and pass it to NativeProtectedMessagingAdapter.
 * Group bindings also need a current verified membership whose signed header equals the one saved
 * with the offer, and byte arrays are zero-filled once used.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

class NativeProtectedHandshakeInbox(private val stores: NativeMessagingVaults) {
    /**
     * Captured once at construction; retain compares the offer's addressed party against its
     * account, device, epoch and realm.
     */
    private val local = stores.localMessagingScope()

    companion object {
        private const val INDEX = "protected/handshake-inbox-index"
        // retain refuses a new binding once 64 are indexed, and index rejects any stored index
        // sized for more.
        private const val MAX_BINDINGS = 64
    }

    /**
     * Returns true when a new record is written and false when an identical record already exists;
     * a different record for the same binding, or any failed check, throws instead.
     */
    fun retain(
        offer: NativeProtectedHandshakeOffer,
        now: Long,
        membership: NativeVerifiedMembership? = null
    ): Boolean {
        require(now > 0L && offer.expiresAt > now)
        val binding = offer.binding
        // For a "prekey" offer the local device is the initiator; for any other kind it is the
        // responder.
        val localParty = if (offer.kind == "prekey") binding.initiator else binding.responder
        require(
            localParty.scope.account == local.account &&
                localParty.device == local.device &&
                localParty.scope.epoch == local.epoch &&
                localParty.scope.realm == local.realm
        )
        val proofBytes = offer.proof()
        val prekey = offer.referencedPrekey()
        val header = offer.signedMembershipHeader()
        try {
        // Null for bindings without a group authority; otherwise the peer snapshot revision,
        // passed to the transaction below as expectedPeerRevision.
        val membershipRevision = requireMembership(binding, membership, header)
        // Stored record: magic, version, kind, then length-prefixed binding, proof, referenced prekey and membership header.
        val plaintext = NativeRatchetCrypto.frame {
            writeInt(1346914609)
            writeInt(1)
            writeByte(if (offer.kind == "prekey") 1 else 2)
            // A missing prekey or header is written as a zero-length part, which stored reads back
            // as null.
            for (part in listOf(binding.encoded(), proofBytes, prekey ?: ByteArray(0), header ?: ByteArray(0))) {
                writeInt(part.size)
                write(part)
            }
        }
        try {
            val sender = if (localParty == binding.initiator) binding.responder else binding.initiator
            return stores.peers.messagingTransaction(
                accounts = setOf(sender.scope.account),
                stateIds = setOf(INDEX, id(binding)),
                expectedPeerRevision = membershipRevision
            ) { rosters, state, _ ->
                NativeMessagingRatchet(stores, binding).verify(rosters)
                // The proof must be signed by the sender's device certificate; the left flag is
                // true only for prekey offers.
                val checked = verify(binding, proofBytes, offer.kind == "prekey", certificateOf(rosters, sender), now)
                // The offer's declared expiry and digest must match the signed expiry and the hex
                // hash of the proof bytes.
                require(checked.expires == offer.expiresAt && offer.digest == NativeWire.hex(NativeWire.hash(proofBytes)))
                if (prekey != null) {
                    // The referenced prekey is checked as a left-side proof signed by the
                    // responder, and the response may not outlive it.
                    val reference = verify(binding, prekey, true, certificateOf(rosters, binding.responder), now)
                    require(checked.expires <= reference.expires && NativeRatchetCrypto.same(checked.reference, NativeWire.hash(prekey)))
                } else require(offer.kind == "prekey")
                // Retaining the same offer twice returns false; a differing stored record fails
                // the require, and the previous bytes are wiped either way.
                val previous = state.get(id(binding))
                if (previous != null) {
                    try {
                        require(NativeRatchetCrypto.same(previous, plaintext))
                        return@messagingTransaction false
                    } finally {
                        previous.fill(0)
                    }
                }
                val indexed = index(state)
                // Fails when the index is full or already lists this binding although no record
                // was found.
                require(indexed.size < MAX_BINDINGS && !indexed.contains(NativeWire.hex(binding.digest())))
                state.put(id(binding), plaintext)
                // Index record: magic, version, count, then one 32-byte binding digest per entry.
                val updated = NativeRatchetCrypto.frame {
                    writeInt(1346914648)
                    writeInt(1)
                    writeInt(indexed.size + 1)
                    // Existing entries keep their order and the new digest goes last; with 3
                    // entries the record becomes count 4 and 12 + 4×32 = 140 bytes.
                    for (value in indexed + NativeWire.hex(binding.digest())) write(NativeMessagingFanoutCodec.unhex(value))
                }
                try {
                    state.put(INDEX, updated)
                } finally {
                    updated.fill(0)
                }
                true
            }
        } finally {
            plaintext.fill(0)
        }
        } finally {
            proofBytes.fill(0)
            prekey?.fill(0)
            header?.fill(0)
        }
    }

    fun prepareInitiator(
        binding: NativeRatchetBinding,
        now: Long,
        membership: NativeVerifiedMembership? = null
    ): NativeRatchetHandshakeProofPlan {
        // Kind 1 marks a prekey offer, the only kind where the local device initiates.
        stored(binding).use { item ->
            require(item.kind == 1)
            // Membership is checked again against current state at use time, not only when the
            // offer was retained.
            requireMembership(binding, membership, item.header)
            return NativeProtectedMessagingAdapter(stores, membership).prepareInitiator(binding, item.proof, now)
        }
    }

    fun acceptFirst(
        incoming: NativeProtectedIncoming,
        now: Long,
        membership: NativeVerifiedMembership? = null
    ): Boolean {
        // Same as the overload below but without an expected peer revision.
        return acceptFirstChecked(incoming, now, membership, null)
    }

    fun acceptFirst(
        incoming: NativeProtectedIncoming,
        now: Long,
        membership: NativeVerifiedMembership? = null,
        expectedPeerRevision: NativePeerTrustRevision
    ): Boolean {
        return acceptFirstChecked(incoming, now, membership, expectedPeerRevision)
    }

    private fun acceptFirstChecked(
        incoming: NativeProtectedIncoming,
        now: Long,
        membership: NativeVerifiedMembership?,
        expectedPeerRevision: NativePeerTrustRevision?
    ): Boolean {
        stored(incoming.binding).use { item ->
            require(item.kind == 2)
            requireMembership(incoming.binding, membership, item.header)
            // stored guarantees kind 2 records carry a prekey; the published handshake is closed
            // after receive returns.
            return NativeRatchetPublishedHandshake(requireNotNull(item.prekey), item.proof).use { handshake ->
                val adapter = NativeProtectedMessagingAdapter(stores, membership)
                if (expectedPeerRevision == null) adapter.receive(incoming, now, membership, handshake)
                else adapter.receive(incoming, now, membership, handshake, expectedPeerRevision)
            }
        }
    }

    /**
     * Keyed by the same hex binding digest that the index lists.
     */
    private fun id(binding: NativeRatchetBinding): String = "protected/handshake-inbox/" + NativeWire.hex(binding.digest())

    private fun stored(binding: NativeRatchetBinding): Stored {
        stores.requireActive()
        // Index and record are read in one transaction; a record whose binding is not indexed
        // fails the require, and an indexed binding without a record throws
        // NativeOutgoingUnavailable.
        val bytes = stores.messageState.transaction(setOf(INDEX, id(binding))) { state ->
            require(NativeWire.hex(binding.digest()) in index(state))
            state.get(id(binding)) ?: throw NativeOutgoingUnavailable()
        }
        try {
            // Size is capped before any parsing.
            require(bytes.size <= 12_000)
            val input = ByteBuffer.wrap(bytes)
        require(input.int == 1346914609 && input.int == 1)
        val kind = input.get().toInt().and(0xff)
        require(kind in 1..2)
        val stored = NativeMessagingFanoutCodec.binding(NativeRatchetCrypto.bytes(input, 2_048))
        // The decoded binding must equal the requested one, so a record cannot be used under
        // another id.
        require(stored == binding)
        val proof = NativeRatchetCrypto.bytes(input, 4_248)
        var prekey: ByteArray? = null
        var header: ByteArray? = null
        return try {
            prekey = NativeRatchetCrypto.bytes(input, 4_248, true).takeIf { it.isNotEmpty() }
            header = NativeRatchetCrypto.bytes(input, 2_200, true).takeIf { it.isNotEmpty() }
            // The record must be fully consumed, and a prekey must be present exactly when kind is
            // 2.
            require(!input.hasRemaining() && (kind == 1) == (prekey == null))
            Stored(kind, stored, proof, prekey, header)
            } catch (error: Exception) {
                proof.fill(0)
                prekey?.fill(0)
                header?.fill(0)
                throw error
            }
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Checks the binding is current, then allows no membership or header for non-group bindings;
     * for group bindings returns the peer snapshot revision the registry check used.
     */
    private fun requireMembership(
        binding: NativeRatchetBinding,
        membership: NativeVerifiedMembership?,
        header: ByteArray?
    ): NativePeerTrustRevision? {
        NativeProtectedMessagingAdapter(stores, membership).requireCurrentBinding(binding)
        if (binding.groupAuthority == null) {
            require(membership == null && header == null)
            return null
        }
        requireNotNull(membership)
        val membershipRevision = stores.peers.snapshotRevision()
        NativeMessagingGroupRegistry(stores).requireCurrent(membership, membershipRevision)
        require(
            membership.conversation == binding.conversation &&
                membership.authority.certificate == binding.groupAuthority &&
                binding.initiator in membership.targets &&
                binding.responder in membership.targets
        )
        val signed = membership.signedHeader()
        try {
            // A null stored header fails here, as does any byte difference from the membership's
            // signed header.
            require(NativeRatchetCrypto.same(signed, requireNotNull(header)))
        } finally {
            signed.fill(0)
        }
        return membershipRevision
    }

    private fun index(state: NativeVaultTransaction): List<String> {
        val bytes = state.get(INDEX) ?: return emptyList()
        try {
            // A 12-byte header plus up to 64 digests of 32 bytes, so 12 to 2,060 bytes.
            require(bytes.size in 12..<12 + 32 * MAX_BINDINGS + 1)
            val input = ByteBuffer.wrap(bytes)
            require(input.int == 1346914648 && input.int == 1)
            val count = input.int
            // The count must match the remaining bytes exactly; a count of 2 needs 64 bytes after
            // the header.
            require(count in 0..MAX_BINDINGS && input.remaining() == count * 32)
            val values = ArrayList<String>(count)
            repeat(count) {
                val digest = ByteArray(32)
                input.get(digest)
                values += NativeWire.hex(digest)
            }
            // A duplicated digest rejects the whole index.
            require(values.distinct().size == values.size)
            return values
        } finally {
            bytes.fill(0)
        }
    }

    private fun certificateOf(rosters: Map<String, NativeDeviceRoster>, party: NativeRatchetParty): NativeDeviceCertificate {
        // Local parties come from the local roster, others from the transaction's rosters;
        // getValue throws when the account is absent.
        val roster = if (party.scope.account == local.account) stores.localDeviceRoster() else rosters.getValue(party.scope.account)
        return roster.device(party.device) ?: throw NativePeerUnverified()
    }

    private fun verify(
        binding: NativeRatchetBinding,
        purported: ByteArray,
        left: Boolean,
        signer: NativeDeviceCertificate,
        now: Long
    ): Checked {
        // Layout is a length-prefixed signed body of up to 4,096 bytes followed by a
        // length-prefixed signature of up to 144 bytes.
        require(purported.size in 281..<4_249)
        val input = ByteBuffer.wrap(purported)
        val signed = NativeRatchetCrypto.bytes(input, 4_096)
        val signature = NativeRatchetCrypto.bytes(input, 144)
        require(!input.hasRemaining() && signature.size >= 8)
        // The signature is checked over the signer's scoped context before any signed field is
        // parsed.
        require(
            NativeP256.verify(
                signer.signingPublic(),
                signer.scope.context("pearl/shared-native/handshake-proof/draft2", signed),
                signature
            )
        )
        val item = ByteBuffer.wrap(signed)
        // The trailing tag must be 1 for prekey proofs and 2 for responses.
        require(
            item.int == 1347569744 &&
                item.int == 1 &&
                item.int == 2 &&
                item.get().toInt() == if (left) 1 else 2
        )
        val digest = ByteArray(32)
        item.get(digest)
        require(NativeRatchetCrypto.same(digest, binding.digest()))
        val flags = ByteArray(32).also(item::get)
        // The first non-zero flag byte selects the validity window, reference and handshake body that follow.
        repeat(flags.size) { index ->
            if (flags[index].toInt() != 0) {
                val created = item.long
                val expires = item.long
                // created must not be after now, expires must be after now, and the window may be
                // at most 600,000 in now's units: created 1,000 with expires 600,500 passes,
                // expires 601,001 fails.
                require(created > 0 && created <= now && expires > now && expires > created && expires - created <= 600_000)
                val reference = ByteArray(32).also(item::get)
                // Prekey proofs carry an all-zero reference; responses must reference a prekey.
                if (left) require(reference.all { it.toInt() == 0 }) else require(reference.any { it.toInt() != 0 })
                val handshake = NativeRatchetCrypto.bytes(item, 3_241)
                // Left bodies are 4+4+32+65+1,568 = 1,673 bytes; responses add a 1,568-byte
                // ciphertext for 3,241.
                require(!item.hasRemaining() && handshake.size == if (left) 1_673 else 3_241)
                val fields = ByteBuffer.wrap(handshake)
                require(fields.int == if (left) 1347571761 else 1347569713)
                require(fields.int == 1)
                val bindingDigest = ByteArray(32).also(fields::get)
                require(NativeRatchetCrypto.same(bindingDigest, binding.digest()))
                val ratchetKey = ByteArray(65).also(fields::get)
                NativeRatchetCrypto.point(ratchetKey)
                val kemPublic = ByteArray(1_568).also(fields::get)
                require(NativeMlKem.publicKeyValid(kemPublic))
                if (!left) {
                    // Skip the KEM ciphertext carried by non-prekey handshakes.
                    fields.position(fields.position() + 1_568)
                }
                require(!fields.hasRemaining())
                return Checked(expires, reference)
            }
        }
        // An all-zero flags block carries no body and is rejected with the same exception type
        // require throws.
        throw IllegalArgumentException("Failed requirement.")
    }

    private data class Checked(val expires: Long, val reference: ByteArray)

    private class Stored(
        val kind: Int,
        val binding: NativeRatchetBinding,
        val proof: ByteArray,
        val prekey: ByteArray?,
        val header: ByteArray?
    ) : AutoCloseable {
        /**
         * Wipes every array, so a Stored's contents cannot be used after its use block ends.
         */
        override fun close() {
            proof.fill(0)
            prekey?.fill(0)
            header?.fill(0)
        }
    }
}
