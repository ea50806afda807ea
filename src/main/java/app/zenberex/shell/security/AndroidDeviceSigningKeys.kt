/*
 * Creates, checks and hands out per-scope EC P-256 signing keys in the Android keystore, each tied
 * to user authentication. Every public method runs under the instance monitor and a per-scope file
 * lock in the app's no-backup directory, after SDK and vault-name checks. create generates a key
 * only when its alias is missing, trying StrongBox first when the device reports it. It then reads
 * the key back through existing and checks its authentication mode. prepare validates a plan
 * against the stored key, and the returned operation repeats those checks under the lock before
 * yielding an initialised Signature.
 */
package app.zenberex.shell.security

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

internal class AndroidDeviceSigningKeys(private val context: Context) {
  private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
  /**
   * The alias carries the scope's storageId, so each scope has its own keystore entry, and a
   * changed prefix would no longer find existing keys.
   */
  private fun alias(scope: NativeVaultScope): String = "pearl.native-device-signing.v1." + scope.storageId()
  private fun <T> locked(scope: NativeVaultScope, run: () -> T): T {
    check(NativeHardenedMessagingPolicy.supported(Build.VERSION.SDK_INT))
    require(scope.vault == "account-authority")
    // The instance is discarded, so only whether construction throws matters here.
    NativeRecoveryScope(scope.account, scope.epoch, scope.realm)
    val directory = File(context.noBackupFilesDir, "native-device-signing-v1")
    // The second isDirectory covers another process creating the directory between the first check
    // and mkdirs.
    check(directory.isDirectory || directory.mkdirs() || directory.isDirectory)
    return ProcessFileLock.locked(File(directory, "${scope.storageId()}.lock"), run)
  }

  @Synchronized
  fun create(scope: NativeVaultScope): NativeDeviceSigningBinding = locked(scope) {
    if (!store().containsAlias(alias(scope))) {
      val requested = context.packageManager.hasSystemFeature("android.hardware.strongbox_keystore")
      try {
        generate(scope, requested)
      } catch (cause: StrongBoxUnavailableException) {
        // Falls back to a non-StrongBox key only when StrongBox was requested and nothing was left
        // under the alias; generate would otherwise fail its own alias check anyway.
        if (!requested || store().containsAlias(alias(scope))) throw cause
        generate(scope, false)
      }
    }
    val (key, binding) = existing(scope)
    val mode = verify(key)
    // These are the same modes that generate requires of a new key on each SDK level.
    val expected = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) NativeVaultAuthenticationMode.COMBINED_PER_USE else NativeVaultAuthenticationMode.CREDENTIAL_WINDOW
    // On R and later an existing credential-window key is still accepted.
    check(mode == expected || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mode == NativeVaultAuthenticationMode.CREDENTIAL_WINDOW))
    binding
  }

  @Synchronized
  fun prepare(plan: NativeDeviceSigningPlan): NativeDeviceSigningOperation = try {
    // The first pass validates under the lock and captures the mode, and the lock is released
    // before the operation is returned.
    val mode = locked(plan.scope) {
      plan.requireActive()
      val (key, binding) = existing(plan.scope)
      binding.requirePlan(plan)
      verify(key)
    }
    NativeDeviceSigningOperation(plan, mode) {
      // The callback takes the lock again and re-reads the key, so a replaced key, an inactive
      // plan or a changed mode makes signing fail.
      locked(plan.scope) {
        plan.requireActive()
        val (key, binding) = existing(plan.scope)
        binding.requirePlan(plan)
        check(verify(key) == mode)
        Signature.getInstance("SHA256withECDSA").apply { initSign(key) }
      }
    }
  } catch (failure: Exception) {
    // Any failure, inside or outside the lock, closes the plan before it is rethrown.
    plan.close()
    throw failure
  }

  @Synchronized
  fun existingBinding(scope: NativeVaultScope): NativeDeviceSigningBinding = locked(scope) { existing(scope).second }

  private fun existing(scope: NativeVaultScope): Pair<PrivateKey, NativeDeviceSigningBinding> {
    val store = store()
    // A missing key or certificate is reported as NativeVaultLocked.
    val key = store.getKey(alias(scope), null) as? PrivateKey ?: throw NativeVaultLocked()
    val exported = store.getCertificate(alias(scope))?.publicKey?.encoded ?: throw NativeVaultLocked()
    check(key.algorithm == "EC")
    val binding = NativeDeviceSigningBinding(scope, exported)
    verify(key)
    // The binding's encoding of the public key must equal the certificate's bytes exactly,
    // compared in constant time.
    require(MessageDigest.isEqual(exported, binding.publicKey()))
    return key to binding
  }

  private fun generate(scope: NativeVaultScope, strongBox: Boolean) {
    // generate never replaces an existing alias, and create's StrongBox fallback relies on this.
    check(!store().containsAlias(alias(scope))) { "native device signing alias already exists" }
    val spec = KeyGenParameterSpec.Builder(alias(scope), KeyProperties.PURPOSE_SIGN)
      .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
      .setDigests(KeyProperties.DIGEST_SHA256)
      .setUserAuthenticationRequired(true)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
      // A timeout of 0 requires authentication, by device credential or strong biometric, for
      // every use of the key.
      spec.setUserAuthenticationParameters(0, KeyProperties.AUTH_DEVICE_CREDENTIAL or KeyProperties.AUTH_BIOMETRIC_STRONG)
    else
      @Suppress("DEPRECATION")
      spec.setUserAuthenticationValidityDurationSeconds(5)
    spec.setInvalidatedByBiometricEnrollment(false).setUnlockedDeviceRequired(true)
    spec.setIsStrongBoxBacked(strongBox)
    KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
      initialize(spec.build())
      val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) NativeVaultAuthenticationMode.COMBINED_PER_USE else NativeVaultAuthenticationMode.CREDENTIAL_WINDOW
      // The new key is read back through verify, and its reported properties must give the mode
      // intended for this SDK level.
      check(verify(generateKeyPair().private) == mode) { "native device signing generated policy mismatch" }
    }
  }

  private fun verify(key: PrivateKey): NativeVaultAuthenticationMode {
    val info = KeyFactory.getInstance(key.algorithm, "AndroidKeyStore").getKeySpec(key, KeyInfo::class.java)
    // From S, hardware means a TEE or StrongBox security level; before S the deprecated
    // isInsideSecureHardware flag decides.
    val hardware = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) info.securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT || info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX else @Suppress("DEPRECATION") info.isInsideSecureHardware
    return NativeDeviceSigningPolicy.verify(
      Build.VERSION.SDK_INT,
      hardware,
      info.isUserAuthenticationRequired,
      info.isUserAuthenticationRequirementEnforcedBySecureHardware,
      info.userAuthenticationValidityDurationSeconds,
      info.isInvalidatedByBiometricEnrollment,
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) info.userAuthenticationType else null,
      info.purposes,
      info.digests.toList(),
      info.keySize,
      info.origin
    )
  }
}
