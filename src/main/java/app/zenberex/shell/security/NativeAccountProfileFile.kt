/*
 * Byte-level read and write handle given to profile-store blocks.
 */
package app.zenberex.shell.security

interface NativeAccountProfileFile {
    fun read(): ByteArray?

    fun write(bytes: ByteArray)
}
