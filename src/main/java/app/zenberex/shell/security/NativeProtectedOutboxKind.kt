/*
 * Kinds assigned by NativeProtectedOutbox: plain text, loadable control, or unsupported protocol.
 */
package app.zenberex.shell.security

internal enum class NativeProtectedOutboxKind {
    TEXT,
    CONTROL,
    UNSUPPORTED,
}
