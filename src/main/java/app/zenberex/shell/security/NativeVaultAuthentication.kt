/*
 * Single-method callback that starts vault authentication and delivers a Cipher or null.
 */
package app.zenberex.shell.security

import javax.crypto.Cipher

internal fun interface NativeVaultAuthentication {
  fun start(
    scope: NativeVaultScope,
    enroll: Boolean,
    ticket: NativeVaultCustody.Unlock,
    complete: (Cipher?) -> Unit,
  ): AutoCloseable
}
