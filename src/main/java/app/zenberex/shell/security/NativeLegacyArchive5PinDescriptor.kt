/*
 * Decodes a legacy archive pin descriptor, checks it against an expected recovery scope, and keeps
 * its parts as byte arrays. decode reads the input as three chunks: a sealed trusted pin, a
 * 32-byte enrollment digest and a stage record. It checks each chunk against the pin and against a
 * scope rebuilt from the stage. Any failed check throws, so a descriptor exists only after every
 * check has passed. Accessors return copies or fresh hashes, never the stored arrays.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

class NativeLegacyArchive5PinDescriptor private constructor(
    val scope: NativeVaultScope,
    private val bytes: ByteArray,
    private val artifact: ByteArray,
    private val enrollment: ByteArray,
    private val stage: ByteArray,
    private val point: ByteArray,
) {
    /**
     * Returns a copy, so callers cannot change the stored encoding; digest and stageDigest hash
     * again on each call instead of caching.
     */
    fun encoded(): ByteArray = bytes.copyOf()
    fun digest(): ByteArray = NativeWire.hash(bytes)
    fun artifactEncoding(): ByteArray = artifact.copyOf()
    fun enrollmentDigest(): ByteArray = enrollment.copyOf()
    fun stageEncoding(): ByteArray = stage.copyOf()
    fun stageDigest(): ByteArray = NativeWire.hash(stage)
    fun publicPoint(): ByteArray = point.copyOf()

    companion object {
        const val MAX_BYTES = 4_096
        const val MAX_STAGE_BYTES = 2_048

        fun decode(input: ByteArray, expected: NativeRecoveryScope): NativeLegacyArchive5PinDescriptor {
            val outer = NativeLegacyArchiveChunks.parts(input, 3, MAX_BYTES)
            // The pin chunk is capped at 1,024 bytes, the same cap used when it is split again
            // below, and the enrollment digest must be exactly 32 bytes.
            require(outer[0].size <= 1_024 && outer[1].size == 32)
            val pin = NativeLegacyTrustedPin.decodeSealed(outer[0])
            require(
                pin.realm == expected.realm &&
                    pin.account == expected.account &&
                    MessageDigest.isEqual(pin.enrollmentDigest(), outer[1]),
            )
            // The sealed pin is split again into six fields. Field 5 must equal the hash of fields
            // 1 and 2 framed with the point, which ties the pin body to its public point.
            val pinBody = NativeLegacyArchiveChunks.parts(outer[0], 6, 1_024)
            // Paper fingerprints bind the hashed public point rather than the raw point.
            val stablePoint = pin.publicPoint().let {
                if (pin.provenance == NativeLegacyPinProvenance.PAPER_FINGERPRINT) NativeWire.hash(it) else it
            }
            val artifactTranscript = NativeWire.hash(NativeWire.frame(listOf(pinBody[1], pinBody[2], stablePoint)))
            require(MessageDigest.isEqual(pinBody[5], artifactTranscript))
            // Stage chunks 2 and 5 must be 16 bytes and chunks 3 and 6 must be 32 bytes; chunk 1
            // holds the stage body and chunk 4 the pin record context checked below.
            val stageChunks = NativeLegacyArchiveChunks.parts(outer[2], 7, MAX_STAGE_BYTES)
            require(
                stageChunks[0].contentEquals("pearl/legacy-source/archive-stage/v1".toByteArray(Charsets.US_ASCII)) &&
                    stageChunks[2].size == 16 &&
                    stageChunks[3].size == 32 &&
                    stageChunks[5].size == 16 &&
                    stageChunks[6].size == 32,
            )
            val stageBody = NativeLegacyArchiveChunks.parts(stageChunks[1], 7, MAX_STAGE_BYTES)
            val stageRoot = stageBody[0]
            require(
                stageRoot.contentEquals("pearl/native-vault/root/v2".toByteArray(Charsets.US_ASCII)) &&
                    stageBody[6].isEmpty(),
            )
            // A token such as "007" parses to 7, but 7.toString() is "7", so the check below
            // rejects it; zero and negative values are rejected too.
            val epoch = stageBody[5].legacyAsciiToken().toLongOrNull()
                ?: throw NativeRecoveryRejected()
            // The epoch must be in canonical decimal form.
            require(epoch > 0L && epoch.toString() == stageBody[5].legacyAsciiToken())
            // Field 2 becomes the account, field 4 the vault and field 1 the realm, which is the
            // order the vault, account and realm checks below rely on.
            val scope = NativeVaultScope(
                stageBody[2].legacyAsciiToken(),
                stageBody[3].legacyAsciiToken(),
                stageBody[4].legacyAsciiToken(),
                epoch,
                stageBody[1].legacyAsciiToken(),
            )
            // Stage chunk 1 must equal the root context of the rebuilt scope, and chunk 4 must
            // equal the record context of that same scope with its vault changed to
            // "legacy-pin-d1".
            require(
                scope.vault == "account-authority" &&
                    scope.account == expected.account &&
                    scope.realm == expected.realm &&
                    scope.epoch == expected.epoch &&
                    MessageDigest.isEqual(scope.rootContext(), stageChunks[1]) &&
                    MessageDigest.isEqual(
                        scope
                            .copy(vault = "legacy-pin-d1")
                            .recordContext("legacy-source/pin-v1"),
                        stageChunks[4],
                    ),
            )
            // The stored point is the raw public point even for paper fingerprints, where only its
            // hash went into the transcript check.
            return NativeLegacyArchive5PinDescriptor(
                scope,
                input.copyOf(),
                outer[0].copyOf(),
                outer[1].copyOf(),
                outer[2].copyOf(),
                pin.publicPoint(),
            )
        }

        // Accepts only printable, non-space ASCII that round-trips exactly.
        private fun ByteArray.legacyAsciiToken(): String =
            toString(Charsets.US_ASCII).also { value ->
                require(
                    all { byte -> byte.toInt() in 0x21..0x7E } &&
                        MessageDigest.isEqual(this, value.toByteArray(Charsets.US_ASCII)),
                )
            }
    }
}
