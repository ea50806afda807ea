/*
 * Encodes and parses a record that ties a key's public tuple to a storage scope and generation, as
 * a four-item list: the number 1, the scope, the generation, then the tuple. parse accepts bytes
 * only when the first three items match the expected binding and generation.
 */
package app.zenberex.shell.security

class ConfidentialContextRequestRecord(
    val key: ConfidentialWorkKey,
    private val scope: String,
    private val generation: String
) {
    fun bytes(): ByteArray = ConfidentialWorkValue.Items(listOf(
        ConfidentialWorkValue.Number(1),
        ConfidentialWorkValue.Text(scope),
        ConfidentialWorkValue.Text(generation),
        key.publicTuple()
    )).encoded().toByteArray()

    /**
     * Takes the second item of the public tuple, read as a three-item list, and converts its text
     * to bytes with ConfidentialWorkWire.base64.
     */
    fun spki(): ByteArray = ConfidentialWorkWire.base64(key.publicTuple().list(3)[1].text(), 91)

    companion object {
        fun parse(bytes: ByteArray, binding: ConfidentialWorkBinding, generation: String): ConfidentialContextRequestRecord {
            val items = ConfidentialWorkWire.parse(bytes).list(4)
            // require throws IllegalArgumentException when the leading number, the scope or the
            // generation differs.
            require(items[0].number() == 1L && items[1].text() == binding.storageId() && items[2].text() == generation)
            return ConfidentialContextRequestRecord(
                ConfidentialWorkKey.parse(items[3]),
                binding.storageId(),
                generation
            )
        }
    }

    constructor(binding: ConfidentialWorkBinding, generation: String, spki: ByteArray, pq: ByteArray) : this(
        ConfidentialWorkKey(spki, pq),
        binding.storageId(),
        generation
    ) {
        ConfidentialContextCipher.generation(generation)
    }
}
