/*
 * The entry states that NativeAccountEntrySelection derives from which parts are present.
 */
package app.zenberex.shell.security

enum class NativeAccountEntryState {
    RESTORE,
    RESUME,
    SIGN_IN,
    INCOMPLETE
}
