/*
 * IllegalStateException with a fixed message reporting a changed confidential context.
 */
package app.zenberex.shell.security

class ConfidentialContextVaultConflict : IllegalStateException("confidential context changed")
