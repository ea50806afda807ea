/*
 * Validates batch arguments before batch reads and commits. scopes() accepts 1 to 3 scopes that
 * share account, device, epoch and realm and whose vaults all come from one role family.
 * requests() adds a cap of 512 ids across the batch and then runs NativeVaultTransaction.validate
 * on each scope. changes() ties the changed scopes to the expected ones and caps the total body
 * bytes. Any violation throws IllegalArgumentException from require.
 */
package app.zenberex.shell.security

internal object NativeVaultBatchBounds {
    fun scopes(scopes: Set<NativeVaultScope>) {
        // An empty set fails here before first() could throw. Being a set, duplicate scopes
        // collapse before they are counted.
        require(scopes.size in 1..3)
        val first = scopes.first()
        // All scopes in a batch must share one role family, chosen by the first scope's vault.
        val roles = (
            if (first.vault in NativeOrdinaryCustody.ROLES.values) {
                NativeOrdinaryCustody.ROLES
            } else {
                NativeAccountPermit.DERIVED_ROLES
            }
            ).values
        // The check includes the first scope itself, so a first vault in neither family fails. A
        // mixed batch fails whichever scope happens to come first.
        require(
            scopes.all {
                it.account == first.account &&
                    it.device == first.device &&
                    it.epoch == first.epoch &&
                    it.realm == first.realm &&
                    it.vault in roles
            },
        )
    }

    fun requests(requests: Map<NativeVaultScope, Set<String>>) {
        scopes(requests.keys)
        // For example, two scopes with 300 and 250 ids total 550 and fail.
        require(requests.values.sumOf { it.size }.toLong() <= 512)
        for ((scope, ids) in requests) NativeVaultTransaction.validate(scope, ids)
    }

    fun changes(
        expected: Map<NativeVaultScope, NativeVaultRevision?>,
        changes: Map<NativeVaultScope, Map<String, NativeVaultBox?>>,
    ) {
        scopes(expected.keys)
        // Every changed scope needs an expected entry, but expected may list scopes that have no
        // changes.
        require(changes.keys.all(expected::containsKey))
        // With no changes, the id and byte limits are skipped, so only the expected scopes are
        // checked.
        if (changes.isEmpty()) return
        requests(changes.mapValues { it.value.keys })
        // Deleted rows (null boxes) count as zero bytes. body() copies each ciphertext just to
        // measure it.
        require(changes.values.sumOf { rows -> rows.values.sumOf { it?.body()?.size ?: 0 }.toLong() } <= 16_785_408L)
    }
}
