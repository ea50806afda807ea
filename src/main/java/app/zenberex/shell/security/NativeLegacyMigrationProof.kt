/*
 * Binds a legacy archive receipt, device certificate and roster into one signing context, then
 * accepts a device signature over it inside a time window. create checks scopes and sizes, derives
 * the context and takes the native root. establishDetached must find that root locked before
 * requireActive, proofContext or complete will succeed. complete returns the signed record, and
 * close wipes the nonce and closes any root still held.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer

class NativeLegacyMigrationProof private constructor(
    val scope: NativeRecoveryScope,
    val certificate: NativeDeviceCertificate,
    val roster: NativeDeviceRoster,
    private val archive: NativeLegacyArchiveReceipt,
    private val id: String,
    private val nonce: ByteArray,
    private val context: ByteArray,
    private val started: Long,
    private val deadline: Long,
    private var source: NativeVaultAccess?,
) : AutoCloseable {
    private var closed = false
    private var completed = false
    /**
     * Set only by establishDetached when the root reports locked; together with a null source it
     * gates requireActive and every call built on it.
     */
    private var detached = false

    @Synchronized
    fun requireDetached() {
        if (closed || !detached || source != null) throw NativeVaultLocked()
    }

    @Synchronized
    internal fun establishDetached() {
        check(!closed && !detached)
        val root = requireNotNull(source)
        try {
            root.requireActive()
        } catch (_: NativeVaultLocked) {
            // A locked root leaves the proof detached from it.
            source = null
            detached = true
            return
        } catch (failure: Exception) {
            close()
            throw failure
        }
        // An active root is refused: both it and this proof are closed, so the caller has to start
        // again with a locked root.
        try { root.close() } finally { close() }
        throw IllegalStateException("migration signing requires a closed native root")
    }

    @Synchronized
    fun requireActive(now: Long) {
        requireDetached()
        // The window is [started, deadline). For example, with started 100 and deadline 150, now
        // 149 gives 49, which is inside 0 until 50; now 150 gives 50 and closes the proof.
        if (now - started !in 0 until deadline - started) {
            close()
            throw NativeVaultLocked()
        }
    }

    @Synchronized
    fun proofContext(now: Long): ByteArray {
        requireActive(now)
        check(!completed)
        return context.copyOf()
    }

    @Synchronized
    fun signingRecord(): ByteArray {
        // Unlike complete, this needs neither detachment nor the deadline, and its record has no
        // signature.
        check(!closed && !completed)
        return NativeFlatJson.encode(linkedMapOf(
            "account" to scope.account,
            "device" to certificate.device,
            "challengeId" to id,
            "nonce" to NativeWire.encoded(nonce),
            "archive" to NativeWire.encoded(archive.encryptedArchive()),
        ))
    }

    @Synchronized
    fun complete(signature: ByteArray, now: Long): ByteArray {
        requireActive(now)
        check(!completed)
        // The signature is checked against the derived context, not the JSON record; a mismatch
        // throws IllegalArgumentException and leaves the proof open.
        require(NativeP256.verify(certificate.signingPublic(), context, signature))
        val record = NativeFlatJson.encode(linkedMapOf(
            "account" to scope.account,
            "device" to certificate.device,
            "challengeId" to id,
            "nonce" to NativeWire.encoded(nonce),
            "signature" to NativeWire.encoded(signature),
            "archive" to NativeWire.encoded(archive.encryptedArchive()),
        ))
        completed = true
        // The nonce is already encoded in the record, so it is wiped here; completed then makes
        // proofContext, signingRecord and complete fail.
        nonce.fill(0)
        return record
    }

    @Synchronized
    override fun close() {
        closed = true
        nonce.fill(0)
        // The field is cleared before the old root is closed, so a second close finds null and
        // closes nothing.
        source.also { source = null }?.close()
    }

    companion object {
        internal fun create(
            archive: NativeLegacyArchiveReceipt,
            certificate: NativeDeviceCertificate,
            roster: NativeDeviceRoster,
            id: String,
            nonce: ByteArray,
            started: Long,
            deadline: Long,
            source: NativeVaultAccess,
        ): NativeLegacyMigrationProof {
            require(archive.scope == certificate.scope && archive.scope == roster.scope)
            // id must be exactly 64 lowercase hex digits so that it decodes to 32 bytes below.
            require(Regex("[0-9a-f]{64}").matches(id) && nonce.size == 32)
            // The window must be positive and no longer than 60_000_000_000 in the units of
            // started.
            require(deadline - started in 1..60_000_000_000L)
            val account = archive.scope.account
            source.requireScope(NativeVaultScope(
                account,
                certificate.device,
                "account-authority",
                archive.scope.epoch,
                archive.scope.realm,
            ))
            val binding = archive.scope.context(
                "pearl/legacy-migration/binding/draft2",
                NativeWire.frame(listOf(
                    certificate.device.toByteArray(Charsets.US_ASCII),
                    archive.authorityId(),
                    roster.digest(),
                    NativeWire.long(roster.revision),
                    certificate.digest(),
                    archive.capsuleDigest(),
                    archive.legacyPublic(),
                    archive.inventoryDigest(),
                    ByteBuffer.allocate(8).putLong(archive.keyCount.toLong()).array(),
                    archive.archiveDigest(),
                )),
            )
            // Each pair of hex digits becomes one byte; for example, "0aff…" gives 0x0a and then
            // 0xff, which is -1 as a signed byte.
            val idBytes = ByteArray(32) { id.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
            val context = archive.scope.context(
                "pearl/legacy-migration/completion/draft2",
                NativeWire.frame(listOf(binding, idBytes, NativeWire.hash(nonce))),
            )
            // The copies let close and complete wipe the nonce without touching the caller's
            // array.
            return NativeLegacyMigrationProof(
                archive.scope,
                certificate,
                roster,
                archive,
                id,
                nonce.copyOf(),
                context.copyOf(),
                started,
                deadline,
                source,
            )
        }
    }
}
