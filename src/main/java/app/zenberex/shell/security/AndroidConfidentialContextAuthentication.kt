/*
 * Runs a BiometricPrompt for a cipher on the activity's UI thread and blocks the calling thread on
 * a latch until a callback, a launch failure or the timeout releases it. The cipher the prompt
 * returns is passed back through an atomic reference. If that reference is still empty, the call
 * throws ConfidentialContextVaultClosed.
 */
package app.zenberex.shell.security

import android.app.Activity
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Cipher

/**
 * The system prompt that authorizes one use of a confidential root key
 * (AndroidConfidentialContextKeys): strong biometric or device credential, as the key requires.
 * Called on the worker thread that wraps or unwraps, which waits for the answer; a refusal,
 * cancellation or timeout closes the attempt.
 */
internal class AndroidConfidentialContextAuthentication(
    private val activity: Activity,
    private val title: String,
    private val timeoutSeconds: Long = 120,
) : ConfidentialContextCipherAuthentication {
    override fun authenticate(
        binding: ConfidentialWorkBinding,
        generation: String,
        cipher: Cipher,
    ): Cipher {
        // This must run off the main thread, because the prompt and its callbacks run there and
        // awaiting the latch on it would stall them until the timeout.
        check(Looper.myLooper() != Looper.getMainLooper())
        val answer = AtomicReference<Cipher?>()
        val done = CountDownLatch(1)
        val signal = CancellationSignal()
        activity.runOnUiThread {
            try {
                BiometricPrompt.Builder(activity).setTitle(title)
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    .setConfirmationRequired(true).build().authenticate(
                        BiometricPrompt.CryptoObject(cipher), signal, activity.mainExecutor,
                        object : BiometricPrompt.AuthenticationCallback() {
                            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                                // A success that arrives after the timeout has cancelled the
                                // signal is dropped, so the closed result stands.
                                if (!signal.isCanceled) answer.set(result.cryptoObject?.cipher)
                                done.countDown()
                            }

                            override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) = done.countDown()
                        })
            } catch (_: Exception) {
                // A prompt that cannot be built or started releases the waiter with no cipher.
                done.countDown()
            }
        }
        // The default wait is 120 seconds, after which the prompt is cancelled.
        if (!done.await(timeoutSeconds, TimeUnit.SECONDS)) signal.cancel()
        return answer.get() ?: throw ConfidentialContextVaultClosed()
    }
}
