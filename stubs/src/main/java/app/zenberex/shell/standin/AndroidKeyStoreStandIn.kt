// Stand-in for the device key store ("AndroidKeyStore"), which Robolectric lacks: see the class comment and the README.
package app.zenberex.shell.standin

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyFactorySpi
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.security.Provider
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

/**
 * A stand-in for the device's key store, the "AndroidKeyStore" provider, for the tests and the
 * README's start run: Robolectric and a plain JVM have none. [install] registers it; the app's
 * code never calls that, tests do before the app's code runs.
 *
 * Keys are ordinary software keys held in memory per alias, so the JDK's Cipher, Mac and Signature
 * take them. It serves what the app calls: KeyStore (load, getKey, getEntry, containsAlias,
 * deleteEntry, aliases, getCertificate, getCertificateChain), KeyGenerator AES and HmacSHA256 and
 * KeyPairGenerator EC, initialised with a KeyGenParameterSpec, and KeyInfo through KeyFactory EC
 * and SecretKeyFactory AES / HmacSHA256.
 *
 * It answers as a phone's trusted execution environment without StrongBox: KeyInfo says inside
 * secure hardware, security level trusted environment, user authentication enforced by secure
 * hardware; a StrongBox-backed spec is refused with StrongBoxUnavailableException. The keys still
 * live in memory, a key pair's chain is one self-signed certificate with no attestation in it, and
 * nothing is enforced on use: no user authentication, no unlocked-device check.
 */
