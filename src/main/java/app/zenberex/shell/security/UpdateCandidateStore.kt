/*
 * Decides, under the shared lock, whether a downloaded update file stays staged. An AVAILABLE
 * inspection keeps the file along with its identity. Any other result deletes it, reporting
 * REJECTED for a null inspection and OBSOLETE otherwise.
 */
package app.zenberex.shell.security

import java.io.File

internal class UpdateCandidateStore(
    private val candidate: File,
    private val lock: Any,
    private val active: () -> Boolean,
    private val inspect: (File) -> UpdateInspection?,
) {
    fun prepare(): UpdatePreparation = synchronized(lock) {
        check(active())
        if (!candidate.exists()) return UpdatePreparation(UpdateStageStatus.ABSENT)
        val inspection = inspect(candidate)
        // Rechecked after inspect, so a stage deactivated in the meantime throws before the file
        // is kept or deleted.
        check(active())
        if (inspection?.disposition == UpdateDisposition.AVAILABLE) {
            return UpdatePreparation(UpdateStageStatus.READY, inspection.identity)
        }
        if (!candidate.delete()) return UpdatePreparation(UpdateStageStatus.CLEANUP_FAILED)
        return UpdatePreparation(
            if (inspection == null) {
                UpdateStageStatus.REJECTED
            } else {
                UpdateStageStatus.OBSOLETE
            },
        )
    }
}
