package app.zenberex.shell.confidential

import app.zenberex.shell.security.NativeMlKem

/**
 * Triple Ratchet for one direction-pair.
 *
 * Fail-closed: every state-changing operation takes a [RatchetState] and
 * returns a NEW state. On any failure the working copy is destroyed (key
 * material zeroed) and the exception propagates -- there is no half-advanced
 * state and no recovery path.
 *
 * The symmetric ratchet advances every message; the Diffie-Hellman ratchet
 * turns when the peer's ratchet key changes; and the post-quantum ML-KEM step
 * turns with it. All secret material is best-effort zeroized as it is
 * discarded (a JVM cannot guarantee it).
 */
object Ratchet {
    const val MESSAGE_VERSION = 2
    const val MAX_SKIP = 1000L
    const val MAX_SKIPPED_KEPT = 2000
    const val MAX_CHAIN_LENGTH = 0xFFFFFFFFL // strictly below 2^32

    private val ROOT = utf8("PearlConfidential/$MESSAGE_VERSION:Root")
    private val ROOT_PQ = utf8("PearlConfidential/$MESSAGE_VERSION:RootPQ")
    private val MESSAGE = utf8("PearlConfidential/$MESSAGE_VERSION:Message")

    // --- root ratchet: DH output + the PQ shared secret -> new root key + chain key

    private fun kdfRoot(rk: ByteArray, dhOut: ByteArray, ss: ByteArray?): Pair<ByteArray, ByteArray> {
        val ikm = if (ss != null) join(dhOut, ss) else dhOut
        val out = Kdf.hkdf(ikm, rk, if (ss != null) ROOT_PQ else ROOT, 64)
        try {
            return out.copyOfRange(0, 32) to out.copyOfRange(32, 64)
        } finally {
            // Also wipes dhOut and ss, so callers must not reuse them.
            wipe(out, ikm, dhOut, ss)
        }
    }

    // --- chain ratchet: one HMAC step per message, for BOTH parties
    // First: the message key; second: the next chain key.

    private fun kdfChain(ck: ByteArray): Pair<ByteArray, ByteArray> =
        Kdf.hmac(ck, byteArrayOf(1)) to Kdf.hmac(ck, byteArrayOf(2))

    private fun newKem(): KemKeys {
        return NativeMlKem.keygen().use { KemKeys(it.publicKey(), it.encodingForNativeStorage()) }
    }

    /** version(1) ‖ dh(65) ‖ pn(u32) ‖ n(u32) ‖ kemPublic(1568) ‖ kemCtPresent(1) ‖ kemCt(1568). */
    private fun headerBytes(h: Header): ByteArray = join(
        byteArrayOf(MESSAGE_VERSION.toByte()),
        h.dh,
        u32(h.pn),
        u32(h.n),
        h.kemPublic,
        byteArrayOf(if (h.kemCt != null) 1 else 0),
        h.kemCt ?: ByteArray(0),
    )

    private fun counters(state: RatchetState) {
        for (value in listOf(state.ns, state.nr, state.pn)) {
            // Counters are sent as u32, so each must fit in 0..2^32-1.
            if (value !in 0..0xFFFFFFFFL) throw Refused("invalid counter")
        }
    }

    // --- creation

    /** The initiating side: knows the recipient's signed pre key, so it can
     *  send first. */
    fun startSending(sk: ByteArray, ad: ByteArray, theirSigned: ByteArray): RatchetState {
        val dhs = Curve.pair()
        val (rk, cks) = kdfRoot(sk, Curve.dh(dhs.secret, theirSigned), null)
        return RatchetState(
            ad = ad.copyOf(), rk = rk, cks = cks, ckr = null, nr = 0, ns = 0, pn = 0,
            dhs = dhs, dhr = theirSigned.copyOf(), kems = newKem(), kemct = null,
            skipped = ArrayDeque(),
        )
    }

