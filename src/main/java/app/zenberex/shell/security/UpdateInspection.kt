/*
 * Inspection result for a staged file; construction throws for a REJECTED disposition.
 */
package app.zenberex.shell.security

internal data class UpdateInspection(val identity: UpdateIdentity, val disposition: UpdateDisposition) {
    init { require(disposition != UpdateDisposition.REJECTED) }
}
