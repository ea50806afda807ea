/*
 * Binds a public point to a realm and account, recording how the binding was established
 * (provenance) and a 32-byte digest of what it was checked against. Three factories build pins:
 * matching a retained point, matching a retained 32-byte hash of the point, or accepting a
 * possession-proved point. decodeSealed parses the stored form. Construction copies the byte
 * inputs, frames them under the "PLP1" tag, and hashes that framing under a domain label. It then
 * validates realm, account, digest length and point, so no instance exists with invalid fields.
 * Accessors hand out copies, leaving the encoding and digest fixed for the object's life.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.security.MessageDigest

class NativeLegacyTrustedPin private constructor(
    val realm: String,
    val account: String,
    point: ByteArray,
    val provenance: NativeLegacyPinProvenance,
    sourceDigest: ByteArray,
) {
    /**
     * Copying here means later changes to the caller's arrays cannot change the point that encoded
     * and digest were computed from.
     */
    private val point = point.copyOf()

    private val sourceDigest = sourceDigest.copyOf()

    private val encoded: ByteArray
    private val digest: ByteArray

    fun publicPoint(): ByteArray = point.copyOf()

    fun enrollmentDigest(): ByteArray = digest.copyOf()

    init {
        // Provenance is stored as its enum ordinal, so reordering NativeLegacyPinProvenance would
        // change every encoding and digest and alter how existing encodings decode.
        encoded = NativeWire.frame(
            listOf(
                "PLP1".toByteArray(Charsets.US_ASCII),
                realm.toByteArray(Charsets.US_ASCII),
                account.toByteArray(Charsets.US_ASCII),
                this.point,
                byteArrayOf(provenance.ordinal.toByte()),
                this.sourceDigest,
            ),
        )
        digest = NativeWire.hash(
            NativeWire.frame(
                listOf(
                    "pearl/legacy-source/independent-pin/v1".toByteArray(Charsets.US_ASCII),
                    encoded,
                ),
            ),
        )
        NativeRealm.requireCanonical(realm)
        // The account must be 1 to 128 letters, digits, underscores or hyphens. decodeSealed
        // accepts any printable ASCII up to 128 bytes but then fails here for other characters.
        require(account.matches(Regex("[A-Za-z0-9_-]{1,128}")))
        require(sourceDigest.size == 32)
        NativeLegacyIdentity.requirePoint(this.point)
    }

    fun encoded(): ByteArray = encoded.copyOf()

    /**
     * Throws unless the scope's realm and account are exactly this pin's.
     */
    fun requireScope(scope: NativeVaultScope) {
        require(scope.realm == realm && scope.account == account)
    }

    companion object {
        const val MAX_ENCODING = 1024

        @Suppress("LongParameterList")
        fun compareRetainedPublic(
            realm: String,
            account: String,
            candidate: ByteArray,
            retainedRealm: String,
            retainedAccount: String,
            retainedPoint: ByteArray,
            provenance: NativeLegacyPinProvenance,
        ): NativeLegacyTrustedPin {
            require(
                provenance != NativeLegacyPinProvenance.PAPER_FINGERPRINT &&
                    realm == retainedRealm &&
                    account == retainedAccount,
            )
            NativeLegacyIdentity.requirePoint(candidate)
            NativeLegacyIdentity.requirePoint(retainedPoint)
            require(MessageDigest.isEqual(candidate, retainedPoint))
            return NativeLegacyTrustedPin(
                realm = realm,
                account = account,
                point = candidate,
                provenance = provenance,
                sourceDigest = NativeWire.hash(
                    NativeWire.frame(
                        listOf(
                            retainedRealm.toByteArray(Charsets.US_ASCII),
                            retainedAccount.toByteArray(Charsets.US_ASCII),
                            retainedPoint,
                        ),
                    ),
                ),
            )
        }

        @Suppress("LongParameterList")
        fun compareRetainedFingerprint(
            realm: String,
            account: String,
            candidate: ByteArray,
            retainedRealm: String,
            retainedAccount: String,
            retainedFingerprint: ByteArray,
        ): NativeLegacyTrustedPin {
            require(
                realm == retainedRealm &&
                    account == retainedAccount &&
                    retainedFingerprint.size == 32,
            )
            NativeLegacyIdentity.requirePoint(candidate)
            val observed = NativeWire.hash(candidate)
            require(MessageDigest.isEqual(observed, retainedFingerprint))
            return NativeLegacyTrustedPin(
                realm = realm,
                account = account,
                point = candidate,
                provenance = NativeLegacyPinProvenance.PAPER_FINGERPRINT,
                sourceDigest = NativeWire.hash(
                    NativeWire.frame(
                        listOf(
                            retainedRealm.toByteArray(Charsets.US_ASCII),
                            retainedAccount.toByteArray(Charsets.US_ASCII),
                            retainedFingerprint,
                        ),
                    ),
                ),
            )
        }

        /**
         * No comparison is made here: the only requirement is a valid point, and the source digest
         * frames the pin's own realm, account and point.
         */
        internal fun possessionProved(
            realm: String,
            account: String,
            proved: ByteArray,
        ): NativeLegacyTrustedPin {
            NativeLegacyIdentity.requirePoint(proved)
            return NativeLegacyTrustedPin(
                realm = realm,
                account = account,
                point = proved,
                provenance = NativeLegacyPinProvenance.POSSESSION_PROOF,
                sourceDigest = NativeWire.hash(
                    NativeWire.frame(
                        listOf(
                            realm.toByteArray(Charsets.US_ASCII),
                            account.toByteArray(Charsets.US_ASCII),
                            proved,
                        ),
                    ),
                ),
            )
        }

        /**
         * Reads each field as a 4-byte big-endian length followed by that many bytes, in the order
         * the constructor encodes them.
         */
        internal fun decodeSealed(input: ByteArray): NativeLegacyTrustedPin {
            require(input.size in 130..MAX_ENCODING)
            val buffer = ByteBuffer.wrap(input)
            val magic = buffer.part(4, 4)
            require(magic.contentEquals("PLP1".toByteArray(Charsets.US_ASCII)))
            fun ascii(maximum: Int): String {
                val value = buffer.part(1, maximum)
                // Realm and account bytes must be printable ASCII without spaces (0x21 to 0x7e).
                require(value.all { it in 0x21..0x7e })
                return String(value, Charsets.US_ASCII)
            }
            val realm = ascii(512)
            val account = ascii(128)
            val point = buffer.part(65, 65)
            // A stored byte above 127 becomes negative after toInt and fails the index check.
            val provenanceOrdinal = buffer.part(1, 1)[0].toInt()
            require(provenanceOrdinal in NativeLegacyPinProvenance.entries.indices)
            val sourceDigest = buffer.part(32, 32)
            // Trailing bytes are rejected, and the later re-encoding comparison rejects any input
            // that does not round-trip to the same bytes.
            require(!buffer.hasRemaining())
            val value = NativeLegacyTrustedPin(
                realm = realm,
                account = account,
                point = point,
                provenance =
                    NativeLegacyPinProvenance.entries[provenanceOrdinal],
                sourceDigest = sourceDigest,
            )
            require(MessageDigest.isEqual(input, value.encoded()))
            return value
        }

        /**
         * The length is checked against both the field's bounds and the remaining bytes before
         * allocating. For example, a declared size of 20 with 10 bytes left is rejected.
         */
        private fun ByteBuffer.part(minimum: Int, maximum: Int): ByteArray {
            require(remaining() >= 4)
            val size = int
            require(size in minimum..maximum && size <= remaining())
            return ByteArray(size).also { get(it) }
        }
    }
}
