/*
 * Runs a two-message hybrid handshake that seeds a NativeRatchetState from a P-256 agreement
 * joined with an ML-KEM shared secret. The initiator parses a published prekey and replies with an
 * offer: its ephemeral point, a fresh ML-KEM public key and a ciphertext. The acceptor parses that
 * offer with the matching private prekey. Both sides hash the prekey bytes plus the offer into the
 * salt and use the same label, so any byte difference yields different roots. Secrets are zeroed
 * in finally blocks.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

object NativeRatchetDraftHandshake {
    // magic, version, binding digest, P-256 point, ML-KEM public key
    const val PREKEY_BYTES = 1673
    // magic, version, binding digest, P-256 point, ML-KEM public key, ML-KEM ciphertext
    const val OFFER_BYTES = 3241

    fun initiate(
        binding: NativeRatchetBinding,
        prekey: ByteArray,
        ratchetPair: () -> NativeRatchetCrypto.Pair = NativeRatchetCrypto::pair,
    ): Initiated {
        // 4 + 4 + 32 + 65 + 1568 = 1673, so every fixed-size read below stays in bounds.
        require(prekey.size == PREKEY_BYTES)
        val input = ByteBuffer.wrap(prekey)
        require(input.int == 0x50525031 && input.int == 1)
        val prekeyBindingDigest = ByteArray(32).also(input::get)
        // Rejects a prekey published under a different binding digest.
        require(NativeRatchetCrypto.same(prekeyBindingDigest, binding.digest()))
        val shared = ByteArray(65).also(input::get)
        NativeRatchetCrypto.point(shared)
        val prekeyKem = ByteArray(1568).also(input::get)
        require(NativeMlKem.publicKeyValid(prekeyKem))
        // The ephemeral pair, the ML-KEM key pair and the encapsulation are closed by use on exit,
        // whether or not it succeeds; the long-lived ratchet pair comes separately from
        // ratchetPair.
        return NativeRatchetCrypto.pair().use { ephemeral ->
            NativeMlKem.keygen().use { kem ->
                NativeMlKem.encapsulate(prekeyKem).use { encapsulated ->
                    val offer = NativeRatchetCrypto.frame { output ->
                        output.writeInt(0x50524831)
                        output.writeInt(1)
                        output.write(binding.digest())
                        output.write(ephemeral.public)
                        output.write(kem.publicKey())
                        output.write(encapsulated.ciphertext())
                    }
                    // The acceptor reaches the same value from its prekey private key and this
                    // ephemeral public key.
                    val dhSecret = NativeP256.agree(ephemeral.private, shared)
                    val kemSecret = encapsulated.sharedSecret()
                    // DH secret first, then KEM secret; accept concatenates in the same order, or
                    // the roots would differ.
                    val ikm = dhSecret + kemSecret
                    val salt = NativeRatchetCrypto.hash(prekey + offer)
                    val root = try {
                        NativeRatchetCrypto.derive(ikm, salt, "pearl/shared-native/handshake/draft2", 32)
                    } finally {
                        dhSecret.fill(0)
                        kemSecret.fill(0)
                        ikm.fill(0)
                    }
                    // Declared outside the try so the catch can wipe or close whichever of these
                    // exist when a failure occurs.
                    var privateKem: ByteArray? = null
                    var pair: NativeRatchetCrypto.Pair? = null
                    var state: NativeRatchetState? = null
                    try {
                        privateKem = kem.encodingForNativeStorage()
                        pair = ratchetPair()
                        state = NativeRatchet.initial(
                            binding,
                            localInitiator = true,
                            sharedSecret = root,
                            localRatchetPair = pair,
                            peerRatchetPublic = shared,
                            localKemPrivate = privateKem,
                            peerKemPublic = prekeyKem,
                        )
                        return Initiated(offer, state)
                    } catch (e: Throwable) {
                        // Also closes the state and the ratchet pair, since no Initiated reaches
                        // the caller to own them.
                        root.fill(0); privateKem?.fill(0); state?.close(); pair?.close(); throw e
                    } finally {
                        // Runs on success too, so root and the KEM private encoding are wiped once
                        // initial returns; the state must not depend on these arrays afterward.
                        root.fill(0); privateKem?.fill(0)
                    }
                }
            }
        }
    }

    fun accept(
        binding: NativeRatchetBinding,
        prekey: NativeRatchetDraftPrekey,
        offer: ByteArray,
    ): NativeRatchetState {
        // 4 + 4 + 32 + 65 + 1568 + 1568 = 3241 bytes.
        require(offer.size == OFFER_BYTES)
        // These bytes feed the salt, so they must equal the prekey bytes the initiator parsed.
        val publicPrekey = prekey.publicOffer(binding)
        val input = ByteBuffer.wrap(offer)
        require(input.int == 0x50524831 && input.int == 1)
        val offerBindingDigest = ByteArray(32).also(input::get)
        require(NativeRatchetCrypto.same(offerBindingDigest, binding.digest()))
        val peerRatchet = ByteArray(65).also(input::get)
        NativeRatchetCrypto.point(peerRatchet)
        val peerKem = ByteArray(1568).also(input::get)
        require(NativeMlKem.publicKeyValid(peerKem))
        val ciphertext = ByteArray(1568).also(input::get)
        // dhSecret exists before the try, so the finally wipes it even if decapsulation throws.
        val dhSecret = NativeP256.agree(prekey.pair.private, peerRatchet)
        var kemSecret: ByteArray? = null
        var ikm: ByteArray? = null
        val root = try {
            kemSecret = prekey.kem.decapsulate(ciphertext)
            ikm = dhSecret + kemSecret
            NativeRatchetCrypto.derive(
                ikm,
                NativeRatchetCrypto.hash(publicPrekey + offer),
                "pearl/shared-native/handshake/draft2",
                32,
            )
        } finally {
            dhSecret.fill(0); kemSecret?.fill(0); ikm?.fill(0)
        }
        var privateKem: ByteArray? = null
        var localPrivate: ByteArray? = null
        var localRatchet: NativeRatchetCrypto.Pair? = null
        try {
            privateKem = prekey.kem.encodingForNativeStorage()
            // The copies give the ratchet pair arrays independent of the prekey, so wiping
            // localPrivate on failure leaves the prekey's key intact.
            val localPublic = prekey.pair.public.copyOf()
            localPrivate = prekey.pair.private.copyOf()
            localRatchet = NativeRatchetCrypto.Pair(localPublic, localPrivate)
            // Reached only after parsing, validation and derivation succeed, so a malformed or
            // mismatched offer throws earlier and leaves the prekey unconsumed.
            prekey.consume()
            return NativeRatchet.initial(
                binding,
                localInitiator = false,
                sharedSecret = root,
                localRatchetPair = localRatchet,
                peerRatchetPublic = peerRatchet,
                localKemPrivate = privateKem,
                peerKemPublic = peerKem,
            )
        } catch (e: Throwable) {
            root.fill(0); privateKem?.fill(0); localPrivate?.fill(0); localRatchet?.close(); throw e
        } finally {
            root.fill(0); privateKem?.fill(0)
        }
    }

    /**
     * Being a data class over a ByteArray, equals and hashCode compare offer by reference, not
     * content.
     */
    data class Initiated(val offer: ByteArray, val state: NativeRatchetState)
}
