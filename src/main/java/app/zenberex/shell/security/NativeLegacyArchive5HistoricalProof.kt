/*
 * Parses a flat JSON envelope and checks it against a pinned historical authority and an expected
 * manifest digest before exposing any of it. decode reads the manifest, verifies the device roster
 * and looks up the signing device's certificate. It then checks a five-part chain and verifies a
 * P-256 signature over an attestation context. Last, it cross-checks each acknowledgement field
 * against those verified values. An instance is built only after every check passes, holds private
 * copies, and hands out further copies.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

class NativeLegacyArchive5HistoricalProof private constructor(
    val manifest: NativeLegacyArchiveManifest5,
    val certificate: NativeDeviceCertificate,
    val roster: NativeDeviceRoster,
    private val envelope: ByteArray,
    private val originalAck: ByteArray,
    private val signature: ByteArray,
    private val keys: ByteArray,
    private val artifacts: ByteArray,
    private val supplements: ByteArray,
) {
    fun recoveryEnvelope(): ByteArray = envelope.copyOf()
    fun acknowledgement(): ByteArray = originalAck.copyOf()
    fun completionSignature(): ByteArray = signature.copyOf()
    fun keyPagesDigest(): ByteArray = keys.copyOf()
    fun artifactPagesDigest(): ByteArray = artifacts.copyOf()
    fun supplementPagesDigest(): ByteArray = supplements.copyOf()

    companion object {
        private val envelopeFields = setOf("historyVersion", "ackShape", "manifest", "roster", "capsule", "signature", "acknowledgement", "chains")
        // Eleven fields of the older acknowledgement shape; the newer shape adds two page digests,
        // giving thirteen.
        private val oldFields = setOf("account", "epoch", "authorityId", "device", "manifestDigest", "sourceFloor", "completionDigest", "supplementPagesDigest", "incompleteSurfaces", "coverage", "status")
        private val currentFields = oldFields + setOf("keyPagesDigest", "artifactPagesDigest")

        // True only when value is a String equal to the hex encoding of bytes; a missing or
        // non-String value fails.
        private fun matches(value: Any?, bytes: ByteArray): Boolean = value is String && value == NativeWire.hex(bytes)

        fun decode(
            input: ByteArray,
            historicalScope: NativeRecoveryScope,
            pinnedHistoricalAuthority: ByteArray,
            expectedManifest: ByteArray,
        ): NativeLegacyArchive5HistoricalProof {
            require(pinnedHistoricalAuthority.size == 32 && expectedManifest.size == 32)
            val root = NativeFlatJson.decode(input, envelopeFields)
            require(root["historyVersion"] == 1L)
            val stamp = root["ackShape"] as String
            // The ackShape stamp selects which field set the acknowledgement must decode against;
            // an unknown stamp is rejected.
            val acknowledgementFields = when (stamp) {
                "archive5-ack11-v1" -> oldFields
                "archive5-ack13-v1" -> currentFields
                else -> throw NativeRecoveryRejected()
            }
            val manifest = NativeLegacyArchiveManifest5.decode(NativeWire.bytes(root["manifest"] as String, 300, 8192))
            // The manifest must belong to the given scope, hash to expectedManifest and name the
            // pinned authority, so a substituted manifest fails here.
            require(manifest.scope == historicalScope && MessageDigest.isEqual(manifest.digest(), expectedManifest) && MessageDigest.isEqual(manifest.base.keys.authorityId(), pinnedHistoricalAuthority))
            val roster = NativeDeviceRoster.verify(historicalScope, pinnedHistoricalAuthority, NativeWire.bytes(root["roster"] as String, 100, 64 * 1024))
            val acknowledgement = NativeWire.bytes(root["acknowledgement"] as String, 100, 4096)
            val ack = NativeFlatJson.decode(acknowledgement, acknowledgementFields)
            val device = ack["device"] as String
            val certificate = requireNotNull(roster.device(device))
            // Five parts: a fixed label, the manifest digest, then the key, artifact and
            // supplement page digests, which must be 32 bytes each.
            val chains = NativeLegacyArchiveChunks.parts(NativeWire.bytes(root["chains"] as String, 100, 512), 5, 512)
            require(chains[0].contentEquals("pearl/archive-history/chains/v1".toByteArray(Charsets.US_ASCII))); require(MessageDigest.isEqual(chains[1], manifest.digest())); require(chains.drop(2).all { it.size == 32 })
            val signature = NativeWire.bytes(root["signature"] as String, 8, 144)
            val attestation = NativeLegacyArchive5Attestation.context(manifest, certificate, roster, chains[2], chains[3], chains[4])
            require(NativeP256.verify(certificate.signingPublic(), attestation, signature))
            // The acknowledgement's completionDigest must equal this hash of the framed
            // attestation and signature, tying it to this exact signature.
            val signatureDigest = NativeWire.hash(NativeWire.frame(listOf(attestation, signature)))
            val capsule = NativeWire.bytes(root["capsule"] as String, 156, 1152)
            // Both the capsule's hash and the certificate's recovery digest must equal the
            // manifest's capsule digest.
            require(MessageDigest.isEqual(NativeWire.hash(capsule), manifest.base.keys.capsuleDigest()) && MessageDigest.isEqual(certificate.recoveryDigest(), manifest.base.keys.capsuleDigest()))
            // The decoded envelope is discarded, so this call matters only for whether it throws.
            NativeRecoveryEnvelope.decode(capsule)
            require(ack["account"] == manifest.scope.account && ack["epoch"] == manifest.scope.epoch && device == manifest.pin.scope.device && matches(ack["authorityId"], pinnedHistoricalAuthority))
            require(matches(ack["manifestDigest"], manifest.digest()) && matches(ack["sourceFloor"], manifest.sourceFloor()))
            require(matches(ack["completionDigest"], signatureDigest) && matches(ack["supplementPagesDigest"], chains[4]) && ack["incompleteSurfaces"] == manifest.supplement.incomplete && ack["coverage"] == "server-key-hot-business-selected-cold-message-and-message-media-only" && ack["status"] == "archived-not-retired")
            // Only the thirteen-field shape carries key and artifact page digests, so those two
            // are checked just for that stamp.
            require(stamp != "archive5-ack13-v1" || (matches(ack["keyPagesDigest"], chains[2]) && matches(ack["artifactPagesDigest"], chains[3])))
            return NativeLegacyArchive5HistoricalProof(manifest, certificate, roster, capsule.copyOf(), acknowledgement.copyOf(), signature.copyOf(), chains[2].copyOf(), chains[3].copyOf(), chains[4].copyOf())
        }
    }
}
