/*
 * Defines bit flags for surfaces a legacy archive leaves incomplete, and a check that a flag set
 * uses only known bits and includes every required one.
 */
package app.zenberex.shell.security

object NativeLegacyArchive5Incomplete {
    const val LOCAL_NON_EXPORTABLE = 1L shl 0
    const val LINK_AND_NOTICE_KEYS = 1L shl 1
    const val NON_MESSAGE_BODIES = 1L shl 2
    const val NON_MESSAGE_MEDIA = 1L shl 3
    const val OVERSIZE_COLD_SOURCES = 1L shl 4
    const val RESTORE_NOT_PROVEN = 1L shl 5
    const val PIN_HARDWARE_RESTORE_NOT_PROVEN = 1L shl 6
    const val KNOWN = 0x7fL
    /**
     * Every flag except OVERSIZE_COLD_SOURCES, which may be present or absent.
     */
    const val REQUIRED = LOCAL_NON_EXPORTABLE or LINK_AND_NOTICE_KEYS or NON_MESSAGE_BODIES or NON_MESSAGE_MEDIA or RESTORE_NOT_PROVEN or PIN_HARDWARE_RESTORE_NOT_PROVEN

    fun requireIncomplete(bits: Long) {
        // Example: 0x6f passes, while 0x5f lacks RESTORE_NOT_PROVEN and fails.
        require(bits in 0..KNOWN && bits and REQUIRED == REQUIRED)
    }
}
