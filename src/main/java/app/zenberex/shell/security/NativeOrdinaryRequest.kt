/*
 * Holds a transport request whose body is copied on entry and on each read.
 */
package app.zenberex.shell.security

class NativeOrdinaryRequest(
  val target: NativeMessageTransportTarget,
  val counter: Long,
  val headers: Map<String, String>,
  body: ByteArray,
) {
  private val bytes = body.copyOf()

  fun body(): ByteArray = bytes.copyOf()
}
