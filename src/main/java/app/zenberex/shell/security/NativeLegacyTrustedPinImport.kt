/*
 * Installs one legacy pin into an account-authority scope through a NativeLegacyTrustedPinVault
 * opened on a fresh access, and can also return a capture that the caller then owns. Each step
 * rechecks requireActive, which fails once the import is closed or past the window on either
 * clock. Both methods close the import and the fresh access, so each instance serves one call.
 */
package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Short-lived import of one independently compared legacy trusted pin into
 * the legacy pin role of an account-authority scope.
 */
class NativeLegacyTrustedPinImport private constructor(
    val scope: NativeVaultScope,
    private val pin: NativeLegacyTrustedPin,
    private val clock: () -> Long,
    private val wallClock: () -> Long,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    private val started = clock()
    private val created = wallClock()

    init {
        // Rejects any other vault, and a wall clock reading of zero or less.
        require(scope.vault == "account-authority" && created > 0)
        pin.requireScope(scope)
    }

    // Usable only until closed and within one minute of preparation on both clocks.
    private fun requireActive() {
        // A negative elapsed fails, and so does exactly 60_000_000_000, because until excludes its
        // end.
        val elapsed = clock() - started
        val now = wallClock()
        if (closed.get() ||
            elapsed !in 0L until 60_000_000_000L ||
            now < created ||
            now - created >= 60_000L
        ) throw NativeVaultLocked()
    }

    /**
     * The finally block closes the import and fresh even on success, so a second call throws
     * NativeVaultLocked.
     */
    fun installAfterNativeAuthorization(
        fresh: NativeVaultAccess,
        records: NativeAccountJournalRecords,
        roots: NativeVaultRoots,
    ) {
        try {
            requireActive()
            fresh.requireScope(scope); NativeLegacyTrustedPinVault.open(fresh, scope, records, roots).use { vault -> requireActive(); vault.installCompared(pin); requireActive() }
        } finally {
            close()
            fresh.close()
        }
    }


    fun installAndCaptureAfterNativeAuthorization(
        fresh: NativeVaultAccess,
        records: NativeAccountJournalRecords,
        roots: NativeVaultRoots,
    ): NativeLegacyTrustedPinCapture {
        var caught: Throwable? = null
        var captured: NativeLegacyTrustedPinCapture? = null
        // The first failure is the one rethrown. Later distinct failures are attached to it as
        // suppressed, and the same instance is never added to itself.
        fun keep(e: Throwable) { val current = caught; if (current == null) caught = e else if (current !== e) current.addSuppressed(e) }
        try {
            requireActive()
            fresh.requireScope(scope)
            NativeLegacyTrustedPinVault.open(fresh, scope, records, roots).use { vault -> requireActive(); vault.installCompared(pin); requireActive(); captured = vault.captureForPublication(); requireActive() }
        } catch (e: Throwable) { keep(e) }
        try { fresh.close() } catch (e: Throwable) { keep(e) }
        // This runs only on full success. It rechecks the window and the capture, then claims
        // closed; if close already ran, the call throws.
        if (caught == null) try { requireActive(); val value = requireNotNull(captured); value.requireActive(); requireActive(); if (!closed.compareAndSet(false, true)) throw NativeVaultLocked() } catch (e: Throwable) { keep(e) }
        // Any failure closes the capture, then the import, and throws the first error.
        caught?.let { captured?.let { value -> try { value.close() } catch (e: Throwable) { keep(e) } }; close(); throw it }
        return requireNotNull(captured)
    }

    override fun close() { closed.set(true) }
    companion object { fun prepare(scope: NativeVaultScope, independentlyCompared: NativeLegacyTrustedPin, clock: () -> Long, wallClock: () -> Long): NativeLegacyTrustedPinImport = NativeLegacyTrustedPinImport(scope, independentlyCompared, clock, wallClock) }
}
