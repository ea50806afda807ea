// Stand-in for the phone's biometric prompt answering the user's touch (Robolectric's BiometricPrompt shadow, extended).
package app.zenberex.shell

import android.hardware.biometrics.BiometricManager.Authenticators
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * Robolectric's prompt, whose success ([ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully],
 * the user's touch) carries no crypto object and no authentication type. Here the success carries
 * what a phone gives: the CryptoObject the app passed in, and biometric as the type, or device
 * credential where the app allowed only that. Cancel, error and a failed try stay Robolectric's.
 */
@Implements(BiometricPrompt::class)
class TouchedBiometricPrompt : ShadowBiometricPrompt() {
    @RealObject private lateinit var prompt: BiometricPrompt

    @Implementation
    override fun authenticate(
        crypto: BiometricPrompt.CryptoObject?, cancel: CancellationSignal?, executor: Executor?,
        callback: BiometricPrompt.AuthenticationCallback?,
    ) = super.authenticate(crypto, cancel, executor, touched(crypto, callback!!))

    @Implementation
    override fun authenticate(cancel: CancellationSignal?, executor: Executor?, callback: BiometricPrompt.AuthenticationCallback?) =
        super.authenticate(cancel, executor, touched(null, callback!!))

    private fun touched(crypto: BiometricPrompt.CryptoObject?, callback: BiometricPrompt.AuthenticationCallback) =
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                val allowed = prompt.allowedAuthenticators
                val type = if (allowed != 0 && allowed and (Authenticators.BIOMETRIC_STRONG or Authenticators.BIOMETRIC_WEAK) == 0)
                    BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL
                else BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC
                callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(crypto, type))
            }
            override fun onAuthenticationError(code: Int, text: CharSequence?) = callback.onAuthenticationError(code, text)
            override fun onAuthenticationHelp(code: Int, text: CharSequence?) = callback.onAuthenticationHelp(code, text)
            override fun onAuthenticationFailed() = callback.onAuthenticationFailed()
        }

    companion object {
        // Robolectric resets the shadow listed for BiometricPrompt, now this one: the session goes as before.
        @Resetter @JvmStatic fun resetSession() = ShadowBiometricPrompt.reset()
    }
}
