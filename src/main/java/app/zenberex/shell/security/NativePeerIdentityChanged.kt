/*
 * Exception signalling that the native peer needs a verified identity transition before
 * continuing.
 */
package app.zenberex.shell.security

class NativePeerIdentityChanged internal constructor() : IllegalStateException(
    "native peer requires a verified identity transition",
)
