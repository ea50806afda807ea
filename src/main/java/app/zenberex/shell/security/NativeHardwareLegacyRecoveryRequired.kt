/*
 * Thrown when a legacy identity must be explicitly migrated first.
 */
package app.zenberex.shell.security

class NativeHardwareLegacyRecoveryRequired : IllegalStateException(
    "legacy identity requires explicit migration"
)
