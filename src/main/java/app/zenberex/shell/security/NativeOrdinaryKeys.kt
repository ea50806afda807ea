/*
 * Supplies initialized ciphers that wrap and unwrap a custody root key for each scope. Callers add
 * the root-context AAD and run doFinal themselves.
 */
package app.zenberex.shell.security

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.spec.InvalidKeySpecException
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException

interface NativeOrdinaryKeys {
  @Throws(
    IOException::class,
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    NoSuchProviderException::class,
    UnrecoverableKeyException::class,
    CertificateException::class,
    InvalidKeySpecException::class,
    NoSuchPaddingException::class,
  )
  /**
   * With create true, the call may set up the wrapping key; custody passes true only while
   * generating a new root, and then expects a 12-byte IV.
   */
  fun encrypt(scope: NativeVaultScope, create: Boolean): Cipher

  @Throws(
    IOException::class,
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class,
    NoSuchProviderException::class,
    UnrecoverableKeyException::class,
    CertificateException::class,
    InvalidKeySpecException::class,
    NoSuchPaddingException::class,
  )
  /**
   * The iv is the 12 bytes read from the stored root, after its 4-byte magic.
   */
  fun decrypt(scope: NativeVaultScope, iv: ByteArray): Cipher
}
