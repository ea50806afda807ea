/*
 * IllegalStateException with a fixed message reporting a closed confidential context.
 */
package app.zenberex.shell.security

class ConfidentialContextVaultClosed : IllegalStateException("confidential context closed")
