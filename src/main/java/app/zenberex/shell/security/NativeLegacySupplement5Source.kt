/*
 * Contract for a closable source of legacy supplements. It enumerates descriptors, returns bounded
 * reads at an offset, supplies a floor value, and exposes readback hooks keyed by an expected
 * inventory and a position.
 */
package app.zenberex.shell.security

interface NativeLegacySupplement5Source : AutoCloseable {

    val scope: NativeRecoveryScope

    val incomplete: Long

    fun requireCurrent()

    fun descriptors(): Iterator<NativeLegacySupplement5Descriptor>

    fun read(
        descriptor: NativeLegacySupplement5Descriptor,
        offset: Long,
        maximum: Int,
    ): ByteArray

    fun sourceFloor(): ByteArray

    fun beginReadback(
        expectedInventory: ByteArray,
        ordinal: Long,
        offset: Long,
    )

    fun finishReadback(expectedInventory: ByteArray)

    fun requireClosed()
}
