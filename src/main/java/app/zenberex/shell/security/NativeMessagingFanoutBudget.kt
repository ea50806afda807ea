package app.zenberex.shell.security

/**
 * Defaults sit at the upper limits: 512 records and 8388608 bytes (8 MiB).
 */
data class NativeMessagingFanoutBudget(val records: Int = 512, val bytes: Long = 8L * 1024L * 1024L) {
  init {
    // Accepts 16..512 records and 256 KiB..8 MiB of bytes.
    require(16 <= records && records < 513 &&
      262144L <= bytes && bytes < 8388609L
    )
  }
}
