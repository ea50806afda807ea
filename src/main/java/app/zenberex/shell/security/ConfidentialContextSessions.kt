/*
 * Keeps at most one open vault per storage scope, and suspend closes them all. A caller gets a
 * Ticket from begin, then passes the vault and that ticket to adopt. Identity tokens, one for the
 * foreground period and one per scope, make stale tickets fail. attach then registers one cancel
 * callback per session, and requireOwned and release check that registration by identity.
 */
package app.zenberex.shell.security

/** Tracks open vault sessions per storage scope and ends them when leaving the foreground. */
class ConfidentialContextSessions {
    class Ticket(
        internal val owner: Any,
        internal val generation: Any,
        internal val scope: String,
        internal val context: Any
    )

    /**
     * end closes the vault before running its cancel callback, and swallows any Exception the
     * callback throws.
     */
    private class Held(
        val vault: ConfidentialContextVault,
        var access: Pair<Any, () -> Unit>? = null
    ) {
        fun end() {
            vault.close()
            try {
                access?.second?.invoke()
            } catch (e: Exception) {
            }
        }
    }

    private val mutex = Any()
    private val sessions = linkedMapOf<String, Held>()
    private var foreground = false
    private var generation = Any()
    private val contextGenerations = linkedMapOf<String, Any>()

    fun resume() = synchronized(mutex) {
        // A new generation object is made only on a change from background to foreground, so
        // repeated resume calls keep earlier tickets valid.
        if (!foreground) generation = Any()
        foreground = true
    }

    fun begin(binding: ConfidentialWorkBinding): Ticket = synchronized(mutex) {
        if (!foreground) throw ConfidentialContextVaultClosed()
        val scope = binding.storageId()
        Ticket(this, generation, scope, contextGenerations.getOrPut(scope) { Any() })
    }

    fun adopt(vault: ConfidentialContextVault, ticket: Ticket) {
        // The session previously held for this scope, if any
        val held = synchronized(mutex) {
            val scope = vault.binding.storageId()
            // The scope token is removed by a successful adopt, and by close, release and suspend.
            // So a ticket adopts at most once, and it fails if its scope was closed after begin.
            if (!foreground || ticket.owner !== this || ticket.generation !== generation || ticket.scope != scope || contextGenerations[scope] !== ticket.context) {
                vault.close()
                throw ConfidentialContextVaultClosed()
            }
            vault.requireActive()
            contextGenerations.remove(scope)
            sessions.put(scope, Held(vault))
        }
        // Re-adopting the vault already held keeps it open, but drops its registration and runs
        // the old cancel. A different previous vault is ended fully, outside the lock.
        if (held == null || held.vault !== vault) {
            held?.end()
            return
        }
        try {
            held.access?.second?.invoke()
        } catch (e: Exception) {
        }
    }

    fun attach(vault: ConfidentialContextVault, cancel: () -> Unit): Any = synchronized(mutex) {
        val held = sessions[vault.binding.storageId()]
        // Each held session allows one registration, so a second attach throws until the session
        // is replaced.
        if (!foreground || held?.vault !== vault || held.access != null) {
            throw ConfidentialContextVaultClosed()
        }
        vault.requireActive()
        Any().also { held.access = it to cancel }
    }

    fun requireOwned(vault: ConfidentialContextVault, registration: Any) = synchronized(mutex) {
        val key = vault.binding.storageId()
        if (!foreground || sessions[key]?.vault !== vault || sessions[key]?.access?.first !== registration) {
            throw ConfidentialContextVaultClosed()
        }
        vault.requireActive()
    }

    fun release(vault: ConfidentialContextVault, registration: Any) {
        synchronized(mutex) {
            val key = vault.binding.storageId()
            if (sessions[key]?.vault !== vault || sessions[key]?.access?.first !== registration) {
                return
            }
            contextGenerations.remove(key)
            sessions.remove(key)
        }?.end()
    }

    fun close(binding: ConfidentialWorkBinding) {
        val previous = synchronized(mutex) {
            contextGenerations.remove(binding.storageId())
            sessions.remove(binding.storageId())
        }
        previous?.end()
    }

    /**
     * State is swapped under the lock, but vaults are ended after it, so here vault close and
     * cancel callbacks run without mutex held.
     */
    fun suspend() {
        val held: List<Held>
        synchronized(mutex) {
            foreground = false
            generation = Any()
            contextGenerations.clear()
            held = sessions.values.toList()
            sessions.clear()
        }
        held.forEach { it.end() }
    }
}
