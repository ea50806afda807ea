/*
 * Turns reported key authentication properties into one vault mode or throws. Hardware-enforced
 * required authentication and api 28 or above are mandatory, and a type is accepted only from api
 * 30.
 */
package app.zenberex.shell.security

internal object NativeVaultAuthenticationPolicy {
  private const val BIOMETRIC_STRONG = 2
  private const val COMBINED = 3
  const val CREDENTIAL_SECONDS = 5

  fun verify(
    api: Int,
    hardware: Boolean,
    required: Boolean,
    enforced: Boolean,
    seconds: Int,
    biometricInvalidation: Boolean,
    type: Int?,
  ): NativeVaultAuthenticationMode {
    check(api >= 28 && hardware && required && enforced) {
      "native vault requires hardware-enforced authentication"
    }
    check(api >= 30 || type == null)
    return when {
      // With api 29, seconds -1, invalidation on and type null this gives BIOMETRIC_PER_USE, while
      // seconds 0 there matches no branch and throws.
      seconds in -1..0 &&
        biometricInvalidation &&
        (api < 30 && seconds == -1 || api >= 30 && type == BIOMETRIC_STRONG) ->
        NativeVaultAuthenticationMode.BIOMETRIC_PER_USE

      api >= 30 && seconds in -1..0 && !biometricInvalidation &&
        type == COMBINED ->
        NativeVaultAuthenticationMode.COMBINED_PER_USE

      // The credential window accepts exactly CREDENTIAL_SECONDS and never biometric invalidation.
      seconds == CREDENTIAL_SECONDS && !biometricInvalidation &&
        (api < 30 && type == null || api >= 30 && type == COMBINED) ->
        NativeVaultAuthenticationMode.CREDENTIAL_WINDOW

      else -> throw IllegalStateException("native vault authentication policy mismatch")
    }
  }
}
