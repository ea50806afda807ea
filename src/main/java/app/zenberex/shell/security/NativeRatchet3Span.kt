/*
 * Byte span from `from` up to an exclusive `until`, flagged when it covers only part of the whole.
 */
package app.zenberex.shell.security

class NativeRatchet3Span(
    val from: Long,
    val until: Long,
    val partial: Boolean,
)
