/*
 * Checks an account against the exchange before sign-in. It loads the device certificate, roster
 * and active recovery envelope for the profile's scope. It then checks that the exchange's
 * publication and backup both match that local state. Each byte buffer it loads or receives is
 * zero-filled in a finally block, even when a check throws. Only when every require passes does it
 * hand off to NativeAccountSignIn.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

class NativeAccountConnection(
    private val access: NativeVaultAccess,
    private val profile: NativeAccountProfile,
    private val clock: () -> Long,
    private val wallClock: () -> Long
) {
    fun check(exchange: NativeAccountExchange): NativeEnrollmentAccount {
        access.requireScope(profile.scope)
        val recovery = NativeAccountRecovery(access, profile.scope)
        val certificate = recovery.currentDeviceCertificate()
        val roster = recovery.currentDeviceRoster()
        // A profile whose publicId is null fails here, because null never equals the hex string.
        require(profile.publicId == NativeWire.hex(certificate.authorityId()))
        val capsule = recovery.activeEnvelope()
        try {
            // The active capsule must hash to the certificate's recovery digest before anything is
            // requested from the exchange.
            require(MessageDigest.isEqual(NativeWire.hash(capsule), certificate.recoveryDigest()))

            // The publication must match the local roster and recovery capsule; the buffer is wiped afterwards.
            val publication = exchange.publication(certificate, roster, capsule)
            try {
                val published = NativeFlatJson.decode(
                    publication,
                    setOf("rosterId", "revision", "capsuleDigest")
                )
                require(published["rosterId"] == NativeWire.hex(roster.digest()))
                require(published["revision"] == roster.revision)
                require(published["capsuleDigest"] == NativeWire.hex(NativeWire.hash(capsule)))
            } finally {
                publication.fill(0)
            }

            // The certificate's authority id is passed as the pin argument when the backup is
            // requested.
            val backup = exchange.backup(recovery.scope, certificate.authorityId())
            try {
                val restored = NativeFlatJson.decode(
                    backup,
                    setOf("account", "epoch", "authorityId", "capsule", "capsuleDigest", "roster")
                )
                // The backup must describe the local scope, authority, capsule and roster.
                require(restored["account"] == recovery.scope.account)
                require(restored["epoch"] == recovery.scope.epoch)
                require(restored["authorityId"] == profile.publicId)
                require(restored["capsuleDigest"] == NativeWire.hex(NativeWire.hash(capsule)))
                require(restored["capsule"] == NativeWire.encoded(capsule))
                require(restored["roster"] == NativeWire.encoded(roster.encoded()))
            } finally {
                backup.fill(0)
            }
        } finally {
            capsule.fill(0)
        }
        // Sign-in starts only after all checks have passed and every buffer has been wiped.
        return NativeAccountSignIn(access, profile, clock, wallClock).check(exchange)
    }
}
