/*
 * Tracks one credential launch marker, which may be restored from a saved value. begin creates the
 * marker, and launchFailed or result clears it. result reports whether the marker came from this
 * instance, from an earlier saved one, or did not exist.
 */
package app.zenberex.shell.security

import java.util.UUID

class NativeCredentialLaunchState
{
    enum class Result
    {
        CURRENT,
        ORPHAN,
        UNEXPECTED
    }

    private var marker: String?
    private var current = false

    constructor(saved: String? = null)
    {
        // A saved marker must have the 32 lowercase hex shape that begin produces.
        require(saved == null || Regex("[0-9a-f]{32}").matches(saved))
        marker = saved
    }

    fun pendingMarker(): String? = marker

    fun hasOrphan(): Boolean = marker != null && !current

    fun begin()
    {
        check(marker == null)
        marker = UUID.randomUUID().toString().replace("-", "")
        current = true
    }

    fun launchFailed()
    {
        check(current && marker != null)
        marker = null
        current = false
    }

    fun result(): Result
    {
        val status = when
        {
            marker == null -> Result.UNEXPECTED
            current -> Result.CURRENT
            else -> Result.ORPHAN
        }
        marker = null
        current = false
        return status
    }
}
