package app.zenberex.shell.security

import java.nio.ByteBuffer

class NativeRatchet3Messaging(
    private val stores: NativeMessagingVaults,
    private val identity: (ByteArray) -> ByteArray = stores::sign,
) {
    private val local = stores.localMessagingScope()
    private val localScope = NativeRecoveryScope(local.account, local.epoch, local.realm)

    private fun hex(bytes: ByteArray): String = NativeRatchet3.hex(bytes)

    private fun party(roster: NativeDeviceRoster, certificate: NativeDeviceCertificate) =
        NativeRatchetParty(
            roster.scope,
            certificate.device,
            hex(certificate.digest()),
            roster.revision,
            hex(roster.digest()),
        )

    private fun localParty(): NativeRatchetParty {
        val roster = stores.localDeviceRoster()
        // A roster without the local device is treated as a locked vault.
        val certificate = roster.device(local.device) ?: throw NativeVaultLocked()
        return party(roster, certificate)
    }

    private fun isLocal(party: NativeRatchetParty): Boolean =
        party.scope == localScope && party.device == local.device

    private fun stateId(binding: NativeRatchetBinding): String =
        "ratchet3/state/${hex(binding.digest())}"

    private fun startId(binding: NativeRatchetBinding): String =
        "ratchet3/start/${hex(binding.digest())}"

    private fun replayId(binding: NativeRatchetBinding, messageId: String): String =
        "ratchet3/replay/${hex(binding.digest())}/$messageId"

    private fun bundleId(id: String): String = "ratchet3/bundle/$id"

    private fun oneTimeId(id: String, index: Int): String = "ratchet3/one-time/$id/$index"

    private fun reserveId(id: String): String = "ratchet3/reserve/$id"

    /** Every vault key owned by a bundle entry. */
    private fun held(entry: BundleIndex): List<String> =
        listOf(bundleId(entry.id), reserveId(entry.id)) +
            (0 until entry.count).map { oneTimeId(entry.id, it) }

    private class Reserve(val published: Int, val leaves: List<ByteArray>)

    private fun readReserve(bytes: ByteArray): Reserve = try {
        val input = ByteBuffer.wrap(bytes)
        /**
         * Layout: magic, version 1, published, retained count, then 32-byte leaves. For 100 leaves
         * that is 16 + 3200 bytes, with nothing trailing. Short input fails the read.
         */
        require(input.int == 1347572306 && input.int == 1)
        val published = input.int
        val retained = input.int
        /**
         * Enforces 0 ≤ published ≤ retained ≤ 100.
         */
        require(retained in 0..100 && published in 0..retained)
        val leaves = ArrayList<ByteArray>(retained)
        repeat(retained) { leaves += ByteArray(32).also(input::get) }
        Reserve(published, leaves).also { require(!input.hasRemaining()) }
    } finally {
        // The caller's array is wiped even when parsing fails, so it must not be reused.
        bytes.fill(0)
    }

    private fun reserve(published: Int, leaves: List<ByteArray>): ByteArray =
        NativeRatchetCrypto.frame {
            writeInt(1347572306)
            writeInt(1)
            writeInt(published)
            writeInt(leaves.size)
            for (leaf in leaves) write(leaf)
        }

    private fun readBundles(transaction: NativeVaultTransaction): List<BundleIndex> {
        val encoded = transaction.get(BUNDLES) ?: return emptyList()
        return try {
            val input = ByteBuffer.wrap(encoded)
            // Each entry takes 76 bytes: a 32-byte id, a 32-byte digest, an 8-byte keepUntil and a
            // 4-byte count, after a 12-byte header.
            require(input.int == 1347568201 && input.int == 1)
            val count = input.int
            require(count in 0..4)
            (0 until count).map {
                val id = ByteArray(32).also(input::get).let(::hex)
                val digest = ByteArray(32).also(input::get).let(::hex)
                BundleIndex(id, digest, input.long, input.int)
            }.also { require(!input.hasRemaining()) }
        } finally {
            encoded.fill(0)
        }
    }

    private fun writeBundles(
        transaction: NativeVaultTransaction,
        entries: List<BundleIndex>,
    ) {
        require(entries.size <= 4)
        transaction.put(
            BUNDLES,
            NativeRatchetCrypto.frame {
                writeInt(1347568201)
                writeInt(1)
                writeInt(entries.size)
                for (entry in entries) {
                    write(NativeRatchet3.unhex(entry.id, 32))
                    write(NativeRatchet3.unhex(entry.digest, 32))
                    writeLong(entry.keepUntil)
                    writeInt(entry.count)
                }
            },
        )
    }

    fun prepareBundle(
        now: Long,
        oneTime: Int = 100,
        lifetime: Long = DEFAULT_LIFETIME,
    ): NativeRatchet3BundleDraft {
        stores.requireActive()
        val certificate = stores.localDeviceRoster().device(local.device)
            ?: throw NativeVaultLocked()
        return NativeRatchet3BundleDraft.generate(
            localScope,
            local.device,
            hex(certificate.digest()),
            now,
            now + lifetime,
            oneTime,
        )
    }

    class Publication(
        val signed: ByteArray,
        val offers: List<NativeRatchet3OneTimeOffer>,
    )

    fun installBundle(
        draft: NativeRatchet3BundleDraft,
        signature: ByteArray,
        now: Long,
        delegation: ByteArray? = null,
        publish: Int = DEFAULT_ONE_TIME,
    ): Publication {
        val certificate = stores.localDeviceRoster().device(local.device)
            ?: throw NativeVaultLocked()
        draft.complete(
            signature,
            certificate,
            now,
            delegation,
        ).use { secrets ->
            val bundle = secrets.signed.bundle
            val previous = stores.messageState.transaction(setOf(BUNDLES)) { readBundles(it) }
            // A repeated bundle id would overwrite its keys and leave two index entries with one
            // id.
            require(previous.none { it.id == bundle.id })
            // Keep the newest unexpired bundles; the rest are evicted with all their keys.
            val retained = previous.filter { now < it.keepUntil }
                .sortedBy { it.keepUntil }
                .takeLast(3)
            // Anything not retained, whether expired or older than the three newest, loses its
            // bundle, reserve and every one-time key. Three kept plus the new entry stays within
            // the four-entry cap of the index.
            val evicted = previous.filter { old -> retained.none { it.id == old.id } }
            val evictedIds = evicted.flatMap(::held)
            val ownedIds = setOf(bundleId(bundle.id), reserveId(bundle.id)) +
                draft.oneTime.map { oneTimeId(bundle.id, it.index) }
            // Capped at the draft's size: publish 50 with 100 one-time keys publishes 50. A
            // negative request fails the next check.
            val published = minOf(publish, draft.oneTime.size)
            require(published >= 0)
            // The key set must name every key written or removed, including those of evicted
            // bundles.
            stores.messageState.transaction(
                setOf(BUNDLES) + ownedIds + evictedIds,
            ) { transaction ->
                if (readBundles(transaction) != previous) throw NativeVaultConflict()
                // Serialized secrets are zeroed whether or not the put succeeds.
                secrets.encoded().let { encoded ->
                    try {
                        transaction.put(bundleId(bundle.id), encoded)
                    } finally {
                        encoded.fill(0)
                    }
                }
                draft.oneTime.forEach { prekey ->
                    prekey.encoded().let { encoded ->
                        try {
                            transaction.put(oneTimeId(bundle.id, prekey.index), encoded)
                        } finally {
                            encoded.fill(0)
                        }
                    }
                }
                transaction.put(reserveId(bundle.id), reserve(published, draft.leaves()))
                evictedIds.forEach(transaction::remove)
                // Entries are kept seven days (604,800,000 ms) past bundle expiry.
                writeBundles(
                    transaction,
                    retained + BundleIndex(
                        bundle.id,
                        hex(secrets.signed.digest),
                        bundle.expires + (7L * 24L * 60L * 60L * 1_000L),
                        bundle.oneTimeCount,
                    ),
                )
            }
            // Only the first published offers are returned. The remaining one-time keys stay
            // stored under the bundle.
            return Publication(secrets.signed.signed(), draft.offers().take(published))
        }
    }

    fun prepareDelegation(
        delegate: ByteArray,
        now: Long,
    ): NativeRatchet3Delegation {
        stores.requireActive()
        val certificate = stores.localDeviceRoster().device(local.device)
            ?: throw NativeVaultLocked()
        return NativeRatchet3Delegation(
            certificate.scope,
            local.device,
            hex(certificate.digest()),
            delegate,
            now,
            now + (90L * 24L * 60L * 60L * 1_000L),
        )
    }

    fun installDelegation(signed: ByteArray, now: Long): NativeRatchet3Delegation {
        stores.requireActive()
        val certificate = stores.localDeviceRoster().device(local.device)
            ?: throw NativeVaultLocked()
        val verified = NativeRatchet3Delegation.verify(signed, certificate)
        // The window includes issued and excludes notAfter.
        require(now in verified.issued until verified.notAfter)
        stores.messageState.transaction(setOf(DELEGATION)) {
            it.put(DELEGATION, signed)
        }
        return verified
    }

    fun delegation(now: Long): Pair<NativeRatchet3Delegation, ByteArray>? {
        val signed = stores.messageState.transaction(setOf(DELEGATION)) {
            it.get(DELEGATION)
        } ?: return null
        val certificate = stores.localDeviceRoster().device(local.device)
            ?: return null
        return try {
            val delegation = NativeRatchet3Delegation.verify(signed, certificate)
            // Returns null rather than throwing when nothing is stored, the local certificate is
            // gone, verification is rejected or the delegation has expired. Only notAfter is
            // checked here.
            if (now < delegation.notAfter) delegation to signed else null
        } catch (_: NativeRatchet3Rejected) {
            null
        }
    }

    companion object {
        private const val ANCHOR = "ratchet3/anchor"
        private const val BUNDLES = "ratchet3/bundles"
        const val CHUNK = 32
        /**
         * 14 days: 14 × 86,400,000 ms.
         */
        const val DEFAULT_LIFETIME = 1_209_600_000L
        const val DEFAULT_ONE_TIME = 50
        private const val DELEGATION = "ratchet3/delegation"
        const val MAX_FANOUT = 4096
        const val MAX_OUTBOX = 511
        private const val OUTBOX = "ratchet3/outbox"
        private const val READ_CHUNK = 256
        private const val ROSTER_CHUNK = 128
        private val ZERO = "0".repeat(64)
    }
}
