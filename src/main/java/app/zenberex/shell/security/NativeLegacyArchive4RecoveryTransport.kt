/*
 * Opens and serves recovery of a legacy archive over an exchange. open checks the exchange's own
 * device against its roster, requests the manifest, then verifies the returned manifest,
 * historical roster, acknowledgement, signature and capsule before building a transport. The
 * transport then fetches key pages and encrypted artifact pages one at a time. Each request
 * carries the account and manifest digest, and each reply is checked against that digest, its
 * position and a page hash. Response buffers are zeroed in finally blocks, and a page that fails a
 * check is zeroed before the error is rethrown.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

class NativeLegacyArchive4RecoveryTransport private constructor(
    private val exchange: NativeLegacyArchive4Exchange,
    val proof: NativeLegacyArchive4RecoveryProof,
    val acknowledgement: NativeLegacyArchive4Acknowledgement,
    private val envelope: ByteArray,
) : NativeLegacyArchive4RecoveryPages {
    /**
     * close sets this once through compareAndSet, and requireActive and requireClosed read it.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Read through the proof, so every request and check uses the manifest the proof carries.
     */
    val manifest: NativeLegacyArchiveManifest4 get() = proof.manifest

    /**
     * Returns a copy, which close does not zero; close clears only the stored array.
     */
    fun recoveryEnvelope(): ByteArray {
        requireActive()
        return envelope.copyOf()
    }

    /**
     * Fails with NativeVaultLocked once closed, then defers to the exchange's own check, then
     * requires the exchange to still point at the manifest's account and realm; epoch and device
     * are not compared here.
     */
    override fun requireActive() {
        if (closed.get()) throw NativeVaultLocked()
        exchange.requireActive()
        require(exchange.scope.account == manifest.scope.account && exchange.scope.realm == manifest.scope.realm)
    }

    /**
     * Builds the request with account first and manifestDigest second, then appends extra; putAll
     * would replace either value if extra used the same key.
     */
    private fun body(extra: Map<String, Any>): ByteArray =
        NativeFlatJson.encode(linkedMapOf<String, Any>(
            "account" to manifest.scope.account,
            "manifestDigest" to NativeWire.hex(manifest.digest()),
        ).apply { putAll(extra) })

    override fun keyPage(index: Long): ByteArray {
        requireActive()
        // With chunkCount 3, only indexes 0, 1 and 2 pass.
        require(index in 0 until manifest.keys.chunkCount)
        val response = exchange.post(NativeLegacyArchive4Target.KEY, body(linkedMapOf("index" to index)))
        return try {
            val root = NativeFlatJson.decode(
                response, setOf("manifestDigest", "index", "pageDigest", "page")
            )
            // Comparing with a Long uses equals, so the decoded index must itself be a Long; an
            // Int of the same value fails.
            require(root["manifestDigest"] == NativeWire.hex(manifest.digest()) && root["index"] == index)
            val page = NativeWire.bytes(root["page"] as String, 80, 65536)
            try {
                require(root["pageDigest"] == NativeWire.hex(NativeWire.hash(page)))
                // Parsing the descriptors only validates the page against the manifest and index;
                // the result is discarded and the raw bytes are returned.
                NativeLegacyKeyPages4.descriptors(manifest, index, page)
                // Checked again after the round trip, so no page is returned from a transport
                // closed or rescoped in the meantime.
                requireActive()
            } catch (error: Exception) {
                // Only a rejected page is zeroed; on success the caller owns it, and only the
                // response is cleared in finally.
                page.fill(0)
                throw error
            }
            page
        } finally {
            response.fill(0)
        }
    }

    fun artifactPage(ordinal: Long, index: Long): NativeLegacyArchive4EncryptedArtifact {
        requireActive()
        // ordinal must be below artifactCount and index below 2^53; the tighter bound against the
        // descriptor's page count waits until the reply is decoded.
        require(ordinal in 0 until manifest.artifactCount && index in 0 until 9007199254740992L)
        val response = exchange.post(
            NativeLegacyArchive4Target.ARTIFACT,
            body(linkedMapOf("ordinal" to ordinal, "index" to index)),
        )
        return try {
            val root = NativeFlatJson.decode(
                response,
                setOf("manifestDigest", "ordinal", "index", "descriptor", "pageDigest", "page"),
            )
            require(root["manifestDigest"] == NativeWire.hex(manifest.digest())
                && root["ordinal"] == ordinal && root["index"] == index)
            val encoded = NativeWire.bytes(root["descriptor"] as String, 40, 1024)
            // The descriptor bytes are zeroed whether decode succeeds or throws.
            val descriptor = try { NativeLegacyArtifactDescriptor.decode(encoded) } finally {
                encoded.fill(0)
            }
            val evidence = NativeWire.bytes(root["page"] as String, 80, 65536)
            try {
                // With descriptor.pages 4, only indexes 0 to 3 pass.
                require(index < descriptor.pages && root["pageDigest"] == NativeWire.hex(NativeWire.hash(evidence)))
                val parts = NativeLegacyArchiveChunks.parts(evidence, 2, 65536)
                // Each page covers 61440 bytes at offset index*61440, and parts[1] must be that
                // slice plus 16. For length 100000 and index 1, the offset is 61440 and 38560
                // bytes remain, so parts[1] must be 38576 bytes; index 0 needs 61456.
                val leading = NativeLegacyArchiveChunks.parts(parts[0], 7, 2048)
                // The leading part binds the page to this manifest, descriptor and position.
                require(MessageDigest.isEqual(leading[0], manifest.digest()) &&
                    MessageDigest.isEqual(leading[1], descriptor.encoded()) &&
                    NativeLegacyArchiveChunks.readNumber(leading[2]) == ordinal &&
                    NativeLegacyArchiveChunks.readNumber(leading[3]) == index &&
                    NativeLegacyArchiveChunks.readNumber(leading[4]) == descriptor.pages &&
                    NativeLegacyArchiveChunks.readNumber(leading[5]) == index * 61440L &&
                    leading[6].size == 12 && parts[1].size.toLong() ==
                    minOf(61440L, descriptor.length - index * 61440L) + 16)
                requireActive()
                // The evidence array passes to the caller; it is zeroed here only when a check
                // fails.
                return NativeLegacyArchive4EncryptedArtifact(descriptor, evidence)
            } catch (error: Exception) {
                evidence.fill(0)
                throw error
            }
        } finally {
            response.fill(0)
        }
    }

    @Throws(Exception::class)
    override fun close() {
        // A second or concurrent close finds the flag already set and does nothing, so
        // exchange.close runs once.
        if (closed.compareAndSet(false, true)) {
            envelope.fill(0)
            exchange.close()
        }
    }

    override fun requireClosed() {
        // Requires both the flag and an all-zero envelope, then applies the same check to the
        // exchange.
        check(closed.get() && envelope.all { it == 0.toByte() })
        exchange.requireClosed()
    }

    companion object {
        /** Fetches the historical manifest and verifies it, its roster and acknowledgement before opening. */
        @Throws(Exception::class)
        fun open(
            exchange: NativeLegacyArchive4Exchange,
            historicalScope: NativeRecoveryScope,
            pinnedHistoricalAuthority: ByteArray,
            manifestDigest: ByteArray,
        ): NativeLegacyArchive4RecoveryTransport {
            // Declared outside try so the catch can zero whichever buffers were filled before a
            // failure.
            var response: ByteArray? = null
            var envelope: ByteArray? = null
            try {
                exchange.requireActive()
                // The exchange must use the account-authority vault for the historical account and
                // realm, both digests must be 32 bytes, and its certificate and roster must match
                // its current scope and device.
                require(exchange.scope.vault == "account-authority" &&
                    exchange.scope.account == historicalScope.account &&
                    exchange.scope.realm == historicalScope.realm && manifestDigest.size == 32 &&
                    pinnedHistoricalAuthority.size == 32 &&
                    exchange.certificate.scope == NativeRecoveryScope(
                        exchange.scope.account, exchange.scope.epoch, exchange.scope.realm)
                    && exchange.certificate.device == exchange.scope.device &&
                    exchange.roster.scope == exchange.certificate.scope)
                // A device missing from the current roster fails requireNotNull, and a present
                // entry must byte-match the exchange's certificate.
                val current = requireNotNull(exchange.roster.device(exchange.scope.device))
                require(MessageDigest.isEqual(current.encoded(), exchange.certificate.encoded()))
                response = exchange.post(
                    NativeLegacyArchive4Target.MANIFEST,
                    NativeFlatJson.encode(linkedMapOf<String, Any>(
                        "account" to historicalScope.account,
                        "manifestDigest" to NativeWire.hex(manifestDigest),
                    )),
                )
                // Each field is later cast to String, so a missing or non-string value throws
                // inside the try and reaches the catch.
                val root = NativeFlatJson.decode(response!!, setOf(
                    "acknowledgement", "manifest", "roster", "signature", "capsule"
                ))
                val manifest = NativeLegacyArchiveManifest4.decode(
                    NativeWire.bytes(root["manifest"] as String, 300, 2048)
                )
                // The manifest must have the requested historical scope, hash to the requested
                // digest and name the pinned authority.
                require(manifest.scope == historicalScope &&
                    MessageDigest.isEqual(manifest.digest(), manifestDigest) &&
                    MessageDigest.isEqual(manifest.keys.authorityId(), pinnedHistoricalAuthority))
                // Verified against the historical scope and pinned authority, unlike
                // exchange.roster, which belongs to the current scope.
                val roster = NativeDeviceRoster.verify(
                    historicalScope, pinnedHistoricalAuthority,
                    NativeWire.bytes(root["roster"] as String, 100, 65536)
                )
                val acknowledgementBytes = NativeWire.bytes(root["acknowledgement"] as String, 2, 4096)
                // The acknowledgement names its device, which must appear in the verified
                // historical roster.
                val certificate = requireNotNull(roster.device(
                    NativeLegacyArchive4Acknowledgement.device(acknowledgementBytes)))
                val signature = NativeWire.bytes(root["signature"] as String, 8, 144)
                val acknowledgement = NativeLegacyArchive4Acknowledgement.verify(
                    acknowledgementBytes, manifest, certificate, roster, signature
                )
                val encoded = NativeWire.bytes(root["capsule"] as String, 156, 1152)
                // Assigned before the checks, so the catch zeroes the capsule on failure; on
                // success this same array becomes the transport's envelope.
                envelope = encoded
                require(MessageDigest.isEqual(NativeWire.hash(encoded), manifest.keys.capsuleDigest()))
                // Decoded only to reject a malformed capsule; the result is unused.
                NativeRecoveryEnvelope.decode(encoded)
                // Reuses the acknowledgement's page digests and the same signature to produce the
                // proof the transport exposes.
                val proof = NativeLegacyArchive4Receipt.verifyRecovery(
                    manifest, certificate, roster, acknowledgement.keyPagesDigest(),
                    acknowledgement.artifactPagesDigest(), signature
                )
                val transport = NativeLegacyArchive4RecoveryTransport(
                    exchange, proof, acknowledgement, encoded
                )
                response!!.fill(0)
                // If this final check throws, the catch zeroes the envelope, now shared with the
                // transport, and closes the exchange.
                exchange.requireActive()
                return transport
            } catch (error: Throwable) {
                response?.fill(0)
                envelope?.fill(0)
                // Any Throwable zeroes the buffers, but only an Exception closes the exchange.
                if (error is Exception) exchange.close()
                throw error
            }
        }
    }
}
