/*
 * Holds the key, digest, size and upload name of one encrypted attachment, checks them on
 * construction, and writes or reads them in a fixed binary layout. The constructor copies key and
 * digest in, and key() and digest() hand out copies, so no caller shares the internal arrays.
 * close zeroes only the key.
 */
package app.zenberex.shell.security

import java.io.DataOutputStream
import java.nio.ByteBuffer

class NativeRatchet3Attachment(
  val algorithm: Int,
  key: ByteArray,
  digest: ByteArray,
  val size: Long,
  val upload: String
) : AutoCloseable {
  private val secret = key.copyOf()
  private val hash = digest.copyOf()
  init {
    require(secret.size == 32 && hash.size == 32)
    val ok = when (algorithm) {
      // single AES-GCM blob: at least a 12-byte nonce and a 16-byte tag
      1 -> size in 28..9007199254740991L
      // segmented blob: the size must map to a valid plain size
      2 -> runCatching {
        // Algorithm 2 is accepted only if plainSize handles this size without throwing.
        NativeRatchet3Segments.plainSize(size)
      }.isSuccess
      else -> false
    }
    require(ok)
    require(Regex("[A-Za-z0-9_.:-]{1,128}").matches(upload))
  }

  fun key() = secret.copyOf()
  fun digest() = hash.copyOf()
  fun copy() = NativeRatchet3Attachment(algorithm, secret, hash, size, upload)
  internal fun write(out: DataOutputStream) {
    out.writeByte(algorithm)
    out.write(secret)
    out.write(hash)
    out.writeLong(size)
    NativeRatchetCrypto.text(out, upload)
  }

  override fun close() = secret.fill(0)

  companion object {
    internal fun read(data: ByteBuffer): NativeRatchet3Attachment {
      val algorithm = data.get()
      // The constructor has already copied this temporary key, so it is wiped even when reading or
      // validation throws.
      val key = ByteArray(32).also(data::get)
      try {
        val digest = ByteArray(32).also(data::get)
        return NativeRatchet3Attachment(
          algorithm.toInt(), key, digest, data.long, NativeRatchet3.ascii(data, 128)
        )
      } finally { key.fill(0) }
    }
  }
}
