/*
 * Plain holder grouping conversation, message id, account, device and an at value.
 */
package app.zenberex.shell.security

class NativeRatchet3Arrival(
  val conversation: String,
  val messageId: String,
  val account: String,
  val device: String,
  val at: Long
)