    /** The responding side: adopts its signed pre key and waits to be ratcheted
     *  onto the initiator's fresh keys by a receive. */
    fun startReceiving(sk: ByteArray, ad: ByteArray, signed: KeyPair): RatchetState =
        RatchetState(
            ad = ad.copyOf(), rk = sk.copyOf(), cks = null, ckr = null, nr = 0, ns = 0, pn = 0,
            dhs = signed.copy(), dhr = null, kems = null, kemct = null,
            skipped = ArrayDeque(),
        )

    fun canSend(state: RatchetState): Boolean =
        state.cks != null && state.ns in 0 until 0xFFFFFFFFL

    // --- encrypt

    fun encrypt(state: RatchetState, plaintext: ByteArray): Pair<RatchetState, ByteArray> {
        counters(state)
        // An index of 0xFFFFFFFF is refused on parse as well, so the last usable one is
        // 0xFFFFFFFE.
        if (state.ns == 0xFFFFFFFFL) throw Refused("sending chain exhausted")
        if (state.cks == null || state.kems == null) {
            throw IllegalStateException("confidential: nothing received yet")
        }
        // Work on a copy; on failure it is destroyed and nothing half-advanced is returned.
        val next = state.copy()
        val cks = next.cks!!
        var cksNext: ByteArray? = null
        var mk: ByteArray? = null
        try {
            val (mkKey, nextKey) = kdfChain(cks)
            cksNext = nextKey
            mk = mkKey
            wipe(next.cks) // the superseded chain key
            next.cks = cksNext

            val header = Header(next.dhs.public, next.pn, next.ns, next.kems!!.public, next.kemct)
            val hb = headerBytes(header)
            // ns is bumped only after the header is built, so the header carries this message's
            // own index, starting at 0.
            next.ns += 1

            // The AD binds the session ad and the whole header, so a tampered header fails to
            // open.
            val ad = join(next.ad, hb)
            return next to join(hb, Aead.seal(mk, MESSAGE, ad, plaintext))
        } catch (e: Exception) {
            next.destroy()
            throw e
        } finally {
            wipe(mk)
        }
    }

    // --- decrypt

    private class Header(
        val dh: ByteArray, // 65 bytes
        val pn: Long,
        val n: Long,
        val kemPublic: ByteArray, // 1568 bytes
        val kemCt: ByteArray?,    // 1568 bytes when defined
    )

    private class Parsed(val header: Header, val raw: ByteArray, val sealed: ByteArray)

    /** The recipient's KEM secret is read from the state's kems in [turn] when a
     *  header carries a ciphertext; this only parses. */
    private fun parse(message: ByteArray): Parsed {
        val r = Reader(message)
        if (r.u8() != MESSAGE_VERSION) throw Refused("unknown message version")
        val dh = r.take(65)
        val pn = r.u32()
        val n = r.u32()
        if (n == 0xFFFFFFFFL) throw Refused("receiving chain exhausted")
        val kemPublic = r.take(1568)
        val present = r.u8()
        /**
         * The presence flag may only be 0 or 1.
         */
        if (present > 1) throw Refused("malformed header")
        val kemCt = if (present == 1) r.take(1568) else null
        // version + dh + pn + n + kemPublic + presence flag, then the optional ciphertext
        val headerLen = 1643 + (if (kemCt != null) 1568 else 0)
        /**
         * raw must be exactly the bytes the sender fed into its AD: 1643 = 1 + 65 + 4 + 4 + 1568 +
         * 1, plus 1568 when a KEM ciphertext is present.
         */
        val raw = message.copyOfRange(0, headerLen)
        return Parsed(Header(dh, pn, n, kemPublic, kemCt), raw, r.rest())
    }

    /** Keeps the message keys of the messages skipped up to [until]. */
    private fun skipTo(state: RatchetState, until: Long) {
        // A responder has no receiving chain before its first turn, so there is nothing to skip.
        var ck = state.ckr ?: return
        // Checked before deriving anything, so an oversized gap advances nothing; an until at or
        // below nr is a no-op.
        if (until - state.nr > MAX_SKIP) throw Refused("too many skipped messages")
        while (state.nr < until) {
            val (mk, ckNext) = kdfChain(ck)
            wipe(ck)
            state.ckr = ckNext
            ck = ckNext
            state.skipped.addLast(Skipped(state.dhr!!, state.nr, mk))
            state.nr += 1
        }
        // The oldest keys go first and are zeroed; those messages can no longer be opened.
        while (state.skipped.size > MAX_SKIPPED_KEPT) {
            val dropped = state.skipped.removeFirst()
            dropped.mk.fill(0)
        }
    }

