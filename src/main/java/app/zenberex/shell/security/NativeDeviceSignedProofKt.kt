/*
 * Failure-path helpers: one zeroes arrays or closes closeables, the other returns a body only if
 * `authorize` succeeds, zeroing it otherwise.
 */
@file:JvmName("NativeDeviceSignedProofKt")

package app.zenberex.shell.security

internal fun destroyNativeDeviceProofValue(value: Any?) {
    when (value) {
        is ByteArray -> value.fill(0)
        is CharArray -> value.fill('\u0000')
        is AutoCloseable -> value.close()
    }
}

fun nativeDeviceProofBody(body: ByteArray, authorize: () -> Unit): ByteArray {
    try {
        authorize()
        return body
    } catch (cause: Throwable) {
        body.fill(0)
        throw cause
    }
}
