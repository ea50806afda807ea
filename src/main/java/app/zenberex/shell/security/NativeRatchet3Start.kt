/*
 * Sets up a two-party ratchet session, either by building a start packet as initiator or by
 * checking one as responder. Both sides follow the same path: they gather agreement outputs and a
 * KEM shared secret in a fixed order, hash a transcript ending in the encoded start packet, and
 * derive a 32-byte seed from them. That seed goes into NativeRatchet.initial. Key material is
 * wiped or closed on both success and failure.
 */
package app.zenberex.shell.security

object NativeRatchet3Start {
    /**
     * Closing this closes only the state; the binding and start bytes are left as they are.
     */
    class Initiated(
        val binding: NativeRatchetBinding,
        val start: ByteArray,
        val state: NativeRatchetState,
    ) : AutoCloseable {
        override fun close() {
            state.close()
        }
    }

    /**
     * Each part is written with a length prefix, so bytes cannot shift between neighbouring parts
     * without changing the hash. A missing leaf input counts as an empty part, and both sides must
     * supply identical bytes or their seeds differ.
     */
    private fun transcript(
        binding: NativeRatchetBinding,
        signedBundle: ByteArray,
        leafInput: ByteArray?,
        start: ByteArray,
    ): ByteArray = NativeRatchetCrypto.hash(NativeRatchetCrypto.frame {
        NativeRatchetCrypto.text(this, "pearl/ratchet3/transcript/1")
        listOf(binding.encoded(), signedBundle, leafInput ?: ByteArray(0), start).forEach { part ->
            writeInt(part.size); write(part)
        }
    })

    /**
     * Parts are joined without length prefixes, so their order alone separates them. The framed
     * buffer and every input array are zeroed even if derivation throws, so callers must not reuse
     * the material afterwards.
     */
    private fun seed(parts: List<ByteArray>, salt: ByteArray): ByteArray {
        val framed = NativeRatchetCrypto.frame { parts.forEach { write(it) } }
        return try {
            NativeRatchetCrypto.derive(
                framed,
                salt,
                "pearl/ratchet3/start/1",
                32,
            )
        } finally {
            framed.fill(0)
            parts.forEach { it.fill(0) }
        }
    }

    /** Publishable identity point of the certificate's agreement key. */
    fun identityPoint(certificate: NativeDeviceCertificate): ByteArray =
        NativeP256.agreementPoint(certificate.agreementPublic())

    /** Starts a session as initiator; returns the start packet together with the initial state. */
    fun initiate(
        conversation: String,
        initiator: NativeRatchetParty,
        responder: NativeRatchetParty,
        groupAuthority: String?,
        generation: Int,
        bundle: NativeRatchet3SignedBundle,
        oneTime: NativeRatchet3OneTimeOffer?,
        responderIdentity: ByteArray,
        identity: (ByteArray) -> ByteArray,
    ): Initiated {
        // Zero and negative generations are refused.
        require(generation in 1..Int.MAX_VALUE)
        bundle.requireFor(responder)
        NativeRatchetCrypto.point(responderIdentity)
        oneTime?.requireIn(bundle.bundle)
        val prekey = bundle.bundle.signedPrekey()
        // The KEM target is the one-time offer's key when one is given, otherwise the bundle's
        // last-resort key.
        val responderKem = oneTime?.kem() ?: bundle.bundle.lastResortKem()
        // Every key object opened here is closed once the start is built, on success or failure.
        val resources = mutableListOf<AutoCloseable>()
        try {
            val ephemeral = NativeRatchetCrypto.pair()
            resources.add(ephemeral)
            val localPrekey = NativeRatchetCrypto.pair()
            resources.add(localPrekey)
            val peerKem = NativeMlKem.keygen()
            resources.add(peerKem)
            val encapsulated = NativeMlKem.encapsulate(responderKem)
            resources.add(encapsulated)
            val bundleDigest = bundle.digest
            val ciphertext = encapsulated.ciphertext()
            val kemPublic = peerKem.publicKey()
            // Slot 0 means no one-time key, and index i becomes i+1 (index 0 gives slot 1). accept
            // checks the same mapping.
            val oneTimeSlot = oneTime?.let { it.index + 1 } ?: 0
            // The session is computed from the same fields the packet carries, and accept requires
            // packet.sessionId() to equal binding.session. The 8 matches the pqInterval that
            // accept insists on.
            val binding = NativeRatchetBinding(
                conversation,
                NativeRatchet3StartPacket.session(
                    bundleDigest,
                    oneTimeSlot,
                    generation,
                    ephemeral.public,
                    ciphertext,
                    kemPublic,
                ),
                initiator,
                responder,
                8,
                groupAuthority,
            )
            // The packet embeds binding.digest(), so the binding has to be built first.
            val start = NativeRatchet3StartPacket.create(
                binding.digest(),
                bundleDigest,
                oneTimeSlot,
                generation,
                ephemeral.public,
                kemPublic,
                ciphertext,
            ).encoded()
            // accept fills the same positions from the opposite keys. Reordering either list
            // changes the derived secret.
            val material = mutableListOf(
                identity(prekey),
                NativeP256.agree(ephemeral.private, responderIdentity),
                NativeP256.agree(ephemeral.private, prekey),
            )
            oneTime?.let { material += NativeP256.agree(ephemeral.private, it.point()) }
            material += encapsulated.sharedSecret()
            val secret = seed(material, transcript(binding, bundle.signed(), oneTime?.leafInput(), start))
            // This encoding is wiped in the inner finally.
            val localKem = peerKem.encodingForNativeStorage()
            return try {
                // The pair is copied because localPrekey is closed in the outer finally once this
                // method returns.
                val prekeyPair = NativeRatchetCrypto.Pair(localPrekey.public.copyOf(), localPrekey.private.copyOf())
                // The state owns the copied pair; it is only closed here when the state cannot be built.
                val state = try {
                    // The role flag is true here and false in accept.
                    NativeRatchet.initial(binding, true, secret, prekeyPair, prekey, localKem, responderKem)
                } catch (e: Exception) {
                    prekeyPair.close()
                    throw e
                }
                Initiated(
                    binding,
                    start,
                    state,
                )
            } finally {
                secret.fill(0); localKem.fill(0)
            }
        } finally {
            // This also runs after a successful return, so the ephemeral, prekey and KEM objects
            // never outlive the call.
            for (resource in resources) {
                resource.close()
            }
        }
    }

