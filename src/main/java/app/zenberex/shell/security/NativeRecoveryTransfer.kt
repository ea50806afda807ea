/*
 * Packages a confirmed single-device account recovery for transfer and exposes it three ways: a
 * checkpoint of hex digests, flat JSON input bytes carrying the raw roster, capsule and handoff,
 * and verification of a receipt that must echo those digests. The companion factory performs every
 * consistency check once, before construction. Each later operation calls the active guard both
 * before and after its work, so a recovery that stops being active part way through is caught by
 * the second call too. Every use of single() relies on the factory having required exactly one
 * device.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

/**
 * Private, so instances come only from confirmed; sourcePin arrives already copied, while roster,
 * capsule and handoff are kept as passed.
 */
class NativeRecoveryTransfer private constructor(
    val scope: NativeRecoveryScope,
    private val roster: NativeDeviceRoster,
    private val capsule: ByteArray,
    private val handoff: ByteArray,
    private val sourcePin: ByteArray,
    private val active: () -> Unit,
) {
    fun checkpoint(): NativeRecoveryCheckpoint {
        active()
        // The ids are recomputed from the held bytes on each call, so they match what
        // verifyReceipt later expects from a receipt.
        val point = NativeRecoveryCheckpoint(
            scope = scope,
            device = roster.devices().single().device,
            sourceAuthorityId = NativeWire.hex(sourcePin),
            authorityId = NativeWire.hex(roster.devices().single().authorityId()),
            rosterId = NativeWire.hex(roster.digest()),
            capsuleDigest = NativeWire.hex(NativeWire.hash(capsule)),
            transitionId = NativeWire.hex(NativeWire.hash(handoff)),
        )
        active()
        return point
    }

    fun input(): ByteArray {
        active()
        // A linked map keeps key order fixed in the encoded output; unlike the checkpoint, this
        // sends the full roster, capsule and handoff rather than their digests.
        val bytes = NativeFlatJson.encode(linkedMapOf(
            "account" to scope.account,
            "epoch" to scope.epoch,
            "authorityId" to NativeWire.hex(roster.devices().single().authorityId()),
            "roster" to NativeWire.encoded(roster.encoded()),
            "capsule" to NativeWire.encoded(capsule),
            "handoff" to NativeWire.encoded(handoff),
        ))
        active()
        return bytes
    }

    fun acceptReceipt(bytes: ByteArray): NativeRecoveryReceipt = NativeRecoveryReceipt.verify(this, bytes)

    internal fun verifyReceipt(bytes: ByteArray) {
        active()
        // Only the listed keys are accepted by the decoder.
        val map = NativeFlatJson.decode(bytes, setOf("account", "epoch", "authorityId", "rosterId", "revision", "capsuleDigest", "transitionId"))
        // Revision must equal the Long 1L; any mismatched field makes require throw
        // IllegalArgumentException between the two guard calls.
        require(map["account"] == scope.account && map["epoch"] == scope.epoch && map["revision"] == 1L &&
            map["authorityId"] == NativeWire.hex(roster.devices().single().authorityId()) &&
            map["rosterId"] == NativeWire.hex(roster.digest()) &&
            map["capsuleDigest"] == NativeWire.hex(NativeWire.hash(capsule)) &&
            map["transitionId"] == NativeWire.hex(NativeWire.hash(handoff)))
        active()
    }

    companion object {
        fun confirmed(recovery: NativeAccountRecovery, sourcePin: ByteArray): NativeRecoveryTransfer {
            recovery.requireActive()
            // Epoch 1 is refused, and the source pin must be exactly 32 bytes.
            require(recovery.scope.epoch > 1 && sourcePin.size == 32)
            val roster = recovery.currentDeviceRoster()
            val device = recovery.currentDeviceCertificate()
            val capsule = recovery.activeEnvelope()
            val handoff = recovery.recoveryHandoff()
            // MessageDigest.isEqual compares byte arrays by content; the capsule must hash to the
            // device's recovery digest, and the handoff must verify against the scope, public id
            // and source pin.
            require(roster.scope == recovery.scope && roster.revision == 1L && roster.devices().size == 1 &&
                MessageDigest.isEqual(roster.devices().single().encoded(), device.encoded()) &&
                MessageDigest.isEqual(device.recoveryDigest(), NativeWire.hash(capsule)) &&
                NativeAccountAuthority.verifyHandoff(recovery.scope, recovery.publicId(), sourcePin, handoff))
            recovery.requireActive()
            // Copying sourcePin stops later changes to the caller's array from reaching the
            // transfer; the lambda keeps recovery as the shared active guard.
            return NativeRecoveryTransfer(recovery.scope, roster, capsule, handoff, sourcePin.copyOf()) { recovery.requireActive() }
        }
    }
}
