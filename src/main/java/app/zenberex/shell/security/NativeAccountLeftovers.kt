/*
 * Lists the vault names tied to an account-authority scope, and narrows keystore aliases and file
 * names to those whose storage id belongs to that account.
 */
package app.zenberex.shell.security

object NativeAccountLeftovers {
    val vaults = listOf(
        "account-authority",
        "ordinary-d1",
        "legacy-pin-d1",
        "legacy-migration-d1",
    ) + NativeAccountPermit.ROLES + NativeAccountPermit.DERIVED_ROLES.values +
        NativeOrdinaryCustody.ROLES.values

    val folders = listOf(
        "native-vault-v1",
        "native-device-signing-v1",
        "native-ordinary-v1",
    )

    private val uses = listOf(
        "vault",
        "device-signing",
        "ordinary",
        "ordinary-sign",
        "bundle-sign",
    )

    fun scopes(scope: NativeVaultScope): List<NativeVaultScope> {
        require(scope.vault == "account-authority")
        // distinct drops names repeated across the fixed list and the role collections, so each
        // vault yields one scope.
        return vaults.distinct().map { vault -> scope.copy(vault = vault) }
    }

    fun ids(scope: NativeVaultScope): Set<String> = scopes(scope).map(NativeVaultScope::storageId).toSet()

    fun aliases(scope: NativeVaultScope, held: Collection<String>): List<String> {
        val allowed = ids(scope)
        // With X one of the account's storage ids, "pearl.native-ordinary.v1.X" is kept because it
        // has a listed prefix and X follows its last dot. An alias with an unlisted use, or with
        // another id, is dropped.
        return held.filter { alias ->
            uses.any { use ->
                alias.startsWith("pearl.native-$use.v1.") && alias.substringAfterLast('.') in allowed
            }
        }.sorted()
    }

    fun files(scope: NativeVaultScope, names: Collection<String>): Pair<List<String>, List<String>> {
        val allowed = ids(scope)
        // A name is kept only if it contains a dot and its text before the first dot is an account
        // storage id.
        val scoped = names.filter { name ->
            name.substringBefore('.') in allowed && name.contains('.')
        }.sorted()
        // Splits the sorted names into data files and ".lock" files; for id X, "X.lock" goes to
        // the second list.
        return scoped.filterNot { it.endsWith(".lock") } to scoped.filter { it.endsWith(".lock") }
    }
}
