/*
 * Wraps a trusted PIN capture with the device certificate and roster it must match, and produces a
 * PIN descriptor from them. Each public operation re-runs requireActive. That check confirms the
 * capture is active, that its scope matches the certificate, and that the roster still holds the
 * identical certificate. Any failure closes the capture before rethrowing. The capture factory
 * builds the artifact and derives one descriptor up front, so an unusable source is closed rather
 * than returned.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

class NativeLegacyArchive5PinArtifact private constructor(
    private val capture: NativeLegacyTrustedPinCapture,
    private val certificate: NativeDeviceCertificate,
    private val roster: NativeDeviceRoster,
) : AutoCloseable {
    companion object {
        fun capture(
            source: NativeLegacyTrustedPinCapture,
            certificate: NativeDeviceCertificate,
            roster: NativeDeviceRoster,
        ): NativeLegacyArchive5PinArtifact = NativeLegacyArchive5PinArtifact(
            source,
            certificate,
            roster,
        ).also {
            it.requireActive()
            try {
                it.descriptor()
            } catch (exception: Exception) {
                it.close()
                throw exception
            }
            it.requireActive()
        }
    }

    fun requireActive() {
        try {
            capture.requireActive()
            require(
                capture.scope.vault == "account-authority" &&
                    capture.scope.account == certificate.scope.account &&
                    capture.scope.device == certificate.device &&
                    capture.scope.epoch == certificate.scope.epoch &&
                    capture.scope.realm == certificate.scope.realm &&
                    roster.scope == certificate.scope,
            )
            val current = requireNotNull(roster.device(certificate.device))
            require(MessageDigest.isEqual(current.encoded(), certificate.encoded()))
            // Checked again after the roster comparison, so a capture that went inactive during
            // those checks is still caught.
            capture.requireActive()
        } catch (exception: Exception) {
            close()
            throw exception
        }
    }

    fun descriptor(): NativeLegacyArchive5PinDescriptor {
        requireActive()
        val pin = capture.trustedPin()
        val input = NativeWire.frame(
            listOf(
                pin.encoded(),
                pin.enrollmentDigest(),
                capture.archiveSourceStage(),
            ),
        )
        return try {
            NativeLegacyArchive5PinDescriptor.decode(input, certificate.scope)
                .also { require(it.scope == capture.scope); requireActive() }
        } finally {
            // The framed input contains the encoded PIN and its enrollment digest, so it is zeroed
            // whether decoding succeeds or throws.
            input.fill(0)
        }
    }

    fun encoded(): ByteArray {
        requireActive()
        val bytes = descriptor().encoded()
        try {
            requireActive()
        } catch (exception: Exception) {
            // If the capture went inactive after encoding, the bytes are wiped rather than
            // returned.
            bytes.fill(0)
            throw exception
        }
        return bytes
    }

    /**
     * Closing affects only the capture; certificate and roster are left untouched.
     */
    override fun close() = capture.close()
}
