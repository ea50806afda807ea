/*
 * An IllegalStateException subclass with one fixed message, so handlers for IllegalStateException
 * also catch it.
 */
package app.zenberex.shell.security

class NativeMessagingFanoutCapacity : IllegalStateException("native fanout staging capacity requires explicit continuation")
