package app.zenberex.shell.security

/**
 * IllegalStateException subtype with the fixed message "restore refused".
 */
class NativeRestoreRefused : IllegalStateException("restore refused")
