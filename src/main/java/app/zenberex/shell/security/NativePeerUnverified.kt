/*
 * Base exception for a peer that still needs independent verification; NativePeerReferenceMismatch
 * extends it.
 */
package app.zenberex.shell.security

open class NativePeerUnverified internal constructor() : IllegalStateException(
    "native peer requires independent verification",
)
