/*
 * Outcome of staging: ABSENT means no file was found; CLEANUP_FAILED means deletion failed.
 */
package app.zenberex.shell.security

internal enum class UpdateStageStatus { ABSENT, READY, OBSOLETE, REJECTED, CLEANUP_FAILED }
