/*
 * Generates the key material for a bundle and holds the secrets until the bundle is signed.
 * `generate` makes a prekey pair, an ML-KEM pair and the one-time secrets, then commits the tree
 * root of their leaves into a `NativeRatchet3Bundle`. The caller signs `proofContext`, and
 * `complete` verifies that signature before returning copies of the prekey and last-resort
 * secrets. `close` releases everything the draft owns.
 */
package app.zenberex.shell.security

class NativeRatchet3BundleDraft private constructor(
    val bundle: NativeRatchet3Bundle,
    val prekey: NativeRatchetCrypto.Pair,
    val lastResort: NativeMlKem.Keys,
    val oneTime: List<NativeRatchet3OneTimeSecret>,
) : AutoCloseable {
    fun leaves(): List<ByteArray> = oneTime.map { it.leaf() }
    /**
     * Leaves are computed once, and each offer is built against the full leaf list.
     */
    fun offers(): List<NativeRatchet3OneTimeOffer> = leaves().let { leaves -> oneTime.map { it.offer(leaves) } }
    fun proofContext(): ByteArray = bundle.proofContext()

    fun complete(
        signature: ByteArray,
        certificate: NativeDeviceCertificate,
        now: Long,
        delegation: ByteArray? = null,
    ): NativeRatchet3BundleSecrets {
        // The signature is verified first, so a failed check throws before any secret is copied.
        val signed = NativeRatchet3SignedBundle.verify(
            NativeRatchet3SignedBundle.signed(bundle, signature, delegation),
            certificate,
            now,
        )
        val private = lastResort.encodingForNativeStorage()
        try {
            return NativeRatchet3BundleSecrets(
                signed,
                NativeRatchetCrypto.Pair(prekey.public.copyOf(), prekey.private.copyOf()),
                NativeMlKem.Keys(lastResort.publicKey(), private),
            )
        } finally {
            // The temporary storage encoding is zeroed whether or not construction succeeded.
            private.fill(0)
        }
    }

    override fun close() {
        prekey.close()
        lastResort.close()
        oneTime.forEach { it.close() }
    }

    companion object {
        fun generate(
            scope: NativeRecoveryScope,
            device: String,
            certificate: String,
            created: Long,
            expires: Long,
            oneTimeCount: Int,
        ): NativeRatchet3BundleDraft {
            // The count is checked before any key is generated, so an invalid count wastes no key
            // generation.
            require(oneTimeCount in 0..100)
            // This list tracks everything created so far; clearing it on success hands ownership
            // to the draft, and if any step throws, the `finally` block closes everything created
            // up to that point.
            val opened = mutableListOf<AutoCloseable>()
            try {
                val prekey = NativeRatchetCrypto.pair().also(opened::add)
                val last = NativeMlKem.keygen().also(opened::add)
                val oneTime = List(oneTimeCount) { NativeRatchet3OneTimeSecret.generate(it).also(opened::add) }
                // Thirty-two random bytes give the 64 hex characters that the bundle's id check
                // requires.
                val id = NativeRatchet3.hex(NativeRatchetCrypto.random(32))
                val bundle = NativeRatchet3Bundle.create(
                    scope,
                    device,
                    certificate,
                    id,
                    created,
                    expires,
                    prekey.public,
                    last.publicKey(),
                    oneTimeCount,
                    NativeRatchet3Tree.root(oneTime.map { it.leaf() }),
                )
                return NativeRatchet3BundleDraft(bundle, prekey, last, oneTime).also { opened.clear() }
            } finally {
                // Anything still listed here was not handed over and must be released.
                opened.forEach { it.close() }
            }
        }
    }
}
