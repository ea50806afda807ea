package app.zenberex.shell.security

/**
 * Stages of restore code input; only close leaves PREPARED or FAILED.
 */
enum class NativeRestoreInputStage { ENTER, CHECKING, PREPARED, FAILED, CLOSED }