object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    /** Registers a fresh, empty store under [NAME], replacing one registered earlier. */
    @JvmStatic
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    private class Held(val key: Key, val chain: Array<Certificate>?, val info: KeyInfo, val created: Date)

    private class StandInProvider : Provider(NAME, "1.0", "Stand-in for the device's key store") {
        val held = ConcurrentHashMap<String, Held>()

        init {
            service("KeyStore", NAME) { Store(held) }
            for (algorithm in listOf(KeyProperties.KEY_ALGORITHM_AES, KeyProperties.KEY_ALGORITHM_HMAC_SHA256)) {
                service("KeyGenerator", algorithm) { SecretGenerator(held, algorithm) }
                service("SecretKeyFactory", algorithm) { SecretInfo(held) }
            }
            service("KeyPairGenerator", KeyProperties.KEY_ALGORITHM_EC) { EcGenerator(held) }
            service("KeyFactory", KeyProperties.KEY_ALGORITHM_EC) { PairInfo(held) }
        }

        private fun service(type: String, algorithm: String, make: () -> Any) {
            putService(object : Service(this, type, algorithm, javaClass.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = make()
            })
        }
    }

    private class Store(private val held: ConcurrentHashMap<String, Held>) : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = held[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = held[alias]?.chain?.clone()
        override fun engineGetCertificate(alias: String): Certificate? = held[alias]?.chain?.first()
        override fun engineGetCreationDate(alias: String): Date? = held[alias]?.created
        override fun engineDeleteEntry(alias: String) { held.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(held.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = held.containsKey(alias)
        override fun engineSize(): Int = held.size
        override fun engineIsKeyEntry(alias: String): Boolean = held.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            held.entries.firstOrNull { it.value.chain?.first() == cert }?.key

        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
            val h = held[alias] ?: return null
            return when (val key = h.key) {
                is PrivateKey -> KeyStore.PrivateKeyEntry(key, h.chain)
                is SecretKey -> KeyStore.SecretKeyEntry(key)
                else -> null
            }
        }

        /**
         * The real AndroidKeyStore can import a private or secret key through this call. This stub
         * refuses every import, so a key only ever comes from SecretGenerator or EcGenerator.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw KeyStoreException("the stand-in makes keys only through its generators")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("the stand-in makes keys only through its generators")
        /**
         * The real AndroidKeyStore keeps trusted certificate entries. This stub refuses them,
         * which is also why engineIsCertificateEntry always answers false here.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw KeyStoreException("the stand-in holds no certificate entries")
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (stream != null) throw IllegalArgumentException("the key store loads from nothing")
        }
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {
            if (param != null) throw IllegalArgumentException("the key store loads from nothing")
        }
    }

    private fun spec(params: AlgorithmParameterSpec?): KeyGenParameterSpec {
        val spec = params as? KeyGenParameterSpec
            ?: throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
        if (spec.isStrongBoxBacked) throw StrongBoxUnavailableException("no StrongBox in the stand-in")
        return spec
    }

    // A key's facts as a phone's trusted environment gives them: inside secure hardware, made there.
    private fun info(spec: KeyGenParameterSpec, keySize: Int) = KeyInfo(
        spec.keystoreAlias, true, KeyProperties.ORIGIN_GENERATED, keySize,
        spec.keyValidityStart, spec.keyValidityForOriginationEnd, spec.keyValidityForConsumptionEnd,
        spec.purposes, spec.encryptionPaddings, spec.signaturePaddings,
        if (spec.isDigestsSpecified) spec.digests else arrayOf(), spec.blockModes,
        spec.isUserAuthenticationRequired, spec.userAuthenticationValidityDurationSeconds,
        spec.userAuthenticationType, spec.isUserAuthenticationRequired, spec.isUserAuthenticationValidWhileOnBody,
        spec.isUnlockedDeviceRequired, spec.isUserPresenceRequired, spec.isInvalidatedByBiometricEnrollment,
        spec.isUserConfirmationRequired, KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT, KeyProperties.UNRESTRICTED_USAGE_COUNT,
    )

    private class SecretGenerator(
        private val held: ConcurrentHashMap<String, Held>,
        private val algorithm: String,
    ) : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("a KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw InvalidParameterException("a KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = spec(params)
            val size = size(spec)
            if (algorithm == KeyProperties.KEY_ALGORITHM_AES && size !in setOf(128, 192, 256) ||
                size <= 0 || size % 8 != 0) throw InvalidAlgorithmParameterException("key size $size")
            this.spec = spec
            random?.let { this.random = it }
        }

        // Unset, AES keys are 128 bits and HMAC keys as long as the digest.
        private fun size(spec: KeyGenParameterSpec) =
            if (spec.keySize != -1) spec.keySize else if (algorithm == KeyProperties.KEY_ALGORITHM_AES) 128 else 256

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialised")
            val size = size(spec)
            // Unlike the real store, this key is a plain SecretKeySpec: getEncoded hands out its
            // bytes, and any JDK Cipher or Mac takes it for any purpose, block mode or padding.
            // The real store's secret keys give null from getEncoded and work only through its own
            // provider, within the spec's purposes, block modes and paddings.
            val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), algorithm)
            held[spec.keystoreAlias] = Held(key, null, info(spec, size), Date())
            return key
        }
    }

    private class EcGenerator(private val held: ConcurrentHashMap<String, Held>) : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var curve = "secp256r1"

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidParameterException("a KeyGenParameterSpec is required")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = spec(params)
            curve = when (val p = spec.algorithmParameterSpec) {
                is ECGenParameterSpec -> p.name
                null -> when (spec.keySize) {
                    -1, 256 -> "secp256r1"
                    384 -> "secp384r1"
                    // The real store also makes 224-bit EC keys. This stub turns that size away
                    // with InvalidAlgorithmParameterException.
                    521 -> "secp521r1"
                    else -> throw InvalidAlgorithmParameterException("key size ${spec.keySize}")
                }
                else -> throw InvalidAlgorithmParameterException("EC needs an ECGenParameterSpec")
            }
            this.spec = spec
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("not initialised")
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec(curve)) }.generateKeyPair()
            val certificate = selfSigned(spec, pair)
            val size = (pair.public as java.security.interfaces.ECPublicKey).params.curve.field.fieldSize
            // The private key held and returned is an ordinary JDK EC key whose getEncoded gives
            // its bytes, where the real store's private keys give null.
            held[spec.keystoreAlias] = Held(pair.private, arrayOf(certificate), info(spec, size), Date())
            return KeyPair(certificate.publicKey, pair.private)
        }
    }

    private fun keyInfo(held: ConcurrentHashMap<String, Held>, key: Key?, spec: Class<*>?): KeySpec {
        if (spec == null || !spec.isAssignableFrom(KeyInfo::class.java)) throw InvalidKeySpecException("only KeyInfo")
        return held.values.firstOrNull { it.key === key || it.key == key }?.info
            ?: throw InvalidKeySpecException("not a key of this store")
    }

    private class PairInfo(private val held: ConcurrentHashMap<String, Held>) : KeyFactorySpi() {
        override fun <T : KeySpec> engineGetKeySpec(key: Key?, keySpec: Class<T>?): T =
            keySpec!!.cast(keyInfo(held, key, keySpec))
        override fun engineGeneratePublic(keySpec: KeySpec?): PublicKey = throw InvalidKeySpecException("not supported")
        override fun engineGeneratePrivate(keySpec: KeySpec?): PrivateKey = throw InvalidKeySpecException("not supported")
        override fun engineTranslateKey(key: Key?): Key = throw InvalidKeyException("not supported")
    }

    private class SecretInfo(private val held: ConcurrentHashMap<String, Held>) : SecretKeyFactorySpi() {
        override fun engineGetKeySpec(key: SecretKey?, keySpec: Class<*>?): KeySpec = keyInfo(held, key, keySpec)
        override fun engineGenerateSecret(keySpec: KeySpec?): SecretKey = throw InvalidKeySpecException("not supported")
        override fun engineTranslateKey(key: SecretKey?): SecretKey = throw InvalidKeyException("not supported")
    }

    // ---- A self-signed X.509 v3 certificate, DER written by hand ---------------------------------

    private fun selfSigned(spec: KeyGenParameterSpec, pair: KeyPair) = selfSigned(
        spec.certificateSubject ?: X500Principal("CN=fake"), pair, spec.certificateSerialNumber,
        spec.certificateNotBefore, spec.certificateNotAfter,
    )

    /** A self-signed certificate of [subject] over an EC [pair], signed SHA256withECDSA. */
    fun selfSigned(
        subject: X500Principal, pair: KeyPair, serial: BigInteger? = null, notBefore: Date? = null, notAfter: Date? = null,
    ): java.security.cert.X509Certificate {
        val name = subject.encoded
        val ecdsaSha256 = der(0x30, der(0x06, byteArrayOf(0x2a, 0x86.toByte(), 0x48, 0xce.toByte(), 0x3d, 0x04, 0x03, 0x02)))
        val tbs = der(
            0x30,
            der(0xa0, der(0x02, byteArrayOf(2))),
            der(0x02, (serial ?: BigInteger.ONE).toByteArray()),
            ecdsaSha256,
            name,
            der(0x30, time(notBefore ?: Date(0)), time(notAfter ?: Date(2461449600000L))),
            name,
            pair.public.encoded,
        )
        val signature = Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(tbs); sign() }
        val certificate = der(0x30, tbs, ecdsaSha256, der(0x03, byteArrayOf(0), signature))
        return CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(certificate)) as java.security.cert.X509Certificate
    }

    // UTCTime for 1950..2049, GeneralizedTime otherwise, as X.509 asks.
    private fun time(date: Date): ByteArray {
        val year = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply { time = date }.get(GregorianCalendar.YEAR)
        val utc = year in 1950..2049
        val format = SimpleDateFormat(if (utc) "yyMMddHHmmss'Z'" else "yyyyMMddHHmmss'Z'")
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
        return der(if (utc) 0x17 else 0x18, format.format(date).toByteArray(Charsets.US_ASCII))
    }

    private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
        val body = ByteArrayOutputStream().apply { parts.forEach(::write) }.toByteArray()
        val out = ByteArrayOutputStream()
        out.write(tag)
        val n = body.size
        when {
            n < 0x80 -> out.write(n)
            n < 0x100 -> { out.write(0x81); out.write(n) }
            n < 0x10000 -> { out.write(0x82); out.write(n shr 8); out.write(n and 0xff) }
            else -> { out.write(0x83); out.write(n shr 16); out.write((n shr 8) and 0xff); out.write(n and 0xff) }
        }
        out.write(body)
        return out.toByteArray()
    }
}
