/*
 * IllegalStateException with a fixed message, thrown when vault access is refused.
 */
package app.zenberex.shell.security

class NativeVaultLocked : IllegalStateException("native vault locked")
