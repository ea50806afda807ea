/*
 * Runs a staged account recovery for one device, kept under the eight vault keys in IDS. The
 * stages hold a new or recovered account authority, a hardware device identity, a recovery
 * envelope that starts pending and becomes active once the recovery code is entered again, and
 * finally a device certificate and roster. Every entry point re-reads the stored values through
 * state(), which checks that they fit together and derives the phase from which keys are present.
 * The stages run in order: provision or prepareRecovery, then confirm, then prepareEnrollment,
 * then finalizeEnrollment, and each one requires the phase the previous one leaves. Decoded keys
 * live in a State that must be closed, and raw byte arrays are zero-filled after use.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

/**
 * existingBinding supplies the signing binding already held for a vault scope; every identity
 * decode and binding check is run against it.
 */
internal class NativeHardwareAccountRecovery(
    private val access: NativeVaultAccess,
    private val vaultScope: NativeVaultScope,
    private val existingBinding: (NativeVaultScope) -> NativeDeviceSigningBinding,
) {

    /**
     * One validated snapshot of the vault. close() releases only identity and authority.
     * certificate and roster are non-null only in the ENROLLED phase.
     */
    private class State(
        val authority: NativeAccountAuthority,
        val identity: NativeHardwareDeviceIdentity,
        val envelope: NativeRecoveryEnvelope,
        val phase: NativeHardwareAccountRecoveryPhase,
        val certificate: NativeDeviceCertificate?,
        val roster: NativeDeviceRoster?,
    ) : AutoCloseable {
        override fun close() {
            identity.close()
            authority.close()
        }
    }

    /**
     * The recovery scope copies the account, epoch and realm of the vault scope. Authorities,
     * envelopes, certificates and rosters are all checked against it.
     */
    val scope = NativeRecoveryScope(vaultScope.account, vaultScope.epoch, vaultScope.realm)

    init {
        // Construction fails for any vault other than "account-authority", and access must accept
        // the scope before any method runs.
        require(vaultScope.vault == "account-authority")
        access.requireScope(vaultScope)
    }

    /**
     * Decodes and cross-checks all stored entries. It returns null when none exist and throws when
     * the set is partial or inconsistent; otherwise it returns a State the caller must close.
     */
    private fun state(transaction: NativeVaultTransaction): State? {
        // Reads every key in IDS in one pass. Absent keys map to null.
        val values = IDS.associateWith(transaction::get)
        var identity: NativeHardwareDeviceIdentity? = null
        var authority: NativeAccountAuthority? = null
        try {
            // A completely empty vault means EMPTY. Any partial set without a device identity is
            // rejected.
            if (values.values.all { it == null }) return null
            val identityBytes = values["account/device-identity"] ?: throw NativeRecoveryRejected()
            // Identities stored in the legacy software format get their own exception instead of
            // NativeRecoveryRejected.
            if (NativeHardwareDeviceIdentity.storageFormat(identityBytes) ==
                NativeDeviceIdentityStorageFormat.LEGACY_SOFTWARE_V2
            ) {
                throw NativeHardwareLegacyRecoveryRequired()
            }
            authority = NativeAccountAuthority.decode(scope, values["account/authority"] ?: throw NativeRecoveryRejected())
            identity = NativeHardwareDeviceIdentity.decode(vaultScope, identityBytes, existingBinding)
            val handoff = values["account/recovery-handoff"]
            val previousAuthority = values["account/recovery-source"]
            // The handoff and its source authority id are stored together or not at all. When
            // present, the handoff must verify from that source to the stored authority.
            require((handoff == null) == (previousAuthority == null))
            if (handoff != null) require(NativeAccountAuthority.verifyHandoff(scope, authority.publicId(), requireNotNull(previousAuthority), handoff))
            val active = values["account/recovery-active"]
            val pending = values["account/recovery-pending"]
            // Exactly one of the active and pending envelopes may exist. Both present or both
            // absent is rejected.
            require((active == null) != (pending == null))
            val envelope = NativeRecoveryEnvelope.decode(requireNotNull(active ?: pending))
            // The envelope must carry the same public id as the stored authority.
            require(MessageDigest.isEqual(envelope.publicId(), authority.publicId()))
            val certificateBytes = values["account/device-certificate"]
            val rosterBytes = values["account/device-roster"]
            // The certificate and roster are stored as a pair.
            require((certificateBytes == null) == (rosterBytes == null))
            val phase: NativeHardwareAccountRecoveryPhase
            val certificate: NativeDeviceCertificate?
            val roster: NativeDeviceRoster?
            if (active == null) {
                // A pending envelope with a certificate is inconsistent, so only the bare pending
                // state is accepted here.
                require(certificateBytes == null)
                phase = NativeHardwareAccountRecoveryPhase.PENDING
                certificate = null
                roster = null
            } else if (certificateBytes == null) {
                // Example: the active envelope is present and no certificate is stored, which
                // gives CODE_CONFIRMED.
                phase = NativeHardwareAccountRecoveryPhase.CODE_CONFIRMED
                certificate = null
                roster = null
            } else {
                // ENROLLED needs a certificate valid for this device and authority, and a roster
                // signed by the authority that lists the same certificate byte for byte. If this
                // device is missing from the roster, NativeVaultLocked is thrown.
                certificate = requireCertificate(certificateBytes, authority, identity, envelope)
                roster = NativeDeviceRoster.verify(scope, authority.publicId(), requireNotNull(rosterBytes))
                val rosterCertificate = roster.device(vaultScope.device) ?: throw NativeVaultLocked()
                require(MessageDigest.isEqual(rosterCertificate.encoded(), certificate.encoded()))
                phase = NativeHardwareAccountRecoveryPhase.ENROLLED
            }
            return State(authority, identity, envelope, phase, certificate, roster)
        } catch (error: Throwable) {
            identity?.close()
            authority?.close()
            throw error
        } finally {
            // The raw bytes read from the transaction are wiped whether decoding succeeded or
            // failed.
            values.values.forEach { it?.fill(0) }
        }
    }

    /**
     * After its signature is verified, the certificate must carry the stored identity's signing
     * and agreement keys and the hash of this exact envelope encoding. A certificate issued for
     * another envelope is therefore refused.
     */
    private fun requireCertificate(
        encoded: ByteArray,
        authority: NativeAccountAuthority,
        identity: NativeHardwareDeviceIdentity,
        envelope: NativeRecoveryEnvelope,
    ): NativeDeviceCertificate {
        val certificate = NativeDeviceCertificate.verify(scope, vaultScope.device, authority.publicId(), encoded)
        require(
            MessageDigest.isEqual(certificate.signingPublic(), identity.signingPublic()) &&
                MessageDigest.isEqual(certificate.agreementPublic(), identity.agreementPublic()) &&
                MessageDigest.isEqual(certificate.recoveryDigest(), NativeWire.hash(envelope.encoded())),
        )
        return certificate
    }

    /**
     * Reports EMPTY when nothing is stored and otherwise the derived phase, closing the snapshot
     * before returning.
     */
    fun phase(): NativeHardwareAccountRecoveryPhase =
        access.transaction(IDS) { transaction ->
            state(transaction)?.use { it.phase } ?: NativeHardwareAccountRecoveryPhase.EMPTY
        }

    /**
     * Rebuilds the final confirmation from storage. This only succeeds in the ENROLLED phase.
     */
    fun enrolledConfirmation(): NativeRecoveryConfirmation =
        access.transaction(IDS) { transaction ->
            val state = state(transaction) ?: throw NativeRecoveryRejected()
            state.use {
                require(it.phase == NativeHardwareAccountRecoveryPhase.ENROLLED)
                NativeRecoveryConfirmation(
                    scope,
                    it.authority.publicKey(),
                    it.envelope.encoded(),
                    requireNotNull(it.certificate),
                    requireNotNull(it.roster),
                )
            }
        }

    /**
     * Starts a new account with no predecessor authority, so no handoff is written.
     */
    fun provision(binding: NativeDeviceSigningBinding): NativeRecoveryChallenge =
        prepare(binding, null)

    /**
     * Shared by provision and prepareRecovery. The binding must belong to this vault scope and
     * agree with existingBinding before any transaction runs.
     */
    private fun prepare(
        binding: NativeDeviceSigningBinding,
        previous: NativeAccountAuthority?,
    ): NativeRecoveryChallenge {
        require(binding.scope == vaultScope)
        NativeHardwareDeviceIdentity.requireBinding(vaultScope, binding.publicKey(), existingBinding)
        // Declared outside the transaction so that a setup already registered with access is
        // released if a later step throws.
        var result: NativeHardwareRecoverySetup? = null
        try {
            return access.transaction(IDS) { transaction ->
                val state = state(transaction)
                try {
                    // Allowed only on an empty vault or a PENDING one. A PENDING call reuses the
                    // stored keys and only replaces the pending envelope under a new code.
                    if (state != null) require(state.phase == NativeHardwareAccountRecoveryPhase.PENDING)
                    if (state != null && previous != null) {
                        // When recovering onto an existing pending state, the stored source id
                        // must equal the previous authority's id.
                        val storedSource = transaction.get("account/recovery-source")
                            ?: throw NativeRecoveryRejected()
                        try {
                            require(MessageDigest.isEqual(storedSource, previous.publicId()))
                        } finally {
                            storedSource.fill(0)
                        }
                    }
                    // The stored authority and identity are reused when present. Otherwise fresh
                    // ones are generated, and the authority is closed if generating the identity
                    // fails.
                    val authority = state?.authority ?: NativeAccountAuthority.generate(scope)
                    val deviceIdentity = state?.identity ?: try {
                        NativeHardwareDeviceIdentity.generate(vaultScope, binding)
                    } catch (error: Throwable) {
                        authority.close()
                        throw error
                    }
                    try {
                        // The identity's signing key must be the key of the supplied binding.
                        require(MessageDigest.isEqual(deviceIdentity.signingPublic(), binding.publicKey()))
                        deviceIdentity.requireBinding(existingBinding)
                        // Each call creates a new recovery code, so an earlier code no longer
                        // matches the pending envelope.
                        val code = NativeRecoveryCode.generate()
                        try {
                            val recovery = authority.recovery(code)
                            val setup = NativeHardwareRecoverySetup(this, recovery, code)
                            // The setup is handed to access before any vault write. If a write
                            // fails, the outer catch releases it.
                            result = access.own(setup)
                            // A fresh account stores its keys; an existing pending one only gets a new envelope.
                            if (state == null) {
                                // The authority, identity and handoff are written only for a fresh
                                // vault; a pending vault already holds them.
                                authority.store(transaction, "account/authority")
                                deviceIdentity.storeNew(transaction)
                                previous?.let {
                                    transaction.put("account/recovery-handoff", it.handoff(authority))
                                    transaction.put("account/recovery-source", it.publicId())
                                }
                            }
                            // The phase is EMPTY or PENDING, so no active envelope exists. After
                            // this write the stored phase is PENDING.
                            transaction.put("account/recovery-pending", recovery.encoded())
                            setup
                        } catch (error: Throwable) {
                            // The code is closed only on failure. On success the returned setup
                            // holds it.
                            code.close()
                            throw error
                        }
                    } finally {
                        deviceIdentity.close()
                        authority.close()
                    }
                } finally {
                    state?.close()
                }
            }
        } catch (error: Throwable) {
            result?.let(access::release)
            throw error
        }
    }

    /**
     * The source must be the same realm and account, exactly one epoch earlier. For example, scope
     * epoch 5 requires source epoch 4. The pinned id must be 32 bytes and not all zero.
     */
    private fun requireSource(source: NativeRecoveryScope, pin: ByteArray) {
        require(
            source.realm == scope.realm &&
                source.account == scope.account &&
                // 2^53 - 1
                source.epoch < 9_007_199_254_740_991L &&
                source.epoch + 1L == scope.epoch &&
                pin.size == 32 &&
                pin.any { it != 0.toByte() },
        )
    }

    /**
     * For a recovered account, this checks that the stored source equals the pinned id and that
     * the handoff verifies before it reports the phase. An account provisioned without a source is
     * rejected, and an empty vault gives EMPTY.
     */
    fun recoveryPhase(
        source: NativeRecoveryScope,
        pinnedSourceId: ByteArray,
    ): NativeHardwareAccountRecoveryPhase {
        requireSource(source, pinnedSourceId)
        // Works on a private copy, which is wiped on every exit.
        val pinned = pinnedSourceId.copyOf()
        try {
            return access.transaction(IDS) { transaction ->
                state(transaction)?.use { state ->
                    var stored: ByteArray? = null
                    var handoff: ByteArray? = null
                    try {
                        stored = transaction.get("account/recovery-source") ?: throw NativeRecoveryRejected()
                        handoff = transaction.get("account/recovery-handoff") ?: throw NativeRecoveryRejected()
                        require(
                            MessageDigest.isEqual(stored, pinned) &&
                                NativeAccountAuthority.verifyHandoff(
                                    scope,
                                    state.authority.publicId(),
                                    pinned,
                                    handoff,
                                ),
                        )
                        state.phase
                    } finally {
                        stored?.fill(0)
                        handoff?.fill(0)
                    }
                } ?: NativeHardwareAccountRecoveryPhase.EMPTY
            }
        } finally {
            pinned.fill(0)
        }
    }

    /**
     * Opens the captured envelope of the earlier epoch with the entered code, which yields the
     * previous authority. It then starts or restarts a pending setup with a handoff, or returns
     * null when this device has already moved past code confirmation.
     */
    fun prepareRecovery(
        binding: NativeDeviceSigningBinding,
        source: NativeRecoveryScope,
        encodedCapsule: ByteArray,
        input: CharArray,
        pinnedSourceId: ByteArray,
    ): NativeRecoveryChallenge? {
        var capsule: ByteArray? = null
        var pinned: ByteArray? = null
        try {
            access.requireScope(vaultScope)
            requireSource(source, pinnedSourceId)
            // The capsule length must lie between 156 and 1152 bytes inclusive.
            require(encodedCapsule.size in 156 until 1153)
            capsule = encodedCapsule.copyOf()
            pinned = pinnedSourceId.copyOf()
            val captured = NativeRecoveryEnvelope.decode(capsule)
            // The capsule is accepted only if re-encoding the decoded envelope gives back
            // identical bytes.
            require(MessageDigest.isEqual(capsule, captured.encoded()))
            val code = NativeRecoveryCode.parse(input)
            return code.use {
                captured.open(source, it, pinned).use { authority ->
                    when (recoveryPhase(source, pinned)) {
                        // EMPTY and PENDING continue into prepare with the recovered authority as
                        // predecessor. The later phases only recheck the binding and return null,
                        // so retrying does not replace the pending code.
                        NativeHardwareAccountRecoveryPhase.EMPTY,
                        NativeHardwareAccountRecoveryPhase.PENDING -> prepare(binding, authority)
                        NativeHardwareAccountRecoveryPhase.CODE_CONFIRMED,
                        NativeHardwareAccountRecoveryPhase.ENROLLED -> {
                            require(binding.scope == vaultScope)
                            NativeHardwareDeviceIdentity.requireBinding(
                                vaultScope,
                                binding.publicKey(),
                                existingBinding,
                            )
                            null
                        }
                    }
                }
            }
        } finally {
            // The caller's typed code is wiped along with the local copies, even when parsing or
            // opening fails.
            input.fill('\u0000')
            capsule?.fill(0)
            pinned?.fill(0)
        }
    }

    /**
     * Throws unless the vault is PENDING and its envelope matches the expected one.
     */
    internal fun requirePending(expected: NativeRecoveryEnvelope) {
        access.transaction(IDS) { transaction ->
            state(transaction)?.use {
                require(
                    it.phase == NativeHardwareAccountRecoveryPhase.PENDING &&
                        expected.matches(it.envelope),
                )
            } ?: throw NativeRecoveryRejected()
        }
    }

    /**
     * The stored pending envelope must open with the entered code to this authority's own key. It
     * then moves from the pending key to the active key, which gives CODE_CONFIRMED.
     */
    internal fun confirm(
        expected: NativeRecoveryEnvelope,
        input: CharArray,
        lease: NativeVaultLease,
    ) {
        NativeRecoveryCode.parse(input).use { code ->
            access.transaction(IDS, lease) { transaction ->
                val current = state(transaction) ?: throw NativeRecoveryRejected()
                current.use { state ->
                    require(
                        state.phase == NativeHardwareAccountRecoveryPhase.PENDING &&
                            expected.matches(state.envelope),
                    )
                    // Opening confirms that the code is right. The opened authority is only
                    // compared with the stored one and then closed.
                    state.envelope.open(scope, code, state.authority.publicId()).use { opened ->
                        require(MessageDigest.isEqual(opened.publicKey(), state.authority.publicKey()))
                    }
                    state.identity.requireBinding(existingBinding)
                    transaction.put("account/recovery-active", state.envelope.encoded())
                    transaction.remove("account/recovery-pending")
                }
            }
        }
    }

    /**
     * Captures the CODE_CONFIRMED state under the transaction revision the hardware stage was
     * taken at, then passes its identity, authority and envelope to the enrollment preparation.
     */
    fun prepareEnrollment(
        current: NativeHardwareDeviceIdentityCurrent,
        clock: () -> Long,
        wallClock: () -> Long,
    ): NativeHardwareDeviceIdentityEnrollment {
        var captured: State? = null
        return try {
            val stage = access.hardwareIdentityStage()
            val recoveryState = access.transaction(IDS) { transaction ->
                require(stage.revision().matches(transaction.revision))
                (state(transaction) ?: throw NativeRecoveryRejected()).also { captured = it }
            }
            require(recoveryState.phase == NativeHardwareAccountRecoveryPhase.CODE_CONFIRMED)
            NativeHardwareDeviceIdentityEnrollment.prepare(
                access,
                recoveryState.identity,
                recoveryState.authority,
                recoveryState.authority.publicId(),
                recoveryState.envelope,
                stage,
                existingBinding,
                current,
                clock,
                wallClock,
            )
        } finally {
            // The captured state is closed, and access.close() is called on success and on failure
            // alike.
            captured?.close()
            access.close()
        }
    }

    /**
     * Wraps the completed device proof in a lease whose check requires the proof to match this
     * vault scope for ENROLLMENT. The lease and the proof are closed once finalizing ends.
     */
    fun finalizeEnrollment(
        completed: NativeDeviceProofCompletion<NativeDeviceCertificate>,
        stage: NativeHardwareDeviceIdentityStage,
    ): NativeRecoveryConfirmation {
        val operation = NativeVaultLease {
            completed.requireScope(vaultScope, NativeDeviceSigningPurpose.ENROLLMENT)
            true
        }
        try {
            operation.requireActive()
            return finalizeEnrollment(completed.value, stage, operation)
        } finally {
            operation.close()
            completed.close()
        }
    }

    /**
     * The stage must be this scope's current sealed stage and match the transaction revision. The
     * certificate must satisfy requireCertificate against the stored state.
     */
    fun finalizeEnrollment(
        certificate: NativeDeviceCertificate,
        stage: NativeHardwareDeviceIdentityStage,
        operationLease: NativeVaultLease? = null,
    ): NativeRecoveryConfirmation {
        operationLease?.requireActive()
        access.requireScope(vaultScope)
        require(stage.scope == vaultScope)
        val currentStage = access.hardwareIdentityStage()
        require(MessageDigest.isEqual(stage.sealedDigest(), currentStage.sealedDigest()))
        val encodedCertificate = certificate.encoded()
        access.transaction(IDS, operationLease) { transaction ->
            require(currentStage.revision().matches(transaction.revision))
            val current = state(transaction) ?: throw NativeRecoveryRejected()
            current.use { state ->
                require(
                    state.phase == NativeHardwareAccountRecoveryPhase.CODE_CONFIRMED ||
                        state.phase == NativeHardwareAccountRecoveryPhase.ENROLLED,
                )
                val parsed = requireCertificate(
                    encodedCertificate,
                    state.authority,
                    state.identity,
                    state.envelope,
                )
                state.identity.requireBinding(existingBinding)
                // A repeat call in ENROLLED writes nothing and only requires the identical
                // certificate bytes.
                if (state.certificate != null) {
                    require(
                        MessageDigest.isEqual(
                            encodedCertificate,
                            state.certificate.encoded(),
                        ),
                    )
                } else {
                    // The first enrollment writes a roster with revision 1, exactly this one
                    // device and no revocations, together with the certificate.
                    require(stage.revision().matches(transaction.revision))
                    val roster = state.authority.deviceRoster(null, listOf(parsed))
                    require(
                        roster.revision == 1L &&
                            roster.devices().size == 1 &&
                            roster.revokedDevices().isEmpty(),
                    )
                    transaction.put("account/device-certificate", encodedCertificate)
                    transaction.put("account/device-roster", roster.encoded())
                }
            }
            Unit
        }
        // Re-reads the vault in a separate transaction and returns a confirmation only if the
        // stored certificate is exactly the one just given.
        return confirmation(encodedCertificate, operationLease)
    }

    /**
     * Requires ENROLLED and a stored certificate equal to the expected bytes, then assembles the
     * confirmation from the stored authority, envelope, certificate and roster.
     */
    private fun confirmation(
        expectedCertificate: ByteArray,
        operationLease: NativeVaultLease? = null,
    ): NativeRecoveryConfirmation =
        access.transaction(IDS, operationLease) { transaction ->
            state(transaction)?.use {
                require(it.phase == NativeHardwareAccountRecoveryPhase.ENROLLED)
                val certificate = requireNotNull(it.certificate)
                require(MessageDigest.isEqual(expectedCertificate, certificate.encoded()))
                NativeRecoveryConfirmation(
                    scope,
                    it.authority.publicKey(),
                    it.envelope.encoded(),
                    certificate,
                    requireNotNull(it.roster),
                )
            } ?: throw NativeRecoveryRejected()
        }

    /**
     * Passes the setup back to access for release.
     */
    internal fun release(setup: NativeHardwareRecoverySetup) = access.release(setup)

    /**
     * Passes the setup to access.forget.
     */
    internal fun forget(setup: NativeHardwareRecoverySetup) = access.forget(setup)

    companion object {
        // Every transaction in this class opens exactly these keys, and state() reads all of them.
        private val IDS = setOf(
            "account/authority",
            "account/recovery-active",
            "account/recovery-pending",
            "account/recovery-handoff",
            "account/recovery-source",
            "account/device-identity",
            "account/device-certificate",
            "account/device-roster",
        )
    }
}
