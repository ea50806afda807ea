/*
 * An IllegalStateException with a fixed message saying an unbound native draft needs an explicit
 * migration.
 */
package app.zenberex.shell.security

class NativeRealmMigrationRequired : IllegalStateException(
    "unbound native draft requires an explicit migration"
)
