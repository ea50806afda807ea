package app.zenberex.shell.security

import android.content.Context
import java.security.KeyPair
import java.security.SecureRandom
import java.util.concurrent.Executor
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Software AES-GCM in place of the AndroidKeyStore key of AndroidVaultWrappingKeys, for vaults driven at the seam. */
internal class SoftKeys(val key: SecretKeySpec = SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "AES")) :
    NativeVaultWrappingKeys {
    override fun prepare(scope: NativeVaultScope, enroll: Boolean) = NativeVaultAuthenticationMode.CREDENTIAL_WINDOW
    override fun encrypt(scope: NativeVaultScope): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key) }
    override fun decrypt(scope: NativeVaultScope, iv: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv)) }
}

/**
 * The vault controller wired as AndroidNativeVaultOwner wires it, on [keys] and the device key's [hardwareBinding],
 * with every prompt approved at once.
 */
internal fun softVault(context: Context, keys: NativeVaultWrappingKeys = SoftKeys(),
    hardwareBinding: NativeHardwareDeviceBindingLookup? = null): NativeVaultController {
    val journal = AndroidAccountJournalStore(context)
    val storage = AndroidVaultRecords(context)
    val direct = Executor { it.run() }
    return NativeVaultController(
        custody = { NativeVaultCustody(keys, NativeAccountJournalRoots(journal, AndroidVaultRoots(context), storage), System::nanoTime) },
        records = NativeAccountJournalRecords(journal, storage),
        authentication = { _, _, ticket, complete -> complete(ticket.cipher); AutoCloseable {} },
        timers = { _, _ -> AutoCloseable {} },
        worker = direct,
        notifications = direct,
        clock = System::nanoTime,
        deviceReady = { true },
        locked = {},
        hardwareBinding = hardwareBinding,
    ).also { it.resume() }
}

/** The access a [softVault] delivers for [scope] at once. */
internal fun NativeVaultController.access(scope: NativeVaultScope, enroll: Boolean): NativeVaultAccess {
    var delivered: NativeVaultAccess? = null
    request(scope, enroll) { delivered = it }
    return requireNotNull(delivered)
}

/**
 * Enrolls [scope]'s account as the hardware enrollment does, on the vault [open] opens (true: the enrolling open),
 * the device [key] signing the proof while the vault is closed; answers the access that finalized it.
 */
internal fun enrollHardware(open: (Boolean) -> NativeVaultAccess, scope: NativeVaultScope,
    binding: NativeDeviceSigningBinding, key: KeyPair): NativeVaultAccess {
    val first = NativeHardwareAccountRecovery(open(true), scope) { binding }
    val setup = first.provision(binding)
    setup.confirm(setup.forNativeDisplay())
    val enrollment = first.prepareEnrollment({}, System::nanoTime, System::currentTimeMillis)
    val certificate = enrollment.complete(NativeP256.sign(key.private.encoded, enrollment.plan.context()))
    return open(false).also { NativeHardwareAccountRecovery(it, scope) { binding }.finalizeEnrollment(certificate, enrollment.stage()) }
}
