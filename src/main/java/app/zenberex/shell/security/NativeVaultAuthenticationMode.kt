/*
 * Lists the three modes NativeVaultAuthenticationPolicy.verify can return.
 */
package app.zenberex.shell.security

enum class NativeVaultAuthenticationMode {
  BIOMETRIC_PER_USE,
  COMBINED_PER_USE,
  CREDENTIAL_WINDOW,
}
