/*
 * Prekey ids acceptFirst reports for the caller to consume; oneTimeId may be null.
 */
package app.zenberex.shell.confidential

class Used(val signedId: Long, val oneTimeId: Long?, val kemId: Long)
