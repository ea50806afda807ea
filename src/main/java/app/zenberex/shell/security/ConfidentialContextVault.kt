/*
 * Keeps a per-binding set of records sealed under a 32-byte root that exists only in vault memory,
 * with a wrapped form of the root stored beside them. create or open builds the vault, and every
 * later read or write goes through transaction. transaction decrypts the chosen records, passes
 * them to a callback, seals the changes and commits them against the head revision it read. The
 * request identity is an internal record that is rechecked against an ML-DSA key regenerated from
 * the stored seed on every use. Each entry point calls requireActive, which closes the vault for
 * good once it is closed, expired, or the clock runs backwards.
 */
package app.zenberex.shell.security

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Grouped record access keyed by a 256-bit root held only in memory.
 *
 * Callers cannot obtain the root or the derived ML-DSA request key. Request
 * signing validates the stored request identity and signs inside one
 * transaction of this vault.
 */
class ConfidentialContextVault private constructor(
    val binding: ConfidentialWorkBinding,
    val generation: String,
    root: ByteArray,
    private val records: ConfidentialContextRecords,
    private val wrapping: ConfidentialContextRootWrapping,
    private val clock: () -> Long,
) : AutoCloseable {
    /**
     * Guards root, lastUseNanos and requestKeys; close sets closed before taking this lock.
     */
    private val mutex = Any()
    private val closed = AtomicBoolean(false)
    /**
     * The vault keeps its own copy, so create and open can zero their arrays right after
     * construction.
     */
    private var root = root.copyOf()
    private val startedAtNanos = clock()
    /**
     * A later clock reading below this value is treated as a failure and closes the vault.
     */
    private var lastUseNanos = startedAtNanos
    /**
     * Fixed deadline that use does not extend: a start at 10_000_000_000 ns gives 310_000_000_000
     * ns.
     */
    private val expiresAtNanos = startedAtNanos + LIFETIME
    private var requestKeys: ConfidentialContextRequestKeys? = null

    init {
        // The second condition keeps startedAtNanos + LIFETIME from overflowing a Long.
        require(root.size == 32 && startedAtNanos <= Long.MAX_VALUE - LIFETIME)
    }

    val expiresAt: Long
        get() = expiresAtNanos

    /**
     * Each call returns a fresh copy that the caller must zero; transaction does so in its outer
     * finally.
     */
    private fun material(): ByteArray = synchronized(mutex) {
        requireActive()
        root.copyOf()
    }

    fun requireActive() = synchronized(mutex) {
        val now = clock()
        if (closed.get() ||
            now < lastUseNanos ||
            now >= expiresAtNanos
        ) {
            // Closing before throwing makes the failure permanent, because closed stays set and
            // root is zeroed.
            close()
            throw ConfidentialContextVaultClosed()
        }
        lastUseNanos = now
    }

    /** Replaces the confidential work authorization in one transaction. */
    fun updateWorkAuthorization(update: (ByteArray) -> ByteArray) {
        // create adds the authorization record only when organization is non-null, so the record
        // exists only in that case.
        require(binding.context.organization != null)
        transaction(setOf("identity/work-authorization"), internalRecords = true) { tx ->
            val current =
                tx.get("identity/work-authorization")
                    ?: throw IllegalStateException("confidential authorization missing")
            val next = update(current)
            // Same 1 to 4096-byte limit that open enforces on this record.
            require(next.size in 1..4096)
            tx.put("identity/work-authorization", next)
        }
    }

    private fun remember(keys: ConfidentialContextRequestKeys) =
        synchronized(mutex) {
            // Keys are not stored on a closed vault, because erase, which reads them, could no
            // longer run.
            if (closed.get()) throw ConfidentialContextVaultClosed()
            // Stored so erase can call forget on them.
            requestKeys = keys
        }

    /** Creates the request identity and records it in the context. */
    fun initializeRequestIdentity(keys: ConfidentialContextRequestKeys): ConfidentialContextRequestIdentity = try {
        // Any failure in this method reaches the catch, which closes the vault.
        requireActive()
        remember(keys)
        val message = transaction(
            setOf("identity/request-pq-seed", "identity/request-key"),
            internalRecords = true,
        ) { tx ->
            require(tx.get("identity/request-key")?.contentEquals("[0]".encodeToByteArray()) == true)
            val seed =
                tx.get("identity/request-pq-seed")
                    ?: throw IllegalStateException("confidential request seed missing")
            try {
                require(seed.size == 32)
                // Only the derived public key leaves this block; the seed is zeroed below even if
                // keygen fails.
                NativeMlDsa.keygen(seed).use { it.publicKey() }
            } finally {
                seed.fill(0)
            }
        }
        // keys.create runs outside any transaction, so the placeholder is checked again before
        // anything is written.
        val public = keys.create(binding, generation)
        val record = ConfidentialContextRequestRecord(binding, generation, public, message)
        transaction(setOf("identity/request-key"), internalRecords = true) { tx ->
            require(tx.get("identity/request-key")?.contentEquals("[0]".encodeToByteArray()) == true)
            tx.put("identity/request-key", record.bytes())
        }
        // Reads the stored record back through the full verification path, not just the values
        // written here.
        requestIdentity(keys)
    } catch (error: Exception) {
        close()
        throw error
    }

    /** Verifies the request identity stored in this context. */
    fun requestIdentity(keys: ConfidentialContextRequestKeys): ConfidentialContextRequestIdentity = try {
        requireActive()
        remember(keys)
        val record = transaction(
            setOf("identity/request-pq-seed", "identity/request-key"),
            internalRecords = true,
        ) { tx ->
            val encoded =
                tx.get("identity/request-key")
                    ?: throw IllegalStateException("confidential request identity missing")
            val seed =
                tx.get("identity/request-pq-seed")
                    ?: throw IllegalStateException("confidential request seed missing")
            try {
                require(seed.size == 32)
                // parse receives binding and generation along with the stored bytes.
                val parsed = ConfidentialContextRequestRecord.parse(encoded, binding, generation)
                // The digest of the stored SPKI combined with the regenerated ML-DSA key must
                // equal the stored digest, so the seed and record must belong together.
                NativeMlDsa.keygen(seed).use { message ->
                    require(
                        ConfidentialWorkKey(parsed.spki(), message.publicKey()).requestDigest ==
                            parsed.key.requestDigest,
                    )
                }
                // The key set passed in must still report the same SPKI for this binding and
                // generation.
                require(keys.existing(binding, generation).contentEquals(parsed.spki()))
                parsed
            } finally {
                seed.fill(0)
            }
        }
        // Checked again because the transaction may have run up to the deadline.
        requireActive()
        ConfidentialContextRequestIdentity(
            binding = binding,
            generation = generation,
            publicKey = record.key,
            keys = keys,
            quantum = ::signQuantum,
        )
    } catch (error: Exception) {
        close()
        throw error
    }

    /** Signs the plan's transcript with the ML-DSA key derived from the request seed. */
    internal fun signQuantum(plan: ConfidentialWorkSigningPlan): ByteArray {
        // The plan must target this vault's binding and generation.
        require(plan.binding == binding && plan.generation == generation)
        plan.requireActive()
        return transaction(
            setOf("identity/request-pq-seed", "identity/request-key"),
            internalRecords = true,
        ) { tx ->
            val encoded =
                tx.get("identity/request-key")
                    ?: throw IllegalStateException("confidential request identity missing")
            val seed =
                tx.get("identity/request-pq-seed")
                    ?: throw IllegalStateException("confidential request seed missing")
            try {
                require(seed.size == 32)
                val record = ConfidentialContextRequestRecord.parse(encoded, binding, generation)
                // The plan's public key must be the identity stored now, not one from an earlier
                // initialization.
                require(record.key.requestDigest == plan.publicKey.requestDigest)
                NativeMlDsa.keygen(seed).use { message ->
                    require(
                        ConfidentialWorkKey(record.spki(), message.publicKey()).requestDigest ==
                            record.key.requestDigest,
                    )
                    message.sign(plan.transcript()).also {
                        try {
                            // If the plan expires during signing, the signature is zeroed and
                            // never returned.
                            plan.requireActive()
                        } catch (error: Exception) {
                            it.fill(0)
                            throw error
                        }
                    }
                }
            } finally {
                seed.fill(0)
            }
        }
    }

    /**
     * Accepts a head only for this generation, not erased and still holding a wrapped root;
     * anything else closes the vault.
     */
    private fun current(head: ConfidentialContextHead?): ConfidentialContextHead =
        head?.takeIf { it.generation == generation && !it.erased && it.wrappedRoot != null }
            ?: run {
                close()
                throw ConfidentialContextVaultClosed()
            }

    fun <T> transaction(names: Set<String>, change: (ConfidentialContextTransaction) -> T): T =
        transaction(names, internalRecords = false, change)

    private fun <T> transaction(
        names: Set<String>,
        internalRecords: Boolean,
        change: (ConfidentialContextTransaction) -> T,
    ): T {
        // Works on its own copy of the names so later changes to the caller's set do not affect
        // it.
        val selected = names.toSet()
        // Between 1 and 64 distinct names.
        require(selected.size in 1..64)
        // Names under identity/ can be reached only through the internal overload.
        require(internalRecords || selected.none { it.startsWith("identity/") })
        // Maps each record id back to its name; a repeated id would keep only one name.
        val ids = selected.associateBy { ConfidentialContextCipher.recordId(binding, it) }
        val rootCopy = material()
        val old = mutableMapOf<String, ByteArray>()
        try {
            // The head is read for the requested ids only, and each returned record must be one of
            // them.
            val head = current(records.head(binding.storageId(), ids.keys))
            require(head.records.keys.all(ids::containsKey))
            var bytes = 0L
            head.records.forEach { (id, encrypted) ->
                requireActive()
                val name = ids.getValue(id)
                ConfidentialContextCipher
                    .open(
                        encrypted,
                        rootCopy,
                        ConfidentialContextCipher.context(binding, generation, "record", name),
                    ).also {
                        old[name] = it
                        bytes += it.size
                        // The total plaintext is capped at 4 MiB (4,194,304 bytes) across all
                        // opened records.
                        require(bytes <= 4L * 1024 * 1024)
                    }
            }
            val tx = ConfidentialContextTransaction(selected, old, ::requireActive)
            try {
                val result = change(tx)
                // A callback that outlives the deadline gets no commit.
                requireActive()
                val patch = tx.changes()
                try {
                    val encrypted =
                        patch
                            .mapKeys { ConfidentialContextCipher.recordId(binding, it.key) }
                            .mapValues { (id, value) ->
                                value?.let { bytes ->
                                    val name = ids.getValue(id)
                                    ConfidentialContextCipher.seal(
                                        bytes,
                                        rootCopy,
                                        ConfidentialContextCipher.context(binding, generation, "record", name),
                                    )
                                }
                            }
                    // A read-only callback leaves the patch empty and commits nothing.
                    if (encrypted.isNotEmpty()) {
                        // The revision read above is handed to commit together with requireActive.
                        records.commit(binding.storageId(), generation, head.revision, encrypted, ::requireActive)
                    }
                } finally {
                    // Plaintext values from the patch are zeroed whether or not sealing or commit
                    // succeeds.
                    patch.values.forEach { it?.fill(0) }
                }
                // Re-reads the head after the commit so that an erase or generation change closes
                // the vault before the result is returned.
                current(records.head(binding.storageId(), emptySet()))
                requireActive()
                return result
            } finally {
                tx.close()
            }
        } finally {
            // Zeroes the root copy and every decrypted record on all exit paths.
            rootCopy.fill(0)
            old.values.forEach { it.fill(0) }
        }
    }

    /** Logically erases the context, then forgets the root wrapping and request keys. */
    fun erase() {
        requireActive()
        val head = current(records.head(binding.storageId(), emptySet()))
        // The head revision ties the erase to the state just read.
        records.erase(binding.storageId(), generation, head.revision, ::requireActive)
        // The keys are read before close; remember refuses new ones afterward.
        val signingKeys = synchronized(mutex) { requestKeys }
        close()
        var failure: Exception? = null
        // Both forget calls run even if the first one fails; the first failure is rethrown.
        try { wrapping.forget(binding, generation) } catch (error: Exception) { failure = error }
        try { signingKeys?.forget(binding, generation) } catch (error: Exception) { if (failure == null) failure = error }
        failure?.let { throw it }
    }

    override fun close() {
        closed.set(true)
        synchronized(mutex) { root.fill(0) }
    }

    companion object {
        /**
         * Five minutes in nanoseconds: 300,000,000,000.
         */
        const val LIFETIME = 5L * 60L * 1_000_000_000L
        private const val MARKER = "identity/context"
        private const val REQUEST_SEED = "identity/request-pq-seed"
        private const val MESSAGE_SEED = "identity/message-pq-seed"
        private const val REQUEST_PUBLIC = "identity/request-key"
        private const val AUTHORIZATION = "identity/work-authorization"

        fun create(
            binding: ConfidentialWorkBinding,
            records: ConfidentialContextRecords,
            wrapping: ConfidentialContextRootWrapping,
            clock: () -> Long = AndroidConfidentialContextClock::now,
        ): ConfidentialContextVault {
            // Creating never overwrites an existing head for this storage id.
            if (records.head(binding.storageId(), emptySet()) != null) {
                throw ConfidentialContextVaultConflict()
            }
            val root = ConfidentialContextCipher.random(32)
            val workRequest = ConfidentialContextCipher.random(32)
            val message = ConfidentialContextCipher.random(32)
            // 16 random bytes become 32 lowercase hex characters.
            val generation = ConfidentialContextCipher.random(16).joinToString("") { "%02x".format(it) }
            var created: ConfidentialContextVault? = null
            try {
                // Constructed before storage so that its requireActive can gate records.create.
                created = ConfidentialContextVault(binding, generation, root, records, wrapping, clock)
                val wrapped = wrapping.wrap(binding, generation, root)
                // The wrapped root must be between 1 and 512 bytes.
                require(wrapped.size in 1..512)
                val values =
                    linkedMapOf(
                        MARKER to binding.domain("store"),
                        REQUEST_SEED to workRequest,
                        MESSAGE_SEED to message,
                        REQUEST_PUBLIC to "[0]".encodeToByteArray(),
                    )
                if (binding.context.organization != null) {
                    values[AUTHORIZATION] = "[0]".encodeToByteArray()
                }
                val encrypted =
                    values.mapKeys { ConfidentialContextCipher.recordId(binding, it.key) }.mapValues { (id, value) ->
                        val name = values.keys.single { ConfidentialContextCipher.recordId(binding, it) == id }
                        ConfidentialContextCipher.seal(
                            value,
                            root,
                            ConfidentialContextCipher.context(binding, generation, "record", name),
                        )
                    }
                records.create(binding.storageId(), generation, wrapped, encrypted, created::requireActive)
                return created
            } catch (error: Exception) {
                // On failure the vault is closed and the wrapping is forgotten, with errors from
                // forget ignored so the original error is rethrown.
                created?.close()
                try {
                    wrapping.forget(binding, generation)
                } catch (ignored: Exception) {
                }
                throw error
            } finally {
                // Safe to zero because the vault copied the root.
                root.fill(0)
                workRequest.fill(0)
                message.fill(0)
            }
        }

        fun open(
            binding: ConfidentialWorkBinding,
            records: ConfidentialContextRecords,
            wrapping: ConfidentialContextRootWrapping,
            clock: () -> Long = AndroidConfidentialContextClock::now,
        ): ConfidentialContextVault {
            // A missing head, a missing wrapped root or an erased head all count as a closed
            // vault.
            val head = records.head(binding.storageId(), emptySet()) ?: throw ConfidentialContextVaultClosed()
            val wrapped = head.wrappedRoot ?: throw ConfidentialContextVaultClosed()
            if (head.erased) throw ConfidentialContextVaultClosed()
            val root = wrapping.unwrap(binding, head.generation, wrapped)
            val vault =
                try {
                    ConfidentialContextVault(binding, head.generation, root, records, wrapping, clock)
                } catch (error: Throwable) {
                    root.fill(0)
                    throw error
                }
            try {
                root.fill(0)
                val required =
                    buildSet {
                        add(MARKER)
                        add(REQUEST_SEED)
                        add(MESSAGE_SEED)
                        add(REQUEST_PUBLIC)
                        if (binding.context.organization != null) add(AUTHORIZATION)
                    }
                // Checks the layout in one transaction: the marker matches, both seeds are 32
                // bytes, a non-placeholder request identity parses, and the authorization record
                // is within limits.
                vault.transaction(required, internalRecords = true) { tx ->
                    val marker = tx.get(MARKER)
                    val requestSeed = tx.get(REQUEST_SEED)
                    val messageSeed = tx.get(MESSAGE_SEED)
                    try {
                        require(
                            marker?.contentEquals(binding.domain("store")) == true &&
                                requestSeed?.size == 32 &&
                                messageSeed?.size == 32,
                        )
                    } finally {
                        // Seed plaintexts are checked only for size and zeroed at once.
                        marker?.fill(0)
                        requestSeed?.fill(0)
                        messageSeed?.fill(0)
                    }
                    val requestIdentity =
                        tx.get(REQUEST_PUBLIC)
                            ?: throw IllegalStateException("confidential request identity missing")
                    if (!requestIdentity.contentEquals("[0]".encodeToByteArray())) {
                        ConfidentialContextRequestRecord.parse(requestIdentity, binding, head.generation)
                    }
                    if (binding.context.organization != null) {
                        require(tx.get(AUTHORIZATION)?.size in 1..4096)
                    }
                }
                return vault
            } catch (error: Exception) {
                // A vault that fails validation is closed before the error is rethrown.
                vault.close()
                throw error
            }
        }
    }
}
