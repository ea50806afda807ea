/*
 * Turns a Session and its ratchet into one flat byte array and parses it back. encode appends
 * fixed-size fields, u32 counters, one-byte presence flags before optional fields, and
 * length-prefixed opening and ad. decode reads the same order through a Reader and throws Refused
 * on any deviation. It shape-checks curve points, requires the stored key pair to hold, validates
 * ML-KEM keys and rejects trailing bytes.
 */
package app.zenberex.shell.confidential

import app.zenberex.shell.security.NativeMlKem

/**
 * Session → bytes → session.
 *
 *   magic, codec, signPublic, dhPublic, dhSig, base
 *   opening?, ad, rk, dhs.secret, dhs.public
 *   dhr?, cks?, ckr?, ns, nr, pn
 *   kems?, kemct?, skipped
 *
 * `decode` throws `Refused` on a malformed record.
 */
object SessionCodec {
    /**
     * decode refuses any record whose first two u32 values differ from these.
     */
    private const val MAGIC = 0x50435332L          // "PCS2"
    private const val CODEC = 1L
    /**
     * These limits apply to the two length-prefixed fields and are checked before the bytes are
     * taken.
     */
    private const val OPENING_MAX = 8192L
    private const val AD_MAX = 1024L

    private fun bad(): Nothing = throw Refused("session record")

    private fun flag(present: Boolean): ByteArray = byteArrayOf(if (present) 1 else 0)

    /**
     * A flag must be exactly 0 or 1, so a corrupted byte such as 2 is refused rather than read as
     * true.
     */
    private fun Reader.present(): Boolean = when (u8()) {
        0 -> false
        1 -> true
        else -> bad()
    }

    private fun Reader.point(): ByteArray {
        // Points are 65 bytes long and must pass Curve.shaped.
        val point = take(65)
        if (!Curve.shaped(point)) bad()
        return point
    }

    private fun Reader.bounded(max: Long): ByteArray {
        val size = u32()
        // The length is checked first, so a value like 0xFFFFFFFF (4294967295) fails here before
        // toInt could turn it negative.
        if (size > max) bad()
        return take(size.toInt())
    }

    /**
     * Prefixes the bytes with u32 of their size, which is the form bounded reads back.
     */
    private fun label(bytes: ByteArray): ByteArray = join(u32(bytes.size.toLong()), bytes)

    fun encode(session: Session): ByteArray {
        val ratchet = session.ratchet
        val out = ArrayList<ByteArray>()
        out += u32(MAGIC)
        out += u32(CODEC)
        out += session.theirs.signPublic
        out += session.theirs.dhPublic
        out += session.theirs.dhSig
        out += session.base
        // Each optional field is preceded by its flag and written only when present, matching
        // present() in decode.
        out += flag(session.opening != null)
        session.opening?.let { out += label(it) }
        out += label(ratchet.ad)
        out += ratchet.rk
        out += ratchet.dhs.secret
        out += ratchet.dhs.public
        out += flag(ratchet.dhr != null); ratchet.dhr?.let { out += it }
        out += flag(ratchet.cks != null); ratchet.cks?.let { out += it }
        out += flag(ratchet.ckr != null); ratchet.ckr?.let { out += it }
        out += u32(ratchet.ns)
        out += u32(ratchet.nr)
        out += u32(ratchet.pn)
        out += flag(ratchet.kems != null)
        ratchet.kems?.let { out += it.public; out += it.secret }
        out += flag(ratchet.kemct != null); ratchet.kemct?.let { out += it }
        out += u32(ratchet.skipped.size.toLong())
        for (s in ratchet.skipped) {
            out += s.dh; out += u32(s.n.toLong()); out += s.mk
        }
        return join(*out.toTypedArray())
    }

    fun decode(bytes: ByteArray): Session {
        val r = Reader(bytes)
        if (r.u32() != MAGIC || r.u32() != CODEC) bad()
        val theirs = PublicIdentity(
            signPublic = r.point(),
            dhPublic = r.point(),
            dhSig = r.take(64),
        )
        val base = r.point()
        val opening = if (r.present()) r.bounded(OPENING_MAX) else null
        val ad = r.bounded(AD_MAX)
        val rk = r.take(32)
        val dhs = KeyPair(secret = r.take(32), public = r.point())
        // Both halves must agree according to Curve.holds, and the secret is wiped before
        // refusing.
        if (!Curve.holds(dhs)) { dhs.wipe(); bad() }
        val dhr = if (r.present()) r.point() else null
        val cks = if (r.present()) r.take(32) else null
        val ckr = if (r.present()) r.take(32) else null
        val ns = r.u32(); val nr = r.u32(); val pn = r.u32()
        // KEM keys and ciphertext have fixed sizes of 1568 and 3168 bytes, so no length prefix is
        // stored.
        val kems = if (r.present()) KemKeys(r.take(1568), r.take(3168)) else null
        if (kems != null && (!NativeMlKem.publicKeyValid(kems.public) || !NativeMlKem.secretKeyValid(kems.secret)))
            bad()
        val kemct = if (r.present()) r.take(1568) else null
        val count = r.u32()
        // The count is capped at 2000 before the loop, so a forged count cannot drive a long loop.
        if (count > 2000L) bad()
        val skipped = ArrayDeque<Skipped>()
        repeat(count.toInt()) { skipped.addLast(Skipped(r.point(), r.u32(), r.take(32))) }
        // Leftover bytes mean the layout did not match, so the whole record is refused.
        if (r.left != 0) bad()
        return Session(theirs, base, RatchetState(ad, rk, dhs, dhr, cks, ckr, ns, nr, pn, kems, kemct, skipped), opening)
    }
}
