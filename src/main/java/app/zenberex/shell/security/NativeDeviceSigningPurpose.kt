/*
 * Names what a device signature is for; proofs must match the purpose they were signed with.
 */
package app.zenberex.shell.security

enum class NativeDeviceSigningPurpose {
    ENROLLMENT,
    LOGIN,
    HANDSHAKE,
    MIGRATION,
    ARCHIVE,
    GROUP_MEMBERSHIP,
    RATCHET3_BUNDLE,
    PHONE_CONFIRM
}
