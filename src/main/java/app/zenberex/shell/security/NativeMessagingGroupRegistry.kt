/*
 * Keeps group-messaging trust state for each conversation: an approved authority record and a
 * chain of membership epochs, stored in the peer-trust vault under hashed keys. An approval is
 * first prepared as a challenge, then installed once, and a conflicting later approval is refused.
 * Membership proofs are staged by the local authority device, signed outside this class, then
 * attached, which routes them through verifyAndInstall like any received packet. Every vault
 * transaction rechecks the peer snapshot revision captured beforehand, so a trust change during a
 * call throws NativeVaultConflict instead of writing stale data. Parties are accepted only while
 * their roster revision, roster digest and certificate digest still match the current roster.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

class NativeMessagingGroupRegistry(private val stores: NativeMessagingVaults) {

    private val local: NativeVaultScope = stores.localMessagingScope()

    /**
     * The conversation must be 1 to 128 characters from the allowed set, otherwise require throws;
     * it is hashed into the key, so keys keep one length whatever the conversation's length.
     */
    private fun id(conversation: String, kind: String): String {
        require(conversation.matches(Regex("[A-Za-z0-9_:-]{1,128}")))
        return "group/$kind/" + conversation.toByteArray(Charsets.US_ASCII)
            .let(NativeRatchetCrypto::hash).hex()
    }

    /**
     * The local account reads its own roster and any other account reads the peer store; the scope
     * check rejects a roster returned for a different scope.
     */
    private fun roster(scope: NativeRecoveryScope): NativeDeviceRoster {
        require(scope.realm == local.realm)
        val roster = if (scope.account == local.account) stores.localDeviceRoster()
        else stores.peers.current(scope.account)
        require(roster.scope == scope)
        return roster
    }

    /**
     * A party fails here even while its device is still listed if the roster revision, roster
     * digest or certificate digest has moved since the party was built.
     */
    private fun requireParty(party: NativeRatchetParty): NativeDeviceCertificate {
        val roster = roster(party.scope)
        val certificate = roster.device(party.device) ?: throw NativeGroupAuthorityUnapproved()
        require(
            roster.revision == party.rosterRevision &&
                roster.digest().hex() == party.roster &&
                certificate.digest().hex() == party.certificate,
        )
        return certificate
    }

    fun prepareAuthorityApproval(
        conversation: String,
        scope: NativeRecoveryScope,
        device: String,
    ): NativeGroupAuthorityApprovalChallenge {
        // Called only to validate the conversation before any work.
        id(conversation, "authority")
        val revision = stores.peers.snapshotRevision()
        val roster = roster(scope)
        val certificate = roster.device(device) ?: throw NativeGroupAuthorityUnapproved()
        val party = NativeRatchetParty(
            scope, device, certificate.digest().hex(), roster.revision, roster.digest().hex(),
        )
        // Comparing the snapshot revision read before and after building the party ensures the
        // challenge never pairs a party with a revision that changed midway.
        if (revision.encoded() != stores.peers.snapshotRevision().encoded()) {
            throw NativeVaultConflict()
        }
        return NativeGroupAuthorityApprovalChallenge(
            stores, conversation, party, revision,
        )
    }

    fun installAuthorityApproval(
        approval: NativeGroupAuthorityApprovalReceipt,
    ): Boolean {
        require(approval.realm == local.realm)
        // Captured before requireParty and rechecked inside the transaction, so a trust change
        // between the check and the write aborts the install.
        val revision = stores.peers.snapshotRevision()
        requireParty(approval.authority)
        return stores.peerTrust.transaction(
            setOf(id(approval.conversation, "authority")),
        ) { transaction ->
            if (!revision.matches(transaction.revision)) throw NativeVaultConflict()
            val incoming = approval.encoded()
            val stored = transaction.get(id(approval.conversation, "authority"))
            // Reinstalling identical bytes returns false and writes nothing, while different bytes
            // require a handoff; the stored copy is zeroed on both paths.
            if (stored != null) {
                try {
                    if (!NativeRatchetCrypto.same(stored, incoming)) {
                        throw NativeGroupAuthorityHandoffRequired()
                    }
                } finally {
                    stored.fill(0)
                }
                false
            } else {
                transaction.put(id(approval.conversation, "authority"), incoming)
                true
            }
        }
    }

    fun verifyAndInstall(
        conversation: String,
        packet: ByteArray,
        pages: List<ByteArray>,
        expectedRevision: NativePeerTrustRevision? = null,
    ): NativeVerifiedMembership {
        // Uses two transactions: the first reads the approval, the packet is verified outside any
        // transaction, and the second confirms the approval is unchanged before advancing the
        // membership chain.
        val authority = id(conversation, "authority")
        val membership = id(conversation, "membership")
        // attachMembershipProof passes the revision recorded in its plan, so the whole install is
        // pinned to the state the proof was prepared against.
        val expected = expectedRevision ?: stores.peers.snapshotRevision()
        val approval = stores.peerTrust.transaction(setOf(authority)) { transaction ->
            if (!expected.matches(transaction.revision)) throw NativeVaultConflict()
            val stored = transaction.get(authority) ?: throw NativeGroupAuthorityUnapproved()
            try {
                NativeGroupAuthorityApprovalReceipt.fromNativeStorage(stored)
            } finally {
                stored.fill(0)
            }
        }
        val roster = roster(approval.authority.scope)
        val authorityCertificate = roster.device(approval.authority.device)
            ?: throw NativeGroupAuthorityUnapproved()
        require(authorityCertificate.digest().hex() == approval.authority.certificate)
        val verified = NativeMessagingFanoutMembership.verify(
            approval,
            authorityCertificate,
            packet,
            pages,
        )
        // These checks bind the verified result to the requested conversation and the authority's
        // current roster, and require every target to still be current.
        require(verified.conversation == conversation)
        require(verified.authority.rosterRevision == roster.revision)
        require(verified.authority.roster == roster.digest().hex())
        verified.targets.forEach(::requireParty)
        stores.peerTrust.transaction(setOf(authority, membership)) { transaction ->
            if (!expected.matches(transaction.revision)) throw NativeVaultConflict()
            val stored = transaction.get(authority) ?: throw NativeGroupAuthorityUnapproved()
            try {
                // Rejects an approval that was replaced between the two transactions.
                require(NativeRatchetCrypto.same(stored, approval.encoded()))
            } finally {
                stored.fill(0)
            }
            val storedMembership = transaction.get(membership)
            if (storedMembership != null) {
                try {
                    val current = current(storedMembership)
                    // Installing the same digest again returns without writing, so repeated
                    // delivery of one packet succeeds.
                    if (current.second == verified.digest) return@transaction
                    // For example, a stored epoch 4 with digest D accepts only epoch 5 whose
                    // previous is D; the cap keeps epoch plus one inside the range current()
                    // accepts.
                    require(
                        current.first < 9007199254740991L &&
                            verified.epoch == current.first + 1L &&
                            verified.previous == current.second,
                    )
                } finally {
                    storedMembership.fill(0)
                }
            } else {
                // The first membership must be epoch 1 with a previous of 64 zeros.
                require(verified.epoch == 1L && verified.previous == "0".repeat(64))
            }
            // Record layout is 4 + 4 + 8 + 64 = 80 bytes, exactly the size current() demands.
            transaction.put(
                membership,
                NativeRatchetCrypto.frame {
                    writeInt(0x50474D43)
                    writeInt(1)
                    writeLong(verified.epoch)
                    write(verified.digest.toByteArray(Charsets.US_ASCII))
                },
            )
        }
        return verified
    }

    fun requireCurrent(
        membership: NativeVerifiedMembership,
        revision: NativePeerTrustRevision,
    ) {
        require(membership.realm == local.realm)
        requireCurrentReference(
            membership.conversation, membership.epoch, membership.digest, revision,
        )
    }

    fun requireCurrentReference(
        conversation: String,
        epoch: Long,
        digest: String,
        revision: NativePeerTrustRevision,
    ) {
        // Range and format are checked before opening a transaction, so malformed references fail
        // without touching the vault.
        require(epoch in 1L..<9007199254740992L && digest.matches(Regex("[0-9a-f]{64}")))
        stores.peerTrust.transaction(setOf(id(conversation, "membership"))) { transaction ->
            if (!revision.matches(transaction.revision)) throw NativeVaultConflict()
            val stored = transaction.get(id(conversation, "membership"))
                ?: throw NativeGroupAuthorityUnapproved()
            try {
                // Passes only when the stored epoch and digest both equal the reference.
                require(current(stored) == (epoch to digest))
            } finally {
                stored.fill(0)
            }
        }
    }

    fun prepareMembershipProof(
        conversation: String,
        epoch: Long,
        previous: String,
        targets: List<NativeRatchetParty>,
        now: Long,
    ): NativeGroupMembershipProofPlan {
        val revision = stores.peers.snapshotRevision()
        val authorityId = id(conversation, "authority")
        val authority = stores.peerTrust.transaction(
            setOf(authorityId),
        ) { transaction ->
            if (!revision.matches(transaction.revision)) throw NativeVaultConflict()
            val stored = transaction.get(authorityId) ?: throw NativeGroupAuthorityUnapproved()
            try {
                NativeGroupAuthorityApprovalReceipt.fromNativeStorage(stored)
            } finally {
                stored.fill(0)
            }
        }
        // Only the device named as the approved authority can prepare a proof.
        require(
            authority.authority.scope.account == local.account &&
                authority.authority.device == local.device,
        )
        val roster = stores.localDeviceRoster()
        val certificate = roster.device(local.device) ?: throw NativeGroupAuthorityUnapproved()
        require(certificate.digest().hex() == authority.authority.certificate)
        val self = NativeRatchetParty(
            roster.scope, local.device, certificate.digest().hex(),
            roster.revision, roster.digest().hex(),
        )
        targets.forEach(::requireParty)
        // The local device must be one of the listed targets.
        require(targets.any { it == self })
        val unsigned = NativeMessagingFanoutMembership.unsigned(
            conversation, epoch, previous, self, targets,
        )
        // The stage key comes from the hash of the unsigned header, so staging the same header
        // twice reuses one entry and a differing entry under that key fails require.
        val id = "group/proof/${NativeRatchetCrypto.hash(unsigned.first).hex()}"
        stores.peers.messagingTransaction(
            setOf(local.account),
            setOf(id),
            expectedPeerRevision = revision,
        ) { _, pending, _ ->
            val bytes = pending.get(id)
            if (bytes != null) {
                try {
                    require(NativeRatchetCrypto.same(bytes, unsigned.first))
                } finally {
                    bytes.fill(0)
                }
            } else {
                pending.put(id, unsigned.first)
            }
        }
        return NativeGroupMembershipProofPlan.detach(
            stores, conversation, epoch, previous, self, revision.encoded(),
            id, certificate, unsigned.first, unsigned.second, now,
        )
    }

    fun attachMembershipProof(
        proof: NativeGroupMembershipProofPlan,
        signature: ByteArray,
        now: Long,
    ): NativeVerifiedMembership {
        proof.requireAt(now)
        // The signature length must be between 8 and 144 bytes.
        require(signature.size in 8..144)
        // The plan's scope must equal the local scope with only the vault replaced.
        require(proof.scope == local.copy(vault = "account-authority"))
        val unsigned = proof.unsignedHeader()
        // The header must hash to the digest recorded in the plan, and the staged copy must match
        // it byte for byte.
        require(NativeRatchetCrypto.hash(unsigned).hex() == proof.stageDigest)
        stores.peers.messagingTransaction(
            setOf(local.account),
            setOf(proof.stageId),
            expectedPeerRevision = NativePeerTrustRevision.decode(proof.peerRevision),
        ) { _, pending, _ ->
            val staged = pending.get(proof.stageId) ?: throw NativeOutgoingUnavailable()
            try {
                require(NativeRatchetCrypto.same(staged, unsigned))
                // The plan's authority is rechecked against the current roster before the
                // signature is accepted.
                requireParty(proof.authority)
            } finally {
                staged.fill(0)
            }
        }
        return verifyAndInstall(
            proof.conversation,
            NativeMessagingFanoutMembership.packet(unsigned, signature),
            proof.targetPages(),
            NativePeerTrustRevision.decode(proof.peerRevision),
        )
    }

    /**
     * Parses the 80-byte membership record, checking the header constants and the same epoch and
     * digest rules requireCurrentReference applies.
     */
    private fun current(bytes: ByteArray): Pair<Long, String> {
        require(bytes.size == 80)
        val buffer = ByteBuffer.wrap(bytes)
        require(buffer.int == 0x50474D43 && buffer.int == 1)
        val epoch = buffer.long
        val digest = ByteArray(64).also(buffer::get).toString(Charsets.US_ASCII)
        require(epoch in 1L..<9007199254740992L && digest.matches(Regex("[0-9a-f]{64}")))
        return epoch to digest
    }

    companion object {
        /**
         * Each byte becomes two lowercase hex digits, so a 32-byte digest yields 64 characters.
         */
        private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
    }
}
