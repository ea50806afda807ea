package app.zenberex.shell.confidential

/**
 * An ML-KEM key pair held as raw bytes.
 */
class KemKeys(
    val public: ByteArray, // ML-KEM encapsulation key
    val secret: ByteArray, // ML-KEM decapsulation key
)
