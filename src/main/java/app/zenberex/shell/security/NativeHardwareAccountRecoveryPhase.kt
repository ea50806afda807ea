/*
 * Lists the four phases of hardware account recovery, EMPTY to ENROLLED.
 */
package app.zenberex.shell.security

enum class NativeHardwareAccountRecoveryPhase { EMPTY, PENDING, CODE_CONFIRMED, ENROLLED }
