/*
 * Reads inventory pages, key records and ciphertext ranges from a remote legacy source over a
 * native exchange, pinned to one verified inventory head. The companion's open checks that the
 * exchange's scope, certificate and roster agree, then fetches the head and verifies it against
 * the caller's legacy point. It returns that head together with a transport bound to it. Every
 * read checks the head again both before posting and after decoding. Any failed check closes the
 * transport and its exchange, and response buffers are zeroed once parsed.
 */
package app.zenberex.shell.security

import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/** Transport-bound read oracle using the existing native exchange. */
class NativeLegacyArchive4SourceTransport private constructor(
    private val exchange: NativeLegacyArchive4Exchange,
    private val head: NativeLegacyInventoryHead4,
) : NativeLegacySourcePages4 {
    /**
     * Set once by close. After that, requireFloor throws NativeVaultLocked for every read.
     */
    private val closed = AtomicBoolean(false)

    /**
     * Any exception from the head recheck closes this transport, and with it the exchange, before
     * rethrowing.
     */
    override fun requireCurrent(sourceId: ByteArray) {
        try {
            requireFloor(sourceId)
        } catch (e: Exception) {
            close()
            throw e
        }
    }

    // Re-fetches the signed head and checks that it still names the same source.
    private fun requireFloor(sourceId: ByteArray) {
        if (closed.get()) throw NativeVaultLocked()
        // MessageDigest.isEqual compares the caller's id with the pinned head's id in constant
        // time.
        require(MessageDigest.isEqual(sourceId, head.sourceId()))
        exchange.requireActive()
        val response = exchange.post(
            NativeLegacyArchive4Target.HEAD,
            NativeFlatJson.encode(linkedMapOf<String, Any>("device" to exchange.scope.device)),
        )
        try {
            val fields = NativeFlatJson.decode(response, setOf("sourceId", "head"))
            // The wire sourceId must be the hex of the pinned id before the new head is verified
            // at all.
            require(fields["sourceId"] == NativeWire.hex(head.sourceId()))
            // The fresh head, 100 to 2048 bytes, is verified with the pinned head's legacyPublic
            // rather than the point originally passed to open.
            val current = NativeLegacyInventoryHead4.verify(
                exchange.certificate,
                exchange.roster,
                head.legacyPublic(),
                NativeWire.bytes(fields["head"] as String, 100, 2048),
            )
            require(MessageDigest.isEqual(current.sourceId(), sourceId))
            // The exchange is checked again after the round trip.
            exchange.requireActive()
        } finally {
            // Zeroed on success and on failure alike.
            response.fill(0)
        }
    }

    /**
     * Puts device and the hex sourceId first, then the caller's extra fields in insertion order.
     */
    private fun body(extra: Map<String, Any>): ByteArray {
        val m = linkedMapOf<String, Any>(
            "device" to exchange.scope.device,
            "sourceId" to NativeWire.hex(head.sourceId()),
        )
        m.putAll(extra)
        return NativeFlatJson.encode(m)
    }

    /**
     * The head is confirmed on both sides of the post. If the second check fails, the decoded
     * output is zeroed before the exception propagates, and the decoded field must be min to max
     * bytes long.
     */
    private fun request(
        target: NativeLegacyArchive4Target,
        extra: Map<String, Any>,
        field: String,
        min: Int,
        max: Int,
    ): ByteArray {
        requireCurrent(head.sourceId())
        val response = exchange.post(target, body(extra))
        try {
            val fields = NativeFlatJson.decode(response, setOf("sourceId", field))
            require(fields["sourceId"] == NativeWire.hex(head.sourceId()))
            val output = NativeWire.bytes(fields[field] as String, min, max)
            try {
                requireCurrent(head.sourceId())
            } catch (e: Exception) {
                output.fill(0)
                throw e
            }
            return output
        } finally {
            response.fill(0)
        }
    }

    /**
     * Key and artifact pages are both read from the "page" field and bounded from 40 to 65,536
     * bytes.
     */
    override fun keyPage(offset: Long) =
        request(NativeLegacyArchive4Target.KEYS, linkedMapOf("offset" to offset), "page", 40, 65_536)

    override fun artifactPage(offset: Long) =
        request(NativeLegacyArchive4Target.ARTIFACTS, linkedMapOf("offset" to offset), "page", 40, 65_536)

    override fun keyRecord(descriptor: ByteArray) = request(
        NativeLegacyArchive4Target.KEY_RECORD,
        linkedMapOf("descriptor" to NativeWire.encoded(descriptor)),
        "record",
        40,
        16_384,
    )

    override fun readCiphertext(digest: ByteArray, offset: Long, maximum: Int): ByteArray {
        // Digest is 32 bytes, offset is from 0 up to 2^53 minus 1, and maximum is from 1 to
        // 61,440. For example, with maximum 4096 the result is 1 to 4096 bytes.
        require(digest.size == 32 && offset in 0..<(1L shl 53) && maximum in 1..60 * 1024)
        return request(
            NativeLegacyArchive4Target.BLOB,
            linkedMapOf("digest" to NativeWire.hex(digest), "offset" to offset, "maximum" to maximum.toLong()),
            "bytes",
            1,
            maximum,
        )
    }

    override fun close() {
        // compareAndSet makes exchange.close run at most once, even with concurrent callers.
        if (closed.compareAndSet(false, true)) exchange.close()
    }

    override fun requireClosed() {
        // Throws IllegalStateException unless close has already run, then defers to the exchange's
        // own check.
        check(closed.get())
        exchange.requireClosed()
    }

    companion object {
        @Throws(Exception::class)
        fun open(
            exchange: NativeLegacyArchive4Exchange,
            trustedLegacyPoint: ByteArray,
        ): Pair<NativeLegacyInventoryHead4, NativeLegacyArchive4SourceTransport> {
            // Any failure closes the exchange before rethrowing, so the caller gets either a
            // transport or a closed exchange.
            try {
                exchange.requireActive()
                // The vault must be "account-authority" and the device must match the certificate.
                // The certificate scope must equal the account, epoch and realm of the exchange
                // scope, and the roster must share that scope.
                require(
                    exchange.scope.vault == "account-authority" &&
                        exchange.scope.device == exchange.certificate.device &&
                        exchange.certificate.scope == NativeRecoveryScope(
                            exchange.scope.account,
                            exchange.scope.epoch,
                            exchange.scope.realm,
                        ) &&
                        exchange.roster.scope == exchange.certificate.scope,
                )
                val response = exchange.post(
                    NativeLegacyArchive4Target.HEAD,
                    NativeFlatJson.encode(linkedMapOf("device" to exchange.scope.device)),
                )
                val verified = try {
                    val fields = NativeFlatJson.decode(response, setOf("sourceId", "head"))
                    // The head is verified against trustedLegacyPoint. Its sourceId must then
                    // match the wire field.
                    NativeLegacyInventoryHead4.verify(
                        exchange.certificate,
                        exchange.roster,
                        trustedLegacyPoint,
                        NativeWire.bytes(fields["head"] as String, 100, 2048),
                    ).also { require(fields["sourceId"] == NativeWire.hex(it.sourceId())) }
                } finally {
                    response.fill(0)
                }
                exchange.requireActive()
                return verified to NativeLegacyArchive4SourceTransport(exchange, verified)
            } catch (e: Exception) {
                exchange.close()
                throw e
            }
        }
    }
}
