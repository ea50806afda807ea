package app.zenberex.shell.confidential

import app.zenberex.shell.security.NativeMlKem

/// Identity keys and prekey-bundle handling.
object Identities {

    // Transcript tags.
    private val IK = utf8("PearlConfidential/2:IK")
    /**
     * Separate tags keep a signature over one kind of key from passing as a signature over
     * another.
     */
    private val SPK = utf8("PearlConfidential/2:SPK")
    private val KEM = utf8("PearlConfidential/2:KEM")

    fun identityTranscript(dhPublic: ByteArray): ByteArray = join(IK, dhPublic)

    /**
     * The id is in the signed bytes, so a signed key cannot be shown under a different id.
     */
    fun signedTranscript(id: Long, key: ByteArray): ByteArray = join(SPK, u32(id), key)

    fun kemTranscript(id: Long, key: ByteArray): ByteArray = join(KEM, u32(id), key)

    fun newIdentity(): Identity = Identity(Curve.pair(), Curve.pair())

    fun publicIdentity(identity: Identity): PublicIdentity {
        val sig = Curve.sign(identity.sign.secret, identityTranscript(identity.dh.public))
        return PublicIdentity(identity.sign.public.copyOf(), identity.dh.public.copyOf(), sig)
    }

    /// Verify that the sign key signed this DH key.
    fun holds(theirs: PublicIdentity): Boolean =
        Curve.valid(theirs.dhPublic) && Curve.verify(theirs.signPublic, theirs.dhSig, identityTranscript(theirs.dhPublic))

    fun newSignedPrekey(identity: Identity, id: Long): SignedPrekey {
        val pair = Curve.pair()
        return SignedPrekey(id, pair, Curve.sign(identity.sign.secret, signedTranscript(id, pair.public)))
    }

    /**
     * Ids run consecutively from `firstId` to `firstId + count - 1`.
     */
    fun newOneTimePrekeys(firstId: Long, count: Int): List<DhPrekey> =
        List(count) { DhPrekey(firstId + it, Curve.pair()) }

    /// A fresh ML-KEM prekey, signed by `identity`: the KEM public key binds
    /// the identity sign key.
    fun newKemPrekey(identity: Identity, id: Long, lastResort: Boolean): KemPrekey {
        NativeMlKem.keygen().use { kp ->
            val public = kp.publicKey()
            return KemPrekey(id, kp.encodingForNativeStorage(), public, lastResort, Curve.sign(identity.sign.secret, kemTranscript(id, public)))
        }
    }

    /// Verify an entire prekey bundle:
    ///  - all ids are below [NO_ONE_TIME], which marks an absent one-time
    ///    prekey on the wire;
    ///  - id_dh is a valid point and its dh_sig validates under id_sign;
    ///  - spk_pub and opk_pub are valid points;
    ///  - opk_pub exists ⇔ opk_id exists;
    ///  - spk_sig and kem_sig validate under id_sign;
    ///  - kem_pub passes the native ML-KEM public-key check.
    fun verifyBundle(bundle: Bundle): Boolean {
        // An absent one-time id counts as 0, so it passes the range check.
        val ids = listOf(bundle.signedId, bundle.kemId, bundle.oneTimeId ?: 0L)
        // Every id must be in 0..0xFFFFFFFE; 0xFFFFFFFF would read back as "absent".
        if (!ids.all { it in 0 until NO_ONE_TIME }) return false
        return holds(bundle.identity)
            && Curve.valid(bundle.signedPublic)
            && (bundle.oneTimePublic == null || Curve.valid(bundle.oneTimePublic))
            && (bundle.oneTimeId == null) == (bundle.oneTimePublic == null)
            && Curve.verify(bundle.identity.signPublic, bundle.signedSig, signedTranscript(bundle.signedId, bundle.signedPublic))
            && Curve.verify(bundle.identity.signPublic, bundle.kemSig, kemTranscript(bundle.kemId, bundle.kemPublic))
            && run {
                // Because of short-circuiting, the native check runs only after all the signature
                // checks pass.
                NativeMlKem.publicKeyValid(bundle.kemPublic)
            }
    }
}
