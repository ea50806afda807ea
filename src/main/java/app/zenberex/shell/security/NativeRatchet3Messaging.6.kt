/*
 * Processes one incoming ratchet envelope. It either resumes a session already recorded for the
 * envelope's binding, or builds a new session from a start packet. The session record, replay
 * marker and key bundle list are read together in one message-state transaction. Duplicates,
 * unusable sessions and bad start packets end early through receiveCheckedFailed. A new session is
 * accepted only after the sending device checks out against the roster. The session is then
 * installed in a NativeRatchet inside a peers transaction that burns retired keys, commits the
 * plaintext artifact and writes the updated record. Envelope and secret byte copies are zeroed in
 * finally blocks.
 */
package app.zenberex.shell.security

class NativeRatchet3Messaging(
    private val stores: NativeMessagingVaults,
    private val identity: (ByteArray) -> ByteArray,
    private val local: NativeVaultScope
) {
    private fun receiveChecked(
        conversation: String,
        account: String,
        device: String,
        messageId: String,
        bindingBytes: ByteArray,
        start: ByteArray?,
        envelope: ByteArray,
        now: Long,
        membership: NativeVerifiedMembership?,
        lease: NativeVaultLease
    ): Received {
        // Runs before any state is read, so an inactive store fails before anything is touched.
        stores.requireActive()
        // The message id must be exactly 32 lowercase hex characters, so an uppercase or
        // 33-character id fails. The envelope may be at most 36120 bytes.
        require(messageId.matches(Regex("[0-9a-f]{32}")) && envelope.size <= 36120)
        val binding = NativeMessagingFanoutCodec.binding(bindingBytes.copyOf())
        val (party, first) = requireIncoming(binding, conversation, account, device)
        // A group authority in the binding and a verified membership must be both present or both
        // absent.
        require((binding.groupAuthority == null) == (membership == null))
        val context = context(binding, membership)
        val sealed = envelope.copyOf()
        // This digest identifies the envelope. It separates a harmless duplicate from a
        // conflicting reuse of the same message id, and it is stored in the new entry.
        val digest = NativeRatchetCrypto.hash(sealed)
        val recordId = NativeRatchet3Directory.record(conversation, account, device)
        val replayId = replayId(binding, messageId)
        val artifactId = NativeRatchet3Record.id(conversation, messageId)
        // The envelope copy is wiped on every exit path.
        try {
            // The three documents are read in one transaction, so the record, replay marker and
            // bundle list come from a single consistent view.
            val decision = stores.messageState.transaction(setOf(recordId, replayId, "ratchet3/bundles")) { state ->
                Triple(
                    state.document(recordId),
                    state.document(replayId),
                    NativeRatchet3KeyCodec.bundles(state.document("ratchet3/bundles"))
                )
            }
            // A replay marker means this message id was already handled. If the digest matches,
            // the message is reported as a duplicate. If it differs, the failure is recorded at
            // generation 0. Either way, the stored bytes are zeroed afterwards.
            decision.second?.let { previous ->
                try {
                    return if (NativeRatchetCrypto.same(previous, digest)) Received.Duplicate else receiveCheckedFailed(now, binding, messageId, 0)
                } finally {
                    previous.fill(0)
                }
            }
            // When no record exists yet, an empty directory for this conversation, account and
            // device is used instead.
            val record = decision.first?.let(NativeRatchet3Directory::decode)
                ?: NativeRatchet3Directory.empty(conversation, account, device)
            val current = record.find(hex(binding.digest()))
            if (current != null) {
                val boundary = anchor().second
                // A known session that is marked FAILED, or that was established before the
                // current anchor boundary, is not resumed. It fails at the record's highest
                // generation.
                if (current.status == NativeRatchet3Status.FAILED || current.established < boundary) {
                    return receiveCheckedFailed(now, binding, messageId, record.highestGeneration())
                }
                return commitKnown(binding, current, party, first, decision.first, context, messageId, sealed, digest, now, conversation, account, device, lease)
            }
            // With no known entry, a new session needs a start packet and requires first to be
            // false.
            if (start == null || first) return receiveCheckedFailed(now, binding, messageId, record.highestGeneration())
            val packet = NativeRatchet3StartPacket.decode(start.copyOf())
            // The bundle's digest must match and it must still be retained: now must be strictly
            // less than keepUntil, so at now == keepUntil the bundle is ignored.
            val bundle = decision.third.firstOrNull { it.digest == hex(packet.bundleDigest) && now < it.keepUntil }
                ?: return receiveCheckedFailed(now, binding, messageId, packet.generation)
            // A oneTime value of 0 means no one-time key is used. Otherwise the index is shifted
            // down by one, so oneTime 3 selects index 2.
            val oneTimeId = if (packet.oneTime == 0) null else oneTimeId(bundle.id, packet.oneTime - 1)
            val material = stores.messageState.transaction(setOfNotNull(bundleId(bundle.id), oneTimeId)) { state ->
                state.secret(bundleId(bundle.id)) to oneTimeId?.let(state::secret)
            }
            val (signedBytes, oneTimeBytes) = material
            try {
                // Fails if the signed secret is missing, or if a one-time key was named but its
                // secret is absent.
                if (signedBytes == null || oneTimeId != null && oneTimeBytes == null) {
                    return receiveCheckedFailed(now, binding, messageId, packet.generation)
                }
                val signed = try {
                    NativeRatchet3BundleSecrets.decode(signedBytes)
                } catch (_: NativeRatchet3Rejected) {
                    return receiveCheckedFailed(now, binding, messageId, packet.generation)
                }
                val state = try {
                    signed.use { secrets ->
                        val oneTime = oneTimeBytes?.let { NativeRatchet3OneTimeSecret.decode(it) }
                        try {
                            // The sender's device must appear in the roster, and the digest of its
                            // certificate must equal party.certificate. A mismatch is a rejection,
                            // which becomes a recorded failure.
                            val roster = roster(party)
                            val peer = roster.device(party.device) ?: throw NativePeerUnverified()
                            if (hex(peer.digest()) != party.certificate) throw NativeRatchet3Rejected()
                            NativeRatchet3Start.accept(
                                binding,
                                start.copyOf(),
                                secrets,
                                oneTime,
                                NativeRatchet3Start.identityPoint(peer),
                                identity
                            )
                        } finally {
                            // The decoded one-time secret is closed whether accept succeeds or
                            // throws.
                            oneTime?.close()
                        }
                    }
                } catch (_: NativeRatchet3Rejected) {
                    return receiveCheckedFailed(now, binding, messageId, packet.generation)
                }
                // The burn set covers the state and start ids of every existing entry in the
                // record, not only the entry for this binding.
                return state.use {
                    // Keys retired together with the new session.
                    val burn = setOfNotNull(recordId, replayId, stateId(binding), bundleId(bundle.id), oneTimeId) +
                        record.entries.flatMap { listOf(stateId(it.binding), startId(it.binding)) }
                    try {
                        stores.peers.ordinaryTransaction(setOf(account, local.account), burn, setOf(artifactId), lease) {
                                peers,
                                transaction,
                                artifacts
                            ->
                            val roster = roster(party)
                            val peer = roster.device(party.device) ?: throw NativePeerUnverified()
                            // The roster root identity is attached only when first is false.
                            val sessionPeer = NativeRatchetPeer(
                                party.user,
                                party.userCertificate,
                                party.device,
                                NativeRaw32(peer.signedIdentity().copyOf()),
                                if (first) null else NativeRaw32(roster.root.signedIdentity().copyOf())
                            )
                            val ratchet = NativeRatchet(sessionPeer, stateId(binding), local)
                            // The accepted state must be installed before receive, which then
                            // opens the envelope against it.
                            ratchet.install(state)
                            val setup = ratchet.receive(
                                NativeRatchetEnvelope(
                                    conversation,
                                    messageId,
                                    bindingBytes.copyOf(),
                                    start.copyOf(),
                                    sealed.copyOf()
                                ),
                                membership,
                                now
                            )
                            // Keys are burned only after receive returns. If it throws, nothing is
                            // burned.
                            stores.peers.burn(peers, transaction, burn, lease)
                            // Commits the plaintext artifact, then replaces this binding's entry
                            // with an ESTABLISHED one. The entry stores a copy of the state and
                            // the anchor boundary read at this moment, which later resumes compare
                            // against.
                            fun finish(plaintext: ByteArray): Received.Opened {
                                artifacts.commit(NativeRatchet3Record.encode(plaintext.copyOf()), lease)
                                val boundary = anchor().second
                                val updated = record.replace(
                                    NativeRatchet3Entry(
                                        hex(binding.digest()),
                                        messageId,
                                        digest,
                                        now,
                                        binding,
                                        NativeRatchet3StartDescriptor(
                                            packet.generation,
                                            hex(packet.bundleDigest),
                                            packet.oneTime,
                                            packet.timestamp,
                                            packet.conversationBinding
                                        ),
                                        party,
                                        state.copyOf(),
                                        NativeRatchet3Status.ESTABLISHED,
                                        boundary
                                    )
                                )
                                // If a record was read earlier, it is updated by compare-and-set
                                // against those exact bytes. Otherwise a new record is created.
                                decision.first?.let {
                                    transaction.compareAndSet(recordId, it, NativeRatchet3Directory.encode(updated), null, lease)
                                } ?: transaction.create(recordId, NativeRatchet3Directory.encode(updated), lease)
                                return Received.Opened(plaintext.copyOf())
                            }
                            // A GroupReadable result is accepted only when a membership context
                            // exists and equals the result's context. Duplicate, Skipped and
                            // Replay results cannot occur for a setup, so they raise
                            // IllegalStateException.
                            when (setup) {
                                is NativeRatchetReceiveResult.Accepted -> finish(setup.plaintext)
                                is NativeRatchetReceiveResult.ExistingSetup -> finish(setup.plaintext)
                                is NativeRatchetReceiveResult.GroupReadable ->
                                    if (context == null || setup.context != context) throw NativeRatchet3Rejected() else finish(setup.plaintext)
                                is NativeRatchetReceiveResult.Duplicate,
                                is NativeRatchetReceiveResult.Skipped,
                                NativeRatchetReceiveResult.Replay ->
                                    error("invalid setup result")
                            }
                        }
                    } catch (_: NativeRatchetTurnRequired) {
                        // Needing a turn yields Wait. A ratchet rejection is recorded as a
                        // failure, while a ratchet3 rejection returns Refused without recording
                        // one.
                        Received.Wait
                    } catch (_: NativeRatchetRejected) {
                        receiveCheckedFailed(now, binding, messageId, packet.generation)
                    } catch (_: NativeRatchet3Rejected) {
                        Received.Refused
                    }
                }
            } finally {
                // The secret bytes read from the store are zeroed on every exit path.
                signedBytes?.fill(0)
                oneTimeBytes?.fill(0)
            }
        } finally {
            sealed.fill(0)
        }
    }

}
