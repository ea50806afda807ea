/*
 * Generates a P-256 transport key pair for one device and uses it to sign contexts, wiping the
 * private key on close. The companion factory creates the pair with the JDK EC generator, checks
 * it through NativeP256 and passes copies to the constructor. Callers then read public key copies,
 * a digest binding the device and public key to a recovery scope, and signatures until close is
 * called.
 */
package app.zenberex.shell.security

import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.Charsets

class NativeTransportKey private constructor(
    private val scope: NativeRecoveryScope,
    private val device: String,
    private val publicKeyBytes: ByteArray,
    private val privateKeyBytes: ByteArray
) : AutoCloseable {
    /**
     * The flag is set before the locked wipe in close, so a requireActive check inside the lock
     * sees it.
     */
    private val closed = AtomicBoolean(false)
    private val mutex = Any()

    fun requireActive() {
        if (closed.get()) throw NativeVaultLocked()
    }

    fun publicKey(): ByteArray {
        requireActive()
        // The second check makes the call fail if close happens while the array is being copied.
        return publicKeyBytes.copyOf().also { requireActive() }
    }

    fun digest(): ByteArray = NativeWire.hash(
        scope.context(
            "pearl/native-session/transport-key/draft3",
            NativeWire.frame(listOf(device.toByteArray(Charsets.US_ASCII), publicKey()))
        )
    )

    fun sign(context: ByteArray): ByteArray {
        var private: ByteArray? = null
        var signature: ByteArray? = null
        return try {
            // The copy is taken under the lock so close cannot zero privateKeyBytes halfway
            // through it.
            synchronized(mutex) {
                requireActive()
                private = privateKeyBytes.copyOf()
            }
            signature = NativeP256.sign(private!!, context)
            // A signature that fails verification throws, and the catch zeroes it.
            require(NativeP256.verify(publicKeyBytes, context, signature!!))
            requireActive()
            signature!!
        } catch (error: Throwable) {
            private?.fill(0)
            signature?.fill(0)
            throw error
        } finally {
            private?.fill(0)
        }
    }

    override fun close() {
        closed.set(true)
        synchronized(mutex) { privateKeyBytes.fill(0) }
    }

    companion object {
        fun generate(scope: NativeVaultScope): NativeTransportKey {
            // Only account-authority vaults are accepted.
            require(scope.vault == "account-authority")
            val recovery = NativeRecoveryScope(scope.account, scope.epoch, scope.realm)
            val generator = KeyPairGenerator.getInstance("EC")
            generator.initialize(ECGenParameterSpec("secp256r1"))
            val pair = generator.generateKeyPair()
            var public: ByteArray?
            var private: ByteArray? = null
            return try {
                public = pair.public.encoded
                // X.509 SubjectPublicKeyInfo of an uncompressed P-256 point
                require(public.size == 91)
                NativeP256.publicKey(public)
                private = pair.private.encoded
                NativeP256.validatePair(private, public)
                NativeTransportKey(recovery, scope.device, public.copyOf(), private.copyOf())
            } finally {
                // The caught exception covers the DestroyFailedException that JDK keys may throw
                // from destroy.
                private?.fill(0)
                try {
                    pair.private.destroy()
                } catch (ignored: Exception) {
                }
            }
        }
    }
}
