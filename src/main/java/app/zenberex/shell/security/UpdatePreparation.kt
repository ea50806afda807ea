/*
 * Result of UpdateCandidateStore.prepare; identity is set only for READY.
 */
package app.zenberex.shell.security

internal data class UpdatePreparation(val status: UpdateStageStatus, val identity: UpdateIdentity? = null)
