/*
 * Thrown when a recovery code fails to verify; the presenter treats it as a retryable wrong entry.
 */
package app.zenberex.shell.security

class NativeRecoveryRejected : IllegalArgumentException("native recovery did not verify")
