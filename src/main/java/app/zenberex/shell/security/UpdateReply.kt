/*
 * Response that UpdateTransfer reads: status, encoding, length, redirect location and body, closed
 * after each request.
 */
package app.zenberex.shell.security

import java.io.IOException
import java.io.InputStream

interface UpdateReply : AutoCloseable {
    @get:Throws(IOException::class)
    val status: Int
    val encoding: String?
    val length: Long
    val location: String?

    @Throws(IOException::class)
    fun body(): InputStream
}