    /** Accepts a start packet as responder; any failure other than a rejection becomes [NativeRatchet3Rejected]. */
    fun accept(
        binding: NativeRatchetBinding,
        start: ByteArray,
        secrets: NativeRatchet3BundleSecrets,
        oneTime: NativeRatchet3OneTimeSecret?,
        initiatorIdentity: ByteArray,
        identity: (ByteArray) -> ByteArray,
    ): NativeRatchetState = try {
        val packet = NativeRatchet3StartPacket.decode(start)
        // The packet is rejected unless the interval is 8 and the packet's binding id matches this
        // binding.
        require(
            binding.pqInterval == 8 &&
                NativeRatchetCrypto.same(packet.bindingId, binding.digest()),
        )
        require(
            NativeRatchetCrypto.same(packet.bundleDigest, secrets.signed.digest) &&
                packet.sessionId() == binding.session,
        )
        secrets.signed.requireFor(binding.responder)
        // The presence of a one-time secret must agree with the packet's slot. For example, index
        // 4 requires slot 5, and slot 0 requires no secret.
        require((packet.oneTime == 0) == (oneTime == null) &&
            (oneTime == null || oneTime.index + 1 == packet.oneTime))
        NativeRatchetCrypto.point(initiatorIdentity)
        val ephemeral = packet.ephemeral()
        val material = mutableListOf(
            NativeP256.agree(secrets.prekey.private, initiatorIdentity),
            identity(ephemeral),
            NativeP256.agree(secrets.prekey.private, ephemeral),
        )
        oneTime?.let { material += NativeP256.agree(it.pair.private, ephemeral) }
        // Decapsulation uses whichever KEM key the initiator targeted, chosen by the same one-time
        // versus last-resort rule.
        material += (oneTime?.kem ?: secrets.lastResort).decapsulate(packet.ciphertext())
        // This fills the transcript position where the initiator used the offer's leaf input, and
        // stays empty when there is no one-time secret.
        val leaf = oneTime?.let {
            it: NativeRatchet3OneTimeSecret -> NativeRatchet3Tree.leafInput(it.index, it.pair.public, it.kem.publicKey())
        }
        val secret = seed(material, transcript(binding, secrets.signed.signed(), leaf, start))
        // The fresh responder KEM pair is closed by use after its encoding is taken.
        NativeMlKem.keygen().use { local ->
            val localKem = local.encodingForNativeStorage()
            try {
                val prekeyPair = NativeRatchetCrypto.Pair(secrets.prekey.public.copyOf(), secrets.prekey.private.copyOf())
                // The state owns the copied pair; it is only closed here when the state cannot be built.
                try {
                    // The initiator's ephemeral point and the KEM public key carried in the packet
                    // play the roles that the prekey and responder KEM key play in initiate.
                    NativeRatchet.initial(binding, false, secret, prekeyPair, ephemeral, localKem, packet.kem())
                } catch (e: Exception) {
                    prekeyPair.close()
                    throw e
                }
            } finally {
                secret.fill(0); localKem.fill(0)
            }
        }
    } catch (rejected: NativeRatchet3Rejected) {
        // Rejections are passed on unchanged.
        throw rejected
    } catch (_: Exception) {
        // Every other failure, including the IllegalArgumentException from require, becomes the
        // same rejection, so callers cannot tell which check failed.
        throw NativeRatchet3Rejected()
    }
}
