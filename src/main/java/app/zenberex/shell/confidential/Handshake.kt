package app.zenberex.shell.confidential

import app.zenberex.shell.security.NativeMlKem

/// Session start: derive the shared key from three or four Diffie-Hellman
/// results and one ML-KEM result, and write the first message.
object Handshake {

    // First byte of a first message.
    const val PREKEY_VERSION: Int = 3
    // 32 bytes of 0xff.
    private val F: ByteArray = ByteArray(32) { 0xff.toByte() }
    // 32 bytes of zero as the HKDF salt.
    private val ZEROS: ByteArray = ByteArray(32)
    // The HKDF info string.
    private val INFO = utf8("PearlConfidential/2_P-256_SHA-256_ML-KEM-1024")
    // The associated-data domain tag.
    private val AD = utf8("PearlConfidential/2:AD")

    // F || DH1 || DH2 || DH3 [|| DH4] || ML-KEM secret → HKDF. All inputs are
    // wiped afterwards.
    private fun derive(parts: List<ByteArray>, ss: ByteArray): ByteArray {
        // The order F, the DH results, then the ML-KEM secret must match on both sides. Initiator
        // and responder build `parts` in the same order, so they reach the same key.
        val ikm = join(F, *parts.toTypedArray(), ss)
        try {
            return Kdf.hkdf(ikm, ZEROS, INFO, 32)
        } finally {
            // The caller's `parts` and `ss` are zeroed here. Neither may be used after this call.
            wipe(ikm, ss)
            parts.forEach { it.fill(0) }
        }
    }

    /**
     * Initiator identity first, then responder. `respond` passes (theirs, mine), so both sides get
     * the same bytes.
     */
    private fun associated(initiator: PublicIdentity, responder: PublicIdentity): ByteArray =
        join(AD, initiator.bytes(), responder.bytes())

    /// Initiator. Verifies the bundle, encapsulates to the ML-KEM prekey, and
    /// builds the first message. The prekey ids are echoed back so the
    /// responder finds the same keys.
    fun initiate(me: Identity, mine: PublicIdentity, bundle: Bundle): Opening {
        // The whole bundle is checked before any secret is combined with its keys.
        require(Identities.verifyBundle(bundle)) { "confidential: bundle signature" }
        val eph = Curve.pair()
        try {
            // DH1 is our identity with their signed prekey, DH2 is the ephemeral key with their
            // identity, and DH3 is the ephemeral key with the signed prekey. `respond` computes
            // the mirror of each, in this order.
            val parts = mutableListOf(
                Curve.dh(me.dh.secret, bundle.signedPublic),
                Curve.dh(eph.secret, bundle.identity.dhPublic),
                Curve.dh(eph.secret, bundle.signedPublic),
            )
            // The optional DH4 is added only when the bundle carries a one-time prekey.
            if (bundle.oneTimePublic != null) parts += Curve.dh(eph.secret, bundle.oneTimePublic)
            // ML-KEM encapsulation always happens.
            NativeMlKem.encapsulate(bundle.kemPublic).use { sealed ->
                val sk = derive(parts, sealed.sharedSecret())
                // Layout: 1 + 65 + 65 + 64 + 65 + 4 + 4 + 4 + 1568 = 1840 fixed bytes.
                // `readOpening` must use the same sizes.
                val header = join(
                    byteArrayOf(PREKEY_VERSION.toByte()), mine.signPublic, mine.dhPublic, mine.dhSig, eph.public,
                    u32(bundle.signedId), u32(bundle.oneTimeId ?: NO_ONE_TIME), u32(bundle.kemId),
                    sealed.ciphertext(),
                )
                // `eph.public` is copied because `eph` is wiped in `finally`, which also runs on
                // this return.
                return Opening(sk, associated(mine, bundle.identity), header, eph.public.copyOf())
            }
        } finally {
            eph.wipe()
        }
    }

    class Opening(val sk: ByteArray, val ad: ByteArray, val header: ByteArray, val base: ByteArray)

    class Read(
        val theirs: PublicIdentity, val base: ByteArray, val signedId: Long, val oneTimeId: Long?,
        val kemId: Long, val kemCt: ByteArray, val inner: ByteArray,
    )

    /// Recognise a first message by its outer version byte.
    fun isPrekeyMessage(message: ByteArray): Boolean =
        message.isNotEmpty() && message[0].toInt() == PREKEY_VERSION

    /// Parse a first message; the rest after the fixed fields is the inner payload.
    fun readOpening(message: ByteArray): Read {
        val r = Reader(message)
        // Any other first byte is refused before further parsing.
        if (r.u8() != PREKEY_VERSION) throw Refused("not a first message")
        val theirs = PublicIdentity(r.take(65), r.take(65), r.take(64))
        val base = r.take(65)
        val signedId = r.u32()
        // The all-ones id maps back to "no one-time prekey".
        val oneTime = r.u32(); val oneTimeId = if (oneTime == NO_ONE_TIME) null else oneTime
        val kemId = r.u32(); val kemCt = r.take(1568)
        // Whatever follows the 1840 fixed bytes is the inner payload; it may be empty.
        return Read(theirs, base, signedId, oneTimeId, kemId, kemCt, r.rest())
    }

    class Answered(val sk: ByteArray, val ad: ByteArray, val read: Read)

    /// Responder. Rebuilds the shared key from a first message and the
    /// prekeys it names.
    fun respond(me: Identity, mine: PublicIdentity, keys: PrekeyLookup, message: ByteArray): Answered {
        val read = readOpening(message)
        /**
         * The sender's identity signature is checked before any of our secrets are used.
         */
        if (!Identities.holds(read.theirs)) throw Refused("identity signature")
        val spk = keys.signed(read.signedId)
        val kem = keys.kem(read.kemId)
        /**
         * A missing prekey is refused before any DH is computed.
         */
        if (spk == null || kem == null) throw Refused("prekey gone")
        val parts = mutableListOf(
            Curve.dh(spk.pair.secret, read.theirs.dhPublic),
            Curve.dh(me.dh.secret, read.base),
            Curve.dh(spk.pair.secret, read.base),
        )
        if (read.oneTimeId != null) {
            val otk = keys.oneTime(read.oneTimeId)
            // DH1 to DH3 are already computed, so they are wiped before throwing.
            if (otk == null) {
                parts.forEach { it.fill(0) }
                throw Refused("prekey gone")
            }
            parts += Curve.dh(otk.pair.secret, read.base)
        }
        val ss = NativeMlKem.decapsulate(read.kemCt, kem.secret)
        /**
         * `derive` wipes `ss` and `parts`.
         */
        return Answered(derive(parts, ss), associated(read.theirs, mine), read)
    }
}
