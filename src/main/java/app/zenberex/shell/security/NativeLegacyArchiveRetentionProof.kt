/*
 * Checks an encoded archive-retention request against a legacy migration vault and its attempt
 * catalog, stores it write-once in vault storage, then closes the vault. It returns a time-limited
 * object that accepts one device signature over a bound context. prepareAndDetach splits the
 * request into 13 parts and checks them against the certificate, the roster and a wall-clock
 * deadline. It also parses the nested snapshot and its length-prefixed entries and cross-checks
 * each referenced attempt through catalog.readback. The remaining wall-clock time becomes a
 * monotonic nanosecond window that requireDetached enforces, and complete turns a verified
 * signature into a JSON result.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * The constructor is private, so instances come only from prepareAndDetach. There, challenge is a
 * copy of the whole request, snapshot is a copy of part 12 and context comes from scope.context.
 */
internal class NativeLegacyArchiveRetentionProof private constructor(
    val scope: NativeRecoveryScope,
    val certificate: NativeDeviceCertificate,
    val roster: NativeDeviceRoster,
    private val challenge: ByteArray,
    private val snapshot: ByteArray,
    private val context: ByteArray,
    private val started: Long,
    private val deadline: Long,
    private val clock: () -> Long,
) {
    /**
     * Set only after a signature verifies inside complete; from then on requireDetached always
     * throws.
     */
    private var consumed = false
    /**
     * Set by prepareAndDetach only after the vault is confirmed closed; until then every guarded
     * call fails.
     */
    private var detached = false

    @Synchronized
    fun requireDetached() {
        val current = clock()
        // The window is half-open: started counts as valid and deadline does not. A clock reading
        // below started is also rejected.
        if (!detached || consumed || current < started || current >= deadline) throw NativeVaultLocked()
    }

    @Synchronized
    fun proofContext(): ByteArray {
        requireDetached()
        return context.copyOf()
    }

    /**
     * Holds the finish value from prepareAndDetach, on the same clock as the injected one, and is
     * not the wall-clock deadline from the request.
     */
    fun monotonicDeadlineNanos(): Long {
        return deadline
    }
    /**
     * These digests read the private copies directly and do not pass through requireDetached.
     */
    fun snapshotDigest() = NativeWire.hash(snapshot)
    fun challengeDigest() = NativeWire.hash(challenge)

    @Synchronized
    fun complete(proof: NativeDeviceSignedProof): NativeDeviceProofCompletion<ByteArray> {
        requireDetached()
        return proof.consume(
            NativeVaultScope(
                scope.account,
                certificate.device,
                "account-authority",
                scope.epoch,
                scope.realm,
            ),
            NativeDeviceSigningPurpose.ARCHIVE,
            proofContext(),
        ) {
            // The check repeats inside the callback because time may pass or state may change
            // between the outer check and the callback.
            requireDetached()
            // Verification uses the held context itself, while consume receives a fresh copy from
            // proofContext.
            require(NativeP256.verify(certificate.signingPublic(), context, it))
            // Once this flag is set, later calls to complete or proofContext throw
            // NativeVaultLocked.
            consumed = true
            NativeFlatJson.encode(
                linkedMapOf(
                    "challenge" to NativeWire.encoded(challenge),
                    "signature" to NativeWire.encoded(it),
                ),
            )
        }
    }

    companion object {
        private fun text(value: ByteArray): String {
            val out = value.toString(Charsets.US_ASCII)
            // Encoding back and comparing rejects any byte that does not survive a round trip
            // through US-ASCII, so non-ASCII input fails.
            require(out.toByteArray(Charsets.US_ASCII).contentEquals(value))
            return out
        }

        /**
         * Compares through MessageDigest.isEqual and throws IllegalArgumentException when the
         * arrays differ.
         */
        private fun same(left: ByteArray, right: ByteArray) {
            require(MessageDigest.isEqual(left, right))
        }

        fun prepareAndDetach(
            vault: NativeLegacyMigrationVault,
            catalog: NativeLegacyArchiveAttemptCatalog,
            encoded: ByteArray,
            clock: () -> Long = System::nanoTime,
            wall: () -> Long = System::currentTimeMillis,
        ): NativeLegacyArchiveRetentionProof {
            // Marks that an exception left the try block, so the finally block closes the vault on
            // failure; on success the vault is closed explicitly further down.
            var escaped = false
            try {
                vault.requireActive()
                catalog.requireOwner(vault)
                val parts = NativeLegacyArchiveChunks.parts(encoded, 13, 8192)
                val certificate = vault.certificate
                val roster = vault.roster
                val scope = certificate.scope
                require(
                    parts[0].contentEquals("PAR1".toByteArray(Charsets.US_ASCII)) &&
                        text(parts[1]) == scope.realm && text(parts[2]) == scope.account &&
                        NativeLegacyArchiveChunks.readNumber(parts[3]) == scope.epoch &&
                        text(parts[4]) == certificate.device,
                )
                require(roster.scope == scope)
                // The roster must hold this device, and its stored entry must match the
                // certificate byte for byte.
                val registered = requireNotNull(roster.device(certificate.device))
                require(MessageDigest.isEqual(registered.encoded(), certificate.encoded()))
                same(parts[5], certificate.authorityId())
                same(parts[6], certificate.digest())
                same(parts[7], roster.digest())
                require(NativeLegacyArchiveChunks.readNumber(parts[8]) == roster.revision)
                same(parts[9], certificate.recoveryDigest())
                // Part 10 must be exactly 32 bytes; its hex form later names the storage key.
                require(parts[10].size == 32)
                val now = wall()
                val deadline = NativeLegacyArchiveChunks.readNumber(parts[11])
                // The deadline must be in the future and at most 60 seconds away. With 30_000 ms
                // left, ttl becomes 30_000_000_000 ns.
                require(deadline > now && deadline - now <= 60_000L)
                val started = clock()
                // Remaining wall-clock milliseconds carried over to the monotonic nanosecond clock.
                val ttl = (deadline - now) * 1_000_000L
                // This guards started + ttl against Long overflow before finish is computed.
                require(started <= Long.MAX_VALUE - ttl)
                val finish = started + ttl
                val snapshot = NativeLegacyArchiveChunks.parts(parts[12], 8, 4096)
                require(
                    text(snapshot[0]) == "pearl/archive-retention/snapshot/v1" &&
                        text(snapshot[1]) == scope.account && text(snapshot[2]) == scope.realm &&
                        snapshot[5].size == 32 && snapshot[6].size == 32 &&
                        (snapshot[3].isNotEmpty() || snapshot[4].isNotEmpty()) &&
                        snapshot[7].size in 1..1024,
                )
                // Entries are length-prefixed records: a 4-byte big-endian size followed by the record.
                val entries = ByteBuffer.wrap(snapshot[7])
                val versions = mutableSetOf<Long>()
                while (entries.hasRemaining()) {
                    require(entries.remaining() >= Int.SIZE_BYTES)
                    val length = entries.int
                    // Each record is 1 to 256 bytes, and its length must fit within the bytes that
                    // remain.
                    require(length in 1..256 && length <= entries.remaining())
                    val item = ByteArray(length)
                    entries.get(item)
                    val fields = NativeLegacyArchiveChunks.parts(item, 4, 256)
                    val version = NativeLegacyArchiveChunks.readNumber(fields[0])
                    require(
                        version in setOf(4L, 5L, 6L) && versions.add(version) && versions.size <= 3 &&
                            text(fields[1]) == scope.account &&
                            text(fields[2]).matches(Regex("[0-9a-f]{64}")) &&
                            NativeLegacyArchiveChunks.readNumber(fields[3]) > 0,
                    )
                    // Entries for versions 4 and 5 must carry the hex of the first field of
                    // snapshot slot 3 or slot 4; version 6 has no such link.
                    if (version != 6L) require(
                        text(fields[2]) == NativeWire.hex(
                            NativeLegacyArchiveChunks.parts(snapshot[if (version == 4L) 3 else 4], 10, 2048)[0],
                        ),
                    )
                }
                // A version 4 entry must exist exactly when slot 3 is non-empty, and likewise for
                // version 5 and slot 4.
                require(versions.contains(4L) == snapshot[3].isNotEmpty() && versions.contains(5L) == snapshot[4].isNotEmpty())
                // A version 6 entry is allowed only alongside a version 5 entry.
                require(!versions.contains(6L) || versions.contains(5L))
                // At most two readbacks result, one for each non-empty slot, and each must agree
                // field by field with its catalog record.
                val snapshots = listOf(4L, 5L).mapNotNull { version ->
                    val encodedSnapshot = snapshot[if (version == 4L) 3 else 4]
                    if (encodedSnapshot.isEmpty()) {
                        null
                    } else {
                        val fields = NativeLegacyArchiveChunks.parts(encodedSnapshot, 10, 2048)
                        require(fields[0].size == 32 && fields[9].size == 32)
                        catalog.readback(version, fields[0]).also {
                            require(
                                it.scope.account == scope.account && it.scope.realm == scope.realm &&
                                    NativeLegacyArchiveChunks.readNumber(fields[1]) == it.scope.epoch &&
                                    text(fields[2]) == it.certificate.device,
                            )
                            same(fields[3], it.certificate.authorityId())
                            same(fields[4], it.certificate.digest())
                            same(fields[5], it.roster.digest())
                            require(NativeLegacyArchiveChunks.readNumber(fields[6]) == it.roster.revision)
                            same(fields[7], it.certificate.recoveryDigest())
                            same(fields[8], it.encodedProgress())
                            same(fields[9], it.dataDigest())
                        }
                    }
                }
                // The stored value frames the raw request together with one frame per
                // cross-checked attempt.
                val value = NativeWire.frame(
                    listOf(
                        encoded,
                        NativeWire.frame(snapshots.map {
                            NativeWire.frame(
                                listOf(
                                    NativeLegacyArchiveChunks.number(it.version),
                                    it.manifestDigest(),
                                    it.encodedProgress(),
                                    it.dataDigest(),
                                    it.controlDigest(),
                                ),
                            )
                        }),
                    ),
                )
                val key = "migration/attempts/v1/retention/${NativeWire.hex(parts[10])}"
                // The record is write-once: the first call stores it, and any later call must
                // present byte-identical content. The read copy is zeroed either way.
                vault.storage.transaction(setOf(key)) { store ->
                    val current = store[key]
                    try {
                        if (current == null) store.put(key, value) else same(current, value)
                    } finally {
                        current?.fill(0)
                    }
                }
                // A second transaction reads the record back to confirm that what persisted equals
                // the framed value.
                val persisted = vault.storage.transaction(setOf(key)) { store ->
                    requireNotNull(store[key])
                }
                try {
                    same(persisted, value)
                } finally {
                    persisted.fill(0)
                }
                // The catalog is read again so that control and data digests have not shifted
                // while the record was being written.
                for (current in snapshots) {
                    val reread = catalog.readback(current.version, current.manifestDigest())
                    same(current.controlDigest(), reread.controlDigest())
                    same(current.dataDigest(), reread.dataDigest())
                }
                vault.requireActive()
                val final = wall()
                // Both clocks are checked again after the slow steps, and a request that expired
                // during them fails.
                require(final < deadline)
                val expiring = clock()
                require(started <= expiring && expiring < finish)
                val bound = scope.context("pearl/archive-retention/retain-originals/v1", encoded)
                val object_ = NativeLegacyArchiveRetentionProof(
                    scope,
                    certificate,
                    roster,
                    encoded.copyOf(),
                    parts[12].copyOf(),
                    bound,
                    started,
                    finish,
                    clock,
                )
                // The vault closes here on success; the object becomes usable only once
                // requireClosed confirms the close.
                vault.close()
                vault.requireClosed()
                object_.detached = true
                // This confirms that the new object passes its own window check before it is
                // returned.
                object_.requireDetached()
                return object_
            } catch (failure: Exception) {
                escaped = true
                throw failure
            } finally {
                if (escaped) vault.close()
            }
        }
    }
}
