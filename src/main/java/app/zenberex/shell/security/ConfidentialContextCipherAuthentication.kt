/*
 * Lets a caller authenticate a cipher for a binding and generation.
 */
package app.zenberex.shell.security

import javax.crypto.Cipher

internal interface ConfidentialContextCipherAuthentication {
    fun authenticate(
        binding: ConfidentialWorkBinding,
        generation: String,
        cipher: Cipher
    ): Cipher
}
