/*
 * Signals an encrypted chain too large to parse in memory.
 */
package app.zenberex.shell.security

internal class NativeLegacyBusinessChainExtractionDeferred :
    IllegalStateException("legacy business chain preserved; extraction requires bounded streaming")
