/*
 * Thrown when a stored draft1 native draft must be explicitly transitioned before it can be used.
 */
package app.zenberex.shell.security

class NativeRatchetLegacyDraftRequiresTransition :
    IllegalStateException("stored native draft1 requires explicit transition")
