/*
 * Keeps a small catalog of account profiles, each keyed by origin and account, in a checksummed
 * binary record that every public method reads, changes and writes back inside one store.locked
 * block. A profile is reserved at epoch 1, confirmed with its public id, and may then go through a
 * recovery that moves it from prepared to staged to finished or abandoned, each step keyed to the
 * epoch that follows. Scopes that are replaced or abandoned go into a bounded dropped list, and
 * sweep later erases them. After each write the record is decoded again and checked against what
 * was meant to be stored. Most of the mutators return the stored result unchanged when they are
 * repeated with the same input.
 */
package app.zenberex.shell.security

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.security.SecureRandom

class NativeAccountProfiles(private val store: NativeAccountProfileStore) {
    /**
     * Yields null when no entry matches and also when more than one does; decode rejects duplicate
     * (origin, account) keys, so more than one should not occur.
     */
    private fun find(entries: List<NativeProfileEntry>, origin: String, account: String): NativeProfileEntry? =
        entries.singleOrNull { it.current.origin == origin && it.current.scope.account == account }

    /**
     * Reports both the current profile and any pending recovery for the address without rejecting
     * pending state; both are null when the account is unknown.
     */
    fun entry(address: NativeAccountAddress): NativeAccountEntrySelection = store.locked {
        val found = find(decode(it.read()).entries, address.origin, address.account)
        NativeAccountEntrySelection(address, found?.current, found?.pending)
    }

    /**
     * Repeating the call for an account already reserved returns the stored epoch-1 profile. If
     * that account has a recovery in progress it throws instead, and an entry at a later epoch
     * fails the requirement.
     */
    fun reserve(origin: String, account: NativeEnrollmentAccount): NativeAccountProfile = store.locked {
        val state = decode(it.read())
        find(state.entries, origin, account.id)?.let { existing ->
            if (existing.pending != null) throw NativeRecoveryInProgress()
            require(existing.current.scope.epoch == 1L)
            return@locked existing.current
        }
        require(state.entries.size < MAX_PROFILES)
        // Each new profile gets a fresh random device id, epoch 1, the fixed "account-authority"
        // vault and the origin as its realm.
        val profile = NativeAccountProfile(origin, NativeVaultScope(account.id, newDevice(), "account-authority", 1, origin))
        it.write(encode(state.entries + NativeProfileEntry(profile), state.dropped))
        require(entry(it, origin, account.id).current == profile)
        profile
    }

    /**
     * Binds the 32-byte public id once; a later call with the same bytes leaves the file
     * unchanged, while different bytes fail because publicId is already set.
     */
    fun confirm(expected: NativeAccountProfile, publicId: ByteArray): NativeAccountProfile = store.locked { file ->
        require(publicId.size == 32)
        // Lowercase hex gives 64 characters, which is exactly the limit decodeProfile reads for
        // the authority field.
        val id = publicId.joinToString("") { byte -> "%02x".format(byte) }
        val state = decode(file.read())
        val current = state.entries.single { it.current.origin == expected.origin && it.current.scope.account == expected.scope.account }
        require(current.pending == null &&
            current.current.scope == expected.scope &&
            expected.scope.epoch == 1L &&
            (current.current.publicId == null || current.current.publicId == id))
        val updated = current.copy(current = current.current.copy(publicId = id))
        if (current != updated) file.write(encode(state.entries.map { if (it == current) updated else it }, state.dropped))
        require(entry(file, expected.origin, expected.scope.account) == updated)
        updated.current
    }

    /**
     * Unlike pending(), this throws NativeRecoveryInProgress when a recovery is open, so callers
     * never get a profile that is being replaced.
     */
    fun active(origin: String, account: String): NativeAccountProfile? = store.locked {
        NativeRealm.requireCanonical(origin)
        find(decode(it.read()).entries, origin, account)?.also { entry ->
            if (entry.pending != null) throw NativeRecoveryInProgress()
        }?.current
    }

