/*
 * Holds one published one-time offer: its index, public point, KEM key and sibling path. It checks
 * that the offer belongs to a bundle. Arrays are copied on input and output, construction
 * validates ranges and key forms, and requireIn verifies the leaf against the bundle's one-time
 * root and count.
 */
package app.zenberex.shell.security

class NativeRatchet3OneTimeOffer(
    val index: Int,
    point: ByteArray,
    kem: ByteArray,
    path: List<ByteArray>
) {
    private val publicPoint = point.copyOf()
    private val publicKem = kem.copyOf()
    private val siblings = path.map(ByteArray::copyOf)

    init {
        // Seven 32-byte siblings suffice for a binary tree of up to 128 leaves, which covers
        // indexes 0 through 99.
        require(index in 0 until 100 && siblings.size <= 7 && siblings.all { it.size == 32 })
        // These two calls are made only for their validation; their results are discarded.
        NativeRatchetCrypto.point(publicPoint)
        NativeRatchet3.requireKem(publicKem)
    }

    fun point(): ByteArray = publicPoint.copyOf()
    fun kem(): ByteArray = publicKem.copyOf()
    fun path(): List<ByteArray> = siblings.map(ByteArray::copyOf)
    fun leafInput(): ByteArray = NativeRatchet3Tree.leafInput(index, publicPoint, publicKem)

    fun requireIn(bundle: NativeRatchet3Bundle) {
        require(
            NativeRatchet3Tree.verify(
                root = bundle.oneTimeRoot(),
                count = bundle.oneTimeCount,
                index = index,
                leaf = NativeRatchet3Tree.leaf(index, publicPoint, publicKem),
                path = siblings
            )
        )
    }
}
