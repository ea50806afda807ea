package app.zenberex.shell.confidential

/**
 * `secret` holds the native storage encoding from keygen, not a plain decapsulation key.
 */
class KemPrekey(
    val id: Long,
    val secret: ByteArray,
    val public: ByteArray, // ML-KEM encapsulation key
    val lastResort: Boolean,
    val sig: ByteArray, // by the identity sign key over kemTranscript(id, public)
)
