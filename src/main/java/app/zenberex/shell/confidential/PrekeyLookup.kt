package app.zenberex.shell.confidential

/** Looks up the prekeys we have published, by id. */
interface PrekeyLookup {
    /**
     * Each lookup returns null when no prekey with that id is held.
     */
    fun oneTime(id: Long): DhPrekey?
    fun signed(id: Long): SignedPrekey?
    fun kem(id: Long): KemPrekey?
}
