/*
 * Immutable value pairing a generation and anchor with a rolled-back flag.
 */
package app.zenberex.shell.security

data class NativeRatchet3Anchored(
  val generation: Long,
  val anchor: Long,
  val rolledBack: Boolean
)
