/*
 * Lists the ratchet dialects that NativeRatchet3Program.features collects into a set.
 */
package app.zenberex.shell.security

enum class NativeRatchet3Dialect {
    ORDERED_DOUBLE_RATCHET_V1,
}
