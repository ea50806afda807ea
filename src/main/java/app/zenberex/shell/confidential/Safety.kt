package app.zenberex.shell.confidential

/**
 * Safety numbers and codes: proof of which identities a session speaks to.
 *
 * A fingerprint binds one identity public key and one account id; the
 * number joins both fingerprints in sorted order, so both sides show the
 * same sixty digits.
 */
object Safety {
    private const val VERSION = 2
    /**
     * The fingerprint hashes 1 + 5200 = 5201 times. Changing this value or VERSION changes every
     * fingerprint and code, so both sides must use the same values.
     */
    private const val ITERATIONS = 5200
    private val ID = Regex("^[A-Za-z0-9_-]{1,64}$")

    /** 30 bytes identifying one identity together with its account id. */
    fun fingerprint(identity: PublicIdentity, accountId: String): ByteArray {
        val bytes = identity.bytes()
        var stretched = Kdf.sha512(
            join(byteArrayOf(0, VERSION.toByte()), bytes, utf8(accountId)),
        )
        // Each round hashes the previous digest with the identity bytes appended again.
        repeat(ITERATIONS) { stretched = Kdf.sha512(join(stretched, bytes)) }
        // Keeps the first 30 of SHA-512's 64 bytes, which is exactly what digits reads.
        return stretched.copyOf(30)
    }

    private fun digits(fp: ByteArray): String =
        (0 until 30 step 5).joinToString("") {
            var group = 0L
            // Reads five bytes as one big-endian 40-bit number, reduced mod 100000 to five digits.
            // For example, 00 00 00 01 00 gives 256, which becomes "00256". Six groups make 30
            // digits.
            for (i in it until it + 5) group = group * 256 + (fp[i].toLong() and 0xff)
            (group % 100000).toString().padStart(5, '0')
        }

    /** Sixty digits, the same from either side. */
    fun number(mine: ByteArray, theirs: ByteArray): String =
        listOf(digits(mine), digits(theirs)).sorted().joinToString("")

    /**
     * A scan code is always 3 + 1 + 30 + 30 = 64 bytes.
     */
    private val SCAN_TAG = utf8("PCV")

    /** Versioned binary code scanned by the other device. */
    fun scanCode(mine: ByteArray, theirs: ByteArray): ByteArray =
        join(SCAN_TAG, byteArrayOf(VERSION.toByte()), mine, theirs)

    /** "match"/"mismatch"/"unreadable" for a code scanned from the other device. */
    fun checkScan(scanned: ByteArray, mine: ByteArray, theirs: ByteArray): String {
        // A too-short code throws Refused from Reader, and that maps to "unreadable".
        return try {
            val r = Reader(scanned)
            if (!same(r.take(3), SCAN_TAG) || r.u8() != VERSION) return "unreadable"
            // The other device wrote its own fingerprint first, which is [theirs] here, and ours
            // second.
            val theirsProof = r.take(30)
            val mineProof = r.take(30)
            // Trailing bytes make the code "unreadable" rather than "mismatch".
            if (r.left != 0) return "unreadable"
            when {
                same(theirsProof, theirs) && same(mineProof, mine) -> "match"
                else -> "mismatch"
            }
        } catch (_: Refused) {
            "unreadable"
        }
    }

    /** Text code carrying the user id and the fingerprint of my identity. */
    fun meetCode(userId: String, mine: PublicIdentity): String =
        "PCM${VERSION}.$userId.${B64.encode(fingerprint(mine, userId))}"

    /** Recognizes a code in the older "PCM1." format. */
    fun olderMeetCode(text: String): Boolean =
        text.trim().startsWith("PCM1.")

    /** True when the fingerprint inside the code belongs to [identity] and the code's user id. */
    fun meetHolds(code: MeetCode, identity: PublicIdentity): Boolean {
        // The fingerprint is recomputed with the code's own user id, so a code naming a different
        // account fails.
        return same(fingerprint(identity, code.userId), code.fingerprint)
    }

    fun readMeetCode(text: String): MeetCode? {
        val parts = text.trim().split('.')
        // The ID regex has no dot, so a user id cannot shift the three parts. "PCM1." codes fail
        // here and are only recognized by olderMeetCode.
        if (parts.size != 3 || parts[0] != "PCM$VERSION" || !ID.matches(parts[1]) || parts[2].isEmpty()) {
            return null
        }
        // Invalid base64 is refused like any other malformed code.
        val fingerprint = try {
            B64.decode(parts[2])
        } catch (_: IllegalArgumentException) {
            return null
        }
        // Anything other than the 30-byte fingerprint length is refused.
        if (fingerprint.size != 30) return null
        return MeetCode(parts[1], fingerprint)
    }

    /**
     * VERSION is part of the label, so changing it changes every seen id.
     */
    private val SEEN = utf8("PearlConfidential/${VERSION}:SessionSeen")

    /** Record id marking that a session between these identities with this base was seen. */
    fun seenId(mine: PublicIdentity, theirs: PublicIdentity, base: ByteArray): String =
        "k:seen:" + B64.encode(Kdf.sha256(join(SEEN, mine.bytes(), theirs.bytes(), base)))
}
