/*
 * Holds an account's recovery identity: a P-256 key pair plus an optional 32-byte seed from which
 * ML-DSA keys are derived at construction. The secrets leave the object only as a length-prefixed
 * encoding, which store writes to a vault transaction and recovery seals with a code; decode
 * rebuilds an instance from that encoding after strict bounds and scope checks. handoff signs a
 * transition packet from this authority to one for the next epoch, and verifyHandoff checks such a
 * packet against pinned public ids. close wipes the secrets, and the synchronized accessors and
 * signers refuse to run afterwards.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.util.LinkedHashMap

/**
 * A hybrid (P-256 and ML-DSA) account identity for recovery, stored through a vault transaction
 * or sealed with a recovery code.
 */
class NativeAccountAuthority private constructor(
    val scope: NativeRecoveryScope,
    private val privateBytes: ByteArray,
    private val publicBytes: ByteArray,
    private val pqSeed: ByteArray?,
) : AutoCloseable {
    /**
     * Set only by close; each synchronized accessor and signer checks it, so any use after close
     * throws IllegalStateException.
     */
    private var closed = false
    /**
     * Null when there is no seed, which is the version-2 form with only a P-256 key.
     */
    private val pq: NativeMlDsa.Keys? = pqSeed?.let(NativeMlDsa::keygen)
    /**
     * Cached once; publicKeyPq hands out copies and publicId hashes it into the id.
     */
    private val pqPublic: ByteArray? = pq?.publicKey()

    @Synchronized
    fun publicKey(): ByteArray {
        check(!closed)
        return publicBytes.copyOf()
    }

    @Synchronized
    fun publicKeyPq(): ByteArray? {
        check(!closed)
        return pqPublic?.copyOf()
    }

    @Synchronized
    fun publicId(): ByteArray {
        check(!closed)
        // Without PQ keys id uses the single-key form; otherwise it also binds the SHA-256 of the
        // PQ public key.
        return id(scope, publicBytes, pqPublic?.let(::sha256))
    }

    @Synchronized
    private fun encoding(): ByteArray {
        check(!closed)
        val account = scope.account.toByteArray(Charsets.UTF_8)
        val realm = NativeRealm.bytes(scope.realm)
        val seed = pqSeed ?: ByteArray(0)
        // Each field gets a 4-byte length prefix except magic, version and epoch. Realm 10,
        // account 5, private 70 and public 90 bytes give 4+4+4+10+4+5+8+4+70+4+90 = 207 bytes, and
        // a seed adds 4+32 for 243.
        val buffer = ByteBuffer.allocate(4 + 4 + 4 + realm.size + 4 + account.size + 8 + 4 + privateBytes.size + 4 + publicBytes.size + if (pqSeed != null) 4 + seed.size else 0)
        buffer.putInt(MAGIC)
        // Version 2 means no seed and 3 means a seed follows the public key; decode accepts
        // exactly these two.
        buffer.putInt(if (pqSeed == null) 2 else 3)
        buffer.putInt(realm.size)
        buffer.put(realm)
        buffer.putInt(account.size)
        buffer.put(account)
        buffer.putLong(scope.epoch)
        buffer.putInt(privateBytes.size)
        buffer.put(privateBytes)
        buffer.putInt(publicBytes.size)
        buffer.put(publicBytes)
        if (pqSeed != null) {
            buffer.putInt(seed.size)
            buffer.put(seed)
        }
        // The returned array holds the private key and seed in clear, so store and recovery wipe
        // it in finally.
        return buffer.array()
    }

    /**
     * The plaintext is zeroed once put returns or throws, so the transaction must not keep a
     * reference to that array.
     */
    fun store(transaction: NativeVaultTransaction, id: String) {
        val plaintext = encoding()
        try {
            transaction.put(id, plaintext)
        } finally {
            plaintext.fill(0)
        }
    }

    fun recovery(code: NativeRecoveryCode): NativeRecoveryEnvelope {
        val plaintext = encoding()
        try {
            // publicId is passed so the envelope is tied to this identity as well as to the scope.
            return NativeRecoveryEnvelope.seal(scope, publicId(), plaintext, code)
        } finally {
            plaintext.fill(0)
        }
    }

    /**
     * Requires the same realm and account and a target epoch exactly one higher, e.g. 4 to 5. Both
     * authorities sign the same context, proving each holds its key.
     */
    fun handoff(target: NativeAccountAuthority): ByteArray {
        require(
            scope.realm == target.scope.realm &&
                scope.account == target.scope.account &&
                target.scope.epoch == scope.epoch + 1
        )
        val old = publicKey()
        val next = target.publicKey()
        // A target without PQ keys yields version 2, and the source must also lack them, so a PQ
        // source cannot hand off to a classical-only target.
        return if (target.pqPublic == null) {
            require(pqPublic == null)
            val context = handoffContext(scope, target.scope, old, next)
            packet(2, listOf(
                old,
                next,
                signTransition(context),
                target.signTransition(context),
            ))
        } else {
            // A source without PQ keys contributes an empty key here and an empty PQ signature
            // below; verifyHandoff accepts an empty old key only with an empty signature.
            val oldPq = publicKeyPq() ?: ByteArray(0)
            // The else branch is taken only when target.pqPublic is non-null, so this cannot be
            // null.
            val nextPq = target.publicKeyPq()!!
            val context = handoffContextPq(scope, target.scope, old, oldPq, next, nextPq)
            packet(3, listOf(
                old,
                oldPq,
                next,
                nextPq,
                signTransition(context),
                target.signTransition(context),
                if (pqPublic == null) ByteArray(0) else signTransitionPq(context, HANDOFF_PQ_CONTEXT),
                target.signTransitionPq(context, HANDOFF_PQ_CONTEXT),
            ))
        }
    }

    private fun packet(version: Int, parts: List<ByteArray>): ByteArray {
        // Header is magic, version and both epochs (24 bytes), then each part as length plus
        // bytes. Two 100-byte keys and two 70-byte signatures give 24 + 2*104 + 2*74 = 380.
        val buffer = ByteBuffer.allocate(4 + 4 + 8 + 8 + parts.sumOf { 4 + it.size })
        buffer.putInt(0x50484F31)
        buffer.putInt(version)
        buffer.putLong(scope.epoch)
        buffer.putLong(scope.epoch + 1)
        parts.forEach {
            buffer.putInt(it.size)
            buffer.put(it)
        }
        return buffer.array()
    }

    fun certifyDevice(identity: NativeDeviceIdentity, recoveryDigest: ByteArray): NativeDeviceCertificate =
        NativeDeviceCertificate.issue(this, identity, recoveryDigest, ::signTransition)

    fun prepareDeviceCertificate(
        scope: NativeVaultScope,
        signing: ByteArray,
        agreement: ByteArray,
        recoveryDigest: ByteArray,
    ): NativeDeviceEnrollment =
        NativeDeviceCertificate.prepare(
            this,
            scope,
            signing.copyOf(),
            agreement.copyOf(),
            recoveryDigest.copyOf(),
            ::signTransition,
        )

    /**
     * The list and set are copied before issuing. The PQ signer lambda throws if this authority
     * has no PQ keys.
     */
    fun deviceRoster(
        previous: NativeDeviceRoster?,
        certificates: List<NativeDeviceCertificate>,
        remove: Set<String> = emptySet(),
    ): NativeDeviceRoster =
        NativeDeviceRoster.issue(
            this,
            previous,
            certificates.toList(),
            remove.toSet(),
            ::signTransition,
            { signTransitionPq(it, ROSTER_PQ_CONTEXT) },
        )

    @Synchronized
    internal fun signTransition(transcript: ByteArray): ByteArray {
        check(!closed)
        return NativeP256.sign(privateBytes, transcript)
    }

    @Synchronized
    private fun signTransitionPq(transcript: ByteArray, context: ByteArray): ByteArray {
        check(!closed)
        // requireNotNull throws IllegalArgumentException when the authority was built without a
        // seed.
        return requireNotNull(pq).sign(transcript, context)
    }

    @Synchronized
    override fun close() {
        closed = true
        privateBytes.fill(0)
        pqSeed?.fill(0)
        pq?.close()
    }

    companion object {
        /**
         * Upper bound on decode input.
         */
        const val MAX_ENCODING = 1024
        /**
         * Upper bound on verifyHandoff input.
         */
        const val MAX_HANDOFF = 12 * 1024
        // Remembers successful ML-DSA verifications; the eldest entries are evicted past 256.
        private val checkedPq = object : LinkedHashMap<String, Boolean>(64, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?) = size > 256
        }

        fun verifyPq(publicKey: ByteArray, transcript: ByteArray, signature: ByteArray, context: ByteArray): Boolean {
            // Wrong sizes return false at once, before hashing or caching.
            if (publicKey.size != 1952 || signature.size != 3309) return false
            // Only successful verifications are memoized, keyed by a digest of all inputs.
            val buffer = ByteBuffer.allocate(listOf(publicKey, context, signature, transcript).sumOf { 4 + it.size })
            listOf(publicKey, context, signature, transcript).forEach {
                buffer.putInt(it.size)
                buffer.put(it)
            }
            val key = NativeWire.hex(sha256(buffer.array()))
            // A cached success returns true without calling the verifier again.
            synchronized(checkedPq) { if (checkedPq[key] == true) return true }
            val valid =
                try { NativeMlDsa.verify(publicKey, transcript, signature, context) } catch (_: Exception) { false }
            if (valid) synchronized(checkedPq) { checkedPq[key] = true }
            return valid
        }

        fun generate(scope: NativeRecoveryScope): NativeAccountAuthority {
            val keys = KeyPairGenerator.getInstance("EC").apply {
                initialize(ECGenParameterSpec("secp256r1"))
            }.generateKeyPair()
            val privateBytes = keys.private.encoded
            // Fresh 32-byte seed from SecureRandom; its length matches what decode requires for
            // version 3.
            val pqSeed = ByteArray(32).also { SecureRandom().nextBytes(it) }
            return try {
                // If the pair fails validation, the exception propagates after finally has wiped
                // the local secrets.
                NativeP256.validatePair(privateBytes, keys.public.encoded)
                // The instance receives copies while the locals are wiped below, so it owns the
                // only remaining copy of the seed.
                NativeAccountAuthority(scope, privateBytes.copyOf(), keys.public.encoded, pqSeed.copyOf())
            } finally {
                privateBytes.fill(0)
                pqSeed.fill(0)
                // Destroyable.destroy may throw DestroyFailedException; that is ignored so the
                // method still returns.
                try { keys.private.destroy() } catch (_: Exception) {}
            }
        }

        fun decode(scope: NativeRecoveryScope, input: ByteArray): NativeAccountAuthority {
            var privateBytes: ByteArray? = null
            var pqSeed: ByteArray? = null
            try {
                // 28 bytes is the smallest header: magic, version, realm length, account length,
                // epoch and private length, before any variable fields.
                require(4 + 4 + 4 + 4 + 8 + 4 <= input.size && input.size <= MAX_ENCODING)
                val buffer = ByteBuffer.wrap(input)
                require(buffer.int == MAGIC)
                val version = buffer.int
                require(version == 2 || version == 3)
                val realmLength = buffer.int
                // The realm must be 9 to 256 bytes, and NativeRealm.requireBytes checks it against
                // the scope's realm.
                require(9 <= realmLength && realmLength <= 256 && realmLength <= buffer.remaining())
                NativeRealm.requireBytes(scope.realm, ByteArray(realmLength).also(buffer::get))
                val accountLength = buffer.int
                require(1 <= accountLength && accountLength <= 128 && accountLength <= buffer.remaining())
                val account = ByteArray(accountLength).also(buffer::get)
                // The stored account must equal the scope's account in UTF-8, compared with
                // MessageDigest.isEqual.
                require(MessageDigest.isEqual(account, scope.account.toByteArray(Charsets.UTF_8)))
                require(buffer.long == scope.epoch)
                val privateLength = buffer.int
                // Leaves at least 4 bytes for the public-key length that follows.
                require(32 <= privateLength && privateLength <= 512 && privateLength <= buffer.remaining() - 4)
                privateBytes = ByteArray(privateLength).also(buffer::get)
                val publicLength = buffer.int
                // The public key must use up the rest, or all but 36 bytes (length 4 + seed 32) in
                // version 3. With 100 bytes left in version 3, publicLength must be 64.
                require(32 <= publicLength && publicLength <= 256 && publicLength == buffer.remaining() - if (version == 3) 4 + 32 else 0)
                val publicBytes = ByteArray(publicLength).also(buffer::get)
                if (version == 3) {
                    require(buffer.int == 32 && buffer.remaining() == 32)
                    pqSeed = ByteArray(32).also(buffer::get)
                }
                NativeP256.validatePair(privateBytes, publicBytes)
                return NativeAccountAuthority(scope, privateBytes.copyOf(), publicBytes, pqSeed?.copyOf())
            } catch (_: Exception) {
                throw NativeRecoveryRejected()
            } finally {
                // The constructor got copies, so these temporaries are wiped on success and on
                // failure.
                privateBytes?.fill(0)
                pqSeed?.fill(0)
            }
        }

        private const val MAGIC = 0x50414131
        /**
         * A getter builds a new array on each access, so a caller that changes one cannot alter
         * the context for others.
         */
        val ROSTER_PQ_CONTEXT: ByteArray get() = "pearl:roster".toByteArray(Charsets.US_ASCII)
        val HANDOFF_PQ_CONTEXT: ByteArray get() = "pearl:handoff".toByteArray(Charsets.US_ASCII)

        internal fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
        fun id(scope: NativeRecoveryScope, authority: ByteArray, authorityPqDigest: ByteArray?): ByteArray {
            if (authorityPqDigest == null) {
                return sha256(scope.context("pearl/account-authority/id/draft2", authority))
            }
            require(authorityPqDigest.size == 32)
            // The classical key is length-prefixed and the PQ digest is a fixed 32 bytes, then
            // both are bound to the scope under the version-3 label.
            val buffer = ByteBuffer.allocate(4 + authority.size + 4 + 32)
            buffer.putInt(authority.size)
            buffer.put(authority)
            buffer.putInt(32)
            buffer.put(authorityPqDigest)
            return sha256(scope.context("pearl/account-authority/id/draft3", buffer.array()))
        }
        private fun handoffContext(
            source: NativeRecoveryScope,
            target: NativeRecoveryScope,
            old: ByteArray,
            next: ByteArray,
        ): ByteArray {
            val payload = ByteBuffer.allocate(4 + old.size + 4 + next.size).run {
                putInt(old.size)
                put(old)
                putInt(next.size)
                put(next)
                array()
            }
            // The key payload is wrapped in the target scope's context and then the source's, so a
            // signature covers both epochs.
            return source.context("pearl/account-recovery/handoff/draft2", target.context("pearl/account-recovery/target/draft2", payload))
        }
        private fun handoffContextPq(
            source: NativeRecoveryScope,
            target: NativeRecoveryScope,
            old: ByteArray,
            oldPq: ByteArray,
            next: ByteArray,
            nextPq: ByteArray,
        ): ByteArray {
            val keys = listOf(old, oldPq, next, nextPq)
            // Each key is length-prefixed, so an empty old PQ key still takes its 4-byte slot.
            val payload = ByteBuffer.allocate(keys.sumOf { 4 + it.size }).run {
                keys.forEach { putInt(it.size); put(it) }
                array()
            }
            return source.context("pearl/account-recovery/handoff/draft3", target.context("pearl/account-recovery/target/draft3", payload))
        }

        fun verifyHandoff(
            target: NativeRecoveryScope,
            targetPublicId: ByteArray,
            pinnedSourcePublicId: ByteArray,
            encoded: ByteArray,
        ): Boolean = try {
            require(pinnedSourcePublicId.size == 32 && targetPublicId.size == 32)
            // Header 24 bytes plus four 4-byte prefixes is the smallest version-2 packet; part
            // enforces the remaining sizes.
            require(4 + 4 + 8 + 8 + 4 * 4 <= encoded.size && encoded.size <= MAX_HANDOFF)
            val buffer = ByteBuffer.wrap(encoded)
            require(buffer.int == 0x50484F31)
            val version = buffer.int
            require(version == 2 || version == 3)
            val source = buffer.long
            // The source epoch must be positive and one below the target. For target epoch 5 the
            // packet must carry 4, then 5.
            require(source > 0 && source + 1 == target.epoch && buffer.long == target.epoch)
            // Reads one length-prefixed field, rejecting lengths outside the range or past the
            // buffer.
            fun part(minimum: Int, maximum: Int): ByteArray {
                val length = buffer.int
                require(minimum <= length && length <= maximum && length <= buffer.remaining())
                return ByteArray(length).also(buffer::get)
            }
            // Differs from the target only in epoch, matching the same-realm and same-account rule
            // enforced by handoff.
            val sourceScope = target.copy(epoch = source)
            if (version == 2) {
                // Keys 0 and 1 are 8 to 256 bytes; signatures 2 and 3 are 8 to 144 bytes.
                val keys = List(4) { part(8, if (it < 2) 256 else 64 + 16 + 64) }
                // No trailing bytes are allowed, and old and new keys must differ.
                require(!buffer.hasRemaining() && !MessageDigest.isEqual(keys[0], keys[1]))
                // The old key must reproduce the pinned id, tying the packet to the authority
                // already trusted for the source epoch.
                require(MessageDigest.isEqual(pinnedSourcePublicId, id(sourceScope, keys[0], null)))
                require(MessageDigest.isEqual(targetPublicId, id(target, keys[1], null)))
                val context = handoffContext(sourceScope, target, keys[0], keys[1])
                // Key 0 checks signature 2 and key 1 checks signature 3, both over the same
                // context.
                repeat(2) { require(NativeP256.verify(keys[it], context, keys[it + 2])) }
            } else {
                val oldClassical = part(8, 256)
                val oldPq = part(0, 1952)
                val nextClassical = part(8, 256)
                val nextPq = part(1952, 1952)
                val oldClassicalSignature = part(8, 64 + 16 + 64)
                val nextClassicalSignature = part(8, 64 + 16 + 64)
                val oldPqSignature = part(0, 3309)
                val nextPqSignature = part(3309, 3309)
                // The old and new keys must differ for both the classical and the PQ halves.
                require(!buffer.hasRemaining() && !MessageDigest.isEqual(oldClassical, nextClassical) && !MessageDigest.isEqual(oldPq, nextPq))
                require((oldPq.isEmpty()) == (oldPqSignature.isEmpty()) && (oldPq.isEmpty() || oldPq.size == 1952))
                require(MessageDigest.isEqual(pinnedSourcePublicId, id(sourceScope, oldClassical, oldPq.takeIf { it.isNotEmpty() }?.let(::sha256))))
                // The new id always includes the PQ digest, since version 3 requires a target PQ
                // key.
                require(MessageDigest.isEqual(targetPublicId, id(target, nextClassical, sha256(nextPq))))
                val context = handoffContextPq(sourceScope, target, oldClassical, oldPq, nextClassical, nextPq)
                require(NativeP256.verify(oldClassical, context, oldClassicalSignature) && NativeP256.verify(nextClassical, context, nextClassicalSignature))
                // The old PQ signature is checked only when the source had a PQ key.
                if (oldPq.isNotEmpty()) require(verifyPq(oldPq, context, oldPqSignature, HANDOFF_PQ_CONTEXT))
                require(verifyPq(nextPq, context, nextPqSignature, HANDOFF_PQ_CONTEXT))
            }
            true
        } catch (_: Exception) { false }
    }
}
