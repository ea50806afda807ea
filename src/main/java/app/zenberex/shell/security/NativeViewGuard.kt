/*
 * Flags for sensitive-content and input protections on a view.
 */
package app.zenberex.shell.security

data class NativeViewGuard(
    val accessibilitySensitive: Boolean,
    val contentSensitive: Boolean,
    val privateKeyboard: Boolean,
    val dropObscured: Boolean
)
