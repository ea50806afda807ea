/*
 * Signals that a snapshot holds a target already marked done.
 */
package app.zenberex.shell.security

internal class NativeProtectedPublicationMissingCiphertext :
    IllegalStateException(
        "original native publication ciphertext unavailable; explicit recovery required",
    )
