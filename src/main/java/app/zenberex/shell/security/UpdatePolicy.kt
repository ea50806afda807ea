/*
 * Rejects a candidate unless both identities have the same non-blank package, positive versions
 * and the same valid signer set. When those all hold, a strictly higher candidate version is
 * AVAILABLE and any other version is OBSOLETE.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

object UpdatePolicy {
    fun accepts(installed: UpdateIdentity, candidate: UpdateIdentity): Boolean =
        classify(installed, candidate) == UpdateDisposition.AVAILABLE

    fun classify(installed: UpdateIdentity, candidate: UpdateIdentity): UpdateDisposition {
        if (installed.packageName.isBlank() || installed.packageName != candidate.packageName) {
            return UpdateDisposition.REJECTED
        }
        if (installed.version <= 0 || candidate.version <= 0) return UpdateDisposition.REJECTED
        if (!installed.signers.validSigners() || !candidate.signers.validSigners()) {
            return UpdateDisposition.REJECTED
        }
        // Equal sizes plus every installed signer being present in the candidate amount to set
        // equality, since duplicates were already rejected; order does not matter.
        if (installed.signers.size != candidate.signers.size ||
            installed.signers.any { a -> candidate.signers.none { b -> MessageDigest.isEqual(a, b) } }
        ) return UpdateDisposition.REJECTED
        return if (candidate.version > installed.version) {
            UpdateDisposition.AVAILABLE
        } else {
            UpdateDisposition.OBSOLETE
        }
    }

    private fun List<ByteArray>.validSigners(): Boolean {
        // Allows 1 to 8 signers of 1 byte to 16 KiB each, with no two byte-equal entries.
        if (size !in 1..8 || any { it.size !in 1..16 * 1024 }) return false
        return indices.none { i -> (0 until i).any { j -> MessageDigest.isEqual(this[i], this[j]) } }
    }
}
