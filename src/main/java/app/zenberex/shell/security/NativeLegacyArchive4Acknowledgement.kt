/*
 * Parses a signed acknowledgement that a legacy archive in the draft 4 format was stored, and
 * checks it against a manifest, a device certificate and a roster. verify first validates the page
 * digests through NativeLegacyArchive4Receipt and checks the recovery signature. It then rebuilds
 * the attestation statement, hashes it together with the signature into a completion digest, and
 * requires every decoded field to agree with these recomputed values. Only a fully matching input
 * yields an instance, which stores copies and hands out copies, so holders cannot change its
 * bytes. device gives a lighter read of just the device name, with no check beyond its format.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

class NativeLegacyArchive4Acknowledgement private constructor(
    private val encoded: ByteArray,
    val device: String,
    private val manifest: ByteArray,
    private val keys: ByteArray,
    private val artifacts: ByteArray,
    private val completion: ByteArray,
) {
    fun encoded(): ByteArray = encoded.copyOf()
    fun manifestDigest(): ByteArray = manifest.copyOf()
    fun keyPagesDigest(): ByteArray = keys.copyOf()
    fun artifactPagesDigest(): ByteArray = artifacts.copyOf()
    fun completionDigest(): ByteArray = completion.copyOf()

    companion object {
        // The fixed set of field names handed to NativeFlatJson.decode on every parse of an
        // acknowledgement.
        private val fields = setOf(
            "account", "epoch", "authorityId", "device", "certificateDigest", "rosterDigest",
            "capsuleDigest", "manifestDigest", "keyPagesDigest", "artifactPagesDigest",
            "completionDigest", "incompleteSurfaces", "coverage", "status"
        )
        const val COVERAGE = "server-key-and-hot-message-business-ciphertext-only"

        // Accepts exactly 64 lowercase hex characters and turns each pair into one byte, giving 32
        // bytes. For example, "0f" repeated 32 times yields 32 bytes of 0x0F. Uppercase hex or a
        // shorter string throws the same exception type and message that require would.
        private fun digest(value: Any?): ByteArray =
            (value as? String)?.takeIf { it.matches(Regex("[0-9a-f]{64}")) }?.chunked(2)
                ?.map { it.toInt(16).toByte() }?.toByteArray()
                ?: throw IllegalArgumentException("Failed requirement.")

        // No signature or digest is checked here, so the result is only a well-formed name of 1 to
        // 128 letters, digits, underscores or hyphens.
        fun device(input: ByteArray): String {
            val value = NativeFlatJson.decode(input, fields)["device"]
            require(value is String && value.matches(Regex("[A-Za-z0-9_-]{1,128}")))
            return value
        }

        fun verify(
            input: ByteArray,
            manifest: NativeLegacyArchiveManifest4,
            certificate: NativeDeviceCertificate,
            roster: NativeDeviceRoster,
            signature: ByteArray,
        ): NativeLegacyArchive4Acknowledgement {
            // Bounds the input size before any decoding takes place.
            require(input.size in 2..4096)
            val value = NativeFlatJson.decode(input, fields)
            val keyPages = digest(value["keyPagesDigest"])
            val artifactPages = digest(value["artifactPagesDigest"])
            val receipt = NativeLegacyArchive4Receipt.verified(
                manifest,
                certificate,
                roster,
                keyPages,
                artifactPages
            )
            NativeLegacyArchive4Receipt.verifyRecovery(
                manifest,
                certificate,
                roster,
                keyPages,
                artifactPages,
                signature
            )
            // The statement frames the device, authority, certificate, roster, manifest counts and
            // both page digests in a fixed order under a domain label. Changing that order or its
            // members changes completion, and acknowledgements made earlier would then stop
            // verifying.
            val statement = manifest.scope.context(
                "pearl/legacy-archive/attestation/draft4",
                NativeWire.frame(
                    listOf(
                        certificate.device.toByteArray(Charsets.US_ASCII),
                        certificate.authorityId(),
                        certificate.digest(),
                        roster.digest(),
                        NativeLegacyArchiveChunks.number(roster.revision),
                        manifest.keys.capsuleDigest(),
                        manifest.digest(),
                        manifest.keys.inventoryDigest(),
                        manifest.artifactInventoryDigest(),
                        NativeLegacyArchiveChunks.number(manifest.keys.total),
                        NativeLegacyArchiveChunks.number(manifest.keys.chunkCount),
                        NativeLegacyArchiveChunks.number(manifest.artifactCount),
                        NativeLegacyArchiveChunks.number(manifest.artifactBytes),
                        NativeLegacyArchiveChunks.number(manifest.artifactPages),
                        manifest.keys.encodedCounts(),
                        NativeLegacyArchiveChunks.number(manifest.keys.incompleteSurfaces),
                        receipt.keyPagesDigest(),
                        receipt.artifactPagesDigest()
                    )
                )
            )
            // Binding the signature into completion means a matching completionDigest proves the
            // acknowledgement refers to this exact signed statement.
            val completion = NativeWire.hash(NativeWire.frame(listOf(statement, signature)))
            require(
                value["account"] == manifest.scope.account &&
                    value["epoch"] == manifest.scope.epoch &&
                    value["device"] == certificate.device &&
                    MessageDigest.isEqual(digest(value["authorityId"]), manifest.keys.authorityId()) &&
                    MessageDigest.isEqual(digest(value["certificateDigest"]), certificate.digest()) &&
                    MessageDigest.isEqual(digest(value["rosterDigest"]), roster.digest()) &&
                    MessageDigest.isEqual(digest(value["capsuleDigest"]), manifest.keys.capsuleDigest()) &&
                    MessageDigest.isEqual(digest(value["manifestDigest"]), manifest.digest()) &&
                    MessageDigest.isEqual(digest(value["completionDigest"]), completion) &&
                    value["incompleteSurfaces"] == manifest.keys.incompleteSurfaces &&
                    manifest.keys.incompleteSurfaces and 0x300L == 0x300L &&
                    value["coverage"] == COVERAGE && value["status"] == "archived-not-retired"
            )
            // The device comes from the certificate, which the require above has already shown to
            // equal the decoded device field.
            return NativeLegacyArchive4Acknowledgement(
                input.copyOf(),
                certificate.device,
                manifest.digest(),
                keyPages,
                artifactPages,
                completion
            )
        }
    }
}
