/*
 * Guards a one-time install of a candidate binding set: the user is shown the candidate's
 * checkpoint and must retype it, and only a matching entry installs the candidate through the
 * owning catalog. Each step first checks that the approval is open and that the catalog still
 * treats the candidate and revision as current. Passing the match closes the approval before
 * install runs.
 */
package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean

/** One unclaimed binding candidate bound to a visible peer-reference checkpoint. */
class NativeProtectedBindingApproval internal constructor(
    private val owner: NativeProtectedBindingCatalog,
    val candidate: NativeProtectedBindings,
    private val revision: NativePeerTrustRevision,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)

    fun forNativeDisplay(): CharArray {
        requireOpen()
        return candidate.checkpoint()
    }

    private fun requireOpen() {
        if (closed.get()) throw NativeVaultLocked()
        owner.requireCurrent(candidate, revision)
    }

    fun confirmReviewedNativeManifest(
        nativeReference: CharArray,
    ): NativeProtectedBindings {
        try {
            requireOpen()
            require(
                nativeReference.size >= 64 &&
                    nativeReference.size < 96,
            )
            // Spaces are removed and the text lowercased before comparing, so grouped or
            // upper-case input still matches.
            val entered = String(nativeReference)
                .replace(" ", "")
                .lowercase()
            val expected = candidate.checkpoint()
            try {
                if (
                    !NativeRatchetCrypto.same(
                        entered.toByteArray(Charsets.US_ASCII),
                        String(expected).toByteArray(Charsets.US_ASCII),
                    )
                ) {
                    throw NativePeerReferenceMismatch()
                }
            } finally {
                expected.fill('\u0000')
            }
            // The compare-and-set lets only one caller reach install, even with concurrent
            // confirms or a close racing in.
            if (!closed.compareAndSet(false, true)) throw NativeVaultLocked()
            return owner.install(candidate, revision)
        } finally {
            nativeReference.fill('\u0000')
        }
    }

    override fun close() { closed.set(true) }
}
