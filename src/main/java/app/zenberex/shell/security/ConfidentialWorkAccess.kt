/*
 * Gates confidential work on a vault in three stages: observe verifies a signed delegation and
 * membership, authorize then admits a paid grant and an organization document, and begin after
 * that hands out short-lived permits for single operations. Each of the first two stages writes a
 * forward-only authorization state through the vault. Each also arms an alarm for the earlier of
 * the access deadline and any permit deadline, and expire retires whatever has lapsed. One
 * reentrant lock guards all mutable state, while cancel callbacks and session release run after it
 * is dropped. A failed lifetime check or a failure inside observe or authorize ends the access
 * through close, which retires every open permit.
 */
package app.zenberex.shell.security

import java.lang.ref.WeakReference
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.min

/**
 * Construction registers this access with the session registry, and that registration is released
 * when the access ends.
 */
class ConfidentialWorkAccess(
    private val vault: ConfidentialContextVault,
    private val sessions: ConfidentialContextSessions,
    private val root: ConfidentialWorkOrganizationRoot,
    private val commercial: ConfidentialWorkAuthority,
    private val requestKey: ConfidentialWorkKey,
    private val messageIdentityDigest: String,
    private val floor: ConfidentialWorkAccessFloor,
    private val alarm: ConfidentialWorkAccessAlarm = ConfidentialWorkAccessSystemAlarm(),
) : AutoCloseable {
    /**
     * Handle for one admitted operation. deadline is on the nanosecond tick scale used by the
     * alarm, while contentValidUntil keeps the caller's own bound for presentation checks.
     * observation and owner tie the permit to the observation it was issued under and to this
     * access instance.
     */
    class Permit internal constructor(
        val binding: ConfidentialWorkBinding,
        val vaultGeneration: String,
        val operation: ConfidentialWorkAccessOperation,
        val deadline: Long,
        val contentValidUntil: Long?,
        internal val observation: Any,
        internal val owner: Any,
    ) {
        /**
         * Fresh identity used as the key in pending, so permits are matched by object identity and
         * not by content.
         */
        internal val id = Any()
        private val retired = AtomicBoolean(false)

        internal val isRetired: Boolean
            get() = retired.get()

        /**
         * The compare-and-set lets exactly one path claim retirement; retire uses a false result
         * to skip permits that were already handled.
         */
        internal fun markRetired(): Boolean = retired.compareAndSet(false, true)
    }

    /**
     * Result of observe, tying the verified delegation, member and clock source to this access; a
     * new id per observation lets later calls reject permits issued under an earlier one.
     */
    class Observation internal constructor(
        internal val owner: ConfidentialWorkAccess,
        internal val id: Any,
        internal val delegated: ConfidentialWorkOrganizationRoot.Delegation,
        internal val member: ConfidentialWorkOrganizationRoot.Delegation.Member,
        internal val time: ConfidentialWorkAccessTime,
    )

    /**
     * Runs before the fields declared below are initialized, so it may only use constructor
     * parameters. It rejects a vault and root from different organizations or realms, a root epoch
     * that differs from the floor, a non-commercial authority, or any two of the three keys being
     * the same; the digest call is made only for its check of messageIdentityDigest.
     */
    init {
        require(vault.binding.context.organization == root.organization &&
            vault.binding.realm == root.realm && root.epoch == floor.rootEpoch &&
            commercial.kind == ConfidentialWorkAuthorityKind.COMMERCIAL &&
            requestKey.distinct(commercial.key) && root.distinct(commercial.key) &&
            root.distinct(requestKey))
        ConfidentialWorkWire.digest(messageIdentityDigest)
    }

    /**
     * Guards every var below, the pending map and the Pending records; it is never held across
     * signature verification or callbacks.
     */
    private val mutex = ReentrantLock()
    private val permitOwner = Any()
    /**
     * Set without the lock by close, so lock-free paths such as valid and retire's callers can see
     * the access ending before closed is updated.
     */
    private val terminating = AtomicBoolean(false)
    /**
     * Open permits keyed by Permit.id in issue order; begin caps the size at 64.
     */
    private val pending = LinkedHashMap<Any, Pending>()
    private var closed = false
    /**
     * Volatile because close reads it without holding the lock.
     */
    @Volatile
    private var registration: Any? = null
    private var observation: Observation? = null
    private var admission: ConfidentialWorkAdmission? = null
    private var grants: Pair<String, String>? = null
    private var state: ConfidentialWorkAccessState? = null
    /**
     * Access deadline on the tick scale, always produced by cap.
     */
    private var deadline = 0L
    /**
     * Token of the latest alarm cycle; each schedule replaces it, so expire ignores callbacks from
     * earlier arms.
     */
    private var alarmId: Any = Any()

    /**
     * The session callback holds only a weak reference, so the registry does not keep this access
     * alive. If close ran while attach was still in progress, registration was still null then and
     * could not be released, so it is released here and construction fails.
     */
    init {
        val owned = WeakReference(this)
        registration = sessions.attach(vault) { owned.get()?.close() }
        if (terminating.get()) {
            sessions.release(vault, registration!!)
            throw ConfidentialContextVaultClosed()
        }
    }

    /**
     * Throws unless the access is open and still owns its session registration, and, once an
     * observation exists, the clock tick is before the access deadline. Called at the start of
     * each locked section and again after each vault update.
     */
    private fun owned() {
        check(!closed && !terminating.get())
        val current = checkNotNull(registration) { "confidential owner closed" }
        sessions.requireOwned(vault, current)
        observation?.let {
            check(it.time.window().tick < deadline)
        }
    }

    /**
     * Turns a failed ownership check into a closed access and a false result; callers wrap it in
     * check, so the first failure both ends the access and throws.
     */
    private fun lifetime(): Boolean = mutex.withLock {
        try {
            owned()
            true
        } catch (error: Exception) {
            false
        }
    }.also { if (!it) close() }

    /**
     * Reads the stored authorization bytes. The literal marker [0] means nothing is stored yet and
     * yields null; anything else must parse and belong to this same vault binding, generation,
     * root, request key and message identity.
     */
    private fun previous(bytes: ByteArray?): ConfidentialWorkAccessState? {
        require(bytes != null)
        if (bytes.contentEquals("[0]".toByteArray())) return null
        val parsed = ConfidentialWorkAccessState.parse(bytes)
        require(parsed.binding == vault.binding && parsed.generation == vault.generation &&
            parsed.rootEpoch == root.epoch && parsed.rootDigest == root.identityDigest &&
            parsed.request == requestKey.requestDigest && parsed.message == messageIdentityDigest)
        return parsed
    }

    /**
     * Turns a millisecond end into a tick deadline at most 300_000 ms past the current tick, also
     * bounded by the vault expiry and the clock deadline. Example: window.upper 1_000_000 and end
     * 1_060_000 give a step of 60_000 ms, which is 60_000_000_000 ticks; an end ten minutes out is
     * held to 300_000 ms. It throws if end is not after window.upper or the result is not after
     * the tick.
     */
    private fun cap(end: Long, time: ConfidentialWorkAccessTime): Long {
        val window = time.window()
        // 9_007_199_254_740_991 is the largest integer a double holds exactly
        require(end <= 9_007_199_254_740_991L && window.upper < end)
        // window bounds are milliseconds, ticks are nanoseconds
        val step = min(300_000L, end - window.upper) * 1_000_000L
        // Keeps the addition on the next line from overflowing Long.
        require(window.tick <= Long.MAX_VALUE - step)
        // vault.expiresAt and time.deadline are compared on the tick scale here.
        val bounded = min(window.tick + step, min(vault.expiresAt, time.deadline))
        require(bounded > window.tick)
        return bounded
    }

    private fun arm(time: ConfidentialWorkAccessTime, end: Long) {
        deadline = cap(end, time)
        schedule()
    }

    /**
     * Arms one alarm for the earlier of the access deadline and the earliest permit deadline. The
     * weak reference keeps the alarm from holding this access alive, and the cycle token lets
     * expire drop callbacks from replaced arms. It reads pending, so it runs with the lock held.
     */
    private fun schedule() {
        val cycle = Any()
        alarmId = cycle
        val owned = WeakReference(this)
        alarm.arm(min(deadline, pending.values.minOfOrNull { it.permit.deadline } ?: deadline)) {
            owned.get()?.expire(cycle)
        }
    }

    /**
     * Alarm callback. Under the lock it retires permits whose deadline has passed and re-arms for
     * the rest. If ownership fails, for example because the access deadline has passed, it tears
     * the access down instead. Session release and cancel callbacks run only after the lock is
     * released.
     */
    private fun expire(cycle: Any) {
        var end: Pair<Any?, List<() -> Unit>>? = null
        val retired = mutex.withLock {
            // This return leaves the whole function from inside withLock, which releases the lock.
            if (closed || cycle !== alarmId) return
            try {
                owned()
                val tick = observation!!.time.window().tick
                val entries = pending.values.filter { it.permit.deadline <= tick }
                entries.forEach {
                    it.permit.markRetired()
                    pending.remove(it.permit.id)
                }
                schedule()
                entries.map { it.cancel }
            } catch (error: Exception) {
                end = finishLocked()
                emptyList<() -> Unit>()
            }
        }
        end?.let { finish(it) }
        callbacks(retired)
    }

    /**
     * Swallows each callback's exception so that one failing cancel cannot stop the rest.
     */
    private fun callbacks(values: List<() -> Unit>) {
        for (function in values) {
            try {
                function()
            } catch (error: Exception) {
            }
        }
    }

    /**
     * Verifies the delegation and member at both ends of the clock window before taking the lock,
     * so the proof holds for any instant the clock might be at. Under the lock it persists a
     * forward-only state, discards any earlier admission, grants and permits, and arms the access
     * to the earlier of the member and authority expiries. A disabled member is still recorded,
     * and the access then closes.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
    fun observe(
        delegation: String,
        member: String,
        time: ConfidentialWorkAccessTime,
    ): Observation {
        check(lifetime())
        val window = time.window()
        val verified = root.verify(delegation, window.lower, floor.delegationSequence)
        root.verify(delegation, window.upper, floor.delegationSequence)
        val subject = verified.verifyMember(member, window.lower)
        verified.verifyMember(member, window.upper)
        // An enabled member must name this access's request key and message identity; a disabled
        // one is accepted only to record its state. The delegation's authority key must differ
        // from both other keys.
        require(subject.binding == vault.binding && requestKey.distinct(verified.authority.key) &&
            commercial.key.distinct(verified.authority.key) &&
            (!subject.enabled || (subject.requestKeyDigest == requestKey.requestDigest &&
                subject.messageIdentityDigest == messageIdentityDigest)))

        var retired: List<() -> Unit> = emptyList()
        try {
            val observed = mutex.withLock {
                owned()
                // Read again under the lock, since time has passed during verification.
                val latest = time.window()
                require(latest.lower >= floor.time && latest.upper < subject.expiresAt &&
                    latest.upper < verified.authority.expiresAt)
                var persisted: ConfidentialWorkAccessState? = null
                // The lambda gets the stored bytes and returns the new state's bytes; it keeps the
                // new state in persisted so it can be adopted after the update. Besides each
                // counter not decreasing, an unchanged counter must keep its digest, and
                // re-enabling a disabled member needs a higher membership epoch.
                vault.updateWorkAuthorization { current ->
                    val old = previous(current)
                    // The admission revision is carried over from the stored state but never below
                    // the floor; the other fields come from this verification, with latest.lower
                    // as the recorded time.
                    val result = ConfidentialWorkAccessState(vault.binding, vault.generation,
                        root.epoch, root.identityDigest, verified.sequence, verified.digest,
                        verified.policyRevision, verified.policyDigest, subject.membershipEpoch,
                        subject.revocationSequence, subject.notBefore, subject.digest, subject.enabled,
                        maxOf(old?.admission ?: floor.admissionRevision, floor.admissionRevision),
                        latest.lower, requestKey.requestDigest, messageIdentityDigest)
                    require(result.policy >= floor.policyRevision &&
                        result.membership >= floor.membershipEpoch &&
                        result.revocation >= floor.revocationSequence)
                    // the stored state may only move forward
                    require(old == null || (result.sequence >= old.sequence &&
                        result.policy >= old.policy && result.membership >= old.membership &&
                        result.revocation >= old.revocation && result.memberStart >= old.memberStart &&
                        result.time >= old.time &&
                        (result.sequence != old.sequence || result.delegation == old.delegation) &&
                        (result.policy != old.policy || result.policyDigest == old.policyDigest) &&
                        (result.memberStart != old.memberStart || result.member == old.member) &&
                        (old.enabled || !result.enabled || result.membership > old.membership)))
                    persisted = result
                    result.bytes()
                }
                // Checked again because the vault update may have taken time or closed this
                // access; since the lock is reentrant, a close on this thread has already finished
                // by now.
                owned()
                // The result is discarded; this only confirms that cap accepts the expiry before
                // any in-memory state is replaced.
                cap(min(subject.expiresAt, verified.authority.expiresAt), time)
                // Permits, admission and grants all belong to the earlier observation, so they are
                // dropped and authorize must run again.
                Observation(this, Any(), verified, subject, time).also { current ->
                    retired = pending.values.map { entry ->
                        entry.permit.markRetired()
                        entry.cancel
                    }
                    pending.clear()
                    admission = null
                    grants = null
                    state = persisted
                    observation = current
                    arm(time, min(subject.expiresAt, verified.authority.expiresAt))
                }
            }
            callbacks(retired)
            // A disabled member ends the access once its state is recorded.
            if (!subject.enabled) close()
            return observed
        } catch (error: Exception) {
            callbacks(retired)
            close()
            throw error
        }
    }

    /**
     * Signature checks run outside the lock. After the lock is taken again, the observation must
     * still be current and the stored state must equal the in-memory one, which rejects an observe
     * or authorize that ran in between. On success every permit is retired, the grant strings are
     * kept for signing, and the deadline moves to the earliest of the admission, member,
     * assignment and authority ends.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
    fun authorize(
        observed: Observation,
        paid: String,
        organization: String,
        operation: String,
    ) {
        check(lifetime())
        mutex.withLock {
            owned()
            require(observation === observed && observed.owner === this &&
                observed.member.enabled)
        }
        val window = observed.time.window()
        val subject = observed.member
        val delegated = observed.delegated
        val grant = commercial.verify(paid, window.lower)
        val revocation = delegated.authority.verify(organization, window.lower)
            .revocationSequence
        // The organization document must carry the same revocation sequence the member was
        // verified with.
        require(revocation != null && revocation == subject.revocationSequence)
        // Admission is checked at both ends of the window; only the lower-bound result is kept.
        val result = verifyAuthorization(paid, organization, this, delegated, operation,
            grant, subject, window.lower)
        verifyAuthorization(paid, organization, this, delegated, operation, grant, subject,
            window.upper)
        var retired: List<() -> Unit> = emptyList()
        try {
            mutex.withLock {
                owned()
                require(observation === observed)
                val old = checkNotNull(state) { "confidential state missing" }
                val latest = observed.time.window()
                val end = minOf(result.validUntil, subject.expiresAt,
                    subject.assignmentEnd, delegated.authority.expiresAt)
                cap(end, observed.time)
                var persisted: ConfidentialWorkAccessState? = null
                vault.updateWorkAuthorization { current ->
                    val state = checkNotNull(previous(current)) { "confidential state missing" }
                    // Fails if the stored state changed after observe or the last authorize.
                    require(state == old)
                    val admission = grant.admissionRevision!!
                    // The admission revision may not fall below the stored one, and the recorded
                    // time may not go back.
                    require(admission >= state.admission && latest.lower >= state.time)
                    state.copy(admission = admission, time = latest.lower).also {
                        persisted = it
                    }.bytes()
                }
                owned()
                state = persisted
                retired = pending.values.map { entry ->
                    entry.permit.markRetired()
                    entry.cancel
                }
                pending.clear()
                admission = result
                grants = paid to organization
                arm(observed.time, end)
            }
            callbacks(retired)
        } catch (error: Exception) {
            callbacks(retired)
            close()
            throw error
        }
    }

    /**
     * Requires an open access with both an observation and an admission. A given permit must be
     * the one registered under its id, not retired, issued under the current observation for the
     * expected operation, still allowed by the admission and not past its deadline; presentation
     * also needs it accepted and carrying a content bound.
     */
    private fun active(
        permit: Permit? = null,
        expected: ConfidentialWorkAccessOperation? = null,
        presentation: Boolean = false,
    ) {
        owned()
        val current = checkNotNull(observation) { "confidential observation missing" }
        val authorization = checkNotNull(admission) { "confidential admission missing" }
        require(permit == null || (!permit.isRetired && pending[permit.id]?.permit === permit &&
            permit.observation === current.id && permit.operation == expected &&
            authorization.permits(permit.operation.name) &&
            current.time.window().tick < permit.deadline &&
            (!presentation || pending[permit.id]?.delivered == true) &&
            (!presentation || permit.contentValidUntil != null)))
    }

    /**
     * Issues a permit for an admitted operation, with at most 64 open at once. Its deadline is the
     * access deadline, or earlier when validUntil passed through cap gives a sooner tick. cancel
     * runs outside the lock when the permit is retired, expires or the access ends.
     */
    fun begin(
        operation: ConfidentialWorkAccessOperation,
        validUntil: Long? = null,
        cancel: () -> Unit,
    ): Permit {
        check(lifetime())
        return mutex.withLock {
            active()
            require(pending.size < 64 && admission!!.permits(operation.name))
            val end = validUntil?.let {
                min(deadline, cap(it, observation!!.time))
            } ?: deadline
            Permit(vault.binding, vault.generation, operation, end, validUntil,
                observation!!.id, permitOwner).also {
                    pending[it.id] = Pending(it, cancel)
                    schedule()
                }
        }
    }

    /**
     * Marks the permit delivered exactly once; a delivered permit can no longer claim signing, and
     * valid requires delivery for presentation.
     */
    fun accept(permit: Permit, expected: ConfidentialWorkAccessOperation) {
        check(lifetime())
        mutex.withLock {
            active(permit, expected)
            val current = pending.getValue(permit.id)
            require(!current.delivered)
            current.delivered = true
        }
    }

    /**
     * Reserves a signing budget for a permit that is neither delivered nor already signing: three
     * times the payload plus 131_072, for payloads up to 524_288. Example: 100_000 bytes reserve
     * 431_072, and all open reservations together may not pass 4_194_304. The reservation lasts as
     * long as the permit's pending entry. The returned authorization gets its time window through
     * a weak reference and fails once this access is gone.
     */
    fun claimSigning(
        permit: Permit,
        expected: ConfidentialWorkAccessOperation,
        payloadBytes: Int,
    ): ConfidentialWorkSigningAuthorization {
        check(lifetime())
        mutex.withLock {
            active(permit, expected)
            val current = pending.getValue(permit.id)
            val source = checkNotNull(grants) { "confidential grants missing" }
            val observed = observation!!
            require(!current.signing && !current.delivered &&
                payloadBytes in 0..524_288)
            val budget = payloadBytes * 3 + 131_072
            // total signing budget across all pending permits
            require(pending.values.sumOf { it.signingBytes } + budget <= 4_194_304)
            current.signing = true
            current.signingBytes = budget
            val owned = WeakReference(this)
            return ConfidentialWorkSigningAuthorization(
                confidentialSigningAuthorizationCapability, vault.binding, vault.generation,
                expected, observed.delegated.endpoint,
                requestKey.requestDigest, source.first, source.second,
            ) { nonce ->
                val current = owned.get() ?: error("confidential owner closed")
                current.signingWindow(permit, expected, nonce)
            }
        }
    }

    /**
     * Chains one extra cancel onto a signing permit; finally makes the new cancel run even if the
     * earlier one throws. It does not call lifetime, so a failed ownership check here throws
     * without closing.
     */
    fun attachSigningCancellation(permit: Permit, cancel: () -> Unit): Unit = mutex.withLock {
        active(permit, permit.operation)
        val current = pending.getValue(permit.id)
        require(current.signing && !current.delivered && !current.signerBound)
        val previous = current.cancel
        current.cancel = {
            try {
                previous()
            } finally {
                cancel()
            }
        }
        current.signerBound = true
    }

    /**
     * Builds a signing window whose end is the permit deadline converted back to milliseconds.
     * Example: lower 1_000_000 with 30_000_000_000 ticks left gives 1_030_000. A nonce window, if
     * given, must be positive, end at most 9_007_199_254_740_991, span at most 60_000 ms and
     * contain the current window; it can only shorten the end, which must lie after window.upper.
     */
    private fun signingWindow(
        permit: Permit,
        expected: ConfidentialWorkAccessOperation,
        nonce: ConfidentialWorkNonceWindow?,
    ): ConfidentialWorkSigningAuthorization.Window = mutex.withLock {
        active(permit, expected)
        val current = pending.getValue(permit.id)
        require(current.signing && !current.delivered)
        val time = observation!!.time.window()
        require(time.tick < permit.deadline)
        val limit = time.lower + (permit.deadline - time.tick) / 1_000_000L
        val bounded = nonce?.let {
            ConfidentialWorkRequestWire.nonce(it.nonce)
            require(it.notBefore > 0 && it.expiresAt <= 9_007_199_254_740_991L &&
                it.expiresAt > it.notBefore &&
                it.expiresAt - it.notBefore <= 60_000L &&
                time.lower >= it.notBefore && time.upper < it.expiresAt)
            min(limit, it.expiresAt)
        } ?: limit
        require(bounded > time.upper)
        ConfidentialWorkSigningAuthorization.Window(time.lower, time.upper, bounded)
    }

    /**
     * Never waits or throws: a busy lock gives false. A failed ownership check ends the access,
     * with session release and callbacks run after unlocking; a failed permit check only returns
     * false.
     */
    fun valid(
        permit: Permit,
        expected: ConfidentialWorkAccessOperation,
        presentation: Boolean = false,
    ): Boolean {
        if (terminating.get() || permit.isRetired || !mutex.tryLock()) return false
        var result = false
        val retired = try {
            val end = try {
                owned()
                null
            } catch (error: Exception) {
                finishLocked()
            }
            if (end == null) {
                result = try {
                    active(permit, expected, presentation)
                    true
                } catch (error: Exception) {
                    false
                }
            }
            end
        } finally {
            mutex.unlock()
        }
        if (retired != null) finish(retired)
        return result
    }

    /**
     * Ignores permits from another access and permits already retired. When the lock is busy,
     * removal is deferred to cleanup instead of blocking; the permit is already marked retired, so
     * checks reject it in the meantime.
     */
    fun retire(permit: Permit) {
        if (permit.owner !== permitOwner || !permit.markRetired()) return
        if (!mutex.tryLock()) {
            ConfidentialWorkAccessSystemAlarm.cleanup { finishRetire(permit) }
            return
        }
        val result = try {
            removeRetired(permit)
        } finally {
            mutex.unlock()
        }
        result?.let { callbacks(listOf(it.cancel)) }
    }

    /**
     * Removes the entry only if it still holds this exact permit, and re-arms so the alarm stops
     * targeting its deadline; the entry is returned so its cancel runs outside the lock.
     */
    private fun removeRetired(permit: Permit): Pending? {
        val current = pending[permit.id]?.takeIf { it.permit === permit } ?: return null
        pending.remove(permit.id)
        if (!closed) schedule()
        return current
    }

    /**
     * Deferred form of retire run by cleanup; this one waits for the lock.
     */
    private fun finishRetire(permit: Permit) {
        val result = mutex.withLock { removeRetired(permit) }
        result?.let { callbacks(listOf(it.cancel)) }
    }

    /**
     * Must run with the lock held. Marks the access ended, cancels the alarm, retires every permit
     * and drops all authorization state, returning the registration and cancels for finish to
     * handle after unlocking.
     */
    private fun finishLocked(): Pair<Any?, List<() -> Unit>> {
        terminating.set(true)
        closed = true
        alarm.cancel()
        val retired = pending.values.map { entry ->
            entry.permit.markRetired()
            entry.cancel
        }
        pending.clear()
        observation = null
        state = null
        admission = null
        grants = null
        return registration to retired
    }

    private fun finish(result: Pair<Any?, List<() -> Unit>>) {
        result.first?.let { sessions.release(vault, it) }
        callbacks(result.second)
    }

    /**
     * Deferred tail of close for when the lock was busy; it returns early if another path has
     * already finished.
     */
    private fun finishClose() {
        val result = mutex.withLock {
            if (closed) return
            finishLocked()
        }
        finish(result)
    }

    /**
     * Only the first caller gets past the compare-and-set, and the registration is released at
     * once, before any lock. The rest runs now if the lock can be had, which includes a thread
     * already holding it because the lock is reentrant. Otherwise it is deferred to cleanup, so
     * close never blocks.
     */
    override fun close() {
        if (!terminating.compareAndSet(false, true)) return
        registration?.let { sessions.release(vault, it) }
        if (!mutex.tryLock()) {
            ConfidentialWorkAccessSystemAlarm.cleanup { finishClose() }
            return
        }
        val result = try {
            finishLocked()
        } finally {
            mutex.unlock()
        }
        finish(result)
    }

    /**
     * Per-permit record changed only under the lock: accept sets delivered, claimSigning sets
     * signing and signingBytes, and attachSigningCancellation sets signerBound.
     */
    private class Pending(
        val permit: Permit,
        var cancel: () -> Unit,
    ) {
        var delivered = false
        var signing = false
        var signerBound = false
        var signingBytes = 0
    }

    private companion object {
        /**
         * Verifies the paid grant and organization document against the commercial and delegation
         * authorities for this vault binding, request key, endpoint and operation. The check is
         * pinned to the member's policy revision, membership epoch and revocation sequence and
         * evaluated at time at.
         */
        fun verifyAuthorization(
            paid: String,
            organization: String,
            access: ConfidentialWorkAccess,
            delegation: ConfidentialWorkOrganizationRoot.Delegation,
            operation: String,
            grant: ConfidentialWorkGrant,
            member: ConfidentialWorkOrganizationRoot.Delegation.Member,
            at: Long,
        ): ConfidentialWorkAdmission {
            return ConfidentialWorkAdmission.verify(paid, organization, access.commercial,
                delegation.authority, ConfidentialWorkAdmissionRequirement(
                    access.vault.binding, access.requestKey.requestDigest,
                    delegation.endpoint, operation, grant.admissionRevision!!,
                    member.policyRevision, member.membershipEpoch, member.revocationSequence,
                    at))
        }
    }
}

// Identity token guarding confidential signing authorization.
internal val confidentialSigningAuthorizationCapability = Any()
