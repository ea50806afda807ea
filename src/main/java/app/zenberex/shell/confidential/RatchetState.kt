/*
 * Holds the mutable ratchet state of one conversation. copy builds a duplicate whose arrays are
 * fresh copies, and destroy zeroes secret material in place.
 */
package app.zenberex.shell.confidential

import kotlin.collections.ArrayDeque

/**
 * The complete ratchet state — everything needed to continue the
 * conversation. [copy] makes a deep copy and [destroy] wipes its secrets.
 */
class RatchetState(
    val ad: ByteArray,
    var rk: ByteArray,
    var dhs: KeyPair,
    var dhr: ByteArray?,
    var cks: ByteArray?,
    var ckr: ByteArray?,
    var ns: Long,
    var nr: Long,
    var pn: Long,
    var kems: KemKeys?,
    var kemct: ByteArray?,
    val skipped: ArrayDeque<Skipped>,
) {
    /**
     * Each byte array held here, including every skipped entry's dh and mk, is copied, so writes
     * to the copy leave this state unchanged.
     */
    fun copy(): RatchetState = RatchetState(
        ad = ad.copyOf(),
        rk = rk.copyOf(),
        dhs = dhs.copy(),
        dhr = dhr?.copyOf(),
        cks = cks?.copyOf(),
        ckr = ckr?.copyOf(),
        ns = ns,
        nr = nr,
        pn = pn,
        kems = kems?.let { KemKeys(it.public.copyOf(), it.secret.copyOf()) },
        kemct = kemct?.copyOf(),
        skipped = ArrayDeque(skipped.map { Skipped(it.dh.copyOf(), it.n, it.mk.copyOf()) }),
    )

    fun destroy() {
        // Only rk, both chain keys and the KEM secret are zeroed; ad, dhr and kemct stay as they
        // are.
        wipe(rk, cks, ckr, kems?.secret)
        dhs.wipe()
        // Skipped message keys are zeroed but remain in the deque.
        for (s in skipped) s.mk.fill(0)
    }
}
