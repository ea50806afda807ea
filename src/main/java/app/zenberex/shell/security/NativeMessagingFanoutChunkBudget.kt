/*
 * An immutable value pairing a from/until range with record and byte counts, with equality by
 * value.
 */
package app.zenberex.shell.security

data class NativeMessagingFanoutChunkBudget(
  val from: Int,
  val until: Int,
  val records: Int,
  val bytes: Long
)