    fun pending(origin: String, account: String): NativeProfileRecovery? = store.locked {
        NativeRealm.requireCanonical(origin)
        find(decode(it.read()).entries, origin, account)?.pending
    }
    /**
     * Opens a recovery from source to a new device at source's epoch plus one. If source already
     * has a pending recovery, calling again returns that same pending recovery.
     */
    fun prepareRecovery(source: NativeAccountProfile, replacing: NativeAccountProfile? = null): NativeProfileRecovery = store.locked { file ->
        // 2^53 - 1
        require(source.publicId != null && source.scope.epoch < 9007199254740991L)
        // A replaced profile must belong to the same origin and account and must be either older
        // or a different identity at the same epoch.
        require(replacing == null || (
            replacing.origin == source.origin &&
                replacing.scope.account == source.scope.account &&
                (replacing.scope.epoch < source.scope.epoch ||
                    (replacing.scope.epoch == source.scope.epoch && replacing.publicId != source.publicId))
            ))
        var state = decode(file.read())
        val current = find(state.entries, source.origin, source.scope.account)
        // The stored entry may be missing, may already be source, or may be exactly the replaced
        // profile with no recovery open; any other state is rejected.
        require(current == null || current.current == source || (replacing != null && current.pending == null && current.current == replacing))
        val replayed = current?.pending
        if (current?.current == source && replayed != null) return@locked replayed
        require(current != null || state.entries.size < MAX_PROFILES)
        val target = NativeAccountProfile(source.origin, source.scope.copy(device = newDevice(), epoch = source.scope.epoch + 1))
        val transition = NativeProfileRecovery(source, target)
        // When the stored entry is not source, a fresh entry holding source replaces it, so any
        // last checkpoint it held is discarded.
        val updated = if (!(current != null && current.current == source)) NativeProfileEntry(source, transition) else
            current.copy(pending = transition)
        // Only a replaced entry with a different scope is queued. For example, replacing a stored
        // epoch-2 profile with an epoch-3 source sends the epoch-2 scope to dropped.
        val abandoned = current?.takeIf { it !== updated && it.current.scope != source.scope }
        // Source's scope is removed from dropped first, because encode refuses any dropped scope
        // that is still active.
        val dropped = drop(state.dropped - source.scope, abandoned?.current?.scope)
        val entries = if (current == null) state.entries + updated else state.entries.map { if (it == current) updated else it }
        file.write(encode(entries, dropped))
        require(entry(file, source.origin, source.scope.account) == updated)
        transition
    }
    /**
     * Records the checkpoint for a pending recovery and fills in the target's public id from it.
     * If the recovery has already finished with that same checkpoint, the call rebuilds and
     * returns the finished recovery.
     */
    fun stageRecovery(expected: NativeProfileRecovery, transfer: NativeRecoveryTransfer): NativeProfileRecovery = store.locked { file ->
        val checkpoint = transfer.checkpoint()
        val target = expected.target.copy(publicId = checkpoint.authorityId)
        require(checkpoint.matches(expected.source, target))
        val state = decode(file.read())
        val current = entry(state.entries, expected.source.origin, expected.source.scope.account)
        if (current.pending == null) {
            require(current.current == target && current.last == checkpoint)
            // The transfer's checkpoint is read again around each step, so a transfer whose
            // checkpoint changes during the call fails the call.
            require(transfer.checkpoint() == checkpoint)
            return@locked NativeProfileRecovery(expected.source, target, checkpoint)
        }
        val pending = requireNotNull(current.pending)
        // Target device and epoch must match, while the target publicId may still be unset; a
        // checkpoint that was already staged can only be confirmed, not replaced.
        require(pending.source == expected.source &&
            pending.target.scope == expected.target.scope &&
            (pending.checkpoint == null || pending.checkpoint == checkpoint))
        val updated = current.copy(pending = NativeProfileRecovery(pending.source, target, checkpoint))
        require(transfer.checkpoint() == checkpoint)
        if (updated != current) {
            file.write(encode(state.entries.map { if (it == current) updated else it }, state.dropped))
        }
        require(entry(file, expected.source.origin, expected.source.scope.account) == updated)
        require(transfer.checkpoint() == checkpoint)
        updated.pending!!
    }
    /**
     * Completes a staged recovery: the target becomes the current profile, the checkpoint is kept
     * as last, and the source scope goes into dropped for erasure.
     */
    fun finishRecovery(expected: NativeProfileRecovery, receipt: NativeRecoveryReceipt): NativeAccountProfile = store.locked { file ->
        val checkpoint = receipt.checkpoint()
        require(expected.checkpoint == checkpoint && checkpoint.matches(expected.source, expected.target))
        val state = decode(file.read())
        val current = entry(state.entries, expected.source.origin, expected.source.scope.account)
        // No pending recovery here means the finish already happened; the call returns that result
        // if the target and checkpoint agree.
        if (current.pending == null) {
            require(current.current == expected.target && current.last == checkpoint)
            require(receipt.checkpoint() == checkpoint)
            return@locked current.current
        }
        require(current.current == expected.source && current.pending == expected)
        val updated = NativeProfileEntry(expected.target, last = checkpoint)
        require(receipt.checkpoint() == checkpoint)
        file.write(
            encode(
                state.entries.map { if (it == current) updated else it },
                drop(state.dropped, expected.source.scope)
            )
        )
        require(entry(file, expected.source.origin, expected.source.scope.account) == updated)
        require(receipt.checkpoint() == checkpoint)
        updated.current
    }
    /**
     * Closes a pending recovery without finishing it. The target scope is always dropped, and the
     * source entry is kept only on request.
     */
    fun abandonRecovery(expected: NativeProfileRecovery, keepSource: Boolean) = store.locked { file ->
        val state = decode(file.read())
        val current = entry(state.entries, expected.source.origin, expected.source.scope.account)
        val pending = requireNotNull(current.pending)
        require(current.current == expected.source && pending.target.scope == expected.target.scope)
        // A source past epoch 1 that never finished a recovery (last is null) is deleted even when
        // keepSource is true.
        val deleteSource = !keepSource || (current.current.scope.epoch != 1L && current.last == null)
        val updated = if (deleteSource) null else NativeProfileEntry(current.current, last = current.last)
        val dropped = drop(state.dropped, pending.target.scope, current.current.scope.takeIf { deleteSource })
        // A null updated value removes the entry completely through mapNotNull.
        file.write(encode(state.entries.mapNotNull { if (it == current) updated else it }, dropped))
        val after = decode(file.read())
        require(after.entries.singleOrNull {
            it.current.origin == expected.source.origin && it.current.scope.account == expected.source.scope.account
        } == updated)
        // drop appends the new scopes at the tail and keeps the tail, so the target scope survives
        // even when the list is full.
        require(pending.target.scope in after.dropped)
    }

