/*
 * Thrown when install finds a stored binding set that differs from the candidate.
 */
package app.zenberex.shell.security

class NativeProtectedBindingTransitionRequired :
    IllegalStateException("native conversation binding transition requires explicit review")
