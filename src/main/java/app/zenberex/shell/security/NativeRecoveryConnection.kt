/*
 * Completes a reserved profile recovery in order. It checks that access covers the target scope,
 * builds a confirmed transfer from the source's public id and stages it with the profiles. It then
 * asks the exchange for completion bytes and finishes with the transfer's accepted receipt.
 * requireActive between the steps stops the flow once access lapses, and the completion bytes are
 * zeroed either way.
 */
package app.zenberex.shell.security

internal class NativeRecoveryConnection(
    private val access: NativeVaultAccess,
    private val profiles: NativeAccountProfiles,
    private val reservation: NativeProfileRecovery,
) {
    fun complete(exchange: NativeRecoveryExchange): NativeAccountProfile {
        access.requireScope(reservation.target.scope)
        val recovery = NativeAccountRecovery(access, reservation.target.scope)
        // The id is hex text, two characters per byte; for example, "0aff" becomes 0x0A, 0xFF. A
        // null id fails requireNotNull.
        val publicId = requireNotNull(reservation.source.publicId).chunked(2).map { byte ->
            byte.toInt(16).toByte()
        }.toByteArray()
        val transfer = NativeRecoveryTransfer.confirmed(recovery, publicId)
        val confirmation = profiles.stageRecovery(reservation, transfer)
        access.requireActive()
        val completion = exchange.completion(transfer)
        try {
            access.requireActive()
            val profile = profiles.finishRecovery(confirmation, transfer.acceptReceipt(completion))
            access.requireActive()
            return profile
        } finally {
            completion.fill(0)
        }
    }
}
