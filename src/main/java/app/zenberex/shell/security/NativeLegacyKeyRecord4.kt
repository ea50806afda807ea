/*
 * Decodes and validates a six-part legacy key record, where the descriptor's surface decides which
 * other parts may hold data. Surfaces that wrap a key must carry a sealer name, a sealer public
 * point and an envelope whose fields are checked here; business surfaces also carry a business
 * record that must agree with the descriptor's epoch and public point. Any broken rule throws, so
 * a returned record has passed every check for its surface.
 */
package app.zenberex.shell.security

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import kotlin.text.Charsets
import kotlin.text.Regex

class NativeLegacyKeyRecord4 private constructor(
    val descriptor: NativeLegacyKeyDescriptor,
    val wrapped: String,
    val sealer: String,
    val sealerPublic: ByteArray,
    val business: NativeLegacyBusinessRecord4?,
) {
    companion object {
        /**
         * Decodes strictly as UTF-8, throwing on malformed or unmappable input instead of
         * substituting characters; the maximum counts bytes, not characters.
         */
        private fun text(bytes: ByteArray, maximum: Int): String {
            require(bytes.size <= maximum)
            return Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        }

        fun decode(bytes: ByteArray): NativeLegacyKeyRecord4 {
            val records = NativeLegacyArchiveChunks.parts(bytes, 6, 16 * 1024)
            val descriptor = NativeLegacyKeyDescriptor.decode(records[0])
            val wrapped = text(records[1], 4096)
            val sealer = text(records[3], 128)
            // Part 2 must be empty for every surface.
            require(records[2].isEmpty())
            when (descriptor.surface) {
                NativeLegacyKeySurface.IDENTITY,
                NativeLegacyKeySurface.SIGNING_IDENTITY,
                -> require(
                    wrapped.isEmpty() &&
                        sealer.isEmpty() &&
                        records[4].isEmpty() &&
                        records[5].isEmpty(),
                )
                // BOOK may carry wrapped text without a sealer, and no envelope check applies to
                // it.
                NativeLegacyKeySurface.BOOK -> require(
                    sealer.isEmpty() &&
                        records[4].isEmpty() &&
                        records[5].isEmpty(),
                )
                NativeLegacyKeySurface.CONVERSATION,
                NativeLegacyKeySurface.POST,
                NativeLegacyKeySurface.PETITION,
                NativeLegacyKeySurface.BUSINESS_IDENTITY,
                NativeLegacyKeySurface.BUSINESS_TEAM,
                -> {
                    require(Regex("[A-Za-z0-9_-]{1,128}").matches(sealer))
                    NativeLegacyIdentity.requirePoint(records[4])
                    val envelope = NativeArrivalEpoch.envelope(wrapped)
                    // The envelope must name the same sealer as the record.
                    require(envelope["by"] == sealer)
                    // Version 2 envelopes are accepted only for conversations and only when from
                    // is below the descriptor epoch; a missing or non-Long from throws.
                    if (envelope["v"] == 2L) {
                        require(
                            descriptor.surface == NativeLegacyKeySurface.CONVERSATION &&
                                (envelope["from"] as Long) < descriptor.epoch,
                        )
                    }
                    NativeWire.bytes(envelope["iv"] as String, 12, 12)
                    // The ciphertext bounds passed here are 48 to 528 for the two business
                    // surfaces and 48 to 48 for the rest.
                    NativeWire.bytes(
                        envelope["ct"] as String,
                        48,
                        when (descriptor.surface) {
                            NativeLegacyKeySurface.BUSINESS_IDENTITY,
                            NativeLegacyKeySurface.BUSINESS_TEAM,
                            -> 528
                            else -> 48
                        },
                    )
                }
                // These surfaces cannot be restored from a record and are rejected outright.
                NativeLegacyKeySurface.LOCAL_SECRET,
                NativeLegacyKeySurface.ANONYMOUS_NOTICE,
                -> throw NativeRecoveryRejected()
            }
            val business = when (descriptor.surface) {
                NativeLegacyKeySurface.BUSINESS_IDENTITY,
                NativeLegacyKeySurface.BUSINESS_TEAM,
                -> NativeLegacyBusinessRecord4.decode(records[5])
                else -> records[5].also {
                    require(it.isEmpty())
                }.let { null }
            }
            business?.let {
                require(descriptor.epoch <= it.latestEpoch)
                if (descriptor.surface == NativeLegacyKeySurface.BUSINESS_IDENTITY) {
                    require(
                        MessageDigest.isEqual(
                            descriptor.publicPoint(),
                            it.desiredPublic(),
                        ),
                    )
                }
                // At the latest epoch, the latest public key must already equal the desired one,
                // and both chains must match in length and digest.
                if (descriptor.epoch == it.latestEpoch) {
                    require(
                        MessageDigest.isEqual(it.latestPublic(), it.desiredPublic()) &&
                            it.latestChain.length == it.rowChain.length &&
                            MessageDigest.isEqual(
                                it.latestChain.digest(),
                                it.rowChain.digest(),
                            ),
                    )
                }
            }
            return NativeLegacyKeyRecord4(
                descriptor,
                wrapped,
                sealer,
                records[4],
                business,
            )
        }
    }
}