    /**
     * Returns the scopes still waiting. A scope leaves the list only when erase returns true, and
     * an exception from erase keeps it for a later sweep.
     */
    fun sweep(erase: (NativeVaultScope) -> Boolean): List<NativeVaultScope> = store.locked { file ->
        val state = decode(file.read())
        val remaining = state.dropped.filterNot { try { erase(it) } catch (e: Exception) { false } }
        if (remaining != state.dropped) {
            file.write(encode(state.entries, remaining))
            require(decode(file.read()).dropped == remaining)
        }
        remaining
    }

    /**
     * Given scopes move to the end without duplicates, and the oldest are cut past MAX_DROPPED.
     * For example, 32 stored plus 1 new drops the first stored scope.
     */
    private fun drop(current: List<NativeVaultScope>, vararg scopes: NativeVaultScope?): List<NativeVaultScope> =
        (current.filterNot { it in scopes } + scopes.filterNotNull().distinct()).takeLast(MAX_DROPPED)

    private fun entry(file: NativeAccountProfileFile, origin: String, account: String) =
        entry(decode(file.read()).entries, origin, account)

    /**
     * Unlike find, this throws when the account has no entry.
     */
    private fun entry(entries: List<NativeProfileEntry>, origin: String, account: String) =
        entries.single { it.current.origin == origin && it.current.scope.account == account }

