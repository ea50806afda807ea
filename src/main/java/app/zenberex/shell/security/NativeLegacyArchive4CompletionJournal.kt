/*
 * Stores and reloads the pending completion record for a legacy archive-4 migration, and records
 * the authority's acknowledgement of it, under keys derived from the manifest digest. queue checks
 * that the receipt, vault and completion agree and verifies the source inventory head. In one
 * transaction it then checks the stored manifest, receipt digests and progress, and writes the
 * pending record or confirms that an identical one exists. It finally rereads and decodes that
 * record. read reloads the record for a manifest, and acknowledge verifies a signed reply against
 * the record and stores the reply write-once. Temporary byte arrays are zeroed in finally blocks.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

object NativeLegacyArchive4CompletionJournal {
    /**
     * The hex manifest digest goes into the key, so each manifest gets its own pending and
     * acknowledgement entries.
     */
    private fun pendingId(manifest: NativeLegacyArchiveManifest4): String =
        "migration/archive4/${NativeWire.hex(manifest.digest())}/pending-completion"

    private fun ackId(manifest: NativeLegacyArchiveManifest4): String =
        "migration/archive4/${NativeWire.hex(manifest.digest())}/acknowledgement"

    fun queue(
        vault: NativeLegacyMigrationVault,
        receipt: NativeLegacyArchive4Receipt,
        sourceHead: ByteArray,
        completion: NativeDeviceProofCompletion<ByteArray>,
    ): NativeLegacyArchive4Pending {
        receipt.requireDetached()
        vault.requireActive()
        completion.requireScope(vault.scope, NativeDeviceSigningPurpose.ARCHIVE)
        // The vault's scope must be the receipt's account, epoch and realm, under the receipt
        // certificate's device with the role "account-authority". The certificate and roster
        // encodings must also match byte for byte.
        require(
            vault.scope == NativeVaultScope(
                receipt.scope.account,
                receipt.certificate.device,
                "account-authority",
                receipt.scope.epoch,
                receipt.scope.realm,
            ) &&
                MessageDigest.isEqual(vault.certificate.encoded(), receipt.certificate.encoded()) &&
                MessageDigest.isEqual(vault.roster.encoded(), receipt.roster.encoded()),
        )
        val head = NativeLegacyInventoryHead4.verify(
            vault.certificate,
            vault.roster,
            receipt.manifest.keys.legacyPublic(),
            sourceHead,
        )
        NativeLegacyArchive4Pending.requireHeadManifest(head, sourceHead, receipt.manifest)
        // The completion value is copied before it is handed to nativeDeviceProofBody, and the
        // lambda repeats the scope and purpose check on the completion.
        val copy = completion.value.copyOf()
        val proof = nativeDeviceProofBody(copy) {
            completion.requireScope(vault.scope, NativeDeviceSigningPurpose.ARCHIVE)
        }
        try {
            val pending = NativeLegacyArchive4Pending.create(
                receipt,
                head,
                proof,
                vault,
            )
            val pendingKey = pendingId(receipt.manifest)
            val encodedPending = pending.encoded()
            try {
                // The transaction declares all four keys that it reads or writes.
                vault.storage.transaction(
                    setOf(
                        "migration/archive4/manifest",
                        "migration/archive4/progress",
                        "migration/archive4/receipt",
                        pendingKey,
                    ),
                ) { transaction ->
                    completion.requireActive()
                    vault.requireActive()
                    val manifestBytes = requireNotNull(transaction.get("migration/archive4/manifest"))
                    val receiptBytes = requireNotNull(transaction.get("migration/archive4/receipt"))
                    val progressBytes = requireNotNull(transaction.get("migration/archive4/progress"))
                    try {
                        require(MessageDigest.isEqual(manifestBytes, receipt.manifest.encoded()))
                        require(
                            MessageDigest.isEqual(
                                receiptBytes,
                                NativeWire.frame(listOf(receipt.keyPagesDigest(), receipt.artifactPagesDigest())),
                            ),
                        )
                        // Progress must be the frame of the key chunk count, the artifact count
                        // and zero. For example, 3 chunks and 5 artifacts give frame(number(3),
                        // number(5), number(0)), so the request is accepted only while the third
                        // counter is still zero.
                        require(
                            MessageDigest.isEqual(
                                progressBytes,
                                NativeWire.frame(listOf(
                                    NativeLegacyArchiveChunks.number(receipt.manifest.keys.chunkCount),
                                    NativeLegacyArchiveChunks.number(receipt.manifest.artifactCount),
                                    NativeLegacyArchiveChunks.number(0),
                                )),
                            ),
                        )
                        val existing = transaction.get(pendingKey)
                        try {
                            completion.requireActive()
                            // The first call writes the record. A repeat with the same encoding
                            // passes without writing, and a different stored record fails the
                            // require, so the entry is write-once.
                            if (existing == null) {
                                transaction.put(pendingKey, encodedPending)
                            } else {
                                require(MessageDigest.isEqual(existing, encodedPending))
                            }
                        } finally {
                            existing?.fill(0)
                        }
                        completion.requireActive()
                    } finally {
                        manifestBytes.fill(0)
                        receiptBytes.fill(0)
                        progressBytes.fill(0)
                    }
                }
                // The record is read back in a separate transaction and decoded to confirm that
                // the committed bytes equal what was encoded and decode against this vault.
                val storedPending = vault.storage.transaction(setOf(pendingKey)) { transaction ->
                    completion.requireActive()
                    transaction.get(pendingKey)
                }
                    ?: throw IllegalArgumentException("Required value was null.")
                try {
                    completion.requireActive()
                    require(MessageDigest.isEqual(storedPending, encodedPending))
                    NativeLegacyArchive4Pending.decode(storedPending, vault)
                } finally {
                    storedPending.fill(0)
                }
                // completion.requireActive is repeated between steps, so a completion that lapses
                // partway through makes queue throw instead of returning.
                completion.requireActive()
                return pending
            } finally {
                encodedPending.fill(0)
            }
        } finally {
            proof.fill(0)
        }
    }

    fun read(
        vault: NativeLegacyMigrationVault,
        manifest: NativeLegacyArchiveManifest4,
    ): NativeLegacyArchive4Pending {
        vault.requireActive()
        // A manifest whose scope differs from the vault certificate's scope is rejected before
        // storage is touched.
        require(manifest.scope == vault.certificate.scope)
        val stored = vault.storage.transaction(setOf(pendingId(manifest))) { transaction ->
            transaction.get(pendingId(manifest))
        }
            ?: throw IllegalArgumentException("Required value was null.")
        try {
            val pending = NativeLegacyArchive4Pending.decode(stored, vault)
            // The stored record must carry exactly the requested manifest, compared by encoding.
            require(MessageDigest.isEqual(pending.manifest.encoded(), manifest.encoded()))
            return pending
        } finally {
            stored.fill(0)
        }
    }

    fun acknowledge(
        vault: NativeLegacyMigrationVault,
        pending: NativeLegacyArchive4Pending,
        reply: ByteArray,
    ): NativeLegacyArchive4Acknowledgement {
        vault.requireActive()
        require(vault.scope == pending.scope)
        val fields = NativeFlatJson.decode(reply, setOf(
            "acknowledgement",
            "account",
            "epoch",
            "authorityId",
            "device",
            "certificateDigest",
            "rosterDigest",
            "capsuleDigest",
            "manifestDigest",
            "keyPagesDigest",
            "artifactPagesDigest",
            "completionDigest",
            "incompleteSurfaces",
            "coverage",
            "status",
        ))
        // Only the inner acknowledgement string is checked against the signature. The outer fields
        // are trusted only where they match it.
        val replyBytes = NativeWire.bytes(fields["acknowledgement"] as String, 2, 4096)
        val signature = pending.signature()
        try {
            val acknowledgement = NativeLegacyArchive4Acknowledgement.verify(
                replyBytes,
                pending.manifest,
                pending.certificate,
                pending.roster,
                signature,
            )
            // Any outer field that also appears inside the signed acknowledgement must equal the
            // inner value. Outer fields absent from the inner reply are not compared.
            val extra = NativeFlatJson.decode(replyBytes, fields.keys - "acknowledgement")
            if (extra.isNotEmpty()) require(extra.all { fields[it.key] == it.value })
            val ackKey = ackId(pending.manifest)
            val encodedPending = pending.encoded()
            try {
                // In one transaction the stored pending record must still equal this one, and the
                // reply is stored write-once: an identical second reply passes and a different one
                // fails.
                vault.storage.transaction(setOf(pendingId(pending.manifest), ackKey)) { transaction ->
                    val storedPending = requireNotNull(transaction.get(pendingId(pending.manifest)))
                    try {
                        require(MessageDigest.isEqual(storedPending, encodedPending))
                    } finally {
                        storedPending.fill(0)
                    }
                    val storedAck = transaction.get(ackKey)
                    try {
                        if (storedAck == null) transaction.put(ackKey, replyBytes)
                        else require(MessageDigest.isEqual(storedAck, replyBytes))
                    } finally {
                        storedAck?.fill(0)
                    }
                }
                // The stored reply is reread and verified again, so success means storage holds a
                // reply that passes verification.
                val stored = vault.storage.transaction(setOf(ackKey)) { transaction -> transaction.get(ackKey) }
                    ?: throw IllegalArgumentException("Required value was null.")
                try {
                    require(MessageDigest.isEqual(stored, replyBytes))
                    NativeLegacyArchive4Acknowledgement.verify(
                        stored,
                        pending.manifest,
                        pending.certificate,
                        pending.roster,
                        signature,
                    )
                } finally {
                    stored.fill(0)
                }
                vault.requireActive()
                return acknowledgement
            } finally {
                encodedPending.fill(0)
            }
        } finally {
            // The decoded reply and the signature copy are zeroed on every exit path, including
            // failed verification.
            replyBytes.fill(0)
            signature.fill(0)
        }
    }
}
