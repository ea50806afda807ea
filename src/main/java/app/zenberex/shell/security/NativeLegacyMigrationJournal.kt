/*
 * Records the final steps of a legacy-key migration in the vault's storage, tied to one active
 * vault and one archive receipt. Three records are kept: a signing record, a signed completion and
 * a server receipt. They must be written in that order, since stageSigning refuses once a
 * completion or receipt exists, stage needs the signing record, and acknowledge needs the
 * completion. Every transaction first runs floor to re-check the archive receipt and the stored
 * encrypted archive. Repeating stage or acknowledge with the same bytes succeeds, while different
 * bytes fail, so the first stored value is final.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest

class NativeLegacyMigrationJournal(
    private val vault: NativeLegacyMigrationVault,
    private val archive: NativeLegacyArchiveReceipt
) {
    private val access = vault.storage
    private val vaultScope = vault.scope
    private val certificate = vault.certificate
    private val roster = vault.roster
    /**
     * Built from only the account, epoch and realm of the vault scope, so it can be compared with
     * the archive, certificate and roster scopes, which use that shape.
     */
    private val scope = NativeRecoveryScope(vaultScope.account, vaultScope.epoch, vaultScope.realm)

    init {
        vault.requireActive()
        // Any mismatch throws IllegalArgumentException and no journal is made: the certificate's
        // device must be this vault's device, and the roster must list that device with the
        // certificate's digest.
        require(
            vaultScope.vault == "account-authority" &&
                scope == archive.scope &&
                scope == certificate.scope &&
                scope == roster.scope &&
                certificate.device == vaultScope.device &&
                MessageDigest.isEqual(certificate.authorityId(), archive.authorityId()) &&
                MessageDigest.isEqual(certificate.recoveryDigest(), archive.capsuleDigest()) &&
                roster.devices().any {
                    it.device == vaultScope.device && MessageDigest.isEqual(it.digest(), certificate.digest())
                }
        )
    }

    /**
     * Checks the signature before opening any transaction. Storage is then written or compared,
     * and the stored value is read back through pending in a separate transaction. The caller gets
     * a fresh copy, and the read-back array is zeroed.
     */
    fun stage(completion: ByteArray): ByteArray {
        validated(completion)
        access.transaction(IDS) { transaction ->
            floor(transaction)
            val stored = transaction.get(COMPLETION)
            try {
                if (stored == null) {
                    // With no stored completion, a missing signing record rejects the call, so
                    // stageSigning must run first.
                    val signing = transaction.get(SIGNING) ?: throw NativeRecoveryRejected()
                    try {
                        val proof = NativeFlatJson.decode(
                            completion,
                            setOf("account", "device", "challengeId", "nonce", "signature", "archive")
                        )
                        val pending = NativeFlatJson.decode(
                            signing,
                            setOf("account", "device", "challengeId", "nonce", "archive")
                        )
                        // Every field of the staged signing record must reappear unchanged in the completion.
                        pending.forEach { (key, value) -> require(proof[key] == value) }
                    } finally {
                        signing.fill(0)
                    }
                    transaction.put(COMPLETION, completion)
                } else {
                    // A later call is accepted only if its bytes equal the stored completion
                    // exactly.
                    require(MessageDigest.isEqual(stored, completion))
                }
            } finally {
                stored?.fill(0)
            }
        }
        // pending re-validates what was stored, so a completion is returned only after it is
        // confirmed readable and verifiable.
        val staged = pending() ?: throw NativeRecoveryRejected()
        try {
            require(MessageDigest.isEqual(staged, completion))
            return staged.copyOf()
        } finally {
            staged.fill(0)
        }
    }

    /**
     * The proof must carry this journal's scope and byte-identical certificate and roster
     * encodings.
     */
    fun stageSigning(proof: NativeLegacyMigrationProof) {
        require(
            proof.scope == scope &&
                MessageDigest.isEqual(proof.certificate.encoded(), certificate.encoded()) &&
                MessageDigest.isEqual(proof.roster.encoded(), roster.encoded())
        )
        val record = proof.signingRecord()
        try {
            access.transaction(IDS) { transaction ->
                floor(transaction)
                // The signing record can be replaced until a completion or receipt exists, and is
                // then frozen.
                require(transaction.get(COMPLETION) == null && transaction.get(RECEIPT) == null)
                transaction.put(SIGNING, record)
            }
            // A second transaction reads the record back and requires it to equal what was
            // written.
            access.transaction(IDS) { transaction ->
                floor(transaction)
                val stored = transaction.get(SIGNING) ?: throw NativeRecoveryRejected()
                try {
                    require(MessageDigest.isEqual(stored, record))
                } finally {
                    stored.fill(0)
                }
            }
        } finally {
            record.fill(0)
        }
    }

    /**
     * Returns null when no completion is stored. If the stored value fails validation, it is
     * zeroed before the error is rethrown.
     */
    fun pending(): ByteArray? = access.transaction(IDS) { transaction ->
        floor(transaction)
        transaction.get(COMPLETION)?.also {
            try {
                validated(it)
            } catch (e: Exception) {
                it.fill(0)
                throw e
            }
        }
    }

    /**
     * Accepts the server's reply only if it matches a stored, verifiable completion. The
     * transitionId in the reply must equal the hex form of the id derived from that completion.
     */
    fun acknowledge(reply: ByteArray) {
        access.transaction(IDS) { transaction ->
            floor(transaction)
            val completion = transaction.get(COMPLETION) ?: throw NativeRecoveryRejected()
            try {
                val transitionId = validated(completion)
                val receipt = NativeFlatJson.decode(reply, RECEIPT_FIELDS)
                require(
                    receipt["account"] == scope.account &&
                        receipt["epoch"] == scope.epoch &&
                        receipt["authorityId"] == NativeWire.hex(archive.authorityId()) &&
                        receipt["rosterId"] == NativeWire.hex(roster.digest()) &&
                        receipt["capsuleDigest"] == NativeWire.hex(archive.capsuleDigest()) &&
                        receipt["archiveDigest"] == NativeWire.hex(archive.archiveDigest()) &&
                        receipt["inventoryDigest"] == NativeWire.hex(archive.inventoryDigest()) &&
                        receipt["keyCount"] == archive.keyCount &&
                        receipt["transitionId"] == NativeWire.hex(transitionId) &&
                        receipt["status"] == "archived-not-retired"
                )
                // The receipt is re-encoded from its decoded fields, so the stored bytes come from
                // NativeFlatJson.encode and not from the reply's own bytes.
                val encoded = NativeFlatJson.encode(receipt)
                val stored = transaction.get(RECEIPT)
                try {
                    if (stored == null) {
                        transaction.put(RECEIPT, encoded)
                    } else {
                        require(MessageDigest.isEqual(stored, encoded))
                    }
                } finally {
                    stored?.fill(0)
                    encoded.fill(0)
                }
            } finally {
                completion.fill(0)
            }
        }
        // Reads the receipt back in a new transaction and compares it field by field with the
        // reply.
        access.transaction(IDS) { transaction ->
            floor(transaction)
            val stored = transaction.get(RECEIPT) ?: throw NativeRecoveryRejected()
            try {
                require(NativeFlatJson.decode(stored, RECEIPT_FIELDS) == NativeFlatJson.decode(reply, RECEIPT_FIELDS))
            } finally {
                stored.fill(0)
            }
        }
    }

    // Requires the archive receipt and that the stored encrypted archive matches it.
    private fun floor(transaction: NativeVaultTransaction) {
        vault.requireReceipt(archive)
        // This key is in IDS, so every journal transaction may read it.
        val stored = transaction.get("migration/legacy-archive") ?: throw NativeRecoveryRejected()
        try {
            require(MessageDigest.isEqual(stored, archive.encryptedArchive()))
        } finally {
            stored.fill(0)
        }
    }

    // Verifies the completion's signature and returns the transition id derived from it.
    private fun validated(completion: ByteArray): ByteArray {
        val decoded = NativeFlatJson.decode(
            completion,
            setOf("account", "device", "challengeId", "nonce", "signature", "archive")
        )
        require(decoded["account"] == scope.account && decoded["device"] == vaultScope.device)
        val challengeId = decoded["challengeId"] as String
        // Exactly 64 lowercase hex characters, which makes 32 bytes.
        require(challengeId.matches(Regex("[0-9a-f]{64}")))
        // Each character pair becomes one byte. For example, "0aff…" gives 0x0a, 0xff and so on.
        val challenge = (0 until 32).map { challengeId.substring(it * 2, it * 2 + 2).toInt(16).toByte() }.toByteArray()
        // The nonce is decoded with length bounds of 32 and 32. Only its hash enters the signed
        // context, and the raw bytes are zeroed in finally.
        val nonce = NativeWire.bytes(decoded["nonce"] as String, 32, 32)
        try {
            // The signature is decoded with length bounds of 8 and 144. The archive is decoded
            // with bounds of 256 and 64 KiB, and the archive must be byte-identical to the
            // receipt's encrypted archive.
            val signature = NativeWire.bytes(decoded["signature"] as String, 8, 144)
            val signedArchive = NativeWire.bytes(decoded["archive"] as String, 256, 64 * 1024)
            require(MessageDigest.isEqual(signedArchive, archive.encryptedArchive()))
            // The signed message nests two contexts. The inner binding frames the device,
            // authority, roster digest and revision, certificate digest, capsule digest, legacy
            // public key, inventory digest, key count and archive digest. The outer frame adds the
            // challenge and the nonce hash. The key count is 8 big-endian bytes, so 3 becomes 00
            // 00 00 00 00 00 00 03.
            val completionContext = scope.context(
                "pearl/legacy-migration/completion/draft2",
                NativeWire.frame(
                    listOf(
                        scope.context(
                            "pearl/legacy-migration/binding/draft2",
                            NativeWire.frame(
                                listOf(
                                    vaultScope.device.toByteArray(Charsets.US_ASCII),
                                    archive.authorityId(),
                                    roster.digest(),
                                    NativeWire.long(roster.revision),
                                    certificate.digest(),
                                    archive.capsuleDigest(),
                                    archive.legacyPublic(),
                                    archive.inventoryDigest(),
                                    ByteBuffer.allocate(Long.SIZE_BYTES).putLong(archive.keyCount.toLong()).array(),
                                    archive.archiveDigest()
                                )
                            )
                        ),
                        challenge,
                        NativeWire.hash(nonce)
                    )
                )
            )
            // Verified with the certificate's P-256 signing key.
            require(NativeP256.verify(certificate.signingPublic(), completionContext, signature))
            // The transition id hashes the context together with the signature, so the same
            // completion always yields the same id.
            return NativeWire.hash(NativeWire.frame(listOf(completionContext, signature)))
        } finally {
            nonce.fill(0)
        }
    }

    companion object {
        const val SIGNING = "migration/legacy-signing"
        const val COMPLETION = "migration/legacy-completion"
        const val RECEIPT = "migration/legacy-receipt"
        /**
         * Every transaction names all four keys, including the archive key that floor reads.
         */
        private val IDS = setOf(COMPLETION, RECEIPT, SIGNING, "migration/legacy-archive")
        /**
         * acknowledge decodes both the reply and the stored receipt against this field set.
         */
        private val RECEIPT_FIELDS = setOf(
            "account", "epoch", "authorityId", "rosterId", "capsuleDigest", "archiveDigest",
            "inventoryDigest", "keyCount", "transitionId", "status"
        )
    }
}
