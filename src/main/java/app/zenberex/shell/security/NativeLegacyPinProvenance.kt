/*
 * A closed set of four provenance labels for legacy pins.
 */
package app.zenberex.shell.security

enum class NativeLegacyPinProvenance {
    PAPER_FINGERPRINT,
    INDEPENDENT_QR,
    INDEPENDENT_NATIVE_EXPORT,
    POSSESSION_PROOF,
}
