/*
 * Runs the handshake that opens the first ratchet session for one binding, with signatures made
 * outside the class between a prepare step and an attach step. The responder calls
 * preparePrekeyProof, then attachProof, and later acceptFirst on the initiator's reply. The
 * initiator calls prepareInitiatorProof on the signed prekey, then attachProof, which commits its
 * session and an outbox. Private material waits in per-nonce stage records listed in a shared
 * vault index, and later steps reparse and re-verify those records inside a messaging transaction
 * before writing. The resume methods return already-signed packets again, and
 * discardExpiredPrivateDrafts deletes expired stages.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

/**
 * Each instance is tied to one binding; its role and remote party are fixed at construction from
 * the local messaging scope.
 */
class NativeMessagingHandshake internal constructor(
    private val stores: NativeMessagingVaults,
    val binding: NativeRatchetBinding,
) {
    /**
     * Supplies the session keys stateId and seenId, and the roster check that certificate() calls.
     */
    private val ratchet = NativeMessagingRatchet(stores, binding)
    private val local = stores.localMessagingScope()
    /**
     * The local device is the initiator only when both its account and its device match
     * binding.initiator; otherwise it takes the responder role, and most public methods check this
     * role first.
     */
    private val initiator = binding.initiator.scope.account == local.account && binding.initiator.device == local.device
    /**
     * The other party; its account is the one whose roster each messaging transaction loads.
     */
    private val remote = binding.party(!initiator)

    /**
     * Vault keys are scoped by the hex binding digest, and stage, receipt and consumed keys also
     * by the 64-character hex nonce, so one binding can have several staged handshakes at once.
     */
    private fun stageId(nonce: String) = "ratchet/handshake-stage/${binding.digest().hex()}/$nonce"
    private fun receiptId(nonce: String) = "ratchet/handshake-receipt/${binding.digest().hex()}/$nonce"
    private fun consumedId(nonce: String) = "ratchet/prekey-consumed/${binding.digest().hex()}/$nonce"
    /**
     * The received-count key comes from the session state key by swapping that path segment;
     * acceptFirst seeds it with 1.
     */
    private fun countId() = ratchet.stateId.replace("/state/", "/received/")
    /**
     * There is one outbox per binding, written once by the initiator's attachProof.
     */
    private fun outboxId() = "ratchet/handshake-outbox/${binding.digest().hex()}"

    /**
     * Verifies the rosters, then looks up the chosen party's device certificate. The lookup uses
     * the local roster when the party's account is the local one and the supplied map otherwise,
     * where a missing account makes getValue throw. An unknown device throws
     * NativeOutgoingUnavailable.
     */
    private fun certificate(rosters: Map<String, NativeDeviceRoster>, initiator: Boolean): NativeDeviceCertificate {
        ratchet.verify(rosters)
        val party = binding.party(initiator)
        return (if (party.scope.account == local.account) stores.localDeviceRoster() else rosters.getValue(party.scope.account))
            .device(party.device)
            ?: throw NativeOutgoingUnavailable()
    }

    private fun unsigned(
        purpose: NativeRatchetHandshakePurpose,
        nonce: String,
        created: Long,
        expires: Long,
        reference: ByteArray,
        material: ByteArray,
    ): ByteArray {
        // The bound on created keeps created + MAX_AGE from overflowing, and expires must fall
        // between 1 ms and MAX_AGE after created; for example, created 1,000 allows expires from
        // 1,001 to 601,000.
        require(created > 0L && created <= Long.MAX_VALUE - MAX_AGE)
        require(expires <= created + MAX_AGE && created + 1L <= expires)
        require(reference.size == 32)
        // The fixed header is 4+4+4+1+32+32+8+8+32 = 125 bytes, plus the 4-byte material length,
        // which gives the 129-byte minimum that packet() enforces; a prekey packet with 1,673
        // bytes of material is 1,802 bytes long.
        return NativeRatchetCrypto.frame {
            // Packet header: tag, format version, packet version.
            writeInt(0x50524850)
            writeInt(1)
            writeInt(2)
            // Purpose byte 1 marks a prekey packet and 2 an initiator packet; packet() accepts
            // only these two values.
            writeByte(if (purpose == NativeRatchetHandshakePurpose.PREKEY) 1 else 2)
            write(binding.digest())
            // The nonce is the 64-character hex string from random(32).hex(), turned back into 32
            // raw bytes at two characters per byte.
            write(nonce.chunked(2).map { item -> item.toInt(16).toByte() }.toByteArray())
            writeLong(created)
            writeLong(expires)
            write(reference)
            writeInt(material.size)
            write(material)
        }
    }

    /**
     * Parses and checks an unsigned packet in the layout that unsigned() writes, against this
     * binding. allowExpired skips only the now < expires test; now >= created is still required,
     * so a packet dated after now is always rejected.
     */
    private fun packet(bytes: ByteArray, now: Long, allowExpired: Boolean = false): Packet {
        require(bytes.size in 129..MAX_PACKET)
        val input = ByteBuffer.wrap(bytes)
        require(input.int == 0x50524850 && input.int == 1 && input.int == 2)
        val purpose = input.get()
        require(purpose in 1..2.toByte())
        val channel = ByteArray(32)
        input.get(channel)
        // A packet built for a different binding fails here.
        require(NativeRatchetCrypto.same(channel, binding.digest()))
        val nonce = ByteArray(32)
        input.get(nonce)
        // An all-zero nonce is refused.
        require(!nonce.all { it == 0.toByte() })
        val created = input.long
        val expires = input.long
        require(created > 0 && created <= Long.MAX_VALUE - MAX_AGE && expires <= created + MAX_AGE &&
            created + 1L <= expires && now >= created && (allowExpired || now < expires))
        val reference = ByteArray(32)
        input.get(reference)
        val prekey = purpose == 1.toByte()
        // A prekey references nothing; an initiator packet must reference the prekey it answers.
        require(reference.all { it == 0.toByte() } == prekey)
        // Material is read with the larger initiator bound, and its exact size is then tied to the
        // purpose: 1,673 bytes for a prekey and 3,241 for an initiator packet, with no trailing
        // bytes.
        val material = NativeRatchetCrypto.bytes(input, 3_241)
        require(!input.hasRemaining() && material.size == if (prekey) 1_673 else 3_241)
        // unsigned keeps a copy of the whole input, so later byte comparisons and hashes run on
        // exactly the bytes that were signed.
        return Packet(
            unsigned = bytes.copyOf(),
            purpose = if (prekey) NativeRatchetHandshakePurpose.PREKEY else NativeRatchetHandshakePurpose.INITIATOR,
            nonce = nonce.hex(),
            created = created,
            expires = expires,
            reference = reference,
            material = material,
        )
    }

    /**
     * Frames an unsigned packet and its signature as two length-prefixed fields, the form that
     * verified() and the outbox read back; signatures of 8 to 144 bytes are accepted.
     */
    private fun signed(unsigned: ByteArray, signature: ByteArray): ByteArray {
        require(signature.size in 8..144)
        return NativeRatchetCrypto.frame {
            writeInt(unsigned.size)
            write(unsigned)
            writeInt(signature.size)
            write(signature)
        }
    }

    /**
     * Splits the framed bytes and parses the packet at time now, so an expired packet fails. It
     * then checks the purpose and the P-256 signature, using the certificate's signing key over
     * the packet wrapped in the certificate scope's context with a fixed label.
     */
    private fun verified(
        bytes: ByteArray,
        expected: NativeRatchetHandshakePurpose,
        certificate: NativeDeviceCertificate,
        now: Long,
    ): Packet {
        // 4 + 4,096 + 4 + 144 = 4,248 bytes, the largest framed packet that signed() can produce.
        require(bytes.size <= MAX_PACKET + 152)
        val wire = ByteBuffer.wrap(bytes)
        val unsigned = NativeRatchetCrypto.bytes(wire, MAX_PACKET)
        val signature = NativeRatchetCrypto.bytes(wire, 144)
        require(!wire.hasRemaining() && signature.size >= 8)
        val parsed = packet(unsigned, now)
        require(parsed.purpose == expected)
        require(
            NativeP256.verify(
                certificate.signingPublic(),
                certificate.scope.context("pearl/shared-native/handshake-proof/draft2", unsigned),
                signature,
            ),
        )
        return parsed
    }

    /**
     * Decodes a stage record: a tag, version 1, then the unsigned, private, signed and
     * referenced-prekey fields, each length-prefixed. The 24-byte minimum is the 8-byte header
     * plus four empty length fields, and a missing record throws NativeRatchetRejected.
     */
    private fun readStage(transaction: NativeVaultTransaction, id: String): Stage {
        val encoded = transaction.get(id) ?: throw NativeRatchetRejected()
        var staged: ByteArray? = null
        return try {
            require(encoded.size in 24..MAX_STAGE)
            val input = ByteBuffer.wrap(encoded)
            require(input.int == 0x50524853 && input.int == 1)
            val unsigned = NativeRatchetCrypto.bytes(input, MAX_PACKET)
            val private = NativeRatchetCrypto.bytes(input, 48_000)
            // The private bytes are held here so that, if a later field fails to parse, the catch
            // zeroes them before rethrowing.
            staged = private
            val signed = NativeRatchetCrypto.bytes(input, MAX_PACKET + 152, true)
            val reference = NativeRatchetCrypto.bytes(input, MAX_PACKET + 152, true)
            require(!input.hasRemaining())
            Stage(unsigned, private, signed, reference)
        } catch (e: Exception) {
            staged?.fill(0)
            throw e
        } finally {
            // The raw record is zeroed whether decoding succeeded or failed.
            encoded.fill(0)
        }
    }

    /**
     * Reads the list of stage ids, kept under one key for every binding; a missing index means no
     * stages. Each id must be ASCII that round-trips byte for byte and must match the stage-key
     * pattern of two 64-character hex parts. There are at most MAX_STAGED ids, and all must be
     * distinct.
     */
    private fun index(transaction: NativeVaultTransaction): List<String> {
        val encoded = transaction.get(INDEX) ?: return emptyList()
        try {
            val input = ByteBuffer.wrap(encoded)
            require(input.int == 0x50524849 && input.int == 1)
            val count = input.int
            require(count in 0..MAX_STAGED)
            val result = List(count) {
                val raw = NativeRatchetCrypto.bytes(input, 256)
                val id = String(raw, Charsets.US_ASCII)
                require(NativeRatchetCrypto.same(raw, id.toByteArray(Charsets.US_ASCII)) && id.matches(Regex("ratchet/handshake-stage/[0-9a-f]{64}/[0-9a-f]{64}")))
                id
            }
            require(!input.hasRemaining() && result.distinct().size == count)
            return result
        } finally {
            encoded.fill(0)
        }
    }

    /**
     * Writes the layout that index() reads, enforcing the same size and distinctness rules first;
     * the encoded buffer is zeroed after the put.
     */
    private fun saveIndex(transaction: NativeVaultTransaction, ids: List<String>) {
        require(ids.size <= MAX_STAGED && ids.distinct().size == ids.size)
        NativeRatchetCrypto.frame {
            writeInt(0x50524849)
            writeInt(1)
            writeInt(ids.size)
            ids.forEach { id -> val raw = id.toByteArray(Charsets.US_ASCII); writeInt(raw.size); write(raw) }
        }.also { encoded ->
            try {
                transaction.put(INDEX, encoded)
            } finally {
                encoded.fill(0)
            }
        }
    }

    /**
     * Adds a new stage record and appends its id to the index in the same transaction. An existing
     * record at the id raises NativeVaultConflict, and a full index of 16 ids or an id already
     * listed fails require.
     */
    private fun store(transaction: NativeVaultTransaction, id: String, stage: Stage) {
        transaction.get(id)?.let { it.fill(0); throw NativeVaultConflict() }
        val current = index(transaction)
        require(current.size < MAX_STAGED && !current.contains(id))
        val encoded = stage.encoded()
        try {
            transaction.put(id, encoded)
            saveIndex(transaction, current + id)
        } finally {
            encoded.fill(0)
        }
    }

    /**
     * A handshake may start or complete only while neither session state nor a seen marker exists
     * for this binding; either key being present raises NativeVaultConflict.
     */
    private fun requireFreshSession(transaction: NativeVaultTransaction) {
        listOf(ratchet.stateId, ratchet.seenId).forEach { id ->
            transaction.get(id)?.let { it.fill(0); throw NativeVaultConflict() }
        }
    }

    /**
     * First step for the responder. It creates a draft prekey and builds an unsigned prekey packet
     * that references nothing. It stages that packet with the encoded private prekey and no
     * signature, then returns a plan for external signing. The packet expires MAX_AGE after now;
     * for example, now 5,000 gives 605,000.
     */
    fun preparePrekeyProof(now: Long): NativeRatchetHandshakeProofPlan {
        require(!initiator && now > 0L && now <= Long.MAX_VALUE - MAX_AGE)
        val nonce = NativeRatchetCrypto.random(32).hex()
        val id = stageId(nonce)
        // The transaction names every key it touches up front: the index, the new stage id, and
        // the session keys that must still be absent.
        val prepared = stores.peers.messagingTransaction(
            setOf(remote.scope.account),
            setOf(INDEX, id, ratchet.stateId, ratchet.seenId),
        ) { rosters, transaction, _ ->
            val responder = certificate(rosters, false)
            requireFreshSession(transaction)
            NativeRatchetDraftPrekey().use { prekey ->
                val expires = now + MAX_AGE
                val packet = unsigned(
                    NativeRatchetHandshakePurpose.PREKEY,
                    nonce,
                    now,
                    expires,
                    ByteArray(32),
                    prekey.publicOffer(binding),
                )
                Stage(packet, prekey.encodeForNativeStorage(), ByteArray(0)).use { stage ->
                    store(transaction, id, stage)
                    // The stage digest covers the unsigned, private and referenced-prekey bytes
                    // but not the signature, so the plan still matches after attachProof adds the
                    // signature to a responder stage.
                    Prepared(id, stage.digest(), responder, packet, expires)
                }
            }
        }
        return NativeRatchetHandshakeProofPlan.detached(
            stores,
            binding,
            NativeRatchetHandshakePurpose.PREKEY,
            prepared.id,
            prepared.digest,
            prepared.certificate,
            prepared.packet,
            now,
            prepared.expires,
        )
    }

    /**
     * First step for the initiator. It verifies the responder's signed prekey packet and runs the
     * initiating handshake on its material. It then stages an initiator packet whose reference is
     * the hash of the whole signed prekey and whose private field holds the resulting ratchet
     * state, and keeps the prekey bytes for attachProof.
     */
    fun prepareInitiatorProof(incomingPrekey: ByteArray, now: Long): NativeRatchetHandshakeProofPlan {
        require(initiator && now > 0L && now <= Long.MAX_VALUE - MAX_AGE &&
            incomingPrekey.size <= MAX_PACKET + 152)
        // The caller's array is copied once, so verification, hashing and storage all use the same
        // bytes.
        val offer = incomingPrekey.copyOf()
        val nonce = NativeRatchetCrypto.random(32).hex()
        val id = stageId(nonce)
        val prepared = stores.peers.messagingTransaction(
            setOf(remote.scope.account),
            setOf(INDEX, id, ratchet.stateId, ratchet.seenId),
        ) { rosters, transaction, _ ->
            val local = certificate(rosters, true)
            val responder = certificate(rosters, false)
            requireFreshSession(transaction)
            val prekey = verified(offer, NativeRatchetHandshakePurpose.PREKEY, responder, now)
            val established = NativeRatchetDraftHandshake.initiate(binding, prekey.material)
            established.state.use { state ->
                val expires = minOf(now + MAX_AGE, prekey.expires)
                val packet = unsigned(
                    NativeRatchetHandshakePurpose.INITIATOR,
                    nonce,
                    now,
                    expires,
                    NativeRatchetCrypto.hash(offer),
                    established.offer,
                )
                Stage(packet, state.encodeForNativeStorage(), ByteArray(0), offer).use { stage ->
                    store(transaction, id, stage)
                    // The signer here is the initiator certificate, while preparePrekeyProof uses
                    // the responder's; in both cases it is the local device's certificate.
                    Prepared(id, stage.digest(), local, packet, expires)
                }
            }
        }
        return NativeRatchetHandshakeProofPlan.detached(
            stores,
            binding,
            NativeRatchetHandshakePurpose.INITIATOR,
            prepared.id,
            prepared.digest,
            prepared.certificate,
            prepared.packet,
            now,
            prepared.expires,
        )
    }

    /**
     * Second step for either role. It checks that the plan matches this binding, the local scope
     * with the account-authority vault, and the local role, then joins the staged packet with the
     * external signature. Calling it again after success returns the stored receipt instead of
     * writing anything.
     */
    fun attachProof(plan: NativeRatchetHandshakeProofPlan, signature: ByteArray, now: Long): ByteArray {
        plan.requireAt(now)
        require(plan.binding == binding && plan.scope == local.copy(vault = "account-authority") &&
            (plan.purpose == NativeRatchetHandshakePurpose.INITIATOR) == initiator)
        // Reparsing at now rejects a plan whose packet has already expired.
        val packet = packet(plan.packet(), now)
        val id = stageId(packet.nonce)
        val receipt = receiptId(packet.nonce)
        require(plan.stageId == id)
        return stores.peers.messagingTransaction(
            setOf(remote.scope.account),
            setOf(INDEX, id, receipt, ratchet.stateId, ratchet.seenId, outboxId()),
        ) { rosters, transaction, _ ->
            val signer = certificate(rosters, initiator)
            // The signer certificate must be the same one the plan was prepared with.
            require(NativeRatchetCrypto.same(signer.digest(), plan.certificateDigest()))
            // An existing receipt means this step already ran. The receipt is re-verified and must
            // hold the same unsigned packet, and is then returned unchanged.
            transaction.get(receipt)?.let { existing ->
                val parsed = verified(existing, plan.purpose, signer, now)
                require(NativeRatchetCrypto.same(parsed.unsigned, packet.unsigned))
                return@messagingTransaction existing
            }
            readStage(transaction, id).use { stage ->
                require(stage.digest() == plan.stageDigest && NativeRatchetCrypto.same(stage.unsigned, packet.unsigned))
                require(index(transaction).contains(id))
                // A responder stage that already holds a signature reuses it, and the signature
                // argument is then ignored.
                val completed = if (stage.signed.isNotEmpty()) stage.signed.copyOf() else signed(packet.unsigned, signature)
                // Verifying the assembled bytes checks the supplied signature before anything is
                // written.
                verified(completed, plan.purpose, signer, now)
                // The initiator commits its session here, and only if no session or outbox exists
                // yet and the staged prekey still verifies under the responder's certificate.
                if (initiator) {
                    requireFreshSession(transaction)
                    transaction.get(outboxId())?.let { it.fill(0); throw NativeVaultConflict() }
                    val responder = certificate(rosters, false)
                    val prekey = verified(
                        stage.referencedPrekey,
                        NativeRatchetHandshakePurpose.PREKEY,
                        responder,
                        now,
                    )
                    // Rechecks the link recorded at preparation: the initiator packet expires no
                    // later than the prekey, and its reference equals the prekey's hash.
                    require(packet.expires <= prekey.expires &&
                        NativeRatchetCrypto.same(packet.reference, NativeRatchetCrypto.hash(stage.referencedPrekey)))
                    // Decoding the staged state and closing it at once only checks that it is a
                    // valid initiator state before it is stored.
                    NativeRatchetState.decodeForNativeStorage(binding, true, stage.`private`).close()
                    transaction.put(ratchet.stateId, stage.`private`)
                    // The seen marker holds the binding digest; resumePublishedInitiator requires
                    // exactly that value.
                    transaction.put(ratchet.seenId, binding.digest())
                    // The outbox frames both signed packets, prekey first, so that
                    // resumePublishedInitiator can return them again; its size is at most 8 + 2 ×
                    // (4 + 4,248) = 8,512 bytes.
                    val outbox = NativeRatchetCrypto.frame {
                        writeInt(0x5052484F)
                        writeInt(1)
                        listOf(stage.referencedPrekey, completed).forEach { item ->
                            writeInt(item.size)
                            write(item)
                        }
                    }
                    transaction.put(outboxId(), outbox)
                    transaction.put(receipt, completed)
                    // The stage and its index entry are dropped in the same transaction that
                    // stores the session.
                    transaction.remove(id)
                    saveIndex(transaction, index(transaction).filterNot { it == id })
                } else {
                    // The responder stage is rewritten with the signed packet and kept, because
                    // acceptFirst later needs its private prekey; the receipt records the signed
                    // bytes for resumePublishedPrekey.
                    Stage(stage.unsigned, stage.`private`, completed, stage.referencedPrekey).encoded().also {
                        try {
                            transaction.put(id, it)
                            transaction.put(receipt, completed)
                        } finally {
                            it.fill(0)
                        }
                    }
                }
                completed
            }
        }
    }

    /**
     * Returns the initiator's published pair from the outbox, or null when there is no outbox.
     * Both packets are re-verified and linked to each other, and they are returned only if the
     * seen marker equals the binding digest and the stored state still decodes.
     */
    fun resumePublishedInitiator(now: Long): NativeRatchetPublishedHandshake? {
        require(initiator && now > 0L)
        return stores.peers.messagingTransaction(
            setOf(remote.scope.account),
            setOf(outboxId(), ratchet.stateId, ratchet.seenId),
        ) { rosters, transaction, _ ->
            val local = certificate(rosters, true)
            val responder = certificate(rosters, false)
            val encoded = transaction.get(outboxId()) ?: return@messagingTransaction null
            try {
                val wire = ByteBuffer.wrap(encoded)
                require(encoded.size <= 8_512 && wire.int == 0x5052484F && wire.int == 1)
                val prekey = NativeRatchetCrypto.bytes(wire, MAX_PACKET + 152)
                val initiatorPacket = NativeRatchetCrypto.bytes(wire, MAX_PACKET + 152)
                require(!wire.hasRemaining())
                // The unsigned initiator packet is parsed first with expiry allowed, so an expired
                // outbox raises NativeRatchetHandshakeExpired rather than a plain require failure.
                ByteBuffer.wrap(initiatorPacket).let {
                    val packetEncoded = NativeRatchetCrypto.bytes(it, MAX_PACKET)
                    if (now >= packet(packetEncoded, now, true).expires) throw NativeRatchetHandshakeExpired()
                }
                val offer = verified(prekey, NativeRatchetHandshakePurpose.PREKEY, responder, now)
                val proof = verified(
                    initiatorPacket,
                    NativeRatchetHandshakePurpose.INITIATOR,
                    local,
                    now,
                )
                require(proof.expires <= offer.expires &&
                    NativeRatchetCrypto.same(proof.reference, NativeRatchetCrypto.hash(prekey)))
                // A missing seen marker raises NativeRatchetRejected, and a marker other than the
                // binding digest fails require.
                transaction.get(ratchet.seenId)?.let {
                    try {
                        require(NativeRatchetCrypto.same(it, binding.digest()))
                    } finally {
                        it.fill(0)
                    }
                } ?: throw NativeRatchetRejected()
                val state = transaction.get(ratchet.stateId) ?: throw NativeRatchetRejected()
                try {
                    NativeRatchetState.decodeForNativeStorage(binding, true, state).close()
                } finally {
                    state.fill(0)
                }
                NativeRatchetPublishedHandshake(prekey, initiatorPacket)
            } finally {
                encoded.fill(0)
            }
        }
    }

    /**
     * Returns the responder's signed prekey packet for this binding, or null when none is staged.
     * A first transaction lists this binding's stage ids from the shared index, and more than one
     * id fails. The second transaction holds those keys and checks four things: the list is
     * unchanged, no session exists yet, the packet has not expired, and the staged signature,
     * receipt and private prekey all agree.
     */
    fun resumePublishedPrekey(now: Long): ByteArray? {
        require(!initiator && now > 0L)
        val prefix = "ratchet/handshake-stage/${binding.digest().hex()}/"
        val receipts = stores.messageState.transaction(
            setOf(INDEX),
        ) { transaction -> index(transaction).filter { it.startsWith(prefix) } }
        if (receipts.isEmpty()) return null
        require(receipts.size == 1)
        val receipt = receipts.single()
        // receipt holds the stage id, and stage holds the matching handshake-receipt key, found by
        // swapping that path segment.
        val stage = receipt.replace("/handshake-stage/", "/handshake-receipt/")
        return stores.peers.messagingTransaction(
            setOf(remote.scope.account),
            setOf(INDEX, receipt, stage, ratchet.stateId, ratchet.seenId),
        ) { rosters, transaction, _ ->
            val responder = certificate(rosters, false)
            // The prefix-filtered index must still equal the list read before the transaction, so
            // a stage added or removed in between aborts the call.
            require(index(transaction).filter { it.startsWith(prefix) } == receipts)
            requireFreshSession(transaction)
            readStage(transaction, receipt).use { output ->
                val header = packet(output.unsigned, now, true)
                if (now >= header.expires) throw NativeRatchetHandshakeExpired()
                // Only a signed prekey stage with no referenced prekey can be returned.
                require(header.purpose == NativeRatchetHandshakePurpose.PREKEY &&
                    output.referencedPrekey.isEmpty() && output.signed.isNotEmpty())
                val parsed = verified(output.signed, NativeRatchetHandshakePurpose.PREKEY, responder, now)
                // The nonce inside the signed packet must map back to the same stage id.
                require(NativeRatchetCrypto.same(parsed.unsigned, output.unsigned) && stageId(parsed.nonce) == receipt)
                val published = transaction.get(stage) ?: throw NativeRatchetRejected()
                try {
                    // The record written by attachProof must be byte-equal to the staged signed
                    // packet.
                    require(NativeRatchetCrypto.same(published, output.signed))
                } finally {
                    published.fill(0)
                }
                // The stored private prekey must still produce the public offer carried in the
                // packet.
                NativeRatchetDraftPrekey.decodeForNativeStorage(output.`private`).use { prekey ->
                    require(NativeRatchetCrypto.same(prekey.publicOffer(binding), parsed.material))
                }
                output.signed.copyOf()
            }
        }
    }

    /**
     * This overload takes no peer trust revision from the caller; for a group binding,
     * acceptFirstChecked then takes a snapshot.
     */
    fun acceptFirst(
        incomingPrekey: ByteArray,
        incomingInitiator: ByteArray,
        messageId: String,
        incomingEnvelope: ByteArray,
        now: Long,
        membership: NativeVerifiedMembership? = null,
    ): Boolean = acceptFirstChecked(
        incomingPrekey,
        incomingInitiator,
        messageId,
        incomingEnvelope,
        now,
        membership,
        null,
    )

    /**
     * This overload pins the peer trust revision that the transaction is checked against.
     */
    fun acceptFirst(
        incomingPrekey: ByteArray,
        incomingInitiator: ByteArray,
        messageId: String,
        incomingEnvelope: ByteArray,
        now: Long,
        membership: NativeVerifiedMembership? = null,
        expectedPeerRevision: NativePeerTrustRevision,
    ): Boolean = acceptFirstChecked(
        incomingPrekey,
        incomingInitiator,
        messageId,
        incomingEnvelope,
        now,
        membership,
        expectedPeerRevision,
    )

    /**
     * Final step for the responder. It verifies the prekey and initiator packets, completes the
     * handshake from the staged private prekey, and decrypts the first envelope. The new session,
     * replay, count and history records are then stored in one transaction. It returns true on
     * first acceptance and false when the same first message was already consumed.
     */
    private fun acceptFirstChecked(
        incomingPrekey: ByteArray,
        incomingInitiator: ByteArray,
        messageId: String,
        incomingEnvelope: ByteArray,
        now: Long,
        membership: NativeVerifiedMembership?,
        requestedPeerRevision: NativePeerTrustRevision?,
    ): Boolean {
        // messageId must be 32 lowercase hex characters, and sizes are capped before any parsing.
        require(!initiator && messageId.matches(Regex("[0-9a-f]{32}")) &&
            incomingPrekey.size <= MAX_PACKET + 152 &&
            incomingInitiator.size <= MAX_PACKET + 152 &&
            incomingEnvelope.size <= 36_120)
        NativeRatchet.requireEnvelopeVersion(incomingEnvelope)
        // A direct binding takes no membership; a group binding requires one to build the group
        // message context.
        val context = if (binding.groupAuthority == null) {
            require(membership == null)
            NativeRatchetMessageContext.direct()
        } else {
            requireNotNull(membership)
            NativeRatchetMessageContext.group(binding, membership)
        }
        // For a group, membership is checked against the registry at a revision, taken from the
        // caller or snapshotted here, and that same revision is passed to the transaction.
        val expectedPeerRevision = requestedPeerRevision
            ?: membership?.let { stores.peers.snapshotRevision() }
        membership?.let {
            NativeMessagingGroupRegistry(stores).requireCurrent(
                it,
                requireNotNull(expectedPeerRevision),
            )
        }
        // The inputs are copied, so the checks, hashes and stored values all refer to the same
        // bytes.
        val prekey = incomingPrekey.copyOf()
        val initiatorPacket = incomingInitiator.copyOf()
        val envelope = incomingEnvelope.copyOf()
        // Only the nonce is needed before the transaction, to name its keys. Expiry is allowed
        // here because verified() applies the real expiry check inside.
        val prekeyPacket = packet(ByteBuffer.wrap(prekey).let { NativeRatchetCrypto.bytes(it, MAX_PACKET) }, now, true)
        val receipt = stageId(prekeyPacket.nonce)
        val consumed = consumedId(prekeyPacket.nonce)
        val channel = binding.digest().hex()
        val replay = "ratchet/replay/$channel/$messageId"
        val history = "ratchet/history/$channel/$messageId"
        // Fingerprint of this exact first message, so a repeated delivery is recognised as already consumed.
        val result = NativeRatchetCrypto.hash(prekey) + NativeRatchetCrypto.hash(initiatorPacket) +
            NativeRatchetCrypto.hash(envelope) + messageId.toByteArray(Charsets.US_ASCII)
        // The transaction declares every key it reads or writes, with the history key in the
        // archive set.
        return stores.peers.messagingTransaction(
            setOf(remote.scope.account),
            setOf(
                INDEX,
                receipt,
                consumed,
                ratchet.stateId,
                ratchet.seenId,
                replay,
                countId(),
            ),
            setOf(history),
            expectedPeerRevision = expectedPeerRevision,
        ) { rosters, transaction, archive ->
            val responder = certificate(rosters, false)
            val initiator = certificate(rosters, true)
            // The consumed record is checked before any signature or expiry test, so a repeated
            // delivery returns false even after its packets have expired; a different message for
            // the same prekey fails require.
            transaction.get(consumed)?.let {
                try {
                    require(NativeRatchetCrypto.same(it, result))
                } finally {
                    it.fill(0)
                }
                return@messagingTransaction false
            }
            val verifiedPrekey = verified(prekey, NativeRatchetHandshakePurpose.PREKEY, responder, now)
            val verifiedInitiator = verified(
                initiatorPacket,
                NativeRatchetHandshakePurpose.INITIATOR,
                initiator,
                now,
            )
            // The initiator packet must expire no later than the prekey, and its reference must be
            // the hash of the exact signed prekey received.
            require(verifiedInitiator.expires <= verifiedPrekey.expires &&
                NativeRatchetCrypto.same(verifiedInitiator.reference, NativeRatchetCrypto.hash(prekey)))
            // A session that already exists for this binding stops acceptance here.
            requireFreshSession(transaction)
            // The stage, read under the name receipt, must carry exactly the signed prekey that
            // arrived and must still be listed in the index.
            readStage(transaction, receipt).use { staged ->
                require(NativeRatchetCrypto.same(staged.signed, prekey) &&
                    NativeRatchetCrypto.same(staged.unsigned, verifiedPrekey.unsigned) &&
                    index(transaction).contains(receipt))
                NativeRatchetDraftPrekey.decodeForNativeStorage(staged.`private`).use { draft ->
                    require(NativeRatchetCrypto.same(draft.publicOffer(binding), verifiedPrekey.material))
                    // The staged draft prekey must match the verified offer before it is combined
                    // with the initiator's material.
                    NativeRatchetDraftHandshake.accept(binding, draft, verifiedInitiator.material).use { accepted ->
                        NativeRatchet.decrypt(accepted, envelope, now, context).use { opened ->
                            require(
                                opened.messageId == messageId &&
                                    opened.state.receiveStep == 1L &&
                                    opened.state.nr == 1L,
                            )
                            // The decrypted state must be at its first received message, with
                            // receiveStep and nr both 1, before it becomes the session.
                            opened.state.encodeForNativeStorage().also { state ->
                                try {
                                    transaction.put(ratchet.stateId, state)
                                    transaction.put(ratchet.seenId, binding.digest())
                                    transaction.put(consumed, result)
                                    transaction.put(replay, NativeRatchetCrypto.hash(envelope))
                                    // The received count starts at 1, stored as a 4-byte
                                    // big-endian integer, for the single message just accepted.
                                    transaction.put(countId(), ByteBuffer.allocate(4).putInt(1).array())
                                    requireNotNull(archive).put(history, opened.plaintext)
                                    // Removing the stage and its index entry uses up the prekey;
                                    // after that, the consumed record answers any redelivery.
                                    transaction.remove(receipt)
                                    saveIndex(
                                        transaction,
                                        index(transaction).filterNot { it == receipt },
                                    )
                                } finally {
                                    state.fill(0)
                                }
                            }
                            true
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes every staged record whose packet has expired at now, across all bindings in the
     * shared index, and returns how many it removed. The first transaction takes a snapshot of the
     * index. The second locks those ids plus the index and aborts if the index changed in between.
     */
    fun discardExpiredPrivateDrafts(now: Long): Int {
        require(now > 0L)
        val candidates = stores.messageState.transaction(
            setOf(INDEX),
        ) { transaction -> index(transaction) }
        return stores.messageState.transaction(
            candidates.toSet() + INDEX,
        ) { transaction ->
            val current = index(transaction)
            require(current == candidates)
            val expired = linkedSetOf<String>()
            current.forEach { id ->
                readStage(transaction, id).use { stage ->
                    val header = stage.unsigned.let { unsigned ->
                        val input = ByteBuffer.wrap(unsigned)
                        // The header is parsed by hand rather than with packet(), which would
                        // reject stages of other bindings and ones created after now; the id must
                        // still match the channel and nonce inside.
                        require(unsigned.size in 129..MAX_PACKET &&
                            input.int == 0x50524850 && input.int == 1 && input.int == 2 &&
                            input.get() in 1..2.toByte())
                        val channel = ByteArray(32)
                        input.get(channel)
                        val nonce = ByteArray(32)
                        input.get(nonce)
                        require(id == "ratchet/handshake-stage/${channel.hex()}/${nonce.hex()}")
                        Triple(channel, nonce, listOf(input.long, input.long))
                    }
                    val created = header.third[0]
                    val expires = header.third[1]
                    require(created > 0L && created <= Long.MAX_VALUE - MAX_AGE &&
                        expires <= created + MAX_AGE && created + 1L <= expires)
                    // An expiry equal to now counts as expired, as in packet(); for example,
                    // expires 601,000 is removed at now 601,000.
                    if (now >= expires) {
                        transaction.remove(id)
                        expired += id
                    }
                }
            }
            // The index is rewritten only when something was removed.
            if (expired.isNotEmpty()) saveIndex(transaction, current.filterNot { it in expired })
            expired.size
        }
    }

    /**
     * Parsed view of an unsigned packet; nonce is the lowercase hex of its 32 bytes.
     */
    private data class Packet(
        val unsigned: ByteArray,
        val purpose: NativeRatchetHandshakePurpose,
        val nonce: String,
        val created: Long,
        val expires: Long,
        val reference: ByteArray,
        val material: ByteArray,
    )

    /**
     * Values carried out of a prepare transaction into the detached proof plan.
     */
    private data class Prepared(
        val id: String,
        val digest: String,
        val certificate: NativeDeviceCertificate,
        val packet: ByteArray,
        val expires: Long,
    )

    /**
     * A stage record held in memory. Closing it zeroes only the private field. signed stays empty
     * until a responder's attachProof stores it, and referencedPrekey is empty for prekey stages.
     */
    private class Stage(
        val unsigned: ByteArray,
        val `private`: ByteArray,
        val signed: ByteArray,
        val referencedPrekey: ByteArray = ByteArray(0),
    ) : AutoCloseable {
        /**
         * The three fields are joined into a scratch array that is zeroed after hashing.
         */
        fun digest(): String {
            val joined = unsigned + `private` + referencedPrekey
            try {
                return NativeRatchetCrypto.hash(joined).hex()
            } finally {
                joined.fill(0)
            }
        }

        /**
         * Writes the layout that readStage decodes: tag, version, then four length-prefixed
         * fields.
         */
        fun encoded(): ByteArray = NativeRatchetCrypto.frame {
            writeInt(0x50524853)
            writeInt(1)
            listOf(unsigned, `private`, signed, referencedPrekey).forEach { item ->
                writeInt(item.size)
                write(item)
            }
        }

        override fun close() = `private`.fill(0)
    }

    companion object {
        private const val INDEX = "ratchet/handshake-index"
        /**
         * Limits the shared index as a whole, not each binding separately.
         */
        const val MAX_STAGED = 16
        const val MAX_PACKET = 4_096
        const val MAX_STAGE = 60_000
        /**
         * Ten minutes in milliseconds (600,000), the longest allowed span from created to expires.
         */
        const val MAX_AGE = 10L * 60L * 1_000L

        /**
         * Lowercase hex with two characters per byte, so a 32-byte digest gives the 64 characters
         * that the stage-key pattern expects.
         */
        private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
    }
}