    /** Turn both ratchets onto the header's keys. */
    private fun turn(state: RatchetState, header: Header) {
        // A KEM ciphertext is required exactly when we hold a KEM secret; a fresh responder has
        // none, and the initiator's first header carries none.
        if ((state.kems != null) != (header.kemCt != null)) {
            throw Refused("post-quantum step missing")
        }
        if (!NativeMlKem.publicKeyValid(header.kemPublic)) {
            throw Refused("malformed header")
        }
        // pn records how long our ending sending chain was; both new chains start at index 0.
        state.pn = state.ns; state.ns = 0; state.nr = 0; state.dhr = header.dh

        // Receive side first: under the CURRENT root and our CURRENT secret.
        run {
            // The receive side must use our current DH secret and KEM secret, which the peer
            // encrypted to, before both are replaced below.
            val decapsulated = state.kems?.takeIf { header.kemCt != null }?.let {
                NativeMlKem.decapsulate(header.kemCt!!, it.secret)
            }
            try {
                val (rk, ckr) = kdfRoot(state.rk, Curve.dh(state.dhs.secret, header.dh), decapsulated)
                wipe(state.rk, state.ckr)
                state.rk = rk; state.ckr = ckr
            } finally {
                wipe(decapsulated)
            }
        }
        // Send side: fresh pair and fresh KEM, then the encapsulation.
        state.kems?.secret?.fill(0)
        state.dhs.wipe()
        state.dhs = Curve.pair()
        state.kems = newKem()
        // Encapsulates to the peer's newest KEM public key; the ciphertext rides in our next
        // headers so the peer can decapsulate in its own turn.
        NativeMlKem.encapsulate(header.kemPublic).use { encapsulation ->
            state.kemct = encapsulation.ciphertext()
            val (rk, cks) =
                kdfRoot(state.rk, Curve.dh(state.dhs.secret, header.dh), encapsulation.sharedSecret())
            wipe(state.rk, state.cks)
            state.rk = rk; state.cks = cks
        }
    }

    fun decrypt(state: RatchetState, message: ByteArray): Pair<RatchetState, ByteArray> {
        counters(state)
        val parsed = parse(message)
        val header = parsed.header
        val next = state.copy()
        val ad = join(next.ad, parsed.raw)
        var skippedKey: ByteArray? = null
        var mk: ByteArray? = null
        try {
            // Skipped keys are tried before any ratchet step; a hit only consumes that one key.
            val idx = next.skipped.indexOfFirst {
                it.n == header.n && same(it.dh, header.dh)
            }
            if (idx >= 0) {
                skippedKey = next.skipped.removeAt(idx).mk
                val out = Aead.open(skippedKey, MESSAGE, ad, parsed.sealed)
                return next to out
            }

            val sameDh = next.dhr?.let { same(header.dh, it) } ?: false
            if (!sameDh) {
                // Saves the remaining keys of the old receiving chain, tagged with the old dhr,
                // before turn replaces it.
                skipTo(next, header.pn)
                turn(next, header)
            }
            // On the current chain, an index below nr that was not among the skipped keys was
            // already used or dropped.
            if (header.n < next.nr) throw Refused("message already read")
            skipTo(next, header.n)

            val (mkKey, ckNext) = kdfChain(next.ckr!!)
            mk = mkKey
            wipe(next.ckr)
            next.ckr = ckNext
            next.nr += 1
            val out = Aead.open(mk, MESSAGE, ad, parsed.sealed)
            return next to out
        } catch (e: Exception) {
            next.destroy()
            throw e
        } finally {
            wipe(skippedKey, mk)
        }
    }
}
