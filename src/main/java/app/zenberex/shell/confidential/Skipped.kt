/*
 * Immutable holder of dh, n and mk, with no behaviour.
 */
package app.zenberex.shell.confidential

class Skipped(val dh: ByteArray, val n: Long, val mk: ByteArray)
