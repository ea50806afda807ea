/*
 * Hands out one-shot Unlock tickets that turn a Cipher from NativeVaultWrappingKeys into a
 * NativeVaultSession holding a 32-byte root key. enroll() prepares a ticket that creates a random
 * root and stores it wrapped through NativeVaultRoots. unlock() parses the stored record and
 * prepares a ticket that unwraps it. Callers read Unlock.cipher and then pass that same instance
 * to finish(). All state is guarded by the custody's monitor, and close() spends pending tickets
 * and closes every session.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher

class NativeVaultCustody(
    private val keys: NativeVaultWrappingKeys,
    private val roots: NativeVaultRoots,
    private val clock: () -> Long = System::nanoTime,
) : AutoCloseable {
    companion object {
        const val ROOT_MAGIC = 0x50564B31
        const val ROOT_BYTES = 64
        /**
         * A ticket expires 60 seconds after enroll or unlock, measured on the injected clock.
         */
        const val PROMPT_NANOS = 60L * 1_000_000_000L
        /**
         * Each session's deadline is 300 seconds after the clock reading taken in finish.
         */
        const val SESSION_NANOS = 300L * 1_000_000_000L
    }

    private var closed = false
    /**
     * Unfinished tickets are kept so that close() can spend them.
     */
    private val pending = mutableSetOf<Unlock>()
    private val sessions = mutableSetOf<NativeVaultSession>()

    inner class Unlock internal constructor(
        val authenticationMode: NativeVaultAuthenticationMode,
        private val operation: () -> Cipher,
        private val scope: NativeVaultScope,
        private val encryptedRoot: ByteArray?,
        private val deadline: Long,
    ) : AutoCloseable {
        private var used = false
        private var prepared: Cipher? = null

        // The Cipher is built once and cached, so repeated reads return the instance that finish()
        // demands.
        val cipher: Cipher
            get() = synchronized(this@NativeVaultCustody) {
                if (used || closed || clock() >= deadline) {
                    close()
                    throw NativeVaultLocked()
                }
                prepared ?: operation().also { prepared = it }
            }

        fun finish(authenticated: Cipher): NativeVaultSession = synchronized(this@NativeVaultCustody) {
            // finish accepts only the exact Cipher handed out by cipher. Any failure also closes
            // the ticket, so it cannot be retried.
            if (used || closed || clock() >= deadline || authenticated !== prepared) {
                close()
                throw NativeVaultLocked()
            }
            // The ticket is marked used before the crypto work, so an exception below still leaves
            // it spent.
            used = true
            pending.remove(this)
            // Binds the scope's root context before either doFinal, for both wrapping and
            // unwrapping.
            authenticated.updateAAD(scope.rootContext())
            // Enrollment creates a fresh root; unlocking unwraps the stored one.
            val key = if (encryptedRoot == null) {
                ByteArray(32).also(SecureRandom()::nextBytes)
            } else {
                authenticated.doFinal(encryptedRoot)
            }
            try {
                // A wrong-size unwrapped key fails here, and the finally block still zeroes it.
                check(key.size == 32) { "invalid native vault root" }
                if (encryptedRoot == null) {
                    val wrapped = authenticated.doFinal(key)
                    // The 4-byte magic, 12-byte IV and 48-byte wrapped key fill exactly ROOT_BYTES
                    // = 64.
                    require(authenticated.iv.size == 12 && wrapped.size == 48)
                    // Stored record: magic, IV, wrapped root.
                    roots.create(
                        scope,
                        ByteBuffer.allocate(ROOT_BYTES)
                            .putInt(ROOT_MAGIC)
                            .put(authenticated.iv)
                            .put(wrapped)
                            .array(),
                    )
                }
                NativeVaultSession(
                    scope,
                    key,
                    clock,
                    clock() + SESSION_NANOS,
                ).also(sessions::add)
            } finally {
                // Runs on both success and failure.
                key.fill(0)
            }
        }

        // Idempotent, and it never touches the cached cipher or the sessions.
        override fun close() {
            synchronized(this@NativeVaultCustody) {
                used = true
                pending.remove(this)
            }
        }
    }

    fun enroll(scope: NativeVaultScope): Unlock = synchronized(this) {
        if (closed) throw NativeVaultLocked()
        // This runs before the existence check, so it also happens when enrollment is then
        // refused.
        roots.prepareEnrollment(scope)
        if (roots.read(scope) != null) error("native vault already enrolled")
        // A null encryptedRoot marks this ticket as an enrollment.
        Unlock(keys.prepare(scope, true), operation = { keys.encrypt(scope) }, scope, null, clock() + PROMPT_NANOS).also(pending::add)
    }

    fun unlock(scope: NativeVaultScope): Unlock = synchronized(this) {
        if (closed) throw NativeVaultLocked()
        // A missing record is reported as locked rather than as a separate error.
        val record = roots.read(scope) ?: throw NativeVaultLocked()
        require(record.size == ROOT_BYTES)
        val input = ByteBuffer.wrap(record)
        require(input.int == ROOT_MAGIC)
        // After the 4-byte magic, bytes 4 to 15 are the IV and bytes 16 to 63 are the wrapped
        // root.
        val iv = ByteArray(12).also(input::get)
        val wrapped = ByteArray(48).also(input::get)
        // The decrypt cipher is built only on the first cipher access and captures the parsed IV.
        Unlock(keys.prepare(scope, false), operation = { keys.decrypt(scope, iv) }, scope, wrapped, clock() + PROMPT_NANOS).also(pending::add)
    }

    @Synchronized override fun close() {
        closed = true
        // The set is copied because each Unlock.close removes itself from pending; the reentrant
        // monitor allows that nested lock.
        pending.toList().forEach { it.close() }
        sessions.forEach { it.close() }
        sessions.clear()
    }
}
