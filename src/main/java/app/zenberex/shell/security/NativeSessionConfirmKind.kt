/*
 * Frame kinds; decode maps wire byte 1 to CHALLENGE and 2 to REPLY.
 */
package app.zenberex.shell.security

enum class NativeSessionConfirmKind { CHALLENGE, REPLY }
