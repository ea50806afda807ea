package app.zenberex.shell.security

import java.security.MessageDigest

/** Exact bounded pages for the digest-chained legacy inventory. */
object NativeLegacyInventoryPages4 {
  const val MAX_BYTES: Int = 65_536

  /** Verifies and bounds one page before its descriptors are trusted. */
  fun page(
    head: NativeLegacyInventoryHead4,
    input: ByteArray,
    offset: Long,
    total: Long,
  ): List<ByteArray> {
    // A page has exactly five fields (source id, offset, total, count, descriptor body), each at
    // most MAX_BYTES.
    val fields = NativeLegacyArchiveChunks.parts(input, 5, MAX_BYTES)
    require(
      MessageDigest.isEqual(fields[0], head.sourceId()) &&
        NativeLegacyArchiveChunks.readNumber(fields[1]) == offset &&
        NativeLegacyArchiveChunks.readNumber(fields[2]) == total &&
        offset >= 0L && offset < total,
    )
    val count = NativeLegacyArchiveChunks.readNumber(fields[3])
    // Count is 1 to 64 and never runs past the end; with offset 60 and total 62, at most 2
    // descriptors fit.
    require(
      count >= 1L && count < 65L &&
        count <= total - offset,
    )
    return NativeLegacyArchiveChunks.parts(fields[4], count.toInt(), MAX_BYTES)
  }
}
