package app.zenberex.shell.confidential

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import kotlin.collections.fill

/**
 * Operations on confidential sessions: handshake plus continuing ratchet.
 */
object Sessions {
    /**
     * Open a session by presenting a prekey bundle. The returned [Session] carries its own opening
     * until the first reply arrives. Key material the handshake held is destroyed here, once
     * spent; the ratchet keeps what it continues from.
     */
    @Throws(
        Refused::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
    )
    /**
     * The handshake secret is wiped in the finally, so it is destroyed even when starting the
     * ratchet throws.
     */
    fun open(me: Identity, mine: PublicIdentity, bundle: Bundle): Session {
        val opening = Handshake.initiate(me, mine, bundle)
        try {
            // The ratchet must take what it needs from opening.sk here, because the buffer is
            // wiped as soon as this call returns or throws.
            val ratchet = Ratchet.startSending(opening.sk, opening.ad, bundle.signedPublic)
            return Session(bundle.identity, opening.base, ratchet, opening.header)
        } finally {
            wipe(opening.sk)
        }
    }

    /**
     * Seal the next message. Pads the plaintext, then ratchets it. While a session still carries
     * its opening, that opening travels with the ratchet message; otherwise the message goes as
     * the ratchet alone.
     */
    @Throws(Refused::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun seal(session: Session, plaintext: ByteArray): Pair<Session, ByteArray> {
        val padded = Pad.pad(plaintext)
        try {
            val (rp, inner) = Ratchet.encrypt(session.ratchet, padded)
            val session2 = Session(session.theirs, session.base, rp, session.opening)
            // session2 keeps the opening, so every message sealed before a reply arrives carries
            // it again.
            val message = session.opening?.let { join(it, inner) } ?: inner
            return Pair(session2, message)
        } finally {
            // The padded copy is wiped whether encryption succeeds or throws.
            padded.fill(0)
        }
    }

    /**
     * Unpad a decrypted message. A message that fails to unpad destroys the ratchet state; the
     * padded buffer is wiped either way.
     */
    @Throws(Refused::class)
    private fun plaintextOf(ratchet: RatchetState, padded: ByteArray): ByteArray =
        try { Pad.unpad(padded) }
        catch (error: Exception) { ratchet.destroy(); throw error }
        finally { padded.fill(0) }

    /**
     * Accept a session from a prekey message.
     *
     * The prekeys it used are reported in [Accepted] rather than removed here; consuming them is
     * left to the caller.
     */
    @Throws(
        Refused::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
    )
    fun acceptFirst(me: Identity, mine: PublicIdentity, keys: PrekeyLookup, message: ByteArray): Accepted {
        val responded = Handshake.respond(me, mine, keys, message)
        var ratchet: RatchetState? = null
        try {
            val read = responded.read
            // An unknown signed prekey id fails here with a NullPointerException, before any
            // ratchet state exists.
            ratchet = Ratchet.startReceiving(
                responded.sk,
                responded.ad,
                keys.signed(read.signedId)!!.pair,
            )
            // Only rp goes into the session. The starting state is destroyed in the finally on
            // every path, including a failed decrypt or unpad.
            val (rp, padded) = Ratchet.decrypt(ratchet, read.inner)
            return Accepted(
                Session(read.theirs, read.base, rp, null),
                plaintextOf(rp, padded),
                Used(read.signedId, read.oneTimeId, read.kemId),
            )
        } finally {
            wipe(responded.sk)
            ratchet?.destroy()
        }
    }

    /** Open any message of an existing session, handshake-first messages included. */
    @Throws(
        Refused::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
    )
    fun open(session: Session, message: ByteArray): Opened {
        val inner = if (Handshake.isPrekeyMessage(message)) {
            val read = Handshake.readOpening(message)
            // A prekey message is accepted only if its base matches this session's base. Anything
            // else belongs to another session.
            if (!same(read.base, session.base)) throw Refused("another session")
            read.inner
        } else message

        val (rp, padded) = Ratchet.decrypt(session.ratchet, inner)
        // Any received message clears the opening, so later seals send the ratchet message alone.
        return Opened(Session(session.theirs, session.base, rp, null), plaintextOf(rp, padded))
    }
}
