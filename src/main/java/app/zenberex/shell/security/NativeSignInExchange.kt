/*
 * Turns login attempts, recovery data and profile requests into opaque byte payloads for an
 * exchange.
 */
package app.zenberex.shell.security

/** Opaque login exchange boundary. */
interface NativeSignInExchange {
    fun challenge(attempt: NativeLoginAttempt): ByteArray
    fun completion(attempt: NativeLoginAttempt, recovery: NativeAccountRecovery): ByteArray
    fun profile(request: NativeProfileRequest): ByteArray
}
