/*
 * Declares the classical key operations for request signing. Key bytes are looked up, created and
 * forgotten per binding and generation, and existing may return null where create must return
 * bytes.
 */
package app.zenberex.shell.security

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SignatureException
import java.security.cert.CertificateException

interface ConfidentialContextRequestKeys {
    fun existing(
        binding: ConfidentialWorkBinding,
        generation: String
    ): ByteArray?
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        CertificateException::class
    )
    fun create(
        binding: ConfidentialWorkBinding,
        generation: String
    ): ByteArray
    /**
     * The checked exceptions are declared for Java callers;
     * ConfidentialContextRequestIdentity.sign declares the same three.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
    fun sign(plan: ConfidentialWorkSigningPlan): ByteArray
    fun forget(
        binding: ConfidentialWorkBinding,
        generation: String
    )
}
