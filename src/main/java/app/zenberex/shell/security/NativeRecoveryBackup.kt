/*
 * Accepts a backup blob only if it agrees with a given recovery record. The account, epoch and
 * authority id must match, the capsule's public id must equal the record's pin, and its hash must
 * equal the stated digest. Every device in the verified roster must also carry that same hash.
 * With the constructor private, instances exist only after verify succeeds.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

class NativeRecoveryBackup private constructor(
    val record: NativeRecoveryRecord,
    private val capsule: ByteArray,
    private val roster: NativeDeviceRoster
) {
    companion object {
        fun verify(
            record: NativeRecoveryRecord,
            bytes: ByteArray
        ): NativeRecoveryBackup {
            val value =
                NativeFlatJson.decode(
                    bytes,
                    setOf(
                        "account",
                        "epoch",
                        "authorityId",
                        "capsule",
                        "capsuleDigest",
                        "roster"
                    )
                )
            require(
                value["account"] ==
                    record.scope.account &&
                    value["epoch"] == record.scope.epoch &&
                    value["authorityId"] ==
                    record.authorityId
            )
            // The lengths 156 and 1152 are passed to NativeWire.bytes as the bounds for the
            // capsule, and 100 and 65536 for the roster below.
            val envelope =
                NativeWire.bytes(
                    value["capsule"] as String,
                    156,
                    1152
                )
            require(
                MessageDigest.isEqual(
                    NativeRecoveryEnvelope.decode(envelope)
                        .publicId(),
                    record.pin()
                )
            )
            val capsuleDigest =
                NativeWire.hash(envelope)
            require(
                value["capsuleDigest"] ==
                    NativeWire.hex(capsuleDigest)
            )
            val roster =
                NativeDeviceRoster.verify(
                    record.scope,
                    record.pin(),
                    NativeWire.bytes(
                        value["roster"] as String,
                        100,
                        65536
                    )
                )
            // An empty roster fails here, and a single device whose recovery digest differs from
            // the capsule hash rejects the whole backup.
            require(
                roster.devices().isNotEmpty() &&
                    roster.devices().all {
                        MessageDigest.isEqual(
                            it.recoveryDigest(),
                            capsuleDigest
                        )
                    }
            )
            return NativeRecoveryBackup(
                record,
                envelope,
                roster
            )
        }
    }

    /**
     * Without a device name the roster's first device is used. A name that is not in the roster
     * fails requireNotNull.
     */
    fun sourceProfile(device: String? = null): NativeAccountProfile {
        val descriptor =
            if (device == null) roster.devices().first()
            else requireNotNull(roster.device(device))
        return NativeAccountProfile(
            record.scope.realm,
            NativeVaultScope(
                record.scope.account,
                descriptor.device,
                "account-authority",
                record.scope.epoch,
                record.scope.realm
            ),
            record.authorityId
        )
    }

    /**
     * The capsule is passed as a copy, so nothing the recovery does to that array changes the
     * bytes this backup holds.
     */
    fun prepare(
        recovery: NativeAccountRecovery,
        code: CharArray
    ): NativeRecoverySetup =
        recovery.prepareRecovery(
            record.scope,
            capsule.copyOf(),
            code,
            record.pin()
        )
}