    /**
     * 24 random bytes become 48 hex characters.
     */
    private fun newDevice() = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /**
     * Version 4, the default, is the only one used for writes. Versions 2 and 3 are reached only
     * when decode re-encodes an older record to check it.
     */
    private fun encode(
        entries: List<NativeProfileEntry>,
        dropped: List<NativeVaultScope>,
        version: Int = 4
    ): ByteArray {
        // Versions 2 and 3 need at least one entry, while version 4 allows an empty catalog.
        require(entries.size in (if (version == 4) 0 else 1)..MAX_PROFILES &&
            entries.map { it.current.origin to it.current.scope.account }.toSet().size == entries.size)
        require(version == 2 || version == 3 || version == 4)
        require(version == 4 || dropped.isEmpty())
        // A scope still used by a current profile or a pending target may not sit in dropped, so
        // sweep never erases live state.
        val active = entries.flatMap { listOfNotNull(it.current.scope, it.pending?.target?.scope) }.toSet()
        require(dropped.size <= MAX_DROPPED && dropped.toSet().size == dropped.size &&
            dropped.all { it.vault == "account-authority" && it !in active })
        val body = ByteArrayOutputStream().use { buffer ->
            DataOutputStream(buffer).use { output ->
                output.writeInt(MAGIC)
                output.writeInt(version)
                output.writeInt(entries.size)
                entries.forEach { entry ->
                    output.encodeProfile(version, entry.current)
                    // Version 2 has no field for recovery state, so it can only hold plain epoch-1
                    // entries.
                    if (version == 2) {
                        require(entry.current.scope.epoch == 1L && entry.pending == null && entry.last == null)
                        return@forEach
                    }
                    output.writeBoolean(entry.pending != null)
                    entry.pending?.let {
                        output.encodeProfile(version, it.target)
                        output.encodeCheckpoint(it.checkpoint)
                    }
                    output.encodeCheckpoint(entry.last)
                }
                if (version == 4) {
                    output.writeInt(dropped.size)
                    dropped.forEach { scope ->
                        listOf(scope.realm, scope.account, scope.device).forEach { output.encodeText(it) }
                        output.writeLong(scope.epoch)
                    }
                }
            }
            buffer.toByteArray()
        }
        // The body is followed by its SHA-256 digest.
        return (body + MessageDigest.getInstance("SHA-256").digest(body)).also { require(it.size <= MAX_BYTES) }
    }

