/*
 * Raised by confirm when an entered checkpoint reference fails the format or value checks.
 */
package app.zenberex.shell.security

class NativePeerReferenceMismatch internal constructor() : NativePeerUnverified()
