/*
 * Describes one device's key bundle, made of a signed prekey, a last-resort KEM key and a one-time
 * key count with its root, and checks every field in `init`. Both `create` and `decode` go through
 * the private constructor, so a bundle built locally and one parsed from bytes pass the same
 * checks. `unsigned` writes the fields in a fixed order that `decode` reads back in the same
 * order. `proofContext` binds that encoding to the scope under `DOMAIN`.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

class NativeRatchet3Bundle private constructor(
    val scope: NativeRecoveryScope,
    val device: String,
    val certificate: String,
    val id: String,
    val created: Long,
    val expires: Long,
    signedPrekey: ByteArray,
    lastResortKem: ByteArray,
    val oneTimeCount: Int,
    oneTimeRoot: ByteArray,
) {
    /**
     * Inputs are copied on entry, and the getters return copies, so callers cannot change the
     * stored key bytes afterwards.
     */
    private val prekey = signedPrekey.copyOf()
    private val kem = lastResortKem.copyOf()
    private val root = oneTimeRoot.copyOf()

    init {
        // The object is built and then discarded, so only its constructor's checks on the device
        // and scope fields have any effect.
        NativeVaultScope(scope.account, device, "message-state-d1", scope.epoch, scope.realm)
        require(Regex("[0-9a-f]{64}").matches(certificate))
        require(Regex("[0-9a-f]{64}").matches(id) && id.any { it != '0' })
        // Expiry must come after creation, the lifetime may be at most 2592000000, and expiry may
        // not exceed 2^53−1.
        require(created >= 1 && expires > created && expires - created <= 2592000000L && expires <= 9007199254740991L)
        NativeRatchetCrypto.point(prekey)
        NativeRatchet3.requireKem(kem)
        // The count must be between 0 and 100; `decode` accepts any int and relies on this check.
        require(oneTimeCount in 0..100)
        require(root.size == 32)
        // An all-zero root is required exactly when there are no one-time keys.
        require((oneTimeCount == 0) == root.all { it == 0.toByte() })
    }

    fun signedPrekey(): ByteArray = prekey.copyOf()
    fun lastResortKem(): ByteArray = kem.copyOf()
    fun oneTimeRoot(): ByteArray = root.copyOf()

    /**
     * The field order here must match the read order in `decode` exactly; reordering either one
     * breaks round-tripping.
     */
    fun unsigned(): ByteArray = NativeRatchetCrypto.frame {
        writeInt(MAGIC)
        writeInt(1)
        writeInt(2)
        NativeRatchetCrypto.text(this, scope.realm)
        NativeRatchetCrypto.text(this, scope.account)
        writeLong(scope.epoch)
        NativeRatchetCrypto.text(this, device)
        write(NativeRatchet3.unhex(certificate, 32))
        write(NativeRatchet3.unhex(id, 32))
        writeLong(created)
        writeLong(expires)
        write(prekey)
        write(kem)
        writeInt(oneTimeCount)
        write(root)
    }

    /**
     * This is what gets signed, and any change to a field or to the encoding changes it.
     */
    fun proofContext(): ByteArray = scope.context(DOMAIN, unsigned())

    companion object {
        const val MAGIC = 0x50524B42
        const val DOMAIN = "pearl/ratchet3/bundle/1"

        fun create(
            scope: NativeRecoveryScope,
            device: String,
            certificate: String,
            id: String,
            created: Long,
            expires: Long,
            signedPrekey: ByteArray,
            lastResortKem: ByteArray,
            oneTimeCount: Int,
            oneTimeRoot: ByteArray,
        ): NativeRatchet3Bundle = NativeRatchet3Bundle(
            scope,
            device,
            certificate,
            id,
            created,
            expires,
            signedPrekey,
            lastResortKem,
            oneTimeCount,
            oneTimeRoot,
        )

        fun decode(unsigned: ByteArray): NativeRatchet3Bundle = try {
            // Excluding the three text fields, the fixed-width fields take 1769 bytes (12 + 8 + 32
            // + 32 + 8 + 8 + 65 + 1568 + 4 + 32).
            require(unsigned.size in 1700..2400)
            val input = ByteBuffer.wrap(unsigned)
            require(input.int == MAGIC && input.int == 1 && input.int == 2)
            val realm = NativeRatchet3.ascii(input, 256)
            val account = NativeRatchet3.ascii(input, 128)
            val epoch = input.long
            val device = NativeRatchet3.ascii(input, 128)
            val certificate = ByteArray(32).also(input::get)
            val id = ByteArray(32).also(input::get)
            val created = input.long
            val expires = input.long
            val prekey = ByteArray(65).also(input::get)
            val kem = ByteArray(1568).also(input::get)
            val count = input.int
            val root = ByteArray(32).also(input::get)
            // Trailing bytes are rejected, so only an exact encoding parses.
            require(!input.hasRemaining())
            // Decoded values pass through the same `init` checks as locally created ones.
            NativeRatchet3Bundle(
                NativeRecoveryScope(account, epoch, realm),
                device,
                NativeRatchet3.hex(certificate),
                NativeRatchet3.hex(id),
                created,
                expires,
                prekey,
                kem,
                count,
                root,
            )
        } catch (error: Exception) {
            // Any failure, including a buffer underflow or a failed `require`, becomes this single
            // rejection.
            throw NativeRatchet3Rejected()
        }
    }
}