    /**
     * Characters outside US-ASCII cannot be stored faithfully; decodeText rejects bytes that do
     * not come back unchanged through US-ASCII.
     */
    private fun DataOutputStream.encodeText(value: String) {
        val bytes = value.toByteArray(Charsets.US_ASCII)
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataOutputStream.encodeProfile(version: Int, profile: NativeAccountProfile) {
        // A missing publicId is written as an empty string, and decodeProfile turns empty back
        // into null.
        listOf(profile.origin, profile.scope.account, profile.scope.device, profile.publicId ?: "").forEach { encodeText(it) }
        if (version >= 3) writeLong(profile.scope.epoch)
    }

    /**
     * Only the five id strings are stored. Scope and device come back from the profile the
     * checkpoint belongs to: the pending target for a staged checkpoint, and the current profile
     * for last.
     */
    private fun DataOutputStream.encodeCheckpoint(checkpoint: NativeRecoveryCheckpoint?) {
        writeBoolean(checkpoint != null)
        if (checkpoint != null) listOf(
            checkpoint.sourceAuthorityId,
            checkpoint.authorityId,
            checkpoint.rosterId,
            checkpoint.capsuleDigest,
            checkpoint.transitionId
        ).forEach { encodeText(it) }
    }

    /**
     * Accepts only a record whose length, digest, magic, version, counts, unique keys and exact
     * byte length all check out. A null value means no file and gives an empty catalog, and
     * version 1 throws NativeRealmMigrationRequired.
     */
    private fun decode(value: ByteArray?): NativeProfileCatalog {
        if (value == null) return NativeProfileCatalog(emptyList())
        require(value.size >= MIN_BYTES && value.size <= MAX_BYTES)
        // The trailing 32 bytes are the SHA-256 digest that encode appends.
        val body = value.copyOfRange(0, value.size - 32)
        require(MessageDigest.isEqual(
            MessageDigest.getInstance("SHA-256").digest(body),
            value.copyOfRange(body.size, value.size)
        ))
        val input = DataInputStream(ByteArrayInputStream(body))
        require(input.readInt() == MAGIC)
        val observed = input.readInt()
        if (observed == 1) throw NativeRealmMigrationRequired()
        require(observed == 2 || observed == 3 || observed == 4)
        val count = input.readInt()
        require(count in (if (observed == 4) 0 else 1)..MAX_PROFILES)
        val entries = List(count) {
            val current = input.decodeProfile(observed)
            val pending = if (observed >= 3 && input.decodeBool()) {
                input.decodeProfile(observed).let { NativeProfileRecovery(current, it, input.decodeCheckpoint(it)) }
            } else null
            NativeProfileEntry(
                current,
                pending,
                if (observed >= 3) input.decodeCheckpoint(current) else null
            )
        }
        val dropped = if (observed != 4) emptyList() else List(input.readInt().also {
            require(it in 0..MAX_DROPPED)
        }) { input.decodeScope() }
        // Every byte must be used up, so no trailing data is accepted.
        require(input.available() == 0)
        require(entries.map { it.current.origin to it.current.scope.account }.toSet().size == entries.size)
        return NativeProfileCatalog(entries, dropped).also {
            // Encoding again at the version that was read must give identical bytes. Any record
            // that encode would not produce fails here, including one whose dropped scopes are
            // still active.
            require(MessageDigest.isEqual(encode(it.entries, it.dropped, observed), value))
        }
    }

    private fun DataInputStream.decodeText(max: Int): String {
        val length = readInt()
        // The length is checked against the bytes left before allocating, so a corrupt length
        // cannot force a large buffer.
        require(length in 0..max && length <= available())
        val bytes = ByteArray(length).also { readFully(it) }
        return String(bytes, Charsets.US_ASCII).also {
            require(MessageDigest.isEqual(bytes, it.toByteArray(Charsets.US_ASCII)))
        }
    }

    private fun DataInputStream.decodeProfile(observed: Int): NativeAccountProfile {
        val origin = decodeText(256)
        val account = decodeText(128)
        val device = decodeText(128)
        val authority = decodeText(64).ifEmpty { null }
        // Version 2 stores no epoch, so its profiles read back as epoch 1.
        val epoch = if (observed == 2) 1L else readLong()
        return NativeAccountProfile(
            origin,
            NativeVaultScope(account, device, "account-authority", epoch, origin),
            authority
        )
    }

    private fun DataInputStream.decodeScope(): NativeVaultScope {
        val origin = decodeText(256)
        val account = decodeText(128)
        val device = decodeText(128)
        return NativeVaultScope(account, device, "account-authority", readLong(), origin)
    }

    /**
     * Only 0 and 1 are accepted, whereas readBoolean takes any non-zero byte as true; this keeps
     * the re-encode check byte for byte.
     */
    private fun DataInputStream.decodeBool(): Boolean = readUnsignedByte().also {
        require(it == 0 || it == 1)
    } == 1

    private fun DataInputStream.decodeCheckpoint(profile: NativeAccountProfile): NativeRecoveryCheckpoint? =
        if (!decodeBool()) null else NativeRecoveryCheckpoint(
            NativeRecoveryScope(profile.scope.account, profile.scope.epoch, profile.origin),
            profile.scope.device,
            decodeText(64),
            decodeText(64),
            decodeText(64),
            decodeText(64),
            decodeText(64)
        )

    companion object {
        // Caps the size of the full record including its digest, and is checked on both read and
        // write.
        const val MAX_BYTES = 65_536
        const val MAX_PROFILES = 32
        const val MAX_DROPPED = 32
        private const val MAGIC = 0x50415031
        // Lower bound on the record length, checked by decode before the digest is split off.
        const val MIN_BYTES = 48
    }
}
