/*
 * Outcome of comparing a candidate update against the installed identity.
 */
package app.zenberex.shell.security

enum class UpdateDisposition { REJECTED, OBSOLETE, AVAILABLE }
