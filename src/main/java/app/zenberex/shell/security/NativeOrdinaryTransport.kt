/*
 * Builds authenticated requests for a device's ordinary signing key within an account's recovery
 * scope. The constructor first checks that the vault scope, the device certificate and the roster
 * agree, and only then reads the signer's public key. registration() produces a signed proof of
 * possession for that key. registered() checks the server's reply against the same key digest.
 * request() signs a transcript of each outgoing call. Registration, reply checking and request
 * signing all rest on one key digest, which binds the scope, the device and the public key.
 */
package app.zenberex.shell.security

import java.security.MessageDigest

class NativeOrdinaryTransport(
    private val source: NativeVaultScope,
    private val certificate: NativeDeviceCertificate,
    private val roster: NativeDeviceRoster,
    private val signer: NativeOrdinarySigner,
    private val counter: () -> Long,
) {
    /**
     * Recovery scope taken from the vault scope's account, epoch and realm; the certificate and
     * the roster must carry exactly this scope.
     */
    private val scope = NativeRecoveryScope(source.account, source.epoch, source.realm)
    private val key: ByteArray

    init {
        // Only the account-authority vault may build this transport, and each require throws
        // IllegalArgumentException on a mismatch.
        require(source.vault == "account-authority")
        require(certificate.device == source.device)
        require(certificate.scope == scope)
        require(roster.scope == scope)
        // A device missing from the roster throws NativeVaultLocked instead of failing a require.
        // When the device is present, its roster entry must encode to exactly the certificate's
        // bytes, compared with MessageDigest.isEqual.
        val rostered = roster.device(source.device) ?: throw NativeVaultLocked()
        require(MessageDigest.isEqual(rostered.encoded(), certificate.encoded()))
        // The public key is read once here and reused for every digest and registration; it must
        // be exactly 91 bytes.
        key = signer.publicKey()
        require(key.size == 91)
    }

    /**
     * Hash of the device id and public key, framed under the key context of this scope;
     * registration, reply checking and request headers all use it.
     */
    fun keyDigest(): ByteArray = digest(scope, source.device, key)

    fun registration(): ByteArray {
        // The proof of possession signs the realm, device, certificate digest and key digest under
        // the possession context, so it names this exact certificate and key.
        val possession = signer.sign(
            scope.context(
                POSSESSION,
                NativeWire.frame(
                    listOf(
                        NativeRealm.bytes(source.realm),
                        source.device.ascii(),
                        certificate.digest(),
                        keyDigest(),
                    ),
                ),
            ),
        )
        // The registration body carries the raw public key and the proof, both wire-encoded.
        return NativeProtectedJson.encode(
            linkedMapOf(
                "key" to NativeWire.encoded(key),
                "proof" to NativeWire.encoded(possession),
            ),
        )
    }

    fun registered(reply: ByteArray): Long {
        val fields = NativeProtectedJson.fields(
            NativeProtectedJson.decode(reply),
            setOf("digest", "expires"),
        )
        // The reply must echo the hex form of this key's digest, otherwise the require fails.
        require(fields["digest"] == NativeWire.hex(keyDigest()))
        val expires = fields["expires"] as? Long
        // A missing or non-Long expiry, zero, a negative value, or a value at or above
        // 9007199254740992 raises NativeRatchetRejected; for example, 0 is rejected and 1 is
        // returned.
        if (expires == null || expires !in 1L..<9007199254740992L) throw NativeRatchetRejected()
        return expires
    }

    /**
     * Builds one signed POST request; the counter supplier is called once per request, and that
     * value is both signed and sent in a header.
     */
    fun request(target: NativeMessageTransportTarget, body: ByteArray): NativeOrdinaryRequest {
        require(target in TARGETS)
        // Bodies must be 2 to 8388608 bytes, and the target and size checks both run before the
        // counter is consumed.
        require(body.size in 2..8388608)
        val value = counter()
        require(value in 1L..<9007199254740992L)
        val digest = keyDigest()
        // The signature covers the key digest, the certificate digest, the roster digest and
        // revision, the counter, the path and a hash of the body, so changing any of them changes
        // the proof.
        val proof = signer.sign(
            transcript(
                scope,
                source.device,
                digest,
                certificate.digest(),
                roster.digest(),
                roster.revision,
                value,
                target.path,
                body,
            ),
        )
        // Content-Type matches the application/json string fixed into the transcript, and the
        // counter header carries the same value that was signed.
        return NativeOrdinaryRequest(
            target,
            value,
            mapOf(
                "Authorization" to "PearlOrdinary ${NativeWire.encoded(digest)}",
                "X-Pearl-Native-Counter" to value.toString(),
                "X-Pearl-Native-Proof" to NativeWire.encoded(proof),
                "Content-Type" to "application/json",
            ),
            body,
        )
    }

    companion object {
        private const val POSSESSION = "pearl/ratchet3/ordinary-possession/draft1"
        private const val KEY = "pearl/ratchet3/ordinary-key/draft1"
        private const val REQUEST = "pearl/ratchet3/ordinary-request/draft1"
        /**
         * Only these targets may be passed to request(); any other target fails its require.
         */
        val TARGETS: Set<NativeMessageTransportTarget> = setOf(
            NativeMessageTransportTarget.RATCHET3_BUNDLES,
            NativeMessageTransportTarget.RATCHET3_SEND,
            NativeMessageTransportTarget.RATCHET3_RECEIVE,
            NativeMessageTransportTarget.RATCHET3_ACK,
            NativeMessageTransportTarget.RATCHET3_PROTECTION,
            NativeMessageTransportTarget.RATCHET3_MEMBERSHIP,
            NativeMessageTransportTarget.RATCHET3_MEMBERSHIPS,
            NativeMessageTransportTarget.RATCHET3_HANDOFF,
            NativeMessageTransportTarget.RATCHET3_ANCHOR,
            NativeMessageTransportTarget.RATCHET3_PUBLISH,
            NativeMessageTransportTarget.RATCHET3_TOPUP,
            NativeMessageTransportTarget.RATCHET3_RENEW,
            NativeMessageTransportTarget.DISCOVERY_CONVERSATION,
            NativeMessageTransportTarget.DISCOVERY_MEMBERS,
            NativeMessageTransportTarget.DISCOVERY_ROSTER,
            NativeMessageTransportTarget.DISCOVERY_CHAIN,
            NativeMessageTransportTarget.CONFIRM_PENDING,
            NativeMessageTransportTarget.CONFIRM_ANSWER,
        )

        private fun String.ascii(): ByteArray = toByteArray(Charsets.US_ASCII)

        /**
         * Public, so the same key digest can be computed from a scope, device and key without a
         * transport instance.
         */
        fun digest(scope: NativeRecoveryScope, device: String, key: ByteArray): ByteArray =
            NativeWire.hash(scope.context(KEY, NativeWire.frame(listOf(device.ascii(), key))))

        /**
         * Fields are framed in this fixed order under the request context, with POST and
         * application/json hard-coded, so reordering them changes every signature.
         */
        fun transcript(
            scope: NativeRecoveryScope,
            device: String,
            key: ByteArray,
            certificate: ByteArray,
            roster: ByteArray,
            revision: Long,
            counter: Long,
            path: String,
            body: ByteArray,
        ): ByteArray = scope.context(
            REQUEST,
            NativeWire.frame(
                listOf(
                    NativeRealm.bytes(scope.realm),
                    device.ascii(),
                    key,
                    certificate,
                    roster,
                    NativeWire.long(revision),
                    NativeWire.long(counter),
                    "POST".ascii(),
                    path.ascii(),
                    NativeWire.hash(body),
                    "application/json".ascii(),
                ),
            ),
        )
    }
}
