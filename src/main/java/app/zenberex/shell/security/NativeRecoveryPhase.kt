/*
 * Three states, declared in the order EMPTY, PENDING, CONFIRMED.
 */
package app.zenberex.shell.security

enum class NativeRecoveryPhase {
    EMPTY,
    PENDING,
    CONFIRMED,
}
