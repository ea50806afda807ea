/*
 * Builds a signed envelope for a signing plan with two signatures: a post-quantum one from the
 * quantum function and a classical one from keys. The plan is claimed first and checked for
 * activity after each signing step. The finished envelope is then verified against publicKey
 * before it is returned.
 */
package app.zenberex.shell.security

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.util.Base64

class ConfidentialContextRequestIdentity(
    val binding: ConfidentialWorkBinding,
    val generation: String,
    val publicKey: ConfidentialWorkKey,
    private val keys: ConfidentialContextRequestKeys,
    private val quantum: (ConfidentialWorkSigningPlan) -> ByteArray
) {
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
    internal fun sign(plan: ConfidentialWorkSigningPlan): String {
        plan.claim(this)
        var pqSignature: ByteArray? = null
        var classicalSignature: ByteArray? = null
        return try {
            pqSignature = quantum(plan)
            // requireActive is checked after each signature and once more before returning.
            plan.requireActive()
            classicalSignature = keys.sign(plan)
            plan.requireActive()
            ConfidentialWorkWire.der(classicalSignature)
            val envelope =
                "{\"payloadType\":" +
                    "${ConfidentialWorkSigningWire.quote(plan.type)}," +
                    "\"payload\":\"${
                        Base64.getEncoder().encodeToString(plan.payload())
                    }\",\"signatures\":[{\"keyid\":" +
                    "\"${publicKey.classicalId}\",\"sig\":\"${
                        Base64.getEncoder()
                            .encodeToString(classicalSignature)
                    }\"},{\"keyid\":" +
                    "\"${publicKey.quantumId}\",\"sig\":\"${
                        Base64.getEncoder().encodeToString(pqSignature)
                    }\"}]}"
            // The envelope is read back through publicKey.verify and must yield exactly the plan's
            // payload, or require throws IllegalArgumentException and nothing is returned.
            require(
                publicKey.verify(envelope, plan.type)
                    .contentEquals(plan.payload())
            )
            plan.requireActive()
            envelope
        } finally {
            // Signatures are wiped whether or not signing succeeded.
            classicalSignature?.fill(0)
            pqSignature?.fill(0)
            // Once claim has returned, the plan is closed on every exit, including after a failed
            // signature.
            plan.close()
        }
    }
}
