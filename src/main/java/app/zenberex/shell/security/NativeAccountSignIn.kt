/*
 * Signs a device into its account over three calls to a NativeSignInExchange (challenge,
 * completion, profile). The certificate's authority id must match the profile's public id before
 * any network step. A login attempt, then a session, then a profile request are each registered
 * with the vault access and released in reverse order by nested finally blocks. Secret buffers are
 * zeroed as soon as they are used. The returned account is built only after the decoded profile
 * matches this device's scope and the roster loaded at the start.
 */
package app.zenberex.shell.security

class NativeAccountSignIn(
    private val access: NativeVaultAccess,
    private val profile: NativeAccountProfile,
    private val clock: () -> Long,
    private val wallClock: () -> Long,
) {
    fun check(exchange: NativeSignInExchange): NativeEnrollmentAccount {
        access.requireScope(profile.scope)
        val recovery = NativeAccountRecovery(access, profile.scope)
        val certificate = recovery.currentDeviceCertificate()
        val roster = recovery.currentDeviceRoster()
        // A mismatch throws IllegalArgumentException before any attempt is registered, so there is
        // nothing to release yet.
        require(profile.publicId == NativeWire.hex(certificate.authorityId()))
        val attempt =
            access.own(NativeLoginAttempt.begin(profile.origin, certificate, roster, { access.requireActive() }, clock))
        return try {
            val challenge = exchange.challenge(attempt)
            try {
                // The bytes acceptChallenge returns are discarded and zeroed at once, and the
                // challenge is zeroed even if acceptance throws.
                attempt.acceptChallenge(challenge, wallClock()).fill(0)
            } finally {
                challenge.fill(0)
            }
            val completion = exchange.completion(attempt, recovery)
            val session = try {
                // The session is registered only once acceptGrant succeeds, and the completion
                // bytes are zeroed either way.
                attempt.acceptGrant(completion, wallClock()).let { access.own(it) }
            } finally {
                completion.fill(0)
            }
            try {
                val request = access.own(session.profileRequest(recovery, wallClock()))
                try {
                    val text = exchange.profile(request)
                    try {
                        // The request is checked again after the exchange returns, so a request
                        // that lapsed during the call is rejected before its text is parsed.
                        request.requireActive()
                        val decoded = NativeFlatJson.decode(text, setOf("account", "username", "device", "epoch", "authorityId", "rosterRevision"))
                        // Every field must match; rosterRevision is compared with the roster read
                        // at the start, so a roster change since then fails the sign-in.
                        require(decoded["account"] == profile.scope.account &&
                            decoded["device"] == profile.scope.device &&
                            decoded["epoch"] == profile.scope.epoch &&
                            decoded["authorityId"] == profile.publicId &&
                            decoded["rosterRevision"] == roster.revision)
                        NativeEnrollmentAccount(decoded["account"] as String, decoded["username"] as String).also {
                            // If access or the session is no longer active at this point, the
                            // built account is thrown away and the exception propagates.
                            access.requireActive()
                            session.requireActive(wallClock())
                        }
                    } finally {
                        text.fill(0)
                    }
                } finally {
                    access.release(request)
                }
            } finally {
                access.release(session)
            }
        } finally {
            access.release(attempt)
        }
    }
}
