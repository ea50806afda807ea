/*
 * Holds a pair of public keys, an EC key built through NativeP256 and a raw ML-DSA key, and
 * accepts an envelope only when both keys have signed it. The constructor derives a hashed id for
 * each key and a request digest over a labelled tuple of both keys. verify matches the envelope
 * against one exact JSON layout keyed by those ids, decodes each part under its own size bound,
 * and checks both signatures over the same pae input before returning the payload. parse reads
 * back the tuple that publicTuple writes.
 */
package app.zenberex.shell.security

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.SignatureException
import java.security.interfaces.ECPublicKey
import java.util.Base64

/** Pairs a P-256 key with an ML-DSA key; envelopes must carry a signature from each. */
class ConfidentialWorkKey(spki: ByteArray, mlDsa: ByteArray) {
    /**
     * The input arrays are copied, so later changes to the caller's arrays do not reach this key.
     */
    private val classical: ECPublicKey = NativeP256.publicKey(spki.copyOf())
    private val quantum: ByteArray = mlDsa.copyOf().also {
        // This runs after NativeP256 has already parsed spki; a wrong length for either key throws
        // IllegalArgumentException.
        require(spki.size == 91 && it.size == 1_952)
    }
    /**
     * Both ids appear literally as keyid values in the pattern that verify matches.
     */
    val classicalId: String = ConfidentialWorkWire.hash(classical.encoded)
    val quantumId: String = ConfidentialWorkWire.hash(quantum)
    val requestDigest: String = ConfidentialWorkWire.hash(
        ConfidentialWorkValue.Items(listOf(
            ConfidentialWorkValue.Text("PearlConfidentialRequestKey/1"),
            ConfidentialWorkValue.Text(Base64.getEncoder().encodeToString(classical.encoded)),
            ConfidentialWorkValue.Text(Base64.getEncoder().encodeToString(quantum)),
        )).encoded().toByteArray(Charsets.UTF_8))

    /**
     * Sharing either half, classical or quantum, is enough to make two keys not distinct.
     */
    fun distinct(other: ConfidentialWorkKey): Boolean =
        classicalId != other.classicalId && quantumId != other.quantumId

    /** Version 1 tuple of the Base64 encoded public keys. */
    fun publicTuple(): ConfidentialWorkValue.Items =
        ConfidentialWorkValue.Items(listOf(
            ConfidentialWorkValue.Number(1),
            ConfidentialWorkValue.Text(Base64.getEncoder().encodeToString(classical.encoded)),
            ConfidentialWorkValue.Text(Base64.getEncoder().encodeToString(quantum)),
        ))

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
    fun verify(envelope: String, type: String): ByteArray {
        require(envelope.length <= 16 * 1024)
        // Field order, quoting and the absence of whitespace are fixed, and the classical
        // signature must come first; any other layout, or any other type or keyid, throws
        // IllegalStateException.
        val json = Regex("\\{\"payloadType\":\"${Regex.escape(type)}\",\"payload\":\"([A-Za-z0-9+/=]*)\",\"signatures\":\\[\\{\"keyid\":\"$classicalId\",\"sig\":\"([A-Za-z0-9+/=]*)\"},\\{\"keyid\":\"$quantumId\",\"sig\":\"([A-Za-z0-9+/=]*)\"}]}")
            .matchEntire(envelope) ?: error("confidential signature refused")
        val payload = ConfidentialWorkWire.base64(json.groupValues[1], 4 * 1024)
        val classicalSignature = ConfidentialWorkWire.base64(json.groupValues[2], 72)
        val quantumSignature = ConfidentialWorkWire.base64(json.groupValues[3], 3_309)
        ConfidentialWorkWire.der(classicalSignature)
        val input = ConfidentialWorkWire.pae(type, payload)
        // The && chain short-circuits: the length test runs first, then ECDSA, and ML-DSA runs
        // only if ECDSA passed; any false result throws through require.
        val ok = quantumSignature.size == 3_309 &&
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(classical); update(input); verify(classicalSignature)
            } && NativeMlDsa.verify(quantum, input, quantumSignature)
        require(ok)
        return payload
    }

    companion object {
        /**
         * Expects the layout publicTuple produces: version 1, then the Base64 classical key, then
         * the Base64 ML-DSA key.
         */
        fun parse(value: ConfidentialWorkValue): ConfidentialWorkKey {
            val key = value.list(3)
            require(key[0].number() == 1L)
            return ConfidentialWorkKey(
                ConfidentialWorkWire.base64(key[1].text(), 91),
                ConfidentialWorkWire.base64(key[2].text(), 1_952))
        }
    }
}
