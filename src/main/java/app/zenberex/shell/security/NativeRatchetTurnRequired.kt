/*
 * An IllegalStateException with a fixed message saying an authenticated native turn is required.
 */
package app.zenberex.shell.security

class NativeRatchetTurnRequired : IllegalStateException("native authenticated turn required")
