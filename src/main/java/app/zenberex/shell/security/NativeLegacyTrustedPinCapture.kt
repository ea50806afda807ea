/*
 * Gives out a trusted pin's point only while the capture is open, the vault runtime is locked, and
 * the journal records confirm the account and pin stages. Every accessor calls requireActive
 * first, and any failure there closes the capture for good. archiveSourceStage frames both stages'
 * contexts, revisions and sealed digests into one binding value.
 */
package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean

class NativeLegacyTrustedPinCapture(
    private val pin: NativeLegacyTrustedPin,
    private val accountStage: NativeHardwareDeviceIdentityStage,
    private val pinStage: NativeLegacyTrustedPinStage,
    private val account: NativeVaultAccess,
    private val records: NativeAccountJournalRecords,
) : NativeLegacyPublicPins, AutoCloseable {

    private val closed = AtomicBoolean(false)

    val scope: NativeVaultScope
        get() = accountStage.scope

    /**
     * The check works by inversion: if account.requireActive succeeds, the vault is running, so
     * the capture raises NativeRecoveryRejected. Only NativeVaultLocked leads on to the journal
     * check. The closed flag is read again afterwards to catch a close that happened during that
     * check.
     */
    override fun requireActive() {
        if (closed.get()) {
            throw NativeVaultLocked()
        }
        try {
            try {
                account.requireActive()
                throw NativeRecoveryRejected()
            } catch (_: NativeVaultLocked) {
                // Runtime inactivity is still required; it grants no recovery authority by itself.
                records.requireLegacyPinStage(accountStage, pinStage)
                if (closed.get()) {
                    throw NativeVaultLocked()
                }
            }
        } catch (exception: Exception) {
            // Any failure, including a rejection, closes the capture, so later calls fail at the
            // first closed check.
            close()
            throw exception
        }
    }

    override fun pointFor(account: String): ByteArray? {
        requireActive()
        // Only the pinned account gets a point, as a copy; every other name returns null.
        return if (account == pin.account) pin.publicPoint() else null
    }

    fun trustedPin(): NativeLegacyTrustedPin {
        requireActive()
        return pin
    }

    fun archiveSourceStage(): ByteArray {
        requireActive()
        val stage = NativeWire.frame(
            listOf(
                "pearl/legacy-source/archive-stage/v1".toByteArray(Charsets.US_ASCII),
                accountStage.scope.rootContext(),
                accountStage.revision().bytes(),
                accountStage.sealedDigest(),
                pinStage.scope.recordContext("legacy-source/pin-v1"),
                pinStage.revision().bytes(),
                pinStage.sealedDigest(),
            ),
        )
        // requireActive runs again after the frame is built so a close or stage failure during
        // construction is not missed, and on failure the built frame is zeroed.
        return try {
            requireActive()
            stage
        } catch (exception: Exception) {
            stage.fill(0)
            throw exception
        }
    }

    /**
     * Closing only sets the flag, so repeated calls have the same effect.
     */
    override fun close() {
        closed.set(true)
    }
}
