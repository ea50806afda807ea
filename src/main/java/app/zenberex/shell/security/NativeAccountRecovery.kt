/*
 * Keeps one account's recovery state in the account-authority vault. That state is an authority
 * key, a pending and an active recovery envelope, a handoff from a previous authority, and this
 * device's identity, certificate and roster. Most methods open a transaction over the named
 * entries and decode the authority. They check stored envelopes against its public id and zero the
 * raw bytes in finally. Enrollment starts in provision, beginReplacement, resumeEnrollment or
 * prepareRecovery, which write PENDING through prepare. confirm certifies the device and moves
 * PENDING to ACTIVE. loginProof, profileProof, authorizeDevice and acceptDeviceRoster need an
 * active envelope and a verified roster.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

/**
 * Bound to one vault scope. hardwareBinding defaults to what access offers, and it is only
 * consulted when a stored device identity is in the hardware format.
 */
class NativeAccountRecovery(
    private val access: NativeVaultAccess,
    private val vaultScope: NativeVaultScope,
    private val hardwareBinding: NativeHardwareDeviceBindingLookup? = access.hardwareBindingLookup()
) {
    /**
     * Recovery scope copied from the vault's account, epoch and realm; it is the scope passed to
     * the authority, handoff, certificate and roster checks below.
     */
    val scope = NativeRecoveryScope(vaultScope.account, vaultScope.epoch, vaultScope.realm)

    /**
     * Construction fails at once unless the scope names the account-authority vault and access
     * accepts it.
     */
    init {
        require(vaultScope.vault == "account-authority")
        access.requireScope(vaultScope)
    }

    /**
     * Lets collaborators re-check that access still accepts this vault scope.
     */
    internal fun requireActive() = access.requireScope(vaultScope)

    /**
     * Creates a fresh authority; prepare refuses unless every recovery entry is absent.
     */
    fun provision(): NativeRecoverySetup = prepare(provision = true)

    /**
     * Issues a new code for the stored authority; the new pending envelope may sit beside an
     * active one until confirm replaces ACTIVE.
     */
    fun beginReplacement(): NativeRecoverySetup = prepare(provision = false)

    /**
     * Returns null when recovery is already active, otherwise a new setup for the unfinished
     * enrollment. Example: no AUTHORITY stored gives action 0, so prepare provisions a new
     * authority.
     */
    fun resumeEnrollment(): NativeRecoverySetup? {
        // 0: nothing stored yet, 1: enrollment still pending, 2: recovery already active
        val action = access.transaction(IDS) { transaction ->
            val encoded = transaction.get(AUTHORITY)
            try {
                // No authority yet, so enrollment must start by provisioning.
                if (encoded == null) {
                    0
                } else authority(encoded).use { held ->
                    val active = transaction.get(ACTIVE)
                    // Unconfirmed state needs a pending envelope for this authority and a readable
                    // device identity, but no certificate or roster, since confirm writes those.
                    if (active == null) {
                        val pending = transaction.get(PENDING) ?: throw NativeRecoveryRejected()
                        requireEnvelope(pending, held)
                        val identity = transaction.get(DEVICE_IDENTITY) ?: throw NativeRecoveryRejected()
                        try {
                            // Decoded only to prove the stored identity is readable; the key is
                            // closed and the raw bytes wiped straight away.
                            NativeDeviceIdentity.decode(vaultScope, identity).close()
                        } finally {
                            identity.fill(0)
                        }
                        require(transaction.get(DEVICE_CERTIFICATE) == null && transaction.get(DEVICE_ROSTER) == null)
                        1
                    } else {
                        // Active state must match the authority and, if a roster exists, that
                        // roster must still list this device.
                        requireEnvelope(active, held)
                        requireOwnRosterWhenPresent(transaction, held)
                        2
                    }
                }
            } finally {
                // Raw authority bytes are zeroed whether the checks passed or threw.
                encoded?.fill(0)
            }
        }
        // Runs after the transaction; both calls throw if the certificate, identity or roster fail
        // to verify, so returning null means the active state checked out.
        if (action == 2) {
            currentDeviceCertificate()
            currentDeviceRoster()
            return null
        }
        // Action 0 provisions and action 1 reuses the stored authority; enrollmentOnly makes
        // prepare refuse if ACTIVE was written in between.
        return prepare(action == 0, enrollmentOnly = true)
    }

    /**
     * Opens the previous epoch's envelope with the typed code, pinned to the old authority id. It
     * then enrolls this epoch with the recovered authority as previous, so prepare records a
     * handoff from it.
     */
    fun prepareRecovery(
        source: NativeRecoveryScope,
        encoded: ByteArray,
        input: CharArray,
        pinnedPublicId: ByteArray
    ): NativeRecoverySetup {
        try {
            access.requireActive()
            // Only the directly preceding epoch of the same realm and account is accepted; scope
            // epoch 5 accepts source epoch 4 and nothing else.
            require(
                source.realm == scope.realm &&
                    source.account == scope.account &&
                    scope.epoch == source.epoch + 1
            )
            NativeRecoveryCode.parse(input).use { secret ->
                NativeRecoveryEnvelope.decode(encoded).open(source, secret, pinnedPublicId).use { recovered ->
                    return when (recoveryPhase(source, pinnedPublicId)) {
                        // Refused with the same exception type and message that a failed require
                        // produces.
                        NativeRecoveryPhase.CONFIRMED -> throw IllegalArgumentException("Failed requirement.")
                        NativeRecoveryPhase.PENDING -> prepare(false, recovered, enrollmentOnly = true)
                        NativeRecoveryPhase.EMPTY -> prepare(true, recovered, enrollmentOnly = true)
                    }
                }
            }
        } finally {
            // The typed code is wiped even when parsing, opening or preparing throws.
            input.fill('\u0000')
        }
    }

    /**
     * Classifies this vault's recovery state for a recovery from source, whose old authority id is
     * pin, and checks that every stored piece agrees with that pin.
     */
    fun recoveryPhase(source: NativeRecoveryScope, pin: ByteArray): NativeRecoveryPhase {
        // pin must be 32 bytes with at least one non-zero byte; the epoch bound keeps source.epoch
        // + 1 from overflowing.
        require(
            source.realm == scope.realm &&
                source.account == scope.account &&
                source.epoch < Long.MAX_VALUE / 1024 &&
                source.epoch + 1 == scope.epoch &&
                pin.size == 32 &&
                pin.any { it != 0.toByte() }
        )
        return access.transaction(IDS) { transaction ->
            val encoded = transaction.get(AUTHORITY)
            if (encoded == null) {
                // Without an authority every other recovery entry must be absent too.
                IDS.forEach { id ->
                    transaction.get(id)?.let { stale ->
                        stale.fill(0)
                        // Stale bytes are wiped first, then the same exception type as the require
                        // checks is thrown.
                        throw IllegalArgumentException("Failed requirement.")
                    }
                }
                NativeRecoveryPhase.EMPTY
            } else try {
                // With an authority present, the recorded source must equal pin and the handoff
                // must verify from pin to this authority, otherwise the state came from another
                // recovery.
                authority(encoded).use { held ->
                    val recorded = transaction.get(SOURCE) ?: throw NativeRecoveryRejected()
                    // Constant-time comparison of the recorded previous authority id against pin.
                    require(MessageDigest.isEqual(recorded, pin))
                    val handoff = transaction.get(HANDOFF) ?: throw NativeRecoveryRejected()
                    require(
                        NativeAccountAuthority.verifyHandoff(
                            scope,
                            held.publicId(),
                            pin,
                            handoff
                        )
                    )
                    val identity = transaction.get(DEVICE_IDENTITY) ?: throw NativeRecoveryRejected()
                    try {
                        NativeDeviceIdentity.decode(vaultScope, identity).close()
                    } finally {
                        identity.fill(0)
                    }
                    // No ACTIVE entry means confirm has not run yet for this enrollment.
                    when (val active = transaction.get(ACTIVE)) {
                        null -> {
                            val pending = transaction.get(PENDING) ?: throw NativeRecoveryRejected()
                            requireEnvelope(pending, held)
                            require(
                                transaction.get(DEVICE_CERTIFICATE) == null &&
                                    transaction.get(DEVICE_ROSTER) == null
                            )
                            NativeRecoveryPhase.PENDING
                        }
                        else -> {
                            // Confirmed state must have no pending envelope, a roster that lists
                            // this device, and a certificate for this device and authority.
                            requireEnvelope(active, held)
                            require(transaction.get(PENDING) == null)
                            requireOwnRosterWhenPresent(transaction, held)
                            val certificate = transaction.get(DEVICE_CERTIFICATE) ?: throw NativeRecoveryRejected()
                            // The certificate's recovery digest must equal the hash of the active
                            // envelope, tying the enrolled device to the envelope confirm
                            // activated.
                            require(
                                MessageDigest.isEqual(
                                    NativeDeviceCertificate.verify(
                                        scope,
                                        vaultScope.device,
                                        held.publicId(),
                                        certificate
                                    ).recoveryDigest(),
                                    NativeWire.hash(active)
                                )
                            )
                            requireRoster(transaction.get(DEVICE_ROSTER), held)
                            NativeRecoveryPhase.CONFIRMED
                        }
                    }
                }
            } finally {
                encoded.fill(0)
            }
        }
    }

    /**
     * Shared enrollment path. It generates an authority when provisioning, or else decodes the
     * stored one, and validates stored envelopes, roster and handoff. Then it creates a fresh code
     * and envelope and writes the envelope to PENDING. The setup is handed to access inside the
     * transaction and released again if anything throws.
     */
    private fun prepare(
        provision: Boolean,
        previous: NativeAccountAuthority? = null,
        enrollmentOnly: Boolean = false
    ): NativeRecoverySetup {
        // Declared outside the transaction so the outer catch can release a setup that was already
        // owned when a later step failed.
        var setup: NativeRecoverySetup? = null
        return try {
            access.transaction(IDS) { transaction ->
                val encoded = transaction.get(AUTHORITY)
                try {
                    val authority = if (provision) {
                        // Provisioning only proceeds when none of the recovery entries exist.
                        require(
                            encoded == null &&
                                transaction.get(ACTIVE) == null &&
                                transaction.get(PENDING) == null &&
                                transaction.get(HANDOFF) == null &&
                                transaction.get(SOURCE) == null &&
                                transaction.get(DEVICE_IDENTITY) == null &&
                                transaction.get(DEVICE_CERTIFICATE) == null &&
                                transaction.get(DEVICE_ROSTER) == null
                        )
                        NativeAccountAuthority.generate(scope)
                    } else authority(encoded)
                    authority.use { held ->
                        val activeEnvelope = transaction.get(ACTIVE)
                        // Enrollment-only callers may not run once ACTIVE exists; beginReplacement
                        // passes false so a replacement can be prepared beside an active envelope.
                        require(!enrollmentOnly || activeEnvelope == null)
                        val pendingEnvelope = transaction.get(PENDING)
                        activeEnvelope?.let { requireEnvelope(it, held) }
                        pendingEnvelope?.let { requireEnvelope(it, held) }
                        // A stored roster must still list this device with the stored certificate,
                        // or preparation stops.
                        requireOwnRosterWhenPresent(transaction, held)
                        val storedHandoff = transaction.get(HANDOFF)
                        val storedSource = transaction.get(SOURCE)
                        // HANDOFF and SOURCE are written together, so finding only one of them is
                        // rejected.
                        if ((storedHandoff == null) != (storedSource == null)) throw NativeRecoveryRejected()
                        if (storedHandoff != null) {
                            if (!NativeAccountAuthority.verifyHandoff(
                                    scope,
                                    held.publicId(),
                                    requireNotNull(storedSource),
                                    storedHandoff
                                )
                            ) throw NativeRecoveryRejected()
                        }
                        // Fresh code for each call; the envelope below is derived from it by the
                        // held authority.
                        val secret = NativeRecoveryCode.generate()
                        try {
                            val envelope = held.recovery(secret)
                            val created = NativeRecoverySetup(this, envelope, secret)
                            // access takes ownership of the setup, which is later handed back
                            // through release or forget.
                            setup = access.own(created)
                            // Authority and a newly generated device identity are stored only when
                            // provisioning.
                            if (provision) {
                                held.store(transaction, AUTHORITY)
                                NativeDeviceIdentity.generate(vaultScope).use { identity ->
                                    identity.store(transaction, DEVICE_IDENTITY)
                                }
                            }
                            // A recovery records the handoff and the previous authority id once; a
                            // resumed recovery instead requires the same previous id as already
                            // recorded.
                            previous?.let {
                                if (storedHandoff == null) {
                                    transaction.put(HANDOFF, it.handoff(held))
                                    transaction.put(SOURCE, it.publicId())
                                } else require(MessageDigest.isEqual(storedSource, it.publicId()))
                            }
                            // Written after every check passed; confirm later matches and
                            // activates exactly this envelope.
                            transaction.put(PENDING, envelope.encoded())
                            created
                        } catch (cause: Exception) {
                            secret.close()
                            throw cause
                        }
                    }
                } finally {
                    encoded?.fill(0)
                }
            }
        } catch (cause: Exception) {
            setup?.let(access::release)
            throw cause
        }
    }

    /**
     * Throws unless PENDING holds an envelope for this authority that expected matches, and any
     * stored roster still lists this device.
     */
    internal fun requirePending(expected: NativeRecoveryEnvelope) {
        access.transaction(IDS) { transaction ->
            val encoded = transaction.get(AUTHORITY)
            try {
                authority(encoded).use { held ->
                    requireOwnRosterWhenPresent(transaction, held)
                    val pending = transaction.get(PENDING) ?: throw NativeRecoveryRejected()
                    if (!expected.matches(requireEnvelope(pending, held))) throw NativeRecoveryRejected()
                }
            } finally {
                encoded?.fill(0)
            }
        }
    }

    /**
     * Activates the pending recovery once the typed code opens the pending envelope to this
     * authority's id. If a device identity exists without a certificate, the authority certifies
     * it with the SHA-256 of the pending bytes. It also writes a first roster listing only that
     * device. PENDING then moves to ACTIVE.
     */
    internal fun confirm(
        expected: NativeRecoveryEnvelope,
        input: CharArray,
        lease: NativeVaultLease
    ) {
        NativeRecoveryCode.parse(input).use { secret ->
            access.transaction(IDS, lease) { transaction ->
                val encoded = transaction.get(AUTHORITY)
                try {
                    authority(encoded).use { held ->
                        requireOwnRosterWhenPresent(transaction, held)
                        val pending = transaction.get(PENDING) ?: throw NativeRecoveryRejected()
                        val envelope = requireEnvelope(pending, held)
                        if (!expected.matches(envelope)) throw NativeRecoveryRejected()
                        // Opening proves the caller knows the code; the authority id inside must
                        // also equal the stored one.
                        envelope.open(scope, secret, held.publicId()).use { opened ->
                            if (!MessageDigest.isEqual(held.publicId(), opened.publicId())) {
                                throw NativeRecoveryRejected()
                            }
                        }
                        val identity = transaction.get(DEVICE_IDENTITY)
                        try {
                            // A certificate without a local identity cannot be checked against
                            // local keys, so it is rejected.
                            if (identity == null && transaction.get(DEVICE_CERTIFICATE) != null) {
                                throw NativeRecoveryRejected()
                            }
                            if (identity != null) {
                                NativeDeviceIdentity.decode(vaultScope, identity).use { localIdentity ->
                                    val certificate = transaction.get(DEVICE_CERTIFICATE)
                                    // An existing certificate must match the local keys and must
                                    // already be accompanied by a roster.
                                    if (certificate != null) {
                                        requireDevice(certificate, held, localIdentity)
                                        if (transaction.get(DEVICE_ROSTER) == null) throw NativeRosterUnavailable()
                                    } else {
                                        require(transaction.get(DEVICE_ROSTER) == null)
                                        // Hash of the pending envelope bytes, which become ACTIVE
                                        // below; recoveryPhase later compares the certificate's
                                        // recovery digest with the hash of ACTIVE.
                                        val digest = MessageDigest.getInstance("SHA-256").digest(pending)
                                        val device = held.certifyDevice(localIdentity, digest)
                                        transaction.put(
                                            DEVICE_CERTIFICATE,
                                            device.encoded()
                                        )
                                        transaction.put(
                                            DEVICE_ROSTER,
                                            held.deviceRoster(null, listOf(device)).encoded()
                                        )
                                    }
                                }
                            }
                        } finally {
                            identity?.fill(0)
                        }
                        // The exact pending bytes become ACTIVE, so the digest bound into the
                        // certificate keeps describing the active envelope.
                        transaction.put(ACTIVE, pending)
                        transaction.remove(PENDING)
                    }
                } finally {
                    encoded?.fill(0)
                }
            }
        }
    }

    /**
     * Returns the active envelope re-encoded after checking it belongs to the authority; throws
     * before confirm has run.
     */
    fun activeEnvelope(): ByteArray = access.transaction(IDS) { transaction ->
        val encoded = transaction.get(AUTHORITY)
        try {
            authority(encoded).use { held ->
                val envelope = transaction.get(ACTIVE) ?: throw NativeRecoveryRejected()
                requireEnvelope(envelope, held).encoded()
            }
        } finally {
            encoded?.fill(0)
        }
    }

    /**
     * Only the authority entry is declared for this transaction.
     */
    fun publicKey(): ByteArray = access.transaction(setOf(AUTHORITY)) { transaction ->
        val encoded = transaction.get(AUTHORITY)
        try {
            authority(encoded).use(NativeAccountAuthority::publicKey)
        } finally {
            encoded?.fill(0)
        }
    }

    fun publicId(): ByteArray = access.transaction(setOf(AUTHORITY)) { transaction ->
        val encoded = transaction.get(AUTHORITY)
        try {
            authority(encoded).use(NativeAccountAuthority::publicId)
        } finally {
            encoded?.fill(0)
        }
    }

    /**
     * Returns the stored handoff only when recovery is active and the handoff verifies from the
     * recorded source to this authority; with no handoff stored, it throws.
     */
    fun recoveryHandoff(): ByteArray = access.transaction(IDS) { transaction ->
        val encoded = transaction.get(AUTHORITY)
        try {
            authority(encoded).use { held ->
                val active = transaction.get(ACTIVE) ?: throw NativeRecoveryRejected()
                requireEnvelope(active, held)
                val handoff = transaction.get(HANDOFF) ?: throw NativeRecoveryRejected()
                val source = transaction.get(SOURCE) ?: throw NativeRecoveryRejected()
                if (!NativeAccountAuthority.verifyHandoff(
                        scope,
                        held.publicId(),
                        source,
                        handoff
                    )
                ) throw NativeRecoveryRejected()
                handoff
            }
        } finally {
            encoded?.fill(0)
        }
    }

    /**
     * The raw identity is read up front so that both it and the authority bytes are wiped in
     * finally; either storage format is accepted.
     */
    fun currentDeviceCertificate(): NativeDeviceCertificate = access.transaction(IDS) { transaction ->
        val encoded = transaction.get(AUTHORITY)
        val identity = transaction.get(DEVICE_IDENTITY)
        try {
            authority(encoded).use { held ->
                val active = transaction.get(ACTIVE) ?: throw NativeRecoveryRejected()
                requireEnvelope(active, held)
                val certificate = transaction.get(DEVICE_CERTIFICATE) ?: throw NativeRecoveryRejected()
                identity ?: throw NativeRecoveryRejected()
                requireStoredDevice(certificate, held, identity)
            }
        } finally {
            encoded?.fill(0)
            identity?.fill(0)
        }
    }

    /**
     * Verifies a login challenge packet against this device's certificate and the stored roster,
     * then signs a proof with the device identity. Inputs are size-checked and copied first, so
     * later changes to the caller's arrays cannot affect the check. pinnedAuthority must equal the
     * stored authority id.
     */
    fun loginProof(
        origin: String,
        pinnedAuthority: ByteArray,
        clientNonce: ByteArray,
        packet: ByteArray,
        now: Long
    ): ByteArray {
        // Authority id and nonce are exactly 32 bytes; the packet must be 210 to 1024 bytes
        // inclusive.
        require(pinnedAuthority.size == 32 && clientNonce.size == 32 && packet.size in 210..1024)
        val importedAuthority = pinnedAuthority.copyOf()
        val importedNonce = clientNonce.copyOf()
        val importedPacket = packet.copyOf()
        return access.transaction(IDS) { transaction ->
            val encoded = transaction.get(AUTHORITY)
            val stored = transaction.get(DEVICE_IDENTITY)
            try {
                authority(encoded).use { held ->
                    require(MessageDigest.isEqual(held.publicId(), importedAuthority))
                    val active = transaction.get(ACTIVE) ?: throw NativeRecoveryRejected()
                    requireEnvelope(active, held)
                    stored ?: throw NativeRecoveryRejected()
                    NativeDeviceIdentity.decode(vaultScope, stored).use { identity ->
                        val deviceEncoded = transaction.get(DEVICE_CERTIFICATE)
                            ?: throw NativeRecoveryRejected()
                        val device = requireDevice(deviceEncoded, held, identity)
                        val roster = requireRoster(transaction.get(DEVICE_ROSTER), held)
                        val challenge = NativeLoginChallenge.verify(
                            importedPacket,
                            origin,
                            device,
                            roster,
                            importedNonce,
                            now
                        )
                        // access is re-checked after signing, so the proof is returned only if the
                        // vault scope is still accepted.
                        identity.loginProof(challenge, device).also { access.requireActive() }
                    }
                }
            } finally {
                encoded?.fill(0)
                stored?.fill(0)
            }
        }
    }

    /**
     * Throws NativeRosterUnavailable when no roster is stored, and NativeRecoveryRejected before
     * confirm has run.
     */
    fun currentDeviceRoster(): NativeDeviceRoster = access.transaction(IDS) { transaction ->
        val encoded = transaction.get(AUTHORITY)
        try {
            authority(encoded).use { held ->
                val active = transaction.get(ACTIVE) ?: throw NativeRecoveryRejected()
                requireEnvelope(active, held)
                requireRoster(transaction.get(DEVICE_ROSTER), held)
            }
        } finally {
            encoded?.fill(0)
        }
    }

    /**
     * Signs a profile request only when it targets this authority and the stored roster's revision
     * and digest. The roster's entry for this device must equal the verified certificate. Both
     * access and the request are re-checked after signing.
     */
    fun profileProof(request: NativeProfileRequest): ByteArray = access.transaction(IDS) { transaction ->
        request.requireActive()
        val encoded = transaction.get(AUTHORITY)
        val stored = transaction.get(DEVICE_IDENTITY)
        try {
            authority(encoded).use { held ->
                require(MessageDigest.isEqual(request.authorityId(), held.publicId()))
                val active = transaction.get(ACTIVE) ?: throw NativeRecoveryRejected()
                requireEnvelope(active, held)
                stored ?: throw NativeRecoveryRejected()
                NativeDeviceIdentity.decode(vaultScope, stored).use { identity ->
                    val certificate = transaction.get(DEVICE_CERTIFICATE) ?: throw NativeRecoveryRejected()
                    val device = requireDevice(certificate, held, identity)
                    val roster = requireRoster(transaction.get(DEVICE_ROSTER), held)
                    require(
                        roster.revision == request.rosterRevision &&
                            MessageDigest.isEqual(roster.digest(), request.rosterId())
                    )
                    val current = requireNotNull(roster.device(vaultScope.device))
                    require(MessageDigest.isEqual(current.encoded(), device.encoded()))
                    identity.profileProof(request, device).also {
                        access.requireActive()
                        request.requireActive()
                    }
                }
            }
        } finally {
            encoded?.fill(0)
            stored?.fill(0)
        }
    }

    /**
     * Issues a permit with the transaction revision, the verified device certificate and roster;
     * if issuing or the transaction fails after the permit exists, it is released.
     */
    fun authorizeDevice(): NativeAccountPermit {
        var permit: NativeAccountPermit? = null
        return try {
            access.transaction(IDS) { transaction ->
                val encoded = transaction.get(AUTHORITY)
                val stored = transaction.get(DEVICE_IDENTITY)
                try {
                    authority(encoded).use { held ->
                        val active = transaction.get(ACTIVE) ?: throw NativeRecoveryRejected()
                        requireEnvelope(active, held)
                        val enrolled = transaction.get(DEVICE_CERTIFICATE)
                            ?: throw NativeRecoveryRejected()
                        stored ?: throw NativeRecoveryRejected()
                        val device = requireStoredDevice(enrolled, held, stored)
                        val roster = requireRoster(transaction.get(DEVICE_ROSTER), held)
                        NativeAccountPermit.issue(
                            access,
                            vaultScope,
                            transaction.revision,
                            device,
                            roster
                        ).also { permit = it }
                    }
                } finally {
                    encoded?.fill(0)
                    stored?.fill(0)
                }
            }
        } catch (cause: Exception) {
            permit?.let(access::release)
            throw cause
        }
    }

    /**
     * Walks a chain of signed rosters forward from the stored one; each must verify under this
     * authority. Entries equal to the current roster are skipped and any other must succeed it.
     * Example: stored A and chain [A, B, C] skip A, accept B after A and C after B, and store C.
     * Returns false and closes access when the final roster drops this device.
     */
    fun acceptDeviceRoster(chain: List<ByteArray>): Boolean {
        // The chain is copied first, so later changes to the caller's arrays cannot affect
        // verification.
        val copy = NativeDeviceRoster.copyChain(chain)
        // Set when the accepted roster no longer lists this device; the vault is closed afterwards.
        var locked = false
        return try {
            access.transaction(IDS) { transaction ->
                val encoded = transaction.get(AUTHORITY)
                try {
                    authority(encoded).use { held ->
                        val active = transaction.get(ACTIVE) ?: throw NativeRecoveryRejected()
                        requireEnvelope(active, held)
                        val initial = requireRoster(transaction.get(DEVICE_ROSTER), held)
                        var current = initial
                        copy.forEach { item ->
                            val next = NativeDeviceRoster.verify(scope, held.publicId(), item)
                            if (!MessageDigest.isEqual(next.digest(), current.digest())) {
                                next.requireSuccessor(current)
                                current = next
                            }
                        }
                        // Written only when the chain advanced past the stored roster.
                        if (!MessageDigest.isEqual(current.digest(), initial.digest())) {
                            transaction.put(DEVICE_ROSTER, current.encoded())
                        }
                        locked = current.device(vaultScope.device) == null
                        !locked
                    }
                } finally {
                    encoded?.fill(0)
                }
            }
        } finally {
            // Runs after the transaction block has finished, and also when it threw after the flag
            // was set.
            if (locked) access.close()
        }
    }

    /**
     * A missing roster raises NativeRosterUnavailable, a different exception from the other
     * missing-entry checks.
     */
    private fun requireRoster(encoded: ByteArray?, held: NativeAccountAuthority): NativeDeviceRoster {
        val authorityId = held.publicId()
        return NativeDeviceRoster.verify(
            scope,
            authorityId,
            encoded ?: throw NativeRosterUnavailable()
        )
    }

    /**
     * A stored roster must list this device, or NativeVaultLocked is thrown, and its entry must
     * equal the stored certificate byte for byte; with no roster stored, nothing is checked.
     */
    private fun requireOwnRosterWhenPresent(
        transaction: NativeVaultTransaction,
        held: NativeAccountAuthority
    ) {
        transaction.get(DEVICE_ROSTER)?.let { encoded ->
            val roster = requireRoster(encoded, held)
            if (roster.device(vaultScope.device) == null) throw NativeVaultLocked()
            val enrolled = transaction.get(DEVICE_CERTIFICATE) ?: throw NativeRecoveryRejected()
            if (!MessageDigest.isEqual(
                    enrolled,
                    requireNotNull(roster.device(vaultScope.device)).encoded()
                )
            ) throw NativeRecoveryRejected()
        }
    }

    /**
     * Checks a certificate against a decoded device identity's public signing and agreement keys.
     */
    private fun requireDevice(
        encoded: ByteArray,
        held: NativeAccountAuthority,
        identity: NativeDeviceIdentity
    ): NativeDeviceCertificate =
        requireDevice(
            encoded,
            held,
            identity.signingPublic(),
            identity.agreementPublic()
        )

    /**
     * Chooses the decoder from the stored identity's format; the hardware format needs the
     * hardware binding lookup and is rejected without it.
     */
    private fun requireStoredDevice(
        encoded: ByteArray,
        held: NativeAccountAuthority,
        stored: ByteArray
    ): NativeDeviceCertificate =
        when (NativeHardwareDeviceIdentity.storageFormat(stored)) {
            NativeDeviceIdentityStorageFormat.LEGACY_SOFTWARE_V2 ->
                NativeDeviceIdentity.decode(vaultScope, stored).use { identity ->
                    requireDevice(encoded, held, identity)
                }
            NativeDeviceIdentityStorageFormat.HARDWARE_P256_V3 ->
                NativeHardwareDeviceIdentity.decode(
                    vaultScope,
                    stored,
                    (hardwareBinding ?: throw NativeRecoveryRejected())::existing
                ).use { identity ->
                    requireDevice(
                        encoded,
                        held,
                        identity.signingPublic(),
                        identity.agreementPublic()
                    )
                }
        }

    /**
     * The certificate must verify for this scope, this device and this authority, and carry
     * exactly the given public keys.
     */
    private fun requireDevice(
        encoded: ByteArray,
        held: NativeAccountAuthority,
        signing: ByteArray,
        agreement: ByteArray
    ): NativeDeviceCertificate {
        val device = NativeDeviceCertificate.verify(
            scope,
            vaultScope.device,
            held.publicId(),
            encoded
        )
        if (!MessageDigest.isEqual(device.signingPublic(), signing) ||
            !MessageDigest.isEqual(device.agreementPublic(), agreement)
        ) throw NativeRecoveryRejected()
        return device
    }

    /**
     * Hands the setup back to access, as prepare also does when it fails.
     */
    internal fun release(setup: NativeRecoverySetup) = access.release(setup)

    internal fun forget(setup: NativeRecoverySetup) = access.forget(setup)

    /**
     * A missing authority entry is rejected before any decoding.
     */
    private fun authority(encoded: ByteArray?): NativeAccountAuthority =
        NativeAccountAuthority.decode(scope, encoded ?: throw NativeRecoveryRejected())

    /**
     * Decodes an envelope and requires it to belong to the held authority; the returned envelope
     * is then matched or opened by callers.
     */
    private fun requireEnvelope(
        encoded: ByteArray,
        held: NativeAccountAuthority
    ): NativeRecoveryEnvelope {
        val envelope = NativeRecoveryEnvelope.decode(encoded)
        if (!MessageDigest.isEqual(held.publicId(), envelope.publicId())) {
            throw NativeRecoveryRejected()
        }
        return envelope
    }

    /**
     * Vault entry names; IDS is the full set that the multi-entry transactions declare, while
     * publicKey and publicId declare only AUTHORITY.
     */
    companion object {
        const val AUTHORITY = "account/authority"
        const val ACTIVE = "account/recovery-active"
        const val PENDING = "account/recovery-pending"
        const val HANDOFF = "account/recovery-handoff"
        const val SOURCE = "account/recovery-source"
        const val DEVICE_IDENTITY = "account/device-identity"
        const val DEVICE_CERTIFICATE = "account/device-certificate"
        const val DEVICE_ROSTER = "account/device-roster"
        private val IDS = setOf(
            AUTHORITY,
            ACTIVE,
            PENDING,
            HANDOFF,
            SOURCE,
            DEVICE_IDENTITY,
            DEVICE_CERTIFICATE,
            DEVICE_ROSTER
        )
    }
}
